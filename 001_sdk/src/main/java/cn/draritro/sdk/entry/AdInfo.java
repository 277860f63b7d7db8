/*
 * Pair of image and link URLs with no setters, built by InitResult from the ad object in the init
 * response.
 */
package cn.draritro.sdk.entry;

/**
 * 悬浮球菜单的广告图
 */
public class AdInfo {
	private String imageUrl;
	private String linkUrl;

	public AdInfo(String imageUrl, String linkUrl) {
		this.imageUrl = imageUrl;
		this.linkUrl = linkUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getLinkUrl() {
		return linkUrl;
	}
}
