/*
 * Drives LiveDownloadService through broadcasts and checks both its DatabaseUtil rows and its
 * notifyWTKlist broadcasts. Each test writes random recordings into a temporary folder that a
 * local HTTP server serves, and points VodDownLoader at that server through the SOURCE system
 * property. Recordings named slow* stall halfway until the gate latch opens, which lets a test
 * stop, re-add or restart the service while a download is held at START. tearDown opens the gate
 * first so no server thread is left waiting.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Collectors;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveDownloadServiceTest {
	/**
	 * Prefix of every action the service listens for or sends, such as add, stop, begin, delete
	 * and notifyWTKlist.
	 */
	private static final String VOD = "com.solvito.cehuishi.tiku.live.vod.";
	private static final VodDownLoadStatus START = VodDownLoadStatus.START;
	private static final VodDownLoadStatus FINISH = VodDownLoadStatus.FINISH;

	@Rule
	public TemporaryFolder source = new TemporaryFolder();
	/**
	 * One latch per test instance; once counted down, every slow* request streams straight
	 * through, including any made later.
	 */
	private final CountDownLatch gate = new CountDownLatch(1);
	private HttpServer server;
	private ServiceController<LiveDownloadService> controller;
	private DatabaseUtil db;

	@Before
	public void setUp() throws IOException {
		// The recording server on this machine: it serves the temporary folder's files, and holds
		// back the second half of those named slow* until the gate opens.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A pool rather than the single default dispatcher thread, so a request held at the gate
		// does not block the HEAD checks or other requests behind it.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			File file = new File(source.getRoot(), exchange.getRequestURI().getPath());
			// A HEAD request gets headers only, and a missing file gives 404, which makes
			// VodDownLoader.download refuse the id.
			if (!file.isFile() || "HEAD".equals(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(file.isFile() ? 200 : 404, -1);
				exchange.close();
				return;
			}
			byte[] data = Files.readAllBytes(file.toPath());
			// The full length is declared up front, so the loader knows the size and can compute
			// percentages, reaching 50 once the first half of 100000 bytes is copied.
			exchange.sendResponseHeaders(200, data.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// The first half is flushed before any wait, so the download reaches START while
				// the gate is still closed.
				out.write(data, 0, data.length / 2);
				out.flush();
				if (file.getName().startsWith("slow")) {
					// The timeout bounds a test that never opens the gate; the wait's result is
					// ignored and the rest is sent anyway.
					gate.await(10, TimeUnit.SECONDS);
				}
				out.write(data, data.length / 2, data.length - data.length / 2);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		});
		server.start();
		// Port 0 at creation picked a free port; the loader appends each id to this URL, so the
		// trailing slash is required.
		System.setProperty(VodDownLoader.SOURCE, "http://localhost:" + server.getAddress().getPort() + "/");
		// Created without a start command; every test reaches the service by broadcast only.
		controller = Robolectric.buildService(LiveDownloadService.class).create();
		db = new DatabaseUtil(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		// Opening the gate first lets held server threads finish before the server stops.
		gate.countDown();
		controller.destroy();
		server.stop(0);
	}

	private byte[] record(String... ids) throws IOException {
		// Every id gets the same 100000 random bytes, the length that
		// listRequestBroadcastsEachDownload expects.
		byte[] data = new byte[100000];
		new Random().nextBytes(data);
		for (String id : ids) {
			Files.write(new File(source.getRoot(), id).toPath(), data);
		}
		return data;
	}

	private void send(String action, String vodId) {
		send(new Intent(VOD + action).putExtra("vodId", vodId));
	}

	private void send(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// Running the main looper delivers the broadcast and what it queues before send returns,
		// so synchronous effects can be asserted at once.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String status(String id) {
		return db.queryByVodId(id).status;
	}

	/**
	 * The status as decimal text, for example START as "1", the form compared with both the row
	 * and the listed entity.
	 */
	private static String is(VodDownLoadStatus status) {
		return status.getStatus() + "";
	}

	/** Waits until the row and the last list broadcast, which follows the row's update, show it. */
	private void await(String id, VodDownLoadStatus status) throws InterruptedException {
		// Polls real time, at most 500 rounds of 10 ms, because the copy runs on its own thread;
		// on timeout the asserts below show which value lagged.
		for (int i = 0; i < 500 && !(is(status).equals(status(id)) && is(status).equals(listed(id))); i++) {
			Thread.sleep(10);
		}
		// Runs anything still queued on the main looper before the final check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(is(status), status(id));
		assertEquals(is(status), listed(id));
	}

	private String listed(String id) {
		// Before any list broadcast there is nothing to read, and lastList would index -1.
		for (VodDownEntity entity : lists().isEmpty() ? List.<VodDownEntity>of() : lastList()) {
			if (entity.getDownloadId.equals(id)) {
				return entity.getnStatus + "";
			}
		}
		return null;
	}

	private List<Intent> lists() {
		List<Intent> all = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Holds the list's lock while filtering so a broadcast sent from another thread cannot
		// change it mid-stream.
		synchronized (all) {
			return all.stream().filter(i -> (VOD + "notifyWTKlist").equals(i.getAction()))
					.collect(Collectors.toList());
		}
	}

	@SuppressWarnings("unchecked")
	private List<VodDownEntity> lastList() {
		List<Intent> lists = lists();
		// Newest list only; vodentity carries the whole list as one serialized value, so earlier
		// broadcasts show older states.
		return (List<VodDownEntity>) lists.get(lists.size() - 1).getSerializableExtra("vodentity");
	}

	@Test
	public void addCopiesRecordingAndBroadcastsListAfterEachEvent() throws Exception {
		byte[] data = record("slow1");
		send("add", "slow1");
		// slow1 is now held at the gate, so the second add meets a download that is still running.
		await("slow1", START);
		send("add", "slow1");
		assertEquals("录制件已在下载队列中", ShadowToast.getTextOfLatestToast());
		// A null id is refused with its own toast rather than queued.
		send("add", null);
		assertEquals("传入参数为空", ShadowToast.getTextOfLatestToast());
		gate.countDown();
		await("slow1", FINISH);
		assertArrayEquals(data, Files.readAllBytes(new File(db.queryByVodId("slow1").localPath).toPath()));
		List<Intent> lists = lists();
		assertTrue(lists.size() >= 3);
		// Each list broadcast carries flag 0 and an index one above the previous, so none is
		// skipped or repeated.
		for (int i = 1; i < lists.size(); i++) {
			assertEquals(0, lists.get(i).getIntExtra("flag", -1));
			assertEquals(lists.get(i - 1).getIntExtra("index", 0) + 1, lists.get(i).getIntExtra("index", 0));
		}
		assertEquals(FINISH.getStatus(), lastList().get(0).getnStatus);
	}

	@Test
	public void stopThenBeginFinishes() throws Exception {
		record("slow1");
		send("add", "slow1");
		await("slow1", START);
		send("stop", "slow1");
		// Checked without waiting: stop updates the row and broadcasts before send returns.
		assertEquals(is(VodDownLoadStatus.STOP), status("slow1"));
		assertEquals(VodDownLoadStatus.STOP.getStatus(), lastList().get(0).getnStatus);
		// The gate opens before begin so the restarted copy is not held again.
		gate.countDown();
		send("begin", "slow1");
		await("slow1", FINISH);
	}

	@Test
	public void stopLeavesEmptyStatusAsItIs() throws Exception {
		// slow1 takes the running slot, so queued stays waiting while its row is blanked to an
		// empty status.
		record("slow1", "queued");
		send("add", "slow1");
		send("add", "queued");
		LiveVod row = new LiveVod();
		row.status = "";
		db.UpdateVodId(row, "queued");
		send("stop", "queued");
		assertEquals("", status("queued"));
	}

	@Test
	public void deleteRemovesFromList() throws Exception {
		record("a", "b");
		send("add", "a");
		send("add", "b");
		await("b", FINISH);
		// The delete action takes a list of ids under vodlist rather than a single vodId.
		send(new Intent(VOD + "delete").putStringArrayListExtra("vodlist", new ArrayList<>(List.of("a"))));
		assertEquals(1, lastList().size());
		assertEquals("b", lastList().get(0).getDownloadId);
	}

	@Test
	public void listRequestBroadcastsEachDownload() throws Exception {
		record("a");
		send("add", "a");
		await("a", FINISH);
		int before = lists().size();
		// A list request with no id answers with exactly one new list broadcast.
		send("notifylist.service", null);
		assertEquals(before + 1, lists().size());
		VodDownEntity entity = lastList().get(0);
		assertEquals(FINISH.getStatus(), entity.getnStatus);
		assertEquals("a", entity.getVodSubject);
		// 100 after finishing; the subject is the id itself and the length the 100000 bytes
		// written by record.
		assertEquals(100, entity.getnPercent);
		assertEquals("a", entity.getDownloadId);
		assertEquals(100000, entity.getnLength);
	}

	@Test
	public void vanishedRecordingFails() throws Exception {
		record("slow1", "gone");
		// gone passes the existence check while queued behind the held slow1, then vanishes before
		// its own copy starts, so its request gets 404.
		send("add", "slow1");
		send("add", "gone");
		new File(source.getRoot(), "gone").delete();
		gate.countDown();
		await("gone", VodDownLoadStatus.FAILED);
	}

	@Test
	public void restartResumesUnfinishedDownloadsOnly() throws Exception {
		// Before the restart slow1 is running, queued waits and stopped is stopped; the new
		// service must finish the first two from the saved list and leave the third alone.
		record("slow1", "queued", "stopped");
		send("add", "slow1");
		await("slow1", START);
		send("add", "queued");
		send("add", "stopped");
		send("stop", "stopped");
		controller.destroy();
		// A fresh service instance; the gate opens only after it exists, so slow1's old transfer
		// is still held during the restart.
		controller = Robolectric.buildService(LiveDownloadService.class).create();
		gate.countDown();
		await("slow1", FINISH);
		await("queued", FINISH);
		assertEquals(is(VodDownLoadStatus.STOP), status("stopped"));
	}
}
