/*
 * Shows one shared Toast, replacing its text on repeat calls, and cancels it after the given
 * number of milliseconds through a Handler. Each call first drops the pending hide, so an earlier,
 * shorter delay cannot cut off the new message.
 */
package cn.draritro.sdk.util;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

/**
 * Toast封装类，短时间内多次显示时复用同一个Toast并替换文字，不用等上一次显示完毕。
 */
public class ToastUtil {
	
	private static Toast toast;
	private static Handler handler = new Handler();
	private static Runnable hideRunnable = new Runnable() {
		@Override
		public void run() { 
			toast.cancel(); 
		}
	};
	
	public static void show(Context context, String message, int duration) {
		handler.removeCallbacks(hideRunnable);
		if (toast != null) {
			toast.setText(message);
		} else {
	    	toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
		}
		// The hide runnable ends it after duration, but the toast itself must last that long.
		toast.setDuration(duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		handler.postDelayed(hideRunnable, duration);
		toast.show();
	}
	
	public static void show(Context context, String message) {
		// 2000 ms maps to LENGTH_SHORT, because the test is strictly greater than 2000.
		show(context, message, 2000);
	}

}
