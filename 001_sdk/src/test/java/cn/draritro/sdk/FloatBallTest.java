/*
 * Robolectric tests of the floating ball: showing and hiding it, placing and dragging it, its
 * popup menu entries, red dots and their sound, and the click counters sent as logs. Private
 * fields of FloatBallManager, its service and the ball view are read through ReflectionHelpers, so
 * renaming any of those fields breaks these helpers. touch feeds synthetic down, move and up
 * events to the ball's icon. menu and entry search the popup content for an item by title, and
 * opened consumes the next started activity. Assertions that depend on timers or server replies
 * wait with waitFor instead of checking at once.
 */
package cn.draritro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.draritro.sdk.ui.floatview.FloatBallManager;
import cn.draritro.sdk.ui.floatview.FloatBallView;
import cn.draritro.sdk.ui.floatview.FloatView;
import cn.draritro.sdk.util.LogCounter;
import cn.draritro.sdk.util.PrefsUtil;
import cn.draritro.sdk.util.ResourceUtil;
import cn.draritro.sdk.util.SoundPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class FloatBallTest extends SdkTestBase {

	/**
	 * The ball lives on the manager's service; it is null until a service exists and again after
	 * DoRelease.
	 */
	private static FloatView ball() {
		Object service = ReflectionHelpers.getField(FloatBallManager.getInstance(), "service");
		return service == null ? null : ReflectionHelpers.getField(service, "ballController");
	}

	private static WindowManager.LayoutParams place(FloatView ball) {
		// windowParams holds the ball's window position, which the placement tests check.
		return ReflectionHelpers.getField(ball, "windowParams");
	}

	private static void showBall(boolean show) {
		later();
		SdkCenterManger.getInstance().controlFlowView(show);
		waitFor("idle", () -> true);
	}

	/**
	 * points are x, y pairs. Two values make a tap at one spot, four make a drag with a move to
	 * the second point, and up always uses the last pair. For example, 20, 20, 250, 300 lifts at
	 * 250, 300. The events are 50 ms apart.
	 */
	private static void touch(FloatView ball, float... points) {
		View icon = ReflectionHelpers.getField(ball, "iconView");
		long t = SystemClock.uptimeMillis();
		icon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, points[0], points[1], 0));
		if (points.length > 2) {
			icon.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, points[2], points[3], 0));
		}
		icon.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, points[points.length - 2], points[points.length - 1], 0));
		waitFor("idle", () -> true);
	}

	private static View menu(FloatView ball) {
		// The popup's root view, under which entry lookups search.
		return ((FloatBallView) ReflectionHelpers.getField(ball, "popupContent")).mRootView;
	}

	/** The menu entry with this title. */
	private static View entry(FloatView ball, String title) {
		View found = find(menu(ball), title);
		if (found == null) {
			throw new AssertionError("no entry " + title);
		}
		return found;
	}

	/**
	 * Depth-first search for an item layout whose title view reads exactly the given text. The id
	 * check keeps only item layouts, and the first match in child order is returned.
	 */
	private static View find(View view, String title) {
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			View titleView = group.findViewById(ResourceUtil.getResourceId(view.getContext(), "id", "kkk_float_view_item_title"));
			if (titleView != null && group.getId() == ResourceUtil.getResourceId(view.getContext(), "id", "kkk_float_view_item_layout")
					&& title.contentEquals(((TextView) titleView).getText())) {
				return group;
			}
			for (int i = 0; i < group.getChildCount(); i++) {
				View inner = find(group.getChildAt(i), title);
				if (inner != null) {
					return inner;
				}
			}
		}
		return null;
	}

	private static View dot(FloatView ball, String title) {
		// The dot is looked up under the entry's parent, not inside the entry itself.
		return ((View) entry(ball, title).getParent()).findViewById(ResourceUtil.getResourceId(ball.getContext(), "id", "kkk_float_view_item_dot"));
	}

	private static Intent opened() {
		// Waits for a launch and consumes its intent.
		waitFor("started", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void ballShownAndHiddenByControlFlowViewPlacedByItsMarginsAndRemovedByRelease() {
		Activity game = initSdk();
		// Margins {1, 200} put the ball at x equal to the screen width and at y 200. The ball
		// stays GONE after login until controlFlowView(true).
		SdkCenterManger.getInstance().createFloatView(new int[] { 1, 200 });
		login(game, "player01", "abc123");
		FloatView ball = ball();
		assertEquals(View.GONE, ball.getVisibility());
		showBall(true);
		assertEquals(View.VISIBLE, ball.getVisibility());
		assertEquals(game.getResources().getDisplayMetrics().widthPixels, place(ball).x);
		assertEquals(200, place(ball).y);
		showBall(false);
		assertEquals(View.GONE, ball.getVisibility());

		// DoRelease detaches the ball from its window and drops the service, so ball() then
		// returns null.
		SdkCenterManger.getInstance().DoRelease(game);
		waitFor("removed from the window", () -> !ball.isAttachedToWindow());
		assertNull(ball());
	}

	@Test
	public void ballStaysHiddenWithoutALoginOrWhenInitDisablesIt() throws Exception {
		// With float_enabled 0 from init, the ball exists but controlFlowView(true) leaves it
		// GONE, both before and after login.
		server.init("1001").put("float_enabled", 0);
		Activity game = initSdk();
		SdkCenterManger.getInstance().showloginView(game, (code, uid, ts, sign, msg) -> {
		});
		LoginActivity login = launched(LoginActivity.class);
		waitFor("ball", () -> ball() != null);
		showBall(true);
		assertEquals(View.GONE, ball().getVisibility());

		type(login, "kkk_login_account_username", "player01");
		type(login, "kkk_login_account_password", "abc123");
		click(login, "kkk_login_account_login");
		waitFor("logged in", () -> KkkService.isLogin);
		showBall(true);
		assertEquals(View.GONE, ball().getVisibility());
	}

	@Test
	public void draggedBallSnapsToTheNearerEdgeThenTucksAway() {
		Activity game = login("player01", "abc123");
		showBall(true);
		FloatView ball = ball();
		int width = game.getResources().getDisplayMetrics().widthPixels;
		// Dragging to 250, 300 ends on the right edge with y = 300 - 20 for the 20-pixel grab
		// offset. A lift at x 60 ends on the left edge, and 140 - 20 gives y 120.
		touch(ball, 20, 20, 250, 300);
		assertEquals(width, place(ball).x);
		assertEquals(280, place(ball).y);
		touch(ball, 20, 20, 60, 400);
		assertEquals(0, place(ball).x);
		touch(ball, 20, 20, 20, 140);
		assertEquals(0, place(ball).x);
		assertEquals(120, place(ball).y);
		PopupWindow popup = ReflectionHelpers.getField(ball, "popup");
		// A drag does not open the menu, and the popup may not exist yet.
		assertTrue(popup == null || !popup.isShowing());

		ImageView icon = ReflectionHelpers.getField(ball, "iconView");
		int full = icon.getLayoutParams().width;
		// After its timers the ball tucks away and its icon narrows below the full width.
		waitFor("tucked after its timers", () -> (Boolean) ReflectionHelpers.getField(ball, "tucked"));
		assertTrue(icon.getLayoutParams().width < full);
	}

	@Test
	public void menuEntriesOpenTheirPagesAndHideTucksTheBall() throws Exception {
		login("player01", "abc123");
		showBall(true);
		FloatView ball = ball();
		// Each pair gives an entry title and the page_index it must pass to AccountActivity.
		String[][] pages = { { "热点", "0" }, { "礼包", "1" }, { "攻略", "2" }, { "账号", "3" } };
		for (String[] page : pages) {
			// A tap opens the popup. Choosing an entry launches the page and closes the popup, so
			// each iteration taps again.
			touch(ball, 20, 20);
			PopupWindow popup = ReflectionHelpers.getField(ball, "popup");
			assertTrue(popup.isShowing());
			entry(ball, page[0]).performClick();
			Intent intent = opened();
			assertEquals(AccountActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(Integer.parseInt(page[1]), intent.getIntExtra("page_index", -1));
			assertFalse(popup.isShowing());
		}
		touch(ball, 20, 20);
		entry(ball, "官网").performClick();
		// 官网 opens a web page from the configured site url instead of AccountActivity.
		assertEquals("https://files.example/site/index.html", opened().getStringExtra("webview_url"));

		View ad = menu(ball).findViewById(ResourceUtil.getResourceId(ball.getContext(), "id", "kkk_float_view_ad"));
		assertEquals(View.VISIBLE, ad.getVisibility());
		ImageView icon = (ImageView) entry(ball, "礼包").findViewById(ResourceUtil.getResourceId(ball.getContext(), "id", "kkk_float_view_item_img"));
		// Entry icons load after the menu is built, hence the wait.
		waitFor("icon", () -> icon.getDrawable() != null);

		touch(ball, 20, 20);
		// The hide button tucks the ball, the same state its idle timers reach.
		menu(ball).findViewById(ResourceUtil.getResourceId(ball.getContext(), "id", "kkk_float_view_hide")).performClick();
		waitFor("tucked", () -> (Boolean) ReflectionHelpers.getField(ball, "tucked"));
	}

	@Test
	public void redDotsAppearClearAndComeBackAfterTheNextLogin() throws Exception {
		login("player01", "abc123");
		FloatView ball = ball();
		// Red dots for 热点 and 礼包 appear after login, and the ball's own dot is visible once the
		// ball is shown.
		waitFor("red dots", () -> dot(ball, "热点").getVisibility() == View.VISIBLE && dot(ball, "礼包").getVisibility() == View.VISIBLE);
		showBall(true);
		View ballDot = ReflectionHelpers.getField(ball, "dotView");
		assertEquals(View.VISIBLE, ballDot.getVisibility());

		touch(ball, 20, 20);
		entry(ball, "热点").performClick();
		// Opening an entry hides its dot as INVISIBLE and stores false under the account-scoped
		// key player01_tweet_show.
		assertEquals(View.INVISIBLE, dot(ball, "热点").getVisibility());
		assertFalse(PrefsUtil.getBoolean(ball.getContext(), "player01_tweet_show"));

		// A later tweet update time brings the dot back, and the notice sound plays once the sound
		// resource is reported as loaded.
		server.setUpdateTime("1001", "tweet", 1800000000L);
		KkkService.redDotUpdate(ball.getContext());
		waitFor("new tweet dot", () -> dot(ball, "热点").getVisibility() == View.VISIBLE);
		SoundPool pool = ReflectionHelpers.getField(SoundPlayer.getInstance(ball.getContext()), "soundPool");
		int sound = ResourceUtil.getResourceId(ball.getContext(), "raw", "sound");
		shadowOf(pool).notifyResourceLoaded(sound, true);
		assertTrue(shadowOf(pool).wasResourcePlayed(sound));

		// with 提醒通知 off the next update shows its dot without a sound
		touch(ball, 20, 20);
		entry(ball, "热点").performClick();
		// The notice switch lives in the kkk_notice_state preferences under notice_state.
		ball.getContext().getSharedPreferences("kkk_notice_state", 0).edit().putBoolean("notice_state", false).commit();
		// Earlier plays are cleared so that the check below sees only this update.
		shadowOf(pool).clearPlayed();
		server.setUpdateTime("1001", "tweet", 1900000000L);
		KkkService.redDotUpdate(ball.getContext());
		waitFor("newer tweet dot", () -> dot(ball, "热点").getVisibility() == View.VISIBLE);
		assertFalse(shadowOf(pool).wasResourcePlayed(sound));

		touch(ball, 20, 20);
		entry(ball, "热点").performClick();
		// After the ball is hidden and the player logs in again through the relogin view, the 热点
		// dot that was seen stays hidden, while the 礼包 dot, never opened, is still shown.
		showBall(false);
		later();
		SdkCenterManger.getInstance().showReloginView(ball.getContext(), (code, uid, ts, sign, msg) -> {
		});
		LoginActivity login = launched(LoginActivity.class);
		click(login, "kkk_login_account_login");
		waitFor("logged in again", () -> KkkService.isLogin);
		assertEquals(View.INVISIBLE, dot(ball, "热点").getVisibility());
		assertEquals(View.VISIBLE, dot(ball, "礼包").getVisibility());
	}

	@Test
	public void logsCarryTheClickedCountersAndAreClearedOnCodeZero() throws Exception {
		Activity game = initSdk();
		later();
		SdkCenterManger.getInstance().showloginView(game, (code, uid, ts, sign, msg) -> {
		});
		LoginActivity login = launched(LoginActivity.class);
		// These clicks, the ball entry below and the centre's gift button feed the counters
		// asserted at the end.
		click(login, "kkk_login_account_phone_login");
		click(login, "kkk_login_phone_account_login");
		type(login, "kkk_login_account_username", "player01");
		type(login, "kkk_login_account_password", "abc123");
		click(login, "kkk_login_account_login");
		waitFor("logged in", () -> KkkService.isLogin);
		FloatView ball = ball();
		waitFor("red dots", () -> dot(ball, "礼包").getVisibility() == View.VISIBLE);
		showBall(true);
		touch(ball, 20, 20);
		entry(ball, "礼包").performClick();
		later();
		SdkCenterManger.getInstance().showPersonView(game);
		AccountActivity centre = launched(AccountActivity.class);
		click(centre, "kkk_btn_libao");

		// both ad counters, and one of a menu entry that the server's list no longer has
		PrefsUtil.putInt(game, "log_9_0", 2);
		PrefsUtil.putInt(game, "log_9_1", 3);
		PrefsUtil.putInt(game, "log_8_0", 1);
		// the game releases the SDK (the system then ends the stopped service), inits and logs in
		// again: the timers start anew, before the login completes
		int menuLogs = server.requests("log", "menu_log").size();
		int redDotChecks = server.requestsTo("/sdk/update.json");
		SdkCenterManger.getInstance().DoRelease(game);
		Robolectric.buildService(KkkService.class).create().destroy();
		initSdk();
		// Waits until init has restored the saved session before login is shown.
		waitFor("saved account", () -> KkkService.mSession != null);
		later();
		SdkCenterManger.getInstance().showloginView(game, (code, uid, ts, sign, msg) -> {
		});
		waitFor("red dots checked", () -> server.requestsTo("/sdk/update.json") > redDotChecks);
		waitFor("logs", () -> server.requests("log", "menu_log").size() > menuLogs);

		JSONObject buoy = last("buoy_log");
		// The planted ad counters appear as 广告-9-0:2 and 广告-9-1:3, matching log_9_0 = 2 and
		// log_9_1 = 3. The full statistics string serves as the failure message.
		assertTrue(buoy.getString("statistics"), buoy.getString("statistics").contains("浮标-0-1:1"));
		assertTrue(buoy.getString("statistics"), buoy.getString("statistics").contains("礼包-2-1:1"));
		assertTrue(buoy.getString("statistics"), buoy.getString("statistics").contains("广告-9-0:2|广告-9-1:3"));
		assertTrue(last("reg_step_log").getString("statistics").contains("3:1"));
		// The menu log lists each clicked entry with its count and carries the numeric user id.
		assertEquals("礼包:1|账号:1", last("menu_log").getString("statistics"));
		assertEquals(10001, last("menu_log").getInt("user_id"));

		// Once the logs are sent, the counters are emptied, including log_0_1.
		waitFor("cleared", () -> LogCounter.getMenuLog(game).isEmpty() && LogCounter.buildLog2Report(game).isEmpty()
				&& PrefsUtil.getInt(game, "log_0_1") == 0);
	}

	/**
	 * Returns the most recent request of a log type, and fails with an index error when none was
	 * sent.
	 */
	private JSONObject last(String log) {
		java.util.List<JSONObject> sent = server.requests("log", log);
		return sent.get(sent.size() - 1);
	}
}
