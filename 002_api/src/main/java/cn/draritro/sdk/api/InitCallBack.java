package cn.draritro.sdk.api;

/**
 * 初始化回调: code 0 成功, 1 失败
 */
public interface InitCallBack {
	/**
	 * The example opens login only on code 0, posting it to the UI thread.
	 */
	public void callback(int code, String msg);
}
