/*
 * Plays one audio path at a time with a MediaPlayer and reports its state through broadcasts,
 * driven by commands that arrive at InnerReceiver. Local files are prepared and started at once,
 * while paths containing "http" are prepared asynchronously and started in onPrepared, which also
 * announces the duration. A worker thread broadcasts the playback position every second while
 * playing and otherwise waits on its own monitor; play, seekTo, onPrepared and onDestroy wake it
 * through that same monitor. The buffering percent is kept so that seekTo jumps only within the
 * buffered part of a stream.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class MusicPlayService extends Service{

	private MediaPlayer player;
	private Thread workThread;
	/**
	 * needUpdate gates the progress broadcasts and isLooper keeps the worker thread alive; both
	 * are cleared to stop it.
	 */
	private boolean needUpdate,isLooper;
	private InnerReceiver receiver;
	/**
	 * The last buffering percent from the player; seekTo turns it into a buffered length.
	 */
	private int currentPercent = 0;
	private String currentPath = "";	
	/**
	 * Set only by pause, and read by play(false) to choose between resuming and reloading
	 * currentPath.
	 */
	private boolean isPause;
	/**
	 * Media length in ms, read from the player in onPrepared, or taken from the intent when
	 * isFromAnaly is set.
	 */
	private int totalDuration = 0;
	/**
	 * When set, onPrepared jumps to startMills, and seekTo treats totalDuration plus startMills as
	 * the full length.
	 */
	private boolean isFromAnaly = false;
	private int startMills = 0;
		
	/**
	 * With newmedia false and the player paused, playback simply resumes. Every other call,
	 * including play(false) when not paused, resets the player and loads currentPath from the
	 * start. An empty path returns right after the reset, without clearing isPause or waking the
	 * worker.
	 */
	public void play(boolean newmedia){

		if(!newmedia && isPause){
			player.start();
		}else{
			try {
				player.reset();
				if(currentPath.equals(""))
					return;
				
				// The buffered percent restarts at 0 for the new source, so seeking within a
				// stream is blocked until buffering updates arrive.
				currentPercent = 0;				
				player.setDataSource(currentPath);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// 网络音频异步准备，本地文件同步准备后直接播放
				if(currentPath.contains("http")){
					player.prepareAsync();
				}else{
					player.prepare();
					player.start();
				}				
			}catch(Exception e){
				e.printStackTrace();
				// A path that cannot be loaded is reported as a player error is, with state 4.
				sendBroadcast(new Intent("com.solvito.cehuishi.tiku.action.PLAY_STATE").putExtra("playState", 4));
			}
		}
		
		isPause = false;		
		
		// For an async stream isPlaying may still be false here, so the worker waits again until
		// onPrepared notifies it.
		synchronized (workThread) {
			try
			{				
				workThread.notify();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		
		
	}
	
	/**
	 * Only a playing player is paused, so isPause is set only when a pause really happened.
	 */
	public void pause(){
		if(player.isPlaying()){
			player.pause();
			isPause = true;
		}
	}

	
	/**
	 * Clearing isPause makes the next play(false) reload currentPath rather than call start on a
	 * stopped player.
	 */
	public void stop(){
		player.stop();
		isPause = false;		
	}
	
	/**
	 * Time must lie in [0, mediaLength) and below the buffered length. Example: totalDuration
	 * 200000 and currentPercent 40 give bufferedLength 80000, so seekTo(100000) is ignored. With
	 * isFromAnaly, totalDuration 60000, startMills 30000 and 50 percent give mediaLength 90000 and
	 * bufferedLength 45000.
	 */
	public void seekTo(int time){
		// 只允许跳转到已缓冲的范围内
		int bufferedLength = totalDuration*currentPercent/100;
		int mediaLength = totalDuration;
		if(isFromAnaly){
			bufferedLength = (totalDuration + startMills) * currentPercent/100;
			mediaLength = totalDuration + startMills;
		}
		    
		// A path without "http" counts as fully buffered.
		if(!currentPath.contains("http")){
			bufferedLength = mediaLength;
		}
		
		if(time >= 0 && time < mediaLength && time < bufferedLength)
		{
			player.seekTo(time);
			// Seeking while paused also resumes playback and wakes the worker.
			if(isPause){
				player.start();
				isPause = false;
				synchronized (workThread) {
					try
					{				
						workThread.notify();
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
			}
		}
	}
		
	@Override
	public IBinder onBind(Intent intent) {
		
		return null;
	}

	@Override
	public void onCreate() {
		
		super.onCreate();
		isPause = false;
		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

			@Override
			public void onCompletion(MediaPlayer mp) {
				// Completion is broadcast as playState 4, the same state that play sends when
				// loading fails.
				Intent intent = new Intent("com.solvito.cehuishi.tiku.action.PLAY_STATE");
				intent.putExtra("playState", 4);
				sendBroadcast(intent);
			}				
		});
		
		player.setOnErrorListener(new MediaPlayer.OnErrorListener(){

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				switch (what) {
				case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
				case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
				case MediaPlayer.MEDIA_ERROR_UNKNOWN:
				}
				// Returning false tells MediaPlayer the error was not handled, so it then calls
				// the completion listener, which broadcasts playState 4.
				return false;
			}
	    	
	    });
		
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){

			@Override
			public void onPrepared(MediaPlayer mp) {
				// For an isFromAnaly start, totalDuration keeps the value from the intent and
				// playduration is not sent; otherwise the length comes from the player.
				if(isFromAnaly){
					player.seekTo(startMills);
				}else{
					totalDuration = player.getDuration();
				}

				player.start();
				
				synchronized (workThread) {
					try
					{				
						workThread.notify();
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
				
				Intent intent = new Intent("com.solvito.cehuishi.tiku.action.PLAY_STATE");
				intent.putExtra("playState", 1);				
				if(!isFromAnaly){
					intent.putExtra("playduration", totalDuration);
				}

				sendBroadcast(intent);
				
			}
	    	
	    });
		
		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener(){

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				// Stored for the buffered-range check in seekTo.
				currentPercent = percent;
				Intent intent = new Intent("com.solvito.cehuishi.tiku.action.CURRENT_MUSIC_CHANGED");
				intent.putExtra("secondaryProgress", percent);
				sendBroadcast(intent);
			}
	    	
	    });
		
		needUpdate = true;
		isLooper = true;
		// 播放时每秒广播一次进度，暂停时等待唤醒
		workThread = new Thread()
		{
			// Inside run, this is workThread itself, so its monitor is the same one that
			// synchronized (workThread) locks elsewhere.
			public void run()
			{
				while(isLooper){
					while(needUpdate && player.isPlaying()){
						Intent intent = new Intent("com.solvito.cehuishi.tiku.action.PLAY_UPDATE_PROGRESS");
						intent.putExtra("currentProgress", player.getCurrentPosition());
						sendBroadcast(intent);
						try
						{
							// One position broadcast, in ms, per second while playing.
							sleep(1000);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
					// Once playback stops, the worker blocks here until play, seekTo, onPrepared
					// or onDestroy notifies it; after onDestroy, or if playback started before it took
					// the lock, it does not wait.
					synchronized(this){
						try
						{
							if(isLooper && !(needUpdate && player.isPlaying()))
								wait();
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				}
				
			}
		};
		workThread.start();
		
		receiver = new InnerReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.solvito.cehuishi.tiku.action.PAUSE");
		intentFilter.addAction("com.solvito.cehuishi.tiku.action.STOP");
		intentFilter.addAction("com.solvito.cehuishi.tiku.action.PLAY");
		intentFilter.addAction("com.solvito.cehuishi.tiku.action.SEEKTO");
		intentFilter.addAction("com.solvito.cehuishi.tiku.action.PLAY_STOP_SERVICE");
		intentFilter.addAction("com.solvito.cehuishi.tiku.action.ACTIVITY_STARTED");
		intentFilter.addAction("com.solvito.cehuishi.tiku.action.ACTIVITY_STOP");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, intentFilter);
		}

	}
		
	@Override
	public void onDestroy() {		
		super.onDestroy();
		// Clearing isLooper and needUpdate before notify lets the worker leave both loops instead
		// of waiting again.
		isLooper = false;
		needUpdate = false;
		isPause = false;
		synchronized (workThread) {
			try
			{
				workThread.notify();				
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		player.release();
		unregisterReceiver(receiver);		
	}

	private class InnerReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// newmedia defaults to true, so a PLAY without it loads newmediapath; with false,
			// currentPath and the fromanaly fields keep their earlier values.
			if("com.solvito.cehuishi.tiku.action.PLAY".equals(action)){
				boolean newMedia = intent.getBooleanExtra("newmedia", true);
								
				if(newMedia){
					player.reset();
				}				
				
				if(newMedia){
					currentPath = intent.getStringExtra("newmediapath");
					// With fromanaly, playduration and playstartmills (both default 0) give the
					// known length and start point; otherwise onPrepared reads the length from the
					// player.
					isFromAnaly = intent.getBooleanExtra("fromanaly", false);
					if(isFromAnaly){
						currentPath = intent.getStringExtra("newmediapath");
						totalDuration = intent.getIntExtra("playduration", 0);
						startMills = intent.getIntExtra("playstartmills", 0);
					}
				}
				play(newMedia);				
			}else if("com.solvito.cehuishi.tiku.action.PAUSE".equals(action)){
				pause();
			}else if("com.solvito.cehuishi.tiku.action.STOP".equals(action)){
				stop();
			}else if("com.solvito.cehuishi.tiku.action.SEEKTO".equals(action)){
				int progress = intent.getIntExtra("currentProgress", 0);
				seekTo(progress);
			}else if("com.solvito.cehuishi.tiku.action.PLAY_STOP_SERVICE".equals(action)){
				// Progress broadcasts stop first; stopSelf then leads to onDestroy, which ends the
				// worker and releases the player.
				needUpdate = false;
				stopSelf();
			}			
		}
		
	}
}
