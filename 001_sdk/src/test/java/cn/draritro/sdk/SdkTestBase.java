package cn.draritro.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import cn.draritro.example.DeviceHost;
import cn.draritro.sdk.util.ResourceUtil;
import cn.draritro.stub.StubServer;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each test starts from a fresh SDK (its static state cleared, as in a new process), the server
 * stand-in back at its seed, on a device prepared by DeviceHost.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
	protected StubServer server;

	@Before
	public void resetSdk() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		server = StubServer.get();
		server.reset();
		DeviceHost.prepare();
		for (String timer : new String[] { "redDotTimer", "loggerTimer" }) {
			Timer t = (Timer) get(KkkService.class, timer);
			if (t != null) {
				t.cancel();
			}
			set(KkkService.class, timer, null);
		}
		for (String field : new String[] { "initResult", "loginCallBack", "roleData", "mSession", "commonCallBack" }) {
			set(KkkService.class, field, null);
		}
		for (String field : new String[] { "isInit", "isLand", "isLogin" }) {
			set(KkkService.class, field, false);
		}
		set(SdkCenterManger.class, "instance", null);
		set(cn.draritro.sdk.api.KkkApiClient.class, "instance", null);
		set(cn.draritro.sdk.api.ServerApi.class, "instance", null);
		set(cn.draritro.sdk.database.SessionStore.class, "instance", null);
		set(cn.draritro.sdk.ui.floatview.FloatBallManager.class, "instance", null);
		set(cn.draritro.sdk.util.ToastUtil.class, "toast", null);
		set(cn.draritro.sdk.util.SoundPlayer.class, "instance", null);
		set(cn.draritro.sdk.util.ClickGuard.class, "lastClickTime", Long.MIN_VALUE / 2);
	}

	protected static void waitFor(String what, BooleanSupplier condition) {
		DeviceHost.waitFor(what, condition);
	}

	protected static <T extends Activity> T launched(Class<T> type) {
		return DeviceHost.launched(type);
	}

	/** The dialog shown last, if it is still showing. */
	protected static Dialog shownDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** The text of the view with this resource name. */
	protected static String text(View root, String id) {
		return ((TextView) root.findViewById(ResourceUtil.getResourceId(root.getContext(), "id", id))).getText().toString();
	}

	/** A plain activity standing for the game's. */
	protected static Activity gameActivity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	static Object get(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	static void set(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
