/*
 * Holds a notice's id, title and content with no setters. InitResult fills it from the config
 * object, where missing keys arrive as empty strings.
 */
package cn.draritro.sdk.entry;

/**
 * 登录后弹出的公告
 */
public class InitConfig {
	private String noticeId;
	private String noticeTitle;
	private String noticeContent;

	public InitConfig(String noticeId, String noticeTitle, String noticeContent) {
		this.noticeId = noticeId;
		this.noticeTitle = noticeTitle;
		this.noticeContent = noticeContent;
	}

	public String getNoticeId() {
		return noticeId;
	}

	public String getNoticeTitle() {
		return noticeTitle;
	}

	public String getNoticeContent() {
		return noticeContent;
	}
}
