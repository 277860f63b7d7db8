/*
 * Robolectric tests of the charge and exit flows. Each test sets server rules or account values,
 * calls SdkCenterManger, and checks the dialog, toast or started activity that results. A charge
 * that passes every gate opens WebviewPageActivity with an encrypted request, which payRequest
 * decrypts for inspection. Gates show a BaseHintDialog whose buttons either continue to the pay
 * page or open AccountActivity on a given view. started consumes intents one at a time, so each
 * assertion checks the next activity launched after the previous one.
 */
package cn.draritro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import cn.draritro.sdk.entry.KkkPayInfo;
import cn.draritro.sdk.ui.BaseHintDialog;
import cn.draritro.sdk.ui.TipsDialog;
import cn.draritro.sdk.util.CipherUtil;
import cn.draritro.sdk.util.EncoderUtil;
import cn.draritro.sdk.util.ResourceUtil;
import cn.draritro.sdk.util.StringHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ChargeTest extends SdkTestBase {

	/**
	 * Builds a fixed order. Amounts are whole yuan and appear in requests multiplied by 100, so 6
	 * becomes a fee of 600.
	 */
	private static KkkPayInfo pay(int yuan) {
		KkkPayInfo pay = new KkkPayInfo();
		pay.setAmount(yuan);
		pay.setRoleId("r100");
		pay.setRoleName("剑客");
		pay.setServerId("s1");
		pay.setServerName("一区");
		pay.setCallbackInfo("order-1");
		pay.setCallbackURL("https://game.example/notify");
		return pay;
	}

	private void charge(Activity game, int yuan) {
		later();
		SdkCenterManger.getInstance().showChargeView(game, pay(yuan));
	}

	private static Intent started() {
		// The peek waits without consuming the intent. getNext then removes it, so a later call
		// sees only newer launches.
		waitFor("started", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private BaseHintDialog gate(String title) {
		// Waits until the dialog on top is a BaseHintDialog with exactly this title, so gates with
		// other titles are not mistaken for it.
		waitFor("gate " + title, () -> shownDialog() instanceof BaseHintDialog
				&& title.contentEquals(((BaseHintDialog) shownDialog()).tvTitleView.getText()));
		return (BaseHintDialog) shownDialog();
	}

	/** The decrypted request of the H5 pay page this intent loads. */
	private static JSONObject payRequest(Intent page) throws Exception {
		assertEquals(WebviewPageActivity.class.getName(), page.getComponent().getClassName());
		Uri url = Uri.parse(page.getStringExtra("webview_url"));
		assertEquals("pay.example", url.getHost());
		// The key comes from the MD5 of the request's ts parameter, doubled and passed through
		// StringHelper.sample. A wrong key makes decrypt return an empty string, which JSONObject
		// rejects, and the test fails.
		String key = EncoderUtil.encodeByMD5(url.getQueryParameter("ts"));
		return new JSONObject(CipherUtil.decrypt(url.getQueryParameter("p"), StringHelper.sample(key + key)));
	}

	private static void assertOpensAccount(int openView) {
		Intent intent = started();
		assertEquals(AccountActivity.class.getName(), intent.getComponent().getClassName());
		// open_view defaults to 0 when it is absent, so views 1 and 2 must have been set by the
		// gate.
		assertEquals(openView, intent.getIntExtra("open_view", 0));
	}

	@Test
	public void chargeWithNoGateOpensThePayPage() throws Exception {
		Activity game = login("player01", "abc123");
		charge(game, 6);
		JSONObject pay = payRequest(started());
		assertEquals(600, pay.getInt("fee"));
		// uid is the logged-in account id as a string, while charge_check carries the number
		// 10001.
		assertEquals("u10001", pay.getString("uid"));
		assertEquals("order-1", pay.getString("callback_info"));
		// The charge is checked with the server before the page opens, and the first such request
		// carries the same 600.
		JSONObject check = server.requests("user", "charge_check").get(0);
		assertEquals(600, check.getInt("charge_money"));
		assertEquals(10001, check.getInt("user_id"));
	}

	@Test
	public void chargeNeedsALoginUnlessOnlyPaying() throws Exception {
		Activity game = initSdk();
		charge(game, 6);
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		// Without a login no page is started.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		KkkPayInfo only = pay(3);
		only.setIsOnlyPay(true);
		later();
		SdkCenterManger.getInstance().showChargeView(game, only);
		JSONObject pay = payRequest(started());
		// For an only-pay order, the role id is used as uid and no charge check is sent.
		assertEquals("r100", pay.getString("uid"));
		assertEquals(300, pay.getInt("fee"));
		assertTrue(server.requests("user", "charge_check").isEmpty());
	}

	@Test
	public void chargeWithASeparateContextWorksTheSame() throws Exception {
		Activity game = login("player01", "abc123");
		later();
		SdkCenterManger.getInstance().showChargeView(game, game.getApplicationContext(), pay(6));
		assertEquals(600, payRequest(started()).getInt("fee"));
	}

	@Test
	public void realNameGateMustOrMayBeFilledIn() throws Exception {
		// With charge_real_name_cfg 1 the gate offers only filling in the real-name info, and its
		// action button opens view 1.
		server.game().rules().put("charge_real_name_cfg", 1);
		Activity game = login("player01", "abc123");
		charge(game, 6);
		BaseHintDialog must = gate("请完善您的个人信息");
		assertEquals("填写我的实名信息", must.tvActionView.getText().toString());
		must.tvActionView.performClick();
		assertOpensAccount(1);

		server.game().rules().put("charge_real_name_cfg", 2);
		charge(game, 6);
		// With cfg 2 the bottom-left button continues to the pay page and the bottom-right one
		// opens view 1.
		gate("请完善您的个人信息").bottomLeftView.performClick();
		payRequest(started());
		charge(game, 6);
		gate("请完善您的个人信息").bottomRightView.performClick();
		assertOpensAccount(1);
	}

	@Test
	public void limitGateBlocksOrLetsThePlayerChoose() throws Exception {
		server.game().rules().put("charge_limit_mode", 1);
		Activity game = login("player01", "abc123");
		charge(game, 6);
		BaseHintDialog first = gate("请设置每日充值限额");
		assertEquals("前往设置限额", first.tvActionView.getText().toString());
		first.tvActionView.performClick();
		assertOpensAccount(2);

		// A daily limit of 100 against a charge of 200 brings up the over-limit gate, whose action
		// button also opens view 2.
		server.game().account("player01").put("charge_limit", 100);
		charge(game, 200);
		gate("超过充值限额").tvActionView.performClick();
		assertOpensAccount(2);

		// Resetting the limit to 0 brings back the set-limit gate, now in mode 2 with a continue
		// button on the bottom left.
		server.game().account("player01").put("charge_limit", 0);
		server.game().rules().put("charge_limit_mode", 2);
		charge(game, 6);
		BaseHintDialog choose = gate("请设置每日充值限额");
		assertEquals("继续充值", choose.bottomLeftView.getText().toString());
		choose.bottomLeftView.performClick();
		payRequest(started());
		charge(game, 6);
		gate("请设置每日充值限额").bottomRightView.performClick();
		assertOpensAccount(2);
	}

	@Test
	public void exitConfirmOrCloseReachTheGame() {
		Activity game = initSdk();
		List<String> answers = new ArrayList<String>();
		// The callback gets a message and a code: confirm reports 0 with 退出游戏, and the close
		// button reports 2 with 继续游戏.
		SdkCenterManger.getInstance().showExitView(game, (msg, code) -> answers.add(code + " " + msg));
		TipsDialog dialog = (TipsDialog) tipsDialog();
		assertEquals("退出游戏提示", text(dialog.getWindow().getDecorView(), "kkk_dialog_title"));
		dialog.findViewById(ResourceUtil.getResourceId(game, "id", "kkk_dialog_action")).performClick();
		assertEquals("0 退出游戏", answers.get(0));

		SdkCenterManger.getInstance().showExitView(game, (msg, code) -> answers.add(code + " " + msg));
		tipsDialog().findViewById(ResourceUtil.getResourceId(game, "id", "kkk_dialog_close")).performClick();
		assertEquals("2 继续游戏", answers.get(1));
	}
}
