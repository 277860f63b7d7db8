package cn.draritro.example;

import static cn.draritro.example.DeviceHost.click;
import static cn.draritro.example.DeviceHost.launched;
import static cn.draritro.example.DeviceHost.waitFor;

import android.view.View;

import cn.draritro.sdk.AccountActivity;
import cn.draritro.sdk.LoginActivity;
import cn.draritro.stub.StubServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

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
		DeviceHost.later();
		game.button(button).performClick();
		waitFor("idle", () -> true);
	}

	@Test
	public void run() throws Exception {
		StubServer.get();
		DeviceHost.prepare();
		ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
		save("01-game", game.getWindow().getDecorView());

		LoginActivity login = launched(LoginActivity.class);
		View screen = login.getWindow().getDecorView();
		save("02-login", screen);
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
		waitFor("profile loaded", () -> AccountActivity.user != null && AccountActivity.user.sex != null);
		save("05-personal-centre", centre.getWindow().getDecorView());
	}
}
