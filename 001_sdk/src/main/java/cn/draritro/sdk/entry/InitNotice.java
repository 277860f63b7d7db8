/*
 * Notice read from the notice object of the init response, with no setters. Every field comes from
 * optString, so a missing key gives an empty string and no getter returns null. The portrait and
 * landscape HTML are separate keys and are read independently.
 */
package cn.draritro.sdk.entry;

import org.json.JSONObject;

/**
 * 初始化公告
 */
public class InitNotice {
	private String noticeId;
	private String title;
	private String content;
	private String portraitContent;
	private String landscapeContent;
	private String detailUrl;
	private String openType;

	public InitNotice(JSONObject obj) {
		noticeId = obj.optString("notice_id");
		title = obj.optString("title");
		content = obj.optString("content");
		portraitContent = obj.optString("portrait_content");
		landscapeContent = obj.optString("landscape_content");
		detailUrl = obj.optString("detail_url");
		openType = obj.optString("open_type");
	}

	public String getNoticeId() {
		return noticeId;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	/** 竖屏的 html 内容 */
	public String getPortraitContent() {
		return portraitContent;
	}

	/** 横屏的 html 内容 */
	public String getLandscapeContent() {
		return landscapeContent;
	}

	public String getDetailUrl() {
		return detailUrl;
	}

	/** "1" 用外部浏览器打开详情 */
	public String getOpenType() {
		return openType;
	}
}
