/*
 * Runs recorded-session downloads in the background through VodDownLoader, which calls back into
 * this service as each download prepares, starts, progresses, stops, fails or finishes. On
 * creation it restarts unfinished tasks and registers LiveReceiver, through which other components
 * add, delete, begin or stop downloads, or ask for the list. Each status callback first writes the
 * new status into the matching LiveVod database row, and then notifyData broadcasts a snapshot of
 * the whole download list. The downloader must exist before the receiver is registered, and
 * onDestroy unregisters the receiver before releasing the downloader.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.gensee.download.VodDownLoadEntity;
import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.gensee.rtlib.ChatResource;
import com.gensee.utils.GenseeLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LiveDownloadService extends Service implements
		VodDownLoader.OnDownloadListener {

	private static final String TAG = "DownloadService";
	private VodDownLoader mVodDownLoader;
	private String currentVodId;
	private LiveReceiver receiver;
	private IntentFilter filter;
	private static final int DURTIME = 2000;

	/**
	 * Holds the LiveVod rows keyed by download id; each status callback reads a row here and
	 * writes it back before broadcasting.
	 */
	private DatabaseUtil baseUtil;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		baseUtil = new DatabaseUtil(this);

		ChatResource.initChatResource(this);

		// 实例化资源对象
		mVodDownLoader = VodDownLoader.instance(this, LiveDownloadService.this,
				null);
		// 设置自动下载完成下个任务标志
		mVodDownLoader.setAutoDownloadNext(true);
		// 获取录制文件下载列表
		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();

		// 恢复未完成的下载任务
		for (int i = 0; i < downloadList.size(); i++) {
			// Tasks in START, BEGIN, WAIT or DENY status are handed to download again each time
			// the service is created; tasks in any other status are left as they are.
			if (downloadList.get(i).getnStatus() == VodDownLoadStatus.START.getStatus()
					|| downloadList.get(i).getnStatus() == VodDownLoadStatus.BEGIN.getStatus()
					|| downloadList.get(i).getnStatus() == VodDownLoadStatus.WAIT.getStatus()
					|| downloadList.get(i).getnStatus() == VodDownLoadStatus.DENY.getStatus()) {
				mVodDownLoader.download(downloadList.get(i).getDownLoadId());
			}
		}

		// On API 33 and later the receiver is registered as not exported, so only broadcasts sent
		// from within this app reach it.
		receiver = new LiveReceiver();
		filter = new IntentFilter();
		filter.addAction("com.solvito.cehuishi.tiku.live.vod.add");
		filter.addAction("com.solvito.cehuishi.tiku.live.vod.delete");
		filter.addAction("com.solvito.cehuishi.tiku.live.vod.begin");
		filter.addAction("com.solvito.cehuishi.tiku.live.vod.stop");
		filter.addAction("com.solvito.cehuishi.tiku.live.vod.notifylist.service");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	// 下载完成
	@Override
	public void onDLFinish(String downLoadId, String localPath) {
		// The stored status becomes the FINISH code as text, and localPath records where the
		// downloader wrote the file, so later readers of the row can find it.
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = VodDownLoadStatus.FINISH.getStatus() + "";
		vodBean.localPath = localPath;
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(5);
		Log.v("LiveLoad", "vodBean.status -- "+vodBean.status+", localPath= "+localPath);
	}

	// 下载进度更新
	@Override
	public void onDLPosition(String downLoadId, int percent) {
		// The percent is not stored in the database; listeners get it from the getnPercent values
		// that notifyData copies.
		notifyData(6);
	}

	// 下载准备
	@Override
	public void onDLPrepare(String downLoadId) {
		GenseeLog.i(TAG, "onDLPrepare downLoadId = " + downLoadId);
		// currentVodId keeps the id of the most recently prepared download.
		currentVodId = downLoadId;
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		// The status is written as the literal "100", not as a VodDownLoadStatus code.
		vodBean.status = "100";
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(7);
	}

	// 下载开始
	@Override
	public void onDLStart(String downLoadId) {
		GenseeLog.i(TAG, "onDLStart downLoadId = " + downLoadId);
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = VodDownLoadStatus.START.getStatus() + "";
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(8);
	}

	// 下载停止
	@Override
	public void onDLStop(String downLoadId) {
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		// If a row's stored status is empty, it is left unchanged and no broadcast is sent.
		if (!"".equals(vodBean.status)) {
			vodBean.status = VodDownLoadStatus.STOP.getStatus() + "";
			baseUtil.UpdateVodId(vodBean, downLoadId);
			notifyData(9);
		}
	}

	// 下载出现异常
	@Override
	public void onDLError(String downLoadId, int errorCode) {
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = VodDownLoadStatus.FAILED.getStatus() + "";
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(10);
	}

	@Override
	public void onDestroy() {
		// Unregistering first means no add, delete, begin or stop broadcast can reach
		// mVodDownLoader after it is released and set to null.
		unregisterReceiver(receiver);
		mVodDownLoader.release();
		mVodDownLoader = null;

		super.onDestroy();
	}

	/**
	 * Queues vodId and reports the downloader's return code: 0 and 2 return silently, 1 and 3 to 6
	 * show a toast, and any other value is ignored. The auto-next flag is set again before each
	 * call.
	 */
	private void download(String vodId) {
		// 设置自动下载完成下个任务标志
		mVodDownLoader.setAutoDownloadNext(true);
		// The lock is the service itself, so two calls of this method never run
		// mVodDownLoader.download at the same time.
		synchronized (this) {
			int ret = mVodDownLoader.download(vodId);
			switch (ret) {
			case 0:
				return;
			case 1:
				Toast.makeText(LiveDownloadService.this, "录制件已在下载队列中",
						DURTIME).show();
				break;
			case 2:
				return;
			case 3:
				Toast.makeText(LiveDownloadService.this, "SD卡异常", DURTIME)
						.show();
				break;
			case 4:
				Toast.makeText(LiveDownloadService.this, "目标不存在", DURTIME)
						.show();
				break;
			case 5:
				Toast.makeText(LiveDownloadService.this, "传入参数为空", DURTIME)
						.show();
				break;
			case 6:
				Toast.makeText(LiveDownloadService.this, "下载地址为空", DURTIME)
						.show();
				break;
			}
		}
	}

	/**
	 * Copies the status, subject, percent, id and length of every listed entity into a
	 * VodDownEntity and broadcasts them together as one Serializable list. The tag only adds extra
	 * logging when it is 5; receivers always get flag 0 and the next index.
	 */
	private void notifyData(int tag) {
		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
		List<VodDownEntity> downlist = new ArrayList<VodDownEntity>();

		if (tag == 5) {
			Log.v("LiveLoad", "downloadList : "+downloadList.size());
			for(int i=0;i<downloadList.size();i++){
				Log.e("LiveLoadDownload", "downloadList : "+downloadList.get(i).getNickName());
			}
		}
		
		for (int i = 0; i < downloadList.size(); i++) {
			VodDownEntity entity = new VodDownEntity();

			Log.e("LiveLoadDownload", "downloadList : "+downloadList.get(i).getNickName());
			
			entity.getnStatus = downloadList.get(i).getnStatus();
			entity.getVodSubject = downloadList.get(i).getVodSubject();
			entity.getnPercent = downloadList.get(i).getnPercent();
			entity.getDownloadId = downloadList.get(i).getDownLoadId();
			entity.getnLength = downloadList.get(i).getnLength();

			downlist.add(entity);
		}
		
		
		Intent intent = new Intent("com.solvito.cehuishi.tiku.live.vod.notifyWTKlist");
		intent.putExtra("vodentity", (Serializable) downlist);
		intent.putExtra("flag", 0);
		intent.putExtra("index", index++);
		sendBroadcast(intent);

	}
	
	/**
	 * Post-incremented in notifyData, so the first broadcast carries 0, the next 1, and so on.
	 * Because it is static, it keeps counting across service instances in the same process.
	 */
	private static int index = 0;
	

	/**
	 * The add action goes through download so that failures show a toast, while begin calls the
	 * downloader directly and skips both the return-code check and the auto-next flag.
	 */
	protected class LiveReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.v("LiveLoad", "action: " + action);

			if ("com.solvito.cehuishi.tiku.live.vod.add".equals(action)) {
				String vodId = intent.getStringExtra("vodId");
				download(vodId);
			} else if ("com.solvito.cehuishi.tiku.live.vod.delete".equals(action)) {
				// vodlist carries the ids to remove, as a string array list.
				mVodDownLoader.delete(intent.getStringArrayListExtra("vodlist"));
				notifyData(1);
			} else if ("com.solvito.cehuishi.tiku.live.vod.begin".equals(action)) {
				mVodDownLoader.download(intent.getStringExtra("vodId"));
				notifyData(2);
			} else if ("com.solvito.cehuishi.tiku.live.vod.stop".equals(action)) {
				mVodDownLoader.stop(intent.getStringExtra("vodId"));
				notifyData(3);
			} else if ("com.solvito.cehuishi.tiku.live.vod.notifylist.service".equals(action)) {
				notifyData(4);
			}

		}
	}
}
