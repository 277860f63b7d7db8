package cn.draritro.example;

import static cn.draritro.example.DeviceHost.click;
import static cn.draritro.example.DeviceHost.launched;
import static cn.draritro.example.DeviceHost.waitFor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.draritro.sdk.AccountActivity;
import cn.draritro.sdk.LoginActivity;
import cn.draritro.sdk.WebviewPageActivity;
import cn.draritro.sdk.ui.CustomImageView;
import cn.draritro.sdk.ui.floatview.FloatView;
import cn.draritro.stub.StubServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Starts the example game under Robolectric against the server stand-in, follows into each SDK
 * screen it opens, saves a PNG of each under target/example and prints what the SDK answered.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRun {

	private final File out = new File("target/example");

	private void save(String name, View view) throws Exception {
		System.out.println("[example] screen " + DeviceHost.snapshot(view, new File(out, name + ".png")));
	}

	private static void tap(ExampleGameActivity game, String button) {
		// Advances the clock first so the SDK does not drop the call as coming too soon after the
		// last.
		DeviceHost.later();
		game.button(button).performClick();
		waitFor("idle", () -> true);
	}

	/**
	 * Depth-first in child order; null when no view has this type.
	 */
	private static View first(View view, Class<?> type) {
		if (type.isInstance(view)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = first(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void run() throws Exception {
		// Called before the game is built, since its onCreate starts the SDK's init.
		StubServer.get();
		// Storage, network and the ball's bind must be in place before onCreate runs init.
		DeviceHost.prepare();
		ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
		save("01-game", game.getWindow().getDecorView());

		LoginActivity login = launched(LoginActivity.class);
		View screen = login.getWindow().getDecorView();
		save("02-login", screen);
		// The login screen can open before the init line is appended, so this waits for it.
		waitFor("init reply printed", () -> game.log().contains("init:"));

		// a new player: fast register with the generated account and password
		click(screen, "kkk_login_account_fast_register");
		save("03-register", screen);
		click(screen, "kkk_register_account_register");
		waitFor("login callback", () -> game.log().contains("login: code=0"));
		save("04-game-logged-in", game.getWindow().getDecorView());

		// the personal centre, from the game's button
		tap(game, "个人中心");
		AccountActivity centre = launched(AccountActivity.class);
		// Waits for the profile reply, not just the screen, before the snapshot.
		waitFor("profile loaded", () -> AccountActivity.user != null && AccountActivity.user.sex != null);
		save("05-personal-centre", centre.getWindow().getDecorView());
		centre.finish();

		// the float ball and its menu
		tap(game, "悬浮球 开");
		View ball = null;
		// The float ball is added straight to the window manager, not to an activity's views; the
		// last FloatView found is kept.
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews()) {
			if (view instanceof FloatView) {
				ball = view;
			}
		}
		save("06-float-ball", ball);
		View icon = first(ball, CustomImageView.class);
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point 100 ms apart make a tap, not a drag.
		icon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		icon.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 20, 20, 0));
		waitFor("menu", () -> shadowOf(game.getApplication()).getLatestPopupWindow() != null);
		save("07-float-menu", shadowOf(game.getApplication()).getLatestPopupWindow().getContentView());
		tap(game, "悬浮球 关");

		// role data, then a charge: the stand-in's charge check lets it through to the H5 pay page
		tap(game, "上报角色");
		tap(game, "充值 6 元");
		WebviewPageActivity pay = launched(WebviewPageActivity.class);
		System.out.println("[example] pay page " + pay.getIntent().getStringExtra("webview_url"));
		save("08-pay-page", pay.getWindow().getDecorView());
		pay.finish();

		// exit: the dialog, then "stay" through its close icon
		tap(game, "退出游戏");
		// The exit view is a Dialog, taken as the latest one shown.
		Dialog exit = ShadowDialog.getLatestDialog();
		save("09-exit-dialog", exit.getWindow().getDecorView());
		click(exit.getWindow().getDecorView(), "kkk_dialog_close");
		waitFor("exit answer", () -> game.log().contains("exit:"));

		// switch account: the account login again, filled with the last account
		tap(game, "切换账号");
		LoginActivity relogin = launched(LoginActivity.class);
		save("10-relogin", relogin.getWindow().getDecorView());
		click(relogin.getWindow().getDecorView(), "kkk_login_account_login");
		// n logins give n+1 pieces: 3 means two, the register and this one.
		waitFor("second login", () -> game.log().split("login: code=0").length == 3);
	}
}
