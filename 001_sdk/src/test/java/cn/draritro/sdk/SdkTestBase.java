package cn.draritro.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import cn.draritro.example.DeviceHost;
import cn.draritro.sdk.api.InitCallBack;
import cn.draritro.sdk.entry.KkkinitInfo;
import cn.draritro.sdk.ui.TipsDialog;
import cn.draritro.sdk.util.ResourceUtil;
import cn.draritro.stub.StubServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each test starts from a fresh SDK (its static state cleared, as in a new process), the server
 * stand-in back at its seed, on a device prepared by DeviceHost.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
	/**
	 * Shared instance from StubServer.get(), reset to its seed before each test.
	 */
	protected StubServer server;
	/** What the game's login callback got through login(): "code uid". */
	protected final List<String> gameLogins = new ArrayList<String>();

	/**
	 * ToastUtil's toast is nulled as well, so no Toast object from an earlier test carries over.
	 */
	@Before
	public void resetSdk() throws Exception {
		server = StubServer.get();
		server.reset();
		DeviceHost.prepare();
		set(cn.draritro.sdk.util.ToastUtil.class, "toast", null);
		newProcess();
	}

	/** Clears the SDK's static state, as a new process of the game would start with. */
	protected void newProcess() throws Exception {
		// Timers are cancelled before being nulled, so their threads do not keep firing into the
		// next test.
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
		// Set to false rather than null, because the waitFor conditions read these flags as
		// booleans.
		for (String field : new String[] { "isInit", "isLand", "isLogin" }) {
			set(KkkService.class, field, false);
		}
		set(SdkCenterManger.class, "instance", null);
		set(cn.draritro.sdk.api.KkkApiClient.class, "instance", null);
		set(cn.draritro.sdk.api.ServerApi.class, "instance", null);
		set(cn.draritro.sdk.database.SessionStore.class, "instance", null);
		set(cn.draritro.sdk.ui.floatview.FloatBallManager.class, "instance", null);
		set(cn.draritro.sdk.util.SoundPlayer.class, "instance", null);
		set(AccountActivity.class, "onRefreshViews", null);
		set(AccountActivity.class, "user", null);
		set(cn.draritro.sdk.ui.BaseAccountView.class, "webViewPage", null);
		set(cn.draritro.sdk.util.ClickGuard.class, "lastClickTime", Long.MIN_VALUE / 2);
	}

	protected static void waitFor(String what, BooleanSupplier condition) {
		DeviceHost.waitFor(what, condition);
	}

	protected static <T extends Activity> T launched(Class<T> type) {
		return DeviceHost.launched(type);
	}

	/** The game's init, up to the init reply having arrived. */
	protected Activity initSdk() {
		// The callback is ignored. Readiness is judged by KkkService.isInit.
		Activity game = initSdk("1001", (code, msg) -> {
		});
		waitFor("init reply", () -> KkkService.isInit);
		return game;
	}

	/** The game's init of this game id, from a new game activity. */
	protected Activity initSdk(String gameId, InitCallBack callback) {
		Activity game = gameActivity();
		KkkinitInfo info = new KkkinitInfo();
		info.setFromId("1");
		info.setGameId(gameId);
		SdkCenterManger.getInstance().init(game, info, callback);
		return game;
	}

	/** Logs in through the SDK's login screen; returns the game's activity. */
	protected Activity login(String name, String password) {
		return login(initSdk(), name, password);
	}

	/**
	 * Each call registers a new login callback that appends "code uid" to gameLogins.
	 */
	protected Activity login(Activity game, String name, String password) {
		later();
		SdkCenterManger.getInstance().showloginView(game, (code, uid, ts, sign, msg) -> gameLogins.add(code + " " + uid));
		LoginActivity login = launched(LoginActivity.class);
		type(login, "kkk_login_account_username", name);
		type(login, "kkk_login_account_password", password);
		click(login, "kkk_login_account_login");
		waitFor("logged in", () -> KkkService.isLogin);
		return game;
	}

	protected View view(Activity activity, String id) {
		View view = activity.findViewById(ResourceUtil.getResourceId(activity, "id", id));
		// Throws rather than returning null, so a missing id names itself.
		if (view == null) {
			throw new AssertionError("no view " + id);
		}
		return view;
	}

	protected void type(Activity activity, String id, String text) {
		((TextView) view(activity, id)).setText(text);
	}

	protected void click(Activity activity, String id) {
		view(activity, id).performClick();
		waitFor("idle", () -> true);
	}

	protected static void later() {
		DeviceHost.later();
	}

	/** The tips dialog shown last, if it is still showing. */
	protected static Dialog tipsDialog() {
		Dialog dialog = shownDialog();
		return dialog instanceof TipsDialog ? dialog : null;
	}

	/** The dialog shown last, if it is still showing. */
	protected static Dialog shownDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// getLatestDialog may return a dismissed dialog. Only one still showing counts.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** The text of the view with this resource name. */
	protected static String text(View root, String id) {
		return ((TextView) root.findViewById(ResourceUtil.getResourceId(root.getContext(), "id", id))).getText().toString();
	}

	/**
	 * Saved by network(false) and restored by network(true). Calling network(true) first restores
	 * null, which means no network.
	 */
	private static NetworkInfo wifi;

	/** The device loses (false) or gets back (true) its Wi-Fi. */
	protected static void network(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (!on) {
			wifi = cm.getActiveNetworkInfo();
		}
		shadowOf(cm).setActiveNetworkInfo(on ? wifi : null);
	}

	/** A plain activity standing for the game's. */
	protected static Activity gameActivity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Reads a static field declared on this exact class. There is no superclass search.
	 */
	static Object get(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	/**
	 * Writes a static field declared on this exact class. There is no superclass search.
	 */
	static void set(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
