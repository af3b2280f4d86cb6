/*
 * Drives MusicPlayService with broadcasts and checks its MediaPlayer, read by reflection, through
 * Robolectric's shadow player and the broadcasts the service sends back. setUp registers media
 * info for each path before the service is created, so the shadow knows each length and how long
 * preparing takes. Time on the main looper passes only through idleFor, which moves playback
 * positions and finishes preparation, while the once-a-second progress reports run on wall-clock
 * time.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest {
	private static final String ACTION = "com.solvito.cehuishi.tiku.action.";
	private static final String FILE = "/sdcard/lesson.mp3";
	private static final String STREAM = "http://localhost/lesson.mp3";
	private static final String SECURE = "https://localhost/lesson.mp3";

	private ServiceController<MusicPlayService> controller;
	private MediaPlayer player;

	@Before
	public void setUp() {
		// What the device's decoder would know of the two paths.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILE), new MediaInfo(60000, 0));
		// 200000 ms long and 10 ms to prepare, so a stream plays only after idleFor(10); the file
		// above prepares at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(200000, 10));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SECURE), new MediaInfo(200000, 10));
		controller = Robolectric.buildService(MusicPlayService.class).create();
		// Taken once; every assertion assumes the service keeps using this same player.
		player = ReflectionHelpers.getField(controller.get(), "player");
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.destroy();
		}
	}

	private Intent action(String name) {
		return new Intent(ACTION + name);
	}

	private void send(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// Zero advances no time but runs what is already due, such as the receiver.
		idleFor(0);
	}

	private void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private List<Intent> sent(String name) {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> (ACTION + name).equals(i.getAction())).collect(Collectors.toList());
	}

	private void seek(int millis) {
		send(action("SEEKTO").putExtra("currentProgress", millis));
	}

	/** Plays the device's part: the shadow player never reports buffering. */
	private void buffered(int percent) {
		MediaPlayer.OnBufferingUpdateListener listener =
				ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
		// The percent is of the whole length: 50 on the 200000 ms stream covers 100000 ms.
		listener.onBufferingUpdate(player, percent);
		idleFor(0);
	}

	@Test
	public void playsLocalFileAndReportsProgressEverySecond() throws Exception {
		// A local file starts at once, without waiting for preparation.
		send(action("PLAY").putExtra("newmedia", true).putExtra("newmediapath", FILE));
		assertTrue(player.isPlaying());
		long start = System.nanoTime();
		// Waits up to three real seconds for two progress reports; the second arriving after at
		// least 0.9 s shows the interval is about one second of wall-clock time.
		while (sent("PLAY_UPDATE_PROGRESS").size() < 2 && System.nanoTime() - start < 3e9) {
			Thread.sleep(10);
		}
		assertTrue(System.nanoTime() - start > 0.9e9);
		assertTrue(sent("PLAY_UPDATE_PROGRESS").get(1).hasExtra("currentProgress"));
	}

	@Test
	public void playsStreamWhenPreparedAndReportsBuffering() {
		send(action("PLAY").putExtra("newmediapath", STREAM));
		// The stream is still preparing until 10 ms of looper time pass.
		assertFalse(player.isPlaying());
		idleFor(10);
		assertTrue(player.isPlaying());
		// playState 1 marks playing, and playduration carries the 200000 ms length.
		assertEquals(1, sent("PLAY_STATE").get(0).getIntExtra("playState", 0));
		assertEquals(200000, sent("PLAY_STATE").get(0).getIntExtra("playduration", 0));
		buffered(40);
		// Buffering is forwarded as secondaryProgress on CURRENT_MUSIC_CHANGED.
		assertEquals(40, sent("CURRENT_MUSIC_CHANGED").get(0).getIntExtra("secondaryProgress", 0));
	}

	@Test
	public void secureStreamIsPreparedAsynchronously() {
		send(action("PLAY").putExtra("newmediapath", SECURE));
		// No looper time has passed, so the https stream is left preparing instead of being
		// prepared on the spot.
		assertEquals(State.PREPARING, shadowOf(player).getState());
	}

	@Test
	public void analysisModeSeeksToStartSendsNoDurationAndCapsSeeks() {
		// With fromanaly, playstartmills sets where playback begins and playduration is left out
		// of the PLAY_STATE broadcast.
		send(action("PLAY").putExtra("newmediapath", STREAM).putExtra("fromanaly", true)
				.putExtra("playduration", 60000).putExtra("playstartmills", 30000));
		idleFor(10);
		assertTrue(player.isPlaying());
		assertEquals(30000, player.getCurrentPosition());
		assertFalse(sent("PLAY_STATE").get(0).hasExtra("playduration"));
		buffered(50);
		// At 50 percent buffered the limit here lies between 44000 and 45000; the refused seek
		// leaves the position at 30000.
		seek(45000);
		assertEquals(30000, player.getCurrentPosition());
		seek(44000);
		assertEquals(44000, player.getCurrentPosition());
	}

	@Test
	public void pauseThenPlayResumesSameMediaAndStopStops() {
		send(action("PLAY").putExtra("newmediapath", FILE));
		// Five seconds of looper time move the shadow's position to 5000, which the resumed player
		// must keep.
		idleFor(5000);
		send(action("PAUSE"));
		assertFalse(player.isPlaying());
		// newmedia false resumes the paused media instead of loading it again.
		send(action("PLAY").putExtra("newmedia", false));
		assertTrue(player.isPlaying());
		assertEquals(5000, player.getCurrentPosition());
		send(action("STOP"));
		assertEquals(State.STOPPED, shadowOf(player).getState());
	}

	@Test
	public void seekStaysInsideBufferedShareAndResumesWhenPaused() {
		send(action("PLAY").putExtra("newmediapath", STREAM));
		idleFor(10);
		buffered(50);
		// 50 percent of 200000 ms is 100000: 99000 is accepted, and 100000 is refused with the
		// position left at 99000.
		seek(99000);
		assertEquals(99000, player.getCurrentPosition());
		seek(100000);
		assertEquals(99000, player.getCurrentPosition());
		send(action("PAUSE"));
		// A seek while paused also starts playback again.
		seek(50000);
		assertEquals(50000, player.getCurrentPosition());
		assertTrue(player.isPlaying());
	}

	@Test
	public void completionAndErrorReportStateFour() {
		send(action("PLAY").putExtra("newmediapath", FILE));
		// 61000 ms passes the 60000 ms file's end, so completion reports state 4 first; the error
		// then adds the second.
		idleFor(61000);
		shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		idleFor(0);
		assertEquals(2, sent("PLAY_STATE").stream().filter(i -> i.getIntExtra("playState", 0) == 4).count());
	}

	@Test
	public void stopServiceThenDestroyEndsProgressThreadAndReleasesPlayer() throws Exception {
		send(action("PLAY").putExtra("newmediapath", FILE));
		// PLAY_STOP_SERVICE only makes the service stop itself; destroy must then end workThread
		// within two seconds and release the player.
		send(action("PLAY_STOP_SERVICE"));
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		Thread worker = ReflectionHelpers.getField(controller.get(), "workThread");
		controller.destroy();
		// Cleared so tearDown does not destroy the service a second time.
		controller = null;
		worker.join(2000);
		assertFalse(worker.isAlive());
		assertEquals(State.END, shadowOf(player).getState());
	}

	@Test
	public void emptyPathLeavesPlayerResetAndSilent() throws Exception {
		// An empty path resets the player but never starts it, and no progress is reported within
		// 100 ms.
		send(action("PLAY").putExtra("newmediapath", ""));
		assertEquals(State.IDLE, shadowOf(player).getState());
		Thread.sleep(100);
		assertTrue(sent("PLAY_UPDATE_PROGRESS").isEmpty());
	}
}
