package cn.draritro.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import cn.draritro.stub.StubServer;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test starts from a fresh SDK (its static state cleared, as in a new process), the server
 * stand-in back at its seed, and mounted external storage.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
	protected StubServer server;

	@Before
	public void resetSdk() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		server = StubServer.get();
		server.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// on Wi-Fi, as a device would be (Robolectric's default network has no type name)
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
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
		set(cn.draritro.sdk.api.KkkApiClient.class, "instance", null);
		set(cn.draritro.sdk.api.ServerApi.class, "instance", null);
		set(cn.draritro.sdk.database.SessionStore.class, "instance", null);
		set(cn.draritro.sdk.ui.floatview.FloatBallManager.class, "instance", null);
		set(cn.draritro.sdk.util.ToastUtil.class, "toast", null);
		set(cn.draritro.sdk.util.SoundPlayer.class, "instance", null);
		set(cn.draritro.sdk.util.ClickGuard.class, "lastClickTime", Long.MIN_VALUE / 2);
	}

	/** Runs the main looper until the condition holds (work on other threads goes on meanwhile). */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			shadowOf(Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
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
