/*
 * Stands in for the Gensee VOD SDK's downloader, which no registry serves, nor its recording
 * server. The system property gensee.vod.source names the source on this machine: a URL ending in
 * "/" (a file: folder or an http server), where each recording is the file named by its id. A
 * download copies that file into the download folder, one at a time, on a thread of its own; the
 * download list is kept in that folder, so a later loader lists and resumes it.
 */
package com.gensee.download;

import android.content.Context;

import com.gensee.utils.GenseeLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class VodDownLoader {

	public interface OnDownloadListener {
		void onDLPrepare(String downLoadId);

		void onDLStart(String downLoadId);

		void onDLPosition(String downLoadId, int percent);

		void onDLFinish(String downLoadId, String localPath);

		void onDLStop(String downLoadId);

		void onDLError(String downLoadId, int errorCode);
	}

	public static final String SOURCE = "gensee.vod.source";

	private final OnDownloadListener listener;
	private final File dir;
	private final File listFile;
	private final List<VodDownLoadEntity> list;
	private final ArrayDeque<VodDownLoadEntity> waiting = new ArrayDeque<>();
	private VodDownLoadEntity running;
	// The thread copying the running download; any other copying thread is to end silently.
	private Thread worker;
	private boolean autoNext, released;

	/** A null dir means the folder vod of the app's own storage. */
	public static VodDownLoader instance(Context context, OnDownloadListener listener, String dir) {
		return new VodDownLoader(listener,
				dir != null ? new File(dir) : new File(context.getFilesDir(), "vod"));
	}

	@SuppressWarnings("unchecked")
	private VodDownLoader(OnDownloadListener listener, File dir) {
		this.listener = listener;
		this.dir = dir;
		listFile = new File(dir, "downloads.list");
		List<VodDownLoadEntity> saved = new ArrayList<>();
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(listFile))) {
			saved = (List<VodDownLoadEntity>) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			GenseeLog.i("VodDownLoader", "no saved download list: " + e);
		}
		list = saved;
	}

	public synchronized void setAutoDownloadNext(boolean autoNext) {
		this.autoNext = autoNext;
	}

	public synchronized List<VodDownLoadEntity> getDownloadList() {
		return new ArrayList<>(list);
	}

	/**
	 * 0 starts it, 1 it is already waiting or running, 2 it waits behind the running one, 3 the
	 * download folder can't be written, 4 no such recording at the source, 5 empty id, 6 no source.
	 */
	public synchronized int download(String id) {
		if (id == null || id.isEmpty()) {
			return 5;
		}
		String source = System.getProperty(SOURCE);
		if (source == null || source.isEmpty()) {
			return 6;
		}
		if (!(dir.isDirectory() || dir.mkdirs()) || !dir.canWrite()) {
			return 3;
		}
		VodDownLoadEntity e = find(id);
		if (e != null && (e == running || waiting.contains(e))) {
			return 1;
		}
		try {
			URLConnection connection = new URL(source + id).openConnection();
			if (connection instanceof HttpURLConnection) {
				((HttpURLConnection) connection).setRequestMethod("HEAD");
			}
			connection.getInputStream().close();
		} catch (IOException ex) {
			return 4;
		}
		if (e == null) {
			e = new VodDownLoadEntity(id);
			list.add(e);
		}
		e.nStatus = VodDownLoadStatus.WAIT.getStatus();
		e.nPercent = 0;
		waiting.add(e);
		save();
		if (running != null) {
			return 2;
		}
		startNext();
		return 0;
	}

	/** Stops a waiting or running download. */
	public synchronized void stop(String id) {
		VodDownLoadEntity e = find(id);
		if (e == null || e != running && !waiting.remove(e)) {
			return;
		}
		e.nStatus = VodDownLoadStatus.STOP.getStatus();
		save();
		if (e == running) {
			endRunning();
		}
		listener.onDLStop(id);
	}

	public synchronized void delete(List<String> ids) {
		for (String id : ids) {
			VodDownLoadEntity e = find(id);
			if (e != null) {
				list.remove(e);
				waiting.remove(e);
				new File(dir, id).delete();
				if (e == running) {
					endRunning();
				}
			}
		}
		save();
	}

	/** Ends this loader's work; the list keeps each download's state for a later loader. */
	public synchronized void release() {
		released = true;
		running = null;
		worker = null;
		waiting.clear();
	}

	private VodDownLoadEntity find(String id) {
		for (VodDownLoadEntity e : list) {
			if (e.downLoadId.equals(id)) {
				return e;
			}
		}
		return null;
	}

	private void save() {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(listFile))) {
			out.writeObject(list);
		} catch (IOException e) {
			GenseeLog.i("VodDownLoader", "download list not saved: " + e);
		}
	}

	private void endRunning() {
		running = null;
		worker = null;
		if (autoNext) {
			startNext();
		}
	}

	private void startNext() {
		running = released ? null : waiting.poll();
		if (running != null) {
			VodDownLoadEntity e = running;
			worker = new Thread(() -> copy(e));
			worker.start();
		}
	}

	/**
	 * Sets the state of the download this thread copies and tells the listener of a change; false,
	 * with nothing told, once the download is no longer this thread's.
	 */
	private synchronized boolean update(VodDownLoadEntity e, VodDownLoadStatus status, int percent,
			Runnable event) {
		if (worker != Thread.currentThread()) {
			return false;
		}
		if (e.nStatus != status.getStatus() || e.nPercent != percent) {
			e.nStatus = status.getStatus();
			e.nPercent = percent;
			save();
			event.run();
		}
		return true;
	}

	private void copy(VodDownLoadEntity e) {
		String id = e.downLoadId;
		File file = new File(dir, id);
		if (!update(e, VodDownLoadStatus.BEGIN, 0, () -> listener.onDLPrepare(id))) {
			return;
		}
		try {
			URLConnection connection = new URL(System.getProperty(SOURCE) + id).openConnection();
			try (InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(file)) {
				e.nLength = connection.getContentLengthLong();
				if (!update(e, VodDownLoadStatus.START, 0, () -> listener.onDLStart(id))) {
					return;
				}
				byte[] buffer = new byte[8192];
				long copied = 0;
				for (int n; (n = in.read(buffer)) > 0;) {
					copied += n;
					int percent = e.nLength > 0 ? (int) (copied * 100 / e.nLength) : 0;
					if (!update(e, VodDownLoadStatus.START, percent,
							() -> listener.onDLPosition(id, percent))) {
						return;
					}
					out.write(buffer, 0, n);
				}
				if (copied < e.nLength) {
					throw new IOException("the recording ended after " + copied + " bytes");
				}
			}
			update(e, VodDownLoadStatus.FINISH, 100, () -> listener.onDLFinish(id, file.getPath()));
		} catch (IOException ex) {
			update(e, VodDownLoadStatus.FAILED, e.nPercent, () -> listener.onDLError(id, -1));
		} finally {
			synchronized (this) {
				if (worker == Thread.currentThread()) {
					endRunning();
				}
			}
		}
	}
}
