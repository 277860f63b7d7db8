package cn.draritro.sdk.api;

/**
 * 接口请求回调, result 为服务器返回的原始内容(网络异常时为空串)
 */
public interface ApiCallback {
	/**
	 * Callers should treat an empty result as a network failure before trying to parse it.
	 */
	public void onResult(String result);
}
