/*
 * Reads one menu entry from an element of the entries array in the init response. optString turns
 * every missing key into an empty string, so no getter returns null. The link is read from the key
 * url.
 */
package cn.draritro.sdk.entry;

import org.json.JSONObject;

/**
 * 悬浮球菜单项
 */
public class EntryItem {
	private String type;
	private String title;
	private String linkUrl;
	private String imageUrl;
	private String clickImageUrl;

	public EntryItem(JSONObject obj) {
		type = obj.optString("type");
		title = obj.optString("title");
		linkUrl = obj.optString("url");
		imageUrl = obj.optString("image_url");
		clickImageUrl = obj.optString("click_image_url");
	}

	/** "1" 热点, "2" 账号, "3" 攻略, "4" 礼包, 其它为网页 */
	public String getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	/** 常态图标 */
	public String getImageUrl() {
		return imageUrl;
	}

	/** 点击态图标 */
	public String getClickImageUrl() {
		return clickImageUrl;
	}
}
