/*
 * Robolectric tests drive the SDK's account centre after a login made through SdkTestBase: they
 * click menu rows, type into fields and confirm hint dialogs, then check the screen and the
 * account the server now holds. There are two ways in. centre() goes through showPersonView, as a
 * game does, and waits for the profile. openView() starts AccountActivity directly with an
 * open_view code, as the login and charge flows do, and lets a test read the result code the
 * activity sets. The reflection helpers read private fields of the activity and its page views,
 * and find/collect walk a view tree to reach picker wheels and buttons inside dialogs.
 */
package cn.draritro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import cn.draritro.sdk.database.SessionStore;
import cn.draritro.sdk.ui.BaseHintDialog;
import cn.draritro.sdk.ui.ListDialog;
import cn.draritro.sdk.ui.SetLimitDialog;
import cn.draritro.sdk.ui.UserInfoUpdateView;
import cn.draritro.sdk.ui.accountview.AccountPageView;
import cn.draritro.sdk.util.DeviceInfo;
import cn.draritro.sdk.util.ResourceUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PersonalCentreTest extends SdkTestBase {

	/**
	 * Game activity returned by login() or initSdk(); centre() opens the personal centre over it.
	 */
	private Activity game;

	/** The personal centre as the game opens it, with the profile loaded. */
	private AccountActivity centre() {
		// Called before showPersonView, just as login() in SdkTestBase calls it before
		// showloginView.
		later();
		SdkCenterManger.getInstance().showPersonView(game);
		AccountActivity centre = launched(AccountActivity.class);
		// AccountActivity.user is static and cleared by newProcess(), so a non-null birthday means
		// this run's profile reply has arrived. Tests that assert on sex, province or the birthday
		// field depend on this wait.
		waitFor("profile", () -> AccountActivity.user != null && AccountActivity.user.birthday != null);
		return centre;
	}

	/** AccountActivity opened for a result with this open_view, as the login and charge flows do. */
	private AccountActivity openView(int openView, String extend) {
		// page_index 3 is always sent. The "extend" extra is added only when it is non-null, so a
		// null leaves the activity with no such extra at all.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountActivity.class).putExtra("page_index", 3)
				.putExtra("open_view", openView);
		if (extend != null) {
			intent.putExtra("extend", extend);
		}
		AccountActivity centre = Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
		// Despite the "profile" label, this waits only until the activity has opened its requested
		// sub view; it does not wait for the profile reply.
		waitFor("profile", () -> centre.isOpenSubView);
		return centre;
	}

	/**
	 * Clicks the first row whose name view text equals title exactly. Rows without a name view are
	 * skipped. If no row matches, an AssertionError is thrown, so a renamed row fails loudly
	 * instead of clicking nothing.
	 */
	private void menu(AccountActivity centre, String title) {
		ViewGroup items = (ViewGroup) view(centre, "kkk_item_layout");
		for (int i = 0; i < items.getChildCount(); i++) {
			TextView name = (TextView) items.getChildAt(i).findViewById(ResourceUtil.getResourceId(centre, "id", "kkk_tv_item_name"));
			if (name != null && title.contentEquals(name.getText())) {
				items.getChildAt(i).performClick();
				// This is the same always-true wait that click() in SdkTestBase makes after
				// performClick.
				waitFor("idle", () -> true);
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	private BaseHintDialog hint(String title) {
		// shownDialog() yields null once a dialog is dismissed, so an earlier hint with the same
		// title that was already closed cannot satisfy this wait.
		waitFor("dialog " + title, () -> shownDialog() instanceof BaseHintDialog
				&& title.contentEquals(((BaseHintDialog) shownDialog()).tvTitleView.getText()));
		return (BaseHintDialog) shownDialog();
	}

	private String toast() {
		// Returns the latest toast of the whole test, so a toast from an earlier step is still
		// returned until a newer one replaces it.
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * The init reply carries an account notice of type 0, which the centre shows. Once the notice
	 * is closed, a newly opened centre keeps the notice hidden, so the closing outlives the
	 * activity instance.
	 */
	@Test
	public void accountPageShowsTheAccountTheProfileAndTheNotice() throws Exception {
		server.init("1001").put("account_notice", new JSONObject().put("content", "账号安全周").put("type", 0));
		game = login("player02", "abc123");
		AccountActivity centre = centre();
		assertEquals("3k账号:player02", text(centre.getWindow().getDecorView(), "kkk_tv_3k_account"));
		assertEquals("ID:10002", text(centre.getWindow().getDecorView(), "kkk_tv_3k_id"));
		assertEquals("1", AccountActivity.user.sex);
		assertEquals("广东", AccountActivity.user.province);
		assertEquals("解绑手机", textOfMenu(centre, 4));
		assertEquals("解绑邮箱", textOfMenu(centre, 5));
		assertEquals("账号安全周", text(centre.getWindow().getDecorView(), "tv_notice"));
		assertEquals(View.VISIBLE, view(centre, "rl_notice").getVisibility());

		click(centre, "iv_notice_close");
		centre.finish();
		AccountActivity again = centre();
		assertEquals(View.GONE, view(again, "rl_notice").getVisibility());
	}

	/**
	 * Row titles are indexed among named rows only, in child order; a row without a name view does
	 * not take up an index. An index past the last named row throws IndexOutOfBoundsException.
	 */
	private String textOfMenu(AccountActivity centre, int index) {
		ViewGroup items = (ViewGroup) view(centre, "kkk_item_layout");
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < items.getChildCount(); i++) {
			TextView name = (TextView) items.getChildAt(i).findViewById(ResourceUtil.getResourceId(centre, "id", "kkk_tv_item_name"));
			if (name != null) {
				titles.add(name.getText().toString());
			}
		}
		return titles.get(index);
	}

	/**
	 * Without a login, showPersonView only shows a toast and starts no activity.
	 */
	@Test
	public void personalCentreNeedsALogin() {
		game = initSdk();
		later();
		SdkCenterManger.getInstance().showPersonView(game);
		assertEquals("请先登录", toast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/**
	 * In old-password mode the field is prefilled with the session's password, abc123. After the
	 * change succeeds, both the server's account and the SessionStore session hold newpass8. The
	 * session is polled because it is not checked until the hint has appeared.
	 */
	@Test
	public void passwordChangedByOldPasswordIsTheOneLoginChecks() throws Exception {
		game = login("player01", "abc123");
		AccountActivity centre = centre();
		menu(centre, "修改密码");
		click(centre, "kkk_check_userpwd");
		assertEquals("abc123", text(centre.getWindow().getDecorView(), "kkk_et_oldPassword"));
		type(centre, "kkk_et_newPassword", "newpass8");
		click(centre, "kkk_user_update_pwd");
		hint("修改密码成功");
		assertEquals("newpass8", server.game().account("player01").getString("password"));
		waitFor("saved", () -> "newpass8".equals(SessionStore.getInstance(centre).getSession().password));
	}

	@Test
	public void wrongOldPasswordIsReported() throws Exception {
		game = login("player01", "abc123");
		// The password is changed on the server after login, so the prefilled old password no
		// longer matches and the server refuses the change.
		server.game().account("player01").put("password", "changed1");
		AccountActivity centre = centre();
		menu(centre, "修改密码");
		click(centre, "kkk_check_userpwd");
		type(centre, "kkk_et_newPassword", "newpass8");
		click(centre, "kkk_user_update_pwd");
		BaseHintDialog dialog = hint("修改密码失败");
		assertEquals("您当前填写的密码有误\n请确认后重新填写", dialog.tvContentView.getText().toString());
	}

	/**
	 * Covers the phone-code path first and then the email path. The phone path runs through three
	 * attempts. With the network off, sending fails locally. With a mobile on the server that
	 * differs from the session's, the server refuses. With the matching mobile, the countdown
	 * starts. Changing the password by email leaves the session password at byphone9.
	 */
	@Test
	public void passwordChangedByPhoneCodeAndByEmail() throws Exception {
		server.game().account("player02").put("email", "a@mail.example");
		game = login("player02", "abc123");
		AccountActivity centre = centre();
		menu(centre, "修改密码");
		// network(false) saves the current Wi-Fi info so that network(true) can restore the same
		// object.
		network(false);
		click(centre, "kkk_get_code");
		waitFor("no answer", () -> "验证码发送失败".equals(toast()));
		network(true);
		server.game().account("player02").put("mobile", "13800000099");
		click(centre, "kkk_get_code");
		waitFor("refused", () -> "该手机号未注册".equals(toast()));
		server.game().account("player02").put("mobile", "13800000002");
		click(centre, "kkk_get_code");
		waitFor("countdown", () -> text(centre.getWindow().getDecorView(), "kkk_get_code").endsWith("秒"));
		// The offline click never reached the server, so index 0 is the refused request. pos 5
		// tags the code as being for a password change; lastCode(phone, 5) looks it up under the
		// same tag.
		assertEquals(5, server.requests("send_code", null).get(0).getInt("pos"));
		type(centre, "kkk_et_code", server.game().lastCode("13800000002", 5));
		type(centre, "kkk_et_newpwd", "byphone9");
		click(centre, "kkk_phone_update_pwd");
		hint("修改密码成功").tvActionView.performClick();
		assertEquals("byphone9", server.game().account("player02").getString("password"));

		menu(centre, "修改密码");
		View email = centre.findViewById(ResourceUtil.getResourceId(centre, "id", "kkk_ll_email"));
		// The email form is either not in the layout or hidden until kkk_check_email switches to
		// it.
		assertTrue(email == null || email.getVisibility() == View.GONE);
		click(centre, "kkk_check_email");
		assertEquals("a@mail.example", text(centre.getWindow().getDecorView(), "kkk_tv_bind_email"));
		click(centre, "kkk_btn_send_email");
		hint("邮件已发送");
		// Index 1 is the second user/password request, the first being the phone-code change
		// above; mode 2 marks the email route.
		assertEquals(2, server.requests("user", "password").get(1).getInt("mode"));
		assertEquals("byphone9", KkkService.mSession.password);
	}

	/** Asks for a code to bind this phone, waits for its countdown, and enters code (null: the one sent). */
	private void bindWithCode(AccountActivity centre, String phone, String code) throws Exception {
		// The bind code is requested under pos 3, so a null code is read back with lastCode(phone,
		// 3). Waiting for the countdown ensures the send has completed before the code is read.
		type(centre, "kkk_phone_number", phone);
		click(centre, "kkk_get_code");
		waitFor("countdown", () -> text(centre.getWindow().getDecorView(), "kkk_get_code").endsWith("秒"));
		type(centre, "kkk_et_code", code != null ? code : server.game().lastCode(phone, 3));
		click(centre, "kkk_btn_bind");
	}

	@Test
	public void bindPhoneThenUnbindIt() throws Exception {
		game = login("player01", "abc123");
		AccountActivity centre = centre();
		menu(centre, "绑定手机");
		bindWithCode(centre, "13700000007", null);
		hint("绑定成功").tvActionView.performClick();
		assertEquals("13700000007", server.game().account("player01").getString("mobile"));
		assertEquals("13700000007", KkkService.mSession.mobile);

		// the bind countdown stops within a second of the switch to unbinding
		menu(centre, "解绑手机");
		waitFor("bind countdown stopped", () -> "获取验证码".equals(text(centre.getWindow().getDecorView(), "kkk_get_code")));
		// Unbinding first asks for confirmation in the security hint. Its left button is the one
		// that goes on to send the code, which the countdown wait below confirms.
		click(centre, "kkk_get_code_unbind");
		hint("账号安全提示").bottomLeftView.performClick();
		waitFor("countdown", () -> text(centre.getWindow().getDecorView(), "kkk_get_code_unbind").endsWith("秒"));
		// Unbind codes are tagged with pos 4, so they are looked up separately from the pos 3 bind
		// code.
		type(centre, "kkk_et_code", server.game().lastCode("13700000007", 4));
		click(centre, "kkk_btn_bind");
		hint("解绑成功");
		// An unbound mobile is stored as an empty string rather than removed, so getString still
		// succeeds.
		assertEquals("", server.game().account("player01").getString("mobile"));
	}

	@Test
	public void bindPhoneWithAWrongCodeShowsTheServerMessage() throws Exception {
		game = login("player01", "abc123");
		AccountActivity centre = centre();
		menu(centre, "绑定手机");
		bindWithCode(centre, "13700000007", "x");
		waitFor("toast", () -> "验证码错误".equals(toast()));
		// A refused code shows the server's message as a toast and leaves the mobile at its
		// empty-string value.
		assertEquals("", server.game().account("player01").getString("mobile"));
	}

	/**
	 * open_view 3 opens binding straight away. After the success hint is confirmed, the activity
	 * finishes itself with result code 0.
	 */
	@Test
	public void bindPhoneOpenedFromTheLoginPromptReturnsItsResult() throws Exception {
		game = login("player01", "abc123");
		AccountActivity centre = openView(3, "0");
		bindWithCode(centre, "13700000006", null);
		hint("绑定成功").tvActionView.performClick();
		assertTrue(centre.isFinishing());
		assertEquals(0, shadowOf(centre).getResultCode());
	}

	/**
	 * An empty address is rejected locally with a toast, and no bind_mail request is sent. Going
	 * back reloads the profile, which is the second user_info request, and row 5 is then retitled.
	 * The unbind view shows the address masked: "player01" becomes "pl", six asterisks and "01",
	 * with the domain kept.
	 */
	@Test
	public void bindEmailShowsItMaskedThenUnbindIt() throws Exception {
		game = login("player01", "abc123");
		AccountActivity centre = centre();
		menu(centre, "绑定邮箱");
		type(centre, "kkk_et_email", "");
		click(centre, "kkk_btn_bind_email");
		assertEquals("邮箱格式不正确", toast());
		assertTrue(server.requests("user", "bind_mail").isEmpty());

		type(centre, "kkk_et_email", "player01@mail.example");
		click(centre, "kkk_btn_bind_email");
		hint("邮件已发送").tvActionView.performClick();
		assertEquals("player01@mail.example", server.game().account("player01").getString("email"));
		click(centre, "kkk_back");
		waitFor("profile reloaded", () -> server.requests("user", "user_info").size() == 2);
		waitFor("row retitled", () -> "解绑邮箱".equals(textOfMenu(centre, 5)));

		menu(centre, "解绑邮箱");
		assertEquals("pl******01@mail.example", text(centre.getWindow().getDecorView(), "kkk_et_email"));
		assertEquals("解除绑定", text(centre.getWindow().getDecorView(), "kkk_btn_bind_email"));
		click(centre, "kkk_btn_bind_email");
		hint("邮件已发送");
		assertEquals("", server.game().account("player01").getString("email"));
	}

	/**
	 * Both the menu row and open_view 1 open a web page at the session's realNameUrl. Backing out
	 * of the open_view 1 centre sets result code 5.
	 */
	@Test
	public void realNameOpensTheRealNamePage() throws Exception {
		game = login("player01", "abc123");
		AccountActivity centre = centre();
		menu(centre, "实名认证");
		assertEquals(KkkService.mSession.realNameUrl, launched(WebviewPageActivity.class).getIntent().getStringExtra("webview_url"));

		AccountActivity fromCharge = openView(1, null);
		assertEquals(KkkService.mSession.realNameUrl, launched(WebviewPageActivity.class).getIntent().getStringExtra("webview_url"));
		click(fromCharge, "kkk_back");
		assertEquals(5, shadowOf(fromCharge).getResultCode());
	}

	/**
	 * open_view 2 opens the recharge limit view, whose list dialog is created only after the
	 * cfg/charge_limit reply, so both are awaited. Picking row 3 shows 200. After posting, row 0
	 * reads back as the current limit. The last row opens a custom-amount dialog. Non-numeric text
	 * "abc" is shown in the list, but posting it is refused with a toast, so there is still only
	 * one user/charge_limit request.
	 */
	@Test
	public void rechargeLimitFromTheListOrACustomAmount() throws Exception {
		game = login("player02", "abc123");
		AccountActivity centre = openView(2, null);
		waitFor("limits", () -> server.requests("cfg", "charge_limit").size() == 1);
		waitFor("list", () -> field(centre, "listDialog") != null);
		ListDialog list = (ListDialog) field(centre, "listDialog");
		click(centre, "kkk_rl_money");
		ListView rows = (ListView) list.findViewById(ResourceUtil.getResourceId(centre, "id", "listview"));
		// Position 3 is picked; the row and id arguments are not used to choose the amount.
		rows.performItemClick(null, 3, 3);
		assertEquals("当前额度：200", text(centre.getWindow().getDecorView(), "kkk_sp_money"));
		click(centre, "kkk_btn_post");
		hint("设置成功");
		assertEquals(200, server.game().account("player02").getInt("charge_limit"));
		click(centre, "kkk_rl_money");
		assertEquals("当前额度：200", rows.getAdapter().getItem(0));

		rows.performItemClick(null, rows.getAdapter().getCount() - 1, 0);
		SetLimitDialog custom = (SetLimitDialog) shownDialog();
		custom.etContentView.setText("abc");
		custom.tvActionView.performClick();
		click(centre, "kkk_rl_money");
		assertEquals("自定义额度：abc", rows.getAdapter().getItem(rows.getAdapter().getCount() - 1));
		click(centre, "kkk_btn_post");
		assertEquals("请选择额度", toast());
		assertEquals(1, server.requests("user", "charge_limit").size());
	}

	/**
	 * With the network off, the limit list cannot load. Turning the switch off and going back
	 * still posts count -1, and afterwards the session's chargeLimit is -1. No dialog is left
	 * showing, and the centre's container holds only the account page again.
	 */
	@Test
	public void rechargeLimitSwitchedOffIsClearedOnLeaving() throws Exception {
		game = login("player02", "abc123");
		AccountActivity centre = centre();
		network(false);
		menu(centre, "充值限额");
		waitFor("no list", () -> "获取限额出错".equals(toast()));
		network(true);
		click(centre, "kkk_ib_switch");
		centre.onBackPressed();
		waitFor("no limit", () -> KkkService.mSession.chargeLimit == -1);
		assertEquals(-1, server.requests("user", "charge_limit").get(0).getInt("count"));
		assertNull(shownDialog());
		ViewGroup shown = (ViewGroup) view(centre, "kkk_center_view");
		assertEquals(1, shown.getChildCount());
		assertSame(get(centre, "accountPageView"), shown.getChildAt(0));
	}

	/**
	 * Returns null while rechargeLimitView does not exist yet, which lets waitFor poll for it.
	 * Reflection failures become AssertionError, so the helper can be used inside a
	 * BooleanSupplier, which cannot throw checked exceptions.
	 */
	private Object field(AccountActivity centre, String name) {
		try {
			Object page = get(centre, "accountPageView");
			Object limit = get(page, "rechargeLimitView");
			return limit == null ? null : get(limit, name);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * getDeclaredField sees only fields of the class it is called on, so the search walks from the
	 * runtime class up through its superclasses. The first match wins, which means a subclass
	 * field shadows a superclass field of the same name. If no class declares the field,
	 * NoSuchFieldException is thrown.
	 */
	private static Object get(Object owner, String name) throws Exception {
		for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
			try {
				java.lang.reflect.Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/**
	 * Returns the index-th view of this type in depth-first pre-order. It throws
	 * IndexOutOfBoundsException when fewer views match.
	 */
	private static <T extends View> T find(View root, Class<T> type, int index) {
		List<T> found = new ArrayList<T>();
		collect(root, type, found);
		return found.get(index);
	}

	/**
	 * A matching view is added before its children are searched, and children are visited in index
	 * order. A ViewGroup that matches is therefore both added and searched.
	 */
	private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), type, found);
			}
		}
	}

	/** Sets the wheels of the picker dialog shown last and confirms. */
	private void pick(int... values) {
		// Wheel i takes values[i] in tree order; wheels past the given values keep their setting.
		// The first Button in the dialog's tree is clicked as the confirm button.
		Dialog dialog = ShadowDialog.getLatestDialog();
		View root = dialog.getWindow().getDecorView();
		for (int i = 0; i < values.length; i++) {
			find(root, NumberPicker.class, i).setValue(values[i]);
		}
		find(root, Button.class, 0).performClick();
		waitFor("idle", () -> true);
	}

	/**
	 * First checks the profile as the server holds it. A birthday in next year is refused with a
	 * toast. The picker values 2001, 5 and 6 show as 2001-05-06. Options (2, 1, 0) are indices
	 * into the loaded zones and give 浙江宁波. After saving, the server holds the changes, with sex
	 * and occupation as before. Reopening checks that the static provinces list keeps its size
	 * instead of growing.
	 */
	@Test
	public void profileShowsWhatTheServerHasAndSavesTheChanges() throws Exception {
		game = login("player02", "abc123");
		AccountActivity centre = centre();
		click(centre, "kkk_user_info_update");
		UserInfoUpdateView profile = ((AccountPageView) get(centre, "accountPageView")).userInfoUpdateView;
		assertEquals("1990-03-07", text(centre.getWindow().getDecorView(), "kkk_tv_birthday"));
		assertEquals("广东广州", text(centre.getWindow().getDecorView(), "kkk_tv_zone"));
		assertEquals("男", ((Spinner) view(centre, "kkk_gender")).getSelectedItem());
		waitFor("jobs", () -> ((Spinner) view(centre, "kkk_job")).getCount() == 4);
		assertEquals("学生", ((Spinner) view(centre, "kkk_job")).getSelectedItem());

		int nextYear = Calendar.getInstance().get(Calendar.YEAR) + 1;
		click(centre, "kkk_birthday");
		pick(nextYear);
		assertEquals("生日不能是未来哦", toast());
		click(centre, "kkk_birthday");
		pick(2001, 5, 6);
		assertEquals("2001-05-06", text(centre.getWindow().getDecorView(), "kkk_tv_birthday"));

		// The area picker is clickable only after the zones have loaded. isArealoaded is private
		// and is read through getUnchecked, because the lambda cannot throw checked exceptions.
		waitFor("zones", () -> profile.pvOptions != null && (Boolean) getUnchecked(profile, "isArealoaded"));
		click(centre, "kkk_area");
		profile.pvOptions.setSelectOptions(2, 1, 0);
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, 0).performClick();
		assertEquals("浙江宁波", text(centre.getWindow().getDecorView(), "kkk_tv_zone"));

		click(centre, "kkk_update");
		hint("保存成功");
		JSONObject saved = server.game().account("player02");
		assertEquals("浙江", saved.getString("province"));
		assertEquals("宁波", saved.getString("city"));
		assertEquals("2001-05-06", saved.getString("birthday"));
		assertEquals("1", saved.getString("sex"));
		assertEquals("学生", saved.getString("occupation"));

		// The argument is a Class, so overload resolution picks SdkTestBase's static get(Class,
		// String). That reads the static field rather than a field of the Class object.
		int zones = ((List<?>) get(UserInfoUpdateView.class, "provinces")).size();
		centre.finish();
		// a job that the server's list no longer has is still the one shown
		server.game().account("player02").put("occupation", "宇航员");
		AccountActivity again = centre();
		click(again, "kkk_user_info_update");
		waitFor("jobs again", () -> ((Spinner) view(again, "kkk_job")).getCount() == 4);
		assertEquals("宇航员", ((Spinner) view(again, "kkk_job")).getSelectedItem());
		UserInfoUpdateView second = ((AccountPageView) get(again, "accountPageView")).userInfoUpdateView;
		waitFor("zones again", () -> second.pvOptions != null && (Boolean) getUnchecked(second, "isArealoaded"));
		assertEquals(zones, ((List<?>) get(UserInfoUpdateView.class, "provinces")).size());
	}

	private static Object getUnchecked(Object owner, String name) {
		try {
			return get(owner, name);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Opening login devices adds one page over the account page, and back returns the container to
	 * a single child. The notice switch flips DeviceInfo.isNoticeEnabled. Customer service opens
	 * the session's gmUrl. Confirming the account switch finishes the centre and opens
	 * LoginActivity with type 1. Logging in there as player02 gives the game's callback a second
	 * entry.
	 */
	@Test
	public void devicesNoticeSettingServiceAndSwitchAccount() throws Exception {
		game = login("player01", "abc123");
		AccountActivity centre = centre();
		menu(centre, "登录设备");
		ViewGroup devices = (ViewGroup) ((ViewGroup) view(centre, "kkk_center_view")).getChildAt(0)
				.findViewById(ResourceUtil.getResourceId(centre, "id", "kkk_parent"));
		waitFor("devices", () -> devices.getChildCount() == 1);
		// "robolectric" is the device model that Robolectric reports.
		assertEquals("robolectric", text(devices.getChildAt(0), "kkk_hint_device"));
		centre.onBackPressed();
		assertEquals(1, ((ViewGroup) view(centre, "kkk_center_view")).getChildCount());

		menu(centre, "提醒通知");
		assertTrue(DeviceInfo.isNoticeEnabled(centre));
		click(centre, "ib_notice");
		assertTrue(!DeviceInfo.isNoticeEnabled(centre));
		centre.onBackPressed();

		menu(centre, "联系客服");
		assertEquals(KkkService.mSession.gmUrl, launched(WebviewPageActivity.class).getIntent().getStringExtra("webview_url"));

		menu(centre, "切换账号");
		BaseHintDialog switchDialog = hint("切换账号提示");
		assertEquals("取消", switchDialog.bottomLeftView.getText().toString());
		assertEquals("确定", switchDialog.bottomRightView.getText().toString());
		later();
		switchDialog.bottomRightView.performClick();
		assertTrue(centre.isFinishing());
		LoginActivity relogin = launched(LoginActivity.class);
		assertEquals(1, relogin.getIntent().getIntExtra("type", 0));
		type(relogin, "kkk_login_account_username", "player02");
		type(relogin, "kkk_login_account_password", "abc123");
		click(relogin, "kkk_login_account_login");
		waitFor("the game's callback", () -> gameLogins.size() == 2);
		assertEquals("0 u10002", gameLogins.get(1));
	}
}
