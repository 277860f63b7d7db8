/*
 * Builds a scrollable column with a log TextView and one button per SDK call, then gets the
 * SdkCenterManger singleton, registers the real-name callback and calls init. The login screen
 * opens only when init reports code 0, and that call is posted through runOnUiThread. Each
 * callback goes through print, which writes to stdout and appends to the on-screen log. The public
 * button(String) and log() let the example run tap buttons and wait on the printed text.
 */
package cn.draritro.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.draritro.sdk.SdkCenterManger;
import cn.draritro.sdk.api.LoginCallBack;
import cn.draritro.sdk.entry.KkkPayInfo;
import cn.draritro.sdk.entry.KkkinitInfo;
import cn.draritro.sdk.entry.RoleData;

/**
 * The game's side: initialises the SDK, opens its login when init succeeds, has a button for each
 * other call a game makes, and prints every callback it gets.
 */
public class ExampleGameActivity extends Activity {

	private SdkCenterManger sdk;
	private TextView log;
	private LinearLayout buttons;

	/**
	 * One shared instance, so the first login and a switched account print the same line; the run
	 * counts the code=0 lines to confirm both logins.
	 */
	private final LoginCallBack loginCallBack = (code, uid, timestamp, sign, msg) -> print(
			"login: code=" + code + " uid=" + uid + " timestamp=" + timestamp + " sign=" + sign + " msg=" + msg);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		buttons = new LinearLayout(this);
		buttons.setOrientation(LinearLayout.VERTICAL);
		log = new TextView(this);
		buttons.addView(log);
		// The listeners read sdk when they are clicked; it is assigned later in onCreate, before
		// any tap can reach them.
		button("切换账号", v -> sdk.showReloginView(this, loginCallBack));
		button("个人中心", v -> sdk.showPersonView(this));
		button("充值 6 元", v -> sdk.showChargeView(this, payInfo()));
		button("悬浮球 开", v -> sdk.controlFlowView(true));
		button("悬浮球 关", v -> sdk.controlFlowView(false));
		button("上报角色", v -> {
			RoleData role = new RoleData();
			role.setRoleId("r100");
			role.setRoleName("剑客");
			role.setRoleLevel("12");
			role.setServerId("s1");
			role.setServerName("一区");
			// The same role is reported both as created and as logged in, so one tap exercises
			// both calls.
			sdk.sendExtendDataRoleCreate(this, role);
			sdk.submitExtendDataRoleLogin(this, role);
			print("role data sent: " + role);
		});
		button("退出游戏", v -> sdk.showExitView(this, (msg, code) -> print("exit: code=" + code + " msg=" + msg)));
		ScrollView scroll = new ScrollView(this);
		scroll.addView(buttons);
		setContentView(scroll);

		sdk = SdkCenterManger.getInstance();
		sdk.setCommon3KSdkCallBack(age -> print("real name done: age=" + age));
		KkkinitInfo info = new KkkinitInfo();
		info.setFromId("1");
		info.setGameId("1001");
		sdk.init(this, info, (code, msg) -> {
			print("init: code=" + code + " msg=" + msg);
			if (code == 0) {
				runOnUiThread(() -> sdk.showloginView(this, loginCallBack));
			}
		});
	}

	private KkkPayInfo payInfo() {
		KkkPayInfo pay = new KkkPayInfo();
		pay.setAmount(6);
		pay.setRoleId("r100");
		pay.setRoleName("剑客");
		pay.setServerId("s1");
		pay.setServerName("一区");
		pay.setCallbackInfo("order-1");
		pay.setCallbackURL("https://game.example/notify");
		return pay;
	}

	private void button(String text, View.OnClickListener listener) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(listener);
		buttons.addView(button);
	}

	/** The button with this text. */
	public Button button(String text) {
		// contentEquals needs the exact label, the first matching Button wins, and no match throws
		// IllegalArgumentException carrying the text.
		for (int i = 0; i < buttons.getChildCount(); i++) {
			View child = buttons.getChildAt(i);
			if (child instanceof Button && text.contentEquals(((Button) child).getText())) {
				return (Button) child;
			}
		}
		throw new IllegalArgumentException(text);
	}

	public String log() {
		return log.getText().toString();
	}

	private void print(String line) {
		System.out.println("[game] " + line);
		runOnUiThread(() -> log.append(line + "\n"));
	}
}
