package cn.draritro.sdk.api;

/**
 * 登录回调: code 0 成功(uid, timestamp, sign 为本次登录的凭证), 1 失败
 */
public interface LoginCallBack {
	/**
	 * Called again when switching account; the example counts each code 0.
	 */
	public void callback(int code, String uid, String timestamp, String sign, String msg);
}
