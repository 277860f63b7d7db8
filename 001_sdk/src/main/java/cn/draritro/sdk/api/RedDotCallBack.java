package cn.draritro.sdk.api;

/**
 * 红点检查回调: 推文或礼包有更新时为 true
 */
public interface RedDotCallBack {
	/**
	 * Both flags arrive in one call, and each is set independently of the other.
	 */
	public void onRedDotResult(boolean tweet, boolean gift);
}
