/*
 * A process-wide rate limiter: isFastClick returns true for a call made within 500 ms of the last
 * accepted one.
 */
package cn.draritro.sdk.util;

import android.os.SystemClock;

/**
 * 防止短时间内重复点击
 */
public class ClickGuard {
	private static final long INTERVAL = 500;
	/**
	 * Starting at -INTERVAL lets the first call through even at uptime 0. Rejected calls don't
	 * move the window: after a call accepted at 1000, a call at 1300 is rejected and one at 1500
	 * is accepted.
	 */
	private static long lastClickTime = -INTERVAL;

	public static synchronized boolean isFastClick() {
		long now = SystemClock.elapsedRealtime();
		if (now - lastClickTime < INTERVAL) {
			return true;
		}
		lastClickTime = now;
		return false;
	}
}
