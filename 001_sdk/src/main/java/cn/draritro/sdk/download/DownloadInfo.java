/*
 * Mutable record that mirrors one row of the download table. DownloadInfoMapper converts it to and
 * from rows, and toString prints url, file, state and bytes done.
 */
package cn.draritro.sdk.download;

/**
 * 下载记录, 对应 download 表的各列
 */
public class DownloadInfo {
	public int id;
	public String name;
	public String url;
	public String file;
	public long totalSize;
	public long downloadedSize;
	public int state;
	public int mode;
	public String eTag;
	public byte[] image;
	public int type;
	public String attach1;
	public String attach2;
	public String attach3;

	@Override
	public String toString() {
		return "DownloadInfo[" + url + " -> " + file + ", state " + state + ", " + downloadedSize + "/" + totalSize + "]";
	}
}
