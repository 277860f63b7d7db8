/*
 * Runs as a service that hands itself to in-process clients through its local binder, and holds at
 * most one FloatView. createBall builds that view only when none exists. The other public methods
 * forward to it when it is present. destroyBall destroys the view and clears the reference, and
 * onDestroy calls it, so stopping the service also tears the ball down.
 */
package cn.draritro.sdk.ui.floatview;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class FlyingBallService extends Service {

	private FloatView ballController = null;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder, and every binder returns this same service instance.
		return new LocalBinder();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyBall();
	}

	public class LocalBinder extends Binder {

		FlyingBallService getService() {
			return FlyingBallService.this;
		}
	}

	/**
	 * 创建浮球
	 */
	public void createBall(final Activity activity, Context context, int[] position) {
		// Later calls with other arguments leave the existing ball as it is.
		if (ballController == null) {
			ballController = new FloatView(activity, context, position);
		}
	}
	
	/**
	 * 显示浮球
	 */
	public void showBall() {
		if (ballController != null) {

			ballController.show();
		}
	}

	/**
	 * 关闭菜单并收起浮球
	 */
	public void dismissBall() {
		if (ballController != null) {
			ballController.dismissAll();
		}
	}

	/**
	 * 隐藏浮球
	 */
	public void hideBall() {
		if (ballController != null) {
			
			ballController.hide();
		}
	}

	/**
	 * 销毁浮球
	 */
	public void destroyBall() {
		if (ballController != null) {
			ballController.destroy();
			// Clearing the reference lets a later createBall build a fresh ball and makes the
			// second call from onDestroy harmless.
			ballController = null;
		}
	}

	/**
	 * 显示红点
	 */
	public void showRedDots(boolean showTweetDot, boolean showPackageDot) {
		if(ballController != null) {
			ballController.updateDisplay(showTweetDot, showPackageDot);
		}
	}

	/**
	 * 隐藏红点
	 */
	public void hideRedDots(boolean showTweetDot, boolean showPackageDot) {
		if (ballController != null) {
			// Hiding the red dots is routed to updatePopupState with the given flags.
			ballController.updatePopupState(showTweetDot, showPackageDot);
		}
	}

	/**
	 * 刷新浮球
	 */
	public void refreshBall() {
		if (ballController != null) {
			// Refreshing the ball only asks the view to hide its dot.
			ballController.hideDot();
		}
	}

}
