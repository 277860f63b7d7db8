/*
 * Every callback passes the downloader itself, so one listener can serve several downloads.
 */
package cn.draritro.sdk.download;

/**
 * 下载回调, 在主线程调用
 */
public interface DownloadListener {
	public void onError(FileDownloader fileDownloader, int errCode);

	public void onProgress(FileDownloader fileDownloader, long downloaded);
}
