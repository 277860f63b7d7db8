/*
 * Keeps one shared manager that starts and binds the floating-ball service. Once the binding
 * connects, it has the service create the ball from the activity, context and position saved by
 * start. Every other method forwards to the bound service, and does nothing while the service
 * reference is null, whether before the connection arrives or after a disconnect. stop destroys
 * the ball, unbinds, stops the service and drops the shared instance.
 */
package cn.draritro.sdk.ui.floatview;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * 浮球管理类
 */
public class FloatBallManager {
	private static FloatBallManager instance = null;
	private FlyingBallService service = null;
	private Context context = null;
	private Activity activity = null;
	private Intent serviceIntent = null;

	/**
	 * On connect, the service is taken from its local binder and creates the ball from the fields
	 * stored by start; on disconnect the reference is cleared so forwarding calls become no-ops.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			FloatBallManager.this.service = ((FlyingBallService.LocalBinder) service)
					.getService();
			FloatBallManager.this.service.createBall(activity,context,position);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			FloatBallManager.this.service = null;
		}
	};
	
	/**
	 * Read only inside onServiceConnected, which runs after start returns, so start must assign it
	 * before binding.
	 */
	private int[] position;

	/**
	 * stop resets instance to null, so a call after stop builds a fresh manager with no service.
	 */
	public static FloatBallManager getInstance() {
		if (instance == null) {
			synchronized (FloatBallManager.class) {
				instance = new FloatBallManager();
			}
		}
		return instance;
	}

	private FloatBallManager() {
	}

	/**
	 * The service is started as well as bound, so it keeps running until stop calls stopService.
	 */
	public void start(Activity activity, Context context,int[] position) {
		this.context = context;
		this.activity = activity;
		this.position = position;
		// If already connected, the new arguments are stored but no new ball is created.
		if(service == null){
			synchronized (FloatBallManager.class) {
				serviceIntent = new Intent(this.context, FlyingBallService.class);
				this.context.startService(serviceIntent);
				this.context.bindService(serviceIntent, connection,
						Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * 显示浮球
	 */
	public void showBall() {
		// Calls made before the connection callback arrives are silently dropped.
		if (service != null) {
			service.showBall();
		}
	}

	/**
	 * 关闭菜单并收起浮球
	 */
	public void dismissBall() {
		if (service != null) {
			service.dismissBall();
		}
	}

	/**
	 * 隐藏浮球
	 */
	public void hideBall() {
		if (service != null) {
			service.hideBall();
		}
	}

	/**
	 * 销毁浮球并停止服务
	 */
	public void stop() {
		// If the service never connected, stop does nothing, and the singleton is kept.
		if (service != null) {
			service.destroyBall();
			context.unbindService(connection);
			context.stopService(serviceIntent);
			instance = null;
		}
	}

	/**
	 * 显示红点
	 */
	public void showRedDots(boolean showTweetDot,
			boolean showPackageDot) {
		if (service != null) {
			service.showRedDots(showTweetDot, showPackageDot);
		}
	}

	/**
	 * 隐藏红点
	 */
	public void hideRedDots(boolean showTweetDot, boolean showPackageDot) {
		if (service != null) {
			service.hideRedDots(showTweetDot, showPackageDot);
		}
	}
	
	/**刷新浮球*/
	public void refreshBall(){
		if (service != null) {
			service.refreshBall();
		}
	}


}
