package cn.draritro.sdk.download;

/**
 * 下载任务的管理者, DownloadQueue 和它恢复的 FileDownloader 都归属于它
 */
public class DownloadManager {
}
