/*
 * Parses maintenance notice JSON, where start_time and end_time are required and content is
 * optional.
 */
package cn.draritro.sdk.entry;

import org.json.JSONObject;

/**
 * 停服维护公告 (wh.json)
 */
public class NoticeInfo {
	private String startTime;
	private String endTime;
	private String content;

	/**
	 * @return 内容为空或无法解析时为 null
	 */
	public static NoticeInfo parse(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			NoticeInfo info = new NoticeInfo();
			// getString throws for a missing time key, so if either is absent parse returns null.
			// A missing content gives an empty string.
			info.startTime = obj.getString("start_time");
			info.endTime = obj.getString("end_time");
			info.content = obj.optString("content");
			return info;
		} catch (Exception e) {
			return null;
		}
	}

	/** yyyy-MM-dd HH:mm:ss */
	public String getStartTime() {
		return startTime;
	}

	/** yyyy-MM-dd HH:mm:ss */
	public String getEndTime() {
		return endTime;
	}

	public String getContent() {
		return content;
	}
}
