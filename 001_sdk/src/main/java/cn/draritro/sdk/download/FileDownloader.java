/*
 * Fetches a URL on a ThreadManager worker into a .tmp file beside the target, then renames it into
 * place. Progress or an error code reaches the listener through posts to the main looper. The
 * worker writes the state field and callers read it. getInfo copies state into the shared
 * DownloadInfo before handing that record out.
 */
package cn.draritro.sdk.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.draritro.sdk.util.DebugLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 在后台线程把 url 下载到文件, 进度和错误在主线程回调.
 * 状态: 0 等待, 1 连接中, 2 下载中, 3 完成, 4 出错, 5 已停止
 */
public class FileDownloader {
	private DownloadInfo info;
	private DownloadListener listener;
	int state;

	public FileDownloader(Context context, String url, File file, int id) {
		info = new DownloadInfo();
		info.id = id;
		info.url = url;
		info.file = file.getAbsolutePath();
	}

	public FileDownloader(Context context, DownloadManager downloadManager, DownloadInfo info) {
		this.info = info;
		this.state = info.state;
	}

	/** 2 只在内存中保存, 不写入下载记录 */
	public void setDownloadMode(int mode) {
		info.mode = mode;
	}

	public void setTitle(String title) {
		info.name = title;
	}

	public void setListener(DownloadListener listener) {
		this.listener = listener;
	}

	/**
	 * Percent done by integer division: 512 of 2048 bytes gives 25. When the length is unknown
	 * (content length -1 or 0), it reports 100 only after completion.
	 */
	public int getProgress() {
		if (info.totalSize <= 0) {
			return state == 3 ? 100 : 0;
		}
		return (int) (info.downloadedSize * 100 / info.totalSize);
	}

	public int getState() {
		return state;
	}

	public int getMode() {
		return info.mode;
	}

	public DownloadInfo getInfo() {
		info.state = state;
		return info;
	}

	public void start() {
		state = 0;
		ThreadManager.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				download();
			}
		});
	}

	/**
	 * Error codes passed to fail: the HTTP status for a non-200 reply, -2 when the rename fails,
	 * and -1 for any exception. After an exception the partial .tmp file is deleted.
	 */
	private void download() {
		File file = new File(info.file);
		File temp = new File(info.file + ".tmp");
		try {
			state = 1;
			HttpURLConnection conn = (HttpURLConnection) new URL(info.url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				fail(conn.getResponseCode());
				return;
			}
			info.totalSize = conn.getContentLength();
			info.downloadedSize = 0;
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			state = 2;
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(temp);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				info.downloadedSize += len;
				// Progress is skipped once the total is reached or when the length is unknown,
				// which leaves the final report to the post after state 3.
				if (info.totalSize > 0 && info.downloadedSize < info.totalSize) {
					notifyProgress();
				}
			}
			out.close();
			in.close();
			if (!temp.renameTo(file)) {
				fail(-2);
				return;
			}
			state = 3;
			notifyProgress();
		} catch (Exception e) {
			DebugLog.logObject("download failed: " + info.url + " " + e);
			temp.delete();
			fail(-1);
		}
	}

	private void notifyProgress() {
		// Copied into a final local so that the posted callback reports the count at post time,
		// not a later value.
		final long downloaded = info.downloadedSize;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onProgress(FileDownloader.this, downloaded);
				}
			}
		});
	}

	private void fail(final int errCode) {
		state = 4;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onError(FileDownloader.this, errCode);
				}
			}
		});
	}
}
