/*
 * Exercises the login screen end to end: account, phone and saved-session login, fast, phone and
 * real-name registration, the prompts and notice after login, relogin, and the saved-account
 * picker. Each test opens LoginActivity through showLogin, which creates the game activity once
 * per test and records every login callback in logins. awaitLogin waits for the n-th entry and
 * requires it to carry code 0. Results are checked three ways: toasts and view text, the requests
 * recorded by the test server, and what SessionStore and UserStore keep on the device.
 */
package cn.draritro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.draritro.sdk.database.SessionStore;
import cn.draritro.sdk.util.ResourceUtil;
import cn.draritro.sdk.util.UserStore;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class LoginTest extends SdkTestBase {

	/** What the login callback got: code, uid, timestamp, sign, msg. */
	private final List<Object[]> logins = new ArrayList<Object[]>();
	/**
	 * Stays null until the first showLogin, and loginThenRestart sets it back to null so the next
	 * showLogin initialises a new game activity.
	 */
	private Activity game;

	private LoginActivity showLogin() {
		if (game == null) {
			game = initSdk();
		}
		later();
		// Every call registers a new callback, and all of them append to the same logins list.
		SdkCenterManger.getInstance().showloginView(game, (code, uid, ts, sign, msg) -> logins.add(new Object[] { code, uid, ts, sign, msg }));
		return launched(LoginActivity.class);
	}

	/**
	 * count is one-based, so awaitLogin(2) waits for a second entry and checks that logins.get(1)
	 * has code 0. A count of 0 would read index -1 and throw.
	 */
	private void awaitLogin(int count) {
		waitFor("login callback", () -> logins.size() >= count);
		assertEquals(0, logins.get(count - 1)[0]);
	}

	private LoginActivity loginAs(LoginActivity login, String name, String password) {
		type(login, "kkk_login_account_username", name);
		type(login, "kkk_login_account_password", password);
		click(login, "kkk_login_account_login");
		return login;
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private List<JSONObject> sent(String ct, String ac) {
		return server.requests(ct, ac);
	}

	/**
	 * The saved account list lives in this properties file under external storage, in a folder
	 * named after the package, and the tests open UserStore on this path.
	 */
	private static String accountsFile(Activity activity) {
		return Environment.getExternalStorageDirectory() + File.separator + activity.getPackageName() + File.separator
				+ "kkk_user_info.properties";
	}

	@Test
	public void accountLoginCallsBackAndSavesTheSession() throws Exception {
		LoginActivity login = loginAs(showLogin(), "player01", "abc123");
		awaitLogin(1);

		assertEquals("u10001", logins.get(0)[1]);
		assertEquals("登录成功", logins.get(0)[4]);
		assertTrue(KkkService.isLogin);
		// The session and account list are polled rather than asserted at once, because they can
		// appear only after the callback has already run.
		waitFor("saved", () -> SessionStore.getInstance(login).getSession() != null
				&& UserStore.getInstance(accountsFile(login)).getUserList() != null);
		assertEquals("player01", SessionStore.getInstance(login).getSession().userName);
		assertEquals("player01", UserStore.getInstance(accountsFile(login)).getUserList().get(0).getUserName());
		// A successful account login also finishes the login activity.
		assertTrue(login.isFinishing());
	}

	@Test
	public void wrongPasswordShowsTheServerMessage() {
		loginAs(showLogin(), "player01", "nope999");
		// The toast carries the server's error message, and no callback is made.
		waitFor("error toast", () -> "账号登录失败, 密码错误".equals(toast()));
		assertTrue(logins.isEmpty());
		assertFalse(KkkService.isLogin);
	}

	@Test
	public void emptyNameOrPasswordSendsNothing() {
		loginAs(showLogin(), "player01", "");
		// The empty-field toast is checked without waiting, and no user/login request reaches the
		// server, so the check happens before any request.
		assertEquals("用户名密码不能为空", toast());
		assertTrue(sent("user", "login").isEmpty());
	}

	/** Logs in once and starts the game again, with the session saved on the device. */
	private void loginThenRestart() throws Exception {
		LoginActivity first = loginAs(showLogin(), "player01", "abc123");
		awaitLogin(1);
		// Waits until the session is stored, so that one exists on the device when the process is
		// started again.
		waitFor("saved", () -> SessionStore.getInstance(first).getSession() != null);
		newProcess();
		game = null;
	}

	@Test
	public void savedSessionLogsInByItself() throws Exception {
		loginThenRestart();
		LoginActivity login = showLogin();
		// After the restart, the auto-login view shows the saved user name.
		assertEquals("player01", text(login.getWindow().getDecorView(), "kkk_login_auto_username"));
		// Idling the main looper for 2.1 seconds lets the delayed auto login run. That gives the
		// second callback and a second user/login request, after the manual one made before the
		// restart.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		awaitLogin(2);
		assertEquals("u10001", logins.get(1)[1]);
		assertEquals(2, sent("user", "login").size());
	}

	@Test
	public void changeAccountStopsAutoLoginAndFillsTheLastAccount() throws Exception {
		loginThenRestart();
		LoginActivity login = showLogin();
		// Pressing change account before the delay has passed stops the auto login. Even after 3
		// seconds of idling, the server still holds only the first login request.
		click(login, "kkk_login_auto_change_account");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		// The account form is prefilled with the last account's name and its saved password.
		assertEquals("player01", text(login.getWindow().getDecorView(), "kkk_login_account_username"));
		assertEquals("abc123", text(login.getWindow().getDecorView(), "kkk_login_account_password"));
		assertEquals(1, sent("user", "login").size());
	}

	@Test
	public void savedAccountsCanBePickedDeletedAndCleared() throws Exception {
		loginAs(showLogin(), "player01", "abc123");
		awaitLogin(1);
		later();
		// The relogin callback stores only code and uid, which is enough for awaitLogin(2) and its
		// check of code 0.
		SdkCenterManger.getInstance().showReloginView(game, (code, uid, ts, sign, msg) -> logins.add(new Object[] { code, uid }));
		LoginActivity login = loginAs(launched(LoginActivity.class), "player02", "abc123");
		awaitLogin(2);
		// Two different accounts have logged in, so two rows are expected in the saved list.
		waitFor("two saved", () -> UserStore.getInstance(accountsFile(login)).getUserList() != null
				&& UserStore.getInstance(accountsFile(login)).getUserList().size() == 2);

		later();
		SdkCenterManger.getInstance().showReloginView(game, (code, uid, ts, sign, msg) -> logins.add(new Object[] { code, uid }));
		LoginActivity again = launched(LoginActivity.class);
		// The select button opens a popup that lists the saved accounts.
		click(again, "kkk_login_account_select");
		PopupWindow popup = shadowOf(again.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView list = (ListView) popup.getContentView().findViewById(ResourceUtil.getResourceId(again, "id", "kkk_login_select_list_view"));
		assertEquals(2, list.getAdapter().getCount());
		// The adapter's order is not assumed; the index of player01's row is looked up first.
		int player01 = "player01".equals(((cn.draritro.sdk.entry.UserInfo) list.getAdapter().getItem(0)).getUserName()) ? 0 : 1;
		// Picking a saved account fills in both the name and the password.
		list.performItemClick(null, player01, player01);
		assertEquals("player01", text(again.getWindow().getDecorView(), "kkk_login_account_username"));
		assertEquals("abc123", text(again.getWindow().getDecorView(), "kkk_login_account_password"));

		// Each pass builds row 0 again and presses its clear button, so two passes remove both
		// saved accounts one after the other.
		for (int left = 2; left > 0; left--) {
			list.getAdapter().getView(0, null, list).findViewById(ResourceUtil.getResourceId(again, "id", "kkk_login_select_account_clear")).performClick();
		}
		assertEquals(0, UserStore.getInstance(accountsFile(again)).getUserList().size());
		click(again, "kkk_login_account_select");
		// With no saved accounts left, pressing select leaves the name field empty.
		assertEquals("", text(again.getWindow().getDecorView(), "kkk_login_account_username"));
	}

	@Test
	public void phoneLoginWithTheCodeTheServerSent() throws Exception {
		LoginActivity login = showLogin();
		click(login, "kkk_login_account_phone_login");
		type(login, "kkk_login_phone_number", "13800000002");
		click(login, "kkk_login_phone_get_code");
		// The get-code button switching to its countdown text shows that the code request has gone
		// out.
		waitFor("countdown", () -> text(login.getWindow().getDecorView(), "kkk_login_phone_get_code").startsWith("等待"));
		// Phone login asks for codes with pos 1, and phone registration below uses pos 2. lastCode
		// is read with the same pos.
		assertEquals(1, sent("send_code", null).get(0).getInt("pos"));
		type(login, "kkk_login_phone_code", server.game().lastCode("13800000002", 1));
		click(login, "kkk_login_phone_game_login");
		awaitLogin(1);
		assertEquals("u10002", logins.get(0)[1]);
	}

	@Test
	public void phoneLoginWithAWrongCodeShowsTheServerMessage() {
		LoginActivity login = showLogin();
		click(login, "kkk_login_account_phone_login");
		type(login, "kkk_login_phone_number", "13800000002");
		click(login, "kkk_login_phone_get_code");
		waitFor("countdown", () -> text(login.getWindow().getDecorView(), "kkk_login_phone_get_code").startsWith("等待"));
		// A wrong code is the right code plus one, wrapped to six digits with leading zeros. For
		// example, 012345 becomes 012346, and 999999 becomes 1000000 % 1000000 = 0, which gives
		// 000000.
		String wrong = String.format("%06d", (Integer.parseInt(server.game().lastCode("13800000002", 1)) + 1) % 1000000);
		type(login, "kkk_login_phone_code", wrong);
		click(login, "kkk_login_phone_game_login");
		waitFor("error toast", () -> "手机登录失败, 验证码错误".equals(toast()));
		assertTrue(logins.isEmpty());
	}

	@Test
	public void fastRegisterWithTheGeneratedAccount() throws Exception {
		LoginActivity login = showLogin();
		click(login, "kkk_login_account_fast_register");
		// Fast register fills in a generated name and password, each longer than five characters.
		String name = text(login.getWindow().getDecorView(), "kkk_register_account_username");
		String password = text(login.getWindow().getDecorView(), "kkk_register_account_password");
		assertTrue(name.length() > 5 && password.length() > 5);
		click(login, "kkk_register_account_register");
		awaitLogin(1);
		// The server stored the generated password, and the callback uid is that account's old_id.
		assertEquals(password, server.game().account(name).getString("password"));
		assertEquals(server.game().account(name).getString("old_id"), logins.get(0)[1]);
	}

	@Test
	public void registerRefusesATakenNameAndAnUncheckedAgreement() {
		LoginActivity login = showLogin();
		click(login, "kkk_login_account_fast_register");
		type(login, "kkk_register_account_username", "player01");
		click(login, "kkk_register_account_register");
		waitFor("taken toast", () -> "账号注册失败, 用户名已存在".equals(toast()));

		((CheckBox) view(login, "kkk_register_acceptAgreement")).setChecked(false);
		type(login, "kkk_register_account_username", "newplayer7");
		click(login, "kkk_register_account_register");
		assertEquals("请勾选<3k游戏网络服务协议>", toast());
		assertEquals(1, sent("user", "register").size());
		assertTrue(logins.isEmpty());
	}

	@Test
	public void phoneRegisterWithTheCodeTheServerSent() throws Exception {
		LoginActivity login = showLogin();
		click(login, "kkk_login_account_phone_login");
		click(login, "kkk_login_phone_phone_register");
		type(login, "kkk_register_phone_number", "13900000009");
		click(login, "kkk_register_phone_get_code");
		waitFor("countdown", () -> text(login.getWindow().getDecorView(), "kkk_register_phone_get_code").startsWith("等待"));
		type(login, "kkk_register_phone_code", server.game().lastCode("13900000009", 2));
		click(login, "kkk_register_phone_register");
		awaitLogin(1);
		assertEquals("13900000009", server.game().account("13900000009").getString("mobile"));
	}

	@Test
	public void realNameAccountRegisterSendsTheIdentity() throws Exception {
		// The flag is put into the init reply before showLogin runs init, so the fast register
		// view shows the real-name form.
		server.init("1001").put("real_name_switch", 1);
		LoginActivity login = showLogin();
		click(login, "kkk_login_account_fast_register");
		type(login, "kkk_register_real_name", "李四");
		type(login, "kkk_register_real_name_id_number", "12345");
		click(login, "kkk_register_real_name_account_register");
		// A five-character id number is refused locally, before any register request.
		assertEquals("身份证格式错误", toast());

		type(login, "kkk_register_real_name_id_number", "440106200001011230");
		click(login, "kkk_register_real_name_account_register");
		awaitLogin(1);
		JSONObject request = sent("user", "register").get(0);
		assertEquals("李四", request.getString("real_name"));
		// The server marks the new account as real-name verified, with status 1.
		assertEquals(1, server.game().account(request.getString("account")).getInt("real_name_status"));
	}

	@Test
	public void realNamePhoneRegisterSendsCodeAndIdentity() throws Exception {
		// login_mode 1 in the init reply makes phone registration use the real-name phone form,
		// and the request is sent with mode 1.
		server.init("1001").put("login_mode", 1);
		LoginActivity login = showLogin();
		click(login, "kkk_login_account_phone_login");
		click(login, "kkk_login_phone_phone_register");
		type(login, "kkk_register_real_name_phone_number", "13900000008");
		click(login, "kkk_register_real_name_phone_get_code");
		waitFor("countdown", () -> text(login.getWindow().getDecorView(), "kkk_register_real_name_phone_get_code").startsWith("等待"));
		type(login, "kkk_register_real_name_phone_code", server.game().lastCode("13900000008", 2));
		type(login, "kkk_register_real_name", "王五");
		type(login, "kkk_register_real_name_id_number", "110105200508150026");
		click(login, "kkk_register_real_name_phone_register");
		awaitLogin(1);
		assertEquals("110105200508150026", sent("user", "register").get(0).getString("id_number"));
		assertEquals(1, sent("user", "register").get(0).getInt("mode"));
	}

	@Test
	public void loginModeTwoAsksForTheRealNameAfterRegister() throws Exception {
		// With login_mode 2, a finished register shows the real-name form instead of calling back.
		// The callback comes only after that form is submitted.
		server.init("1001").put("login_mode", 2);
		LoginActivity login = showLogin();
		click(login, "kkk_login_account_fast_register");
		click(login, "kkk_register_account_register");
		waitFor("real name form", () -> login.findViewById(ResourceUtil.getResourceId(login, "id", "kkk_real_name_add_name")) != null);
		assertTrue(logins.isEmpty());
		type(login, "kkk_real_name_add_name", "赵六");
		type(login, "kkk_real_name_add_id_number", "440106200001011230");
		click(login, "kkk_real_name_add_commit");
		awaitLogin(1);
		// The real_name request carries pos 1, and the session's realNameStatus becomes 1.
		assertEquals(1, sent("user", "real_name").get(0).getInt("pos"));
		assertEquals(1, KkkService.mSession.realNameStatus);
	}

	@Test
	public void bindPhonePromptOpensBindingAndCarriesOnWithItsResult() throws Exception {
		// With phone_bind_cfg set in the game rules, a risk prompt appears after login and the
		// callback is held back.
		server.game().rules().put("phone_bind_cfg", 1);
		LoginActivity login = loginAs(showLogin(), "player01", "abc123");
		waitFor("prompt", () -> tipsDialog() != null);
		assertEquals("账号风险提示", text(shownDialog().getWindow().getDecorView(), "kkk_dialog_title"));
		shownDialog().findViewById(ResourceUtil.getResourceId(login, "id", "kkk_dialog_action")).performClick();
		// The prompt's action starts AccountActivity for a result with open_view 3 and extend "0".
		// No callback has been made yet.
		Intent bind = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals(AccountActivity.class.getName(), bind.getComponent().getClassName());
		assertEquals(3, bind.getIntExtra("open_view", 0));
		assertEquals("0", bind.getStringExtra("extend"));
		assertTrue(logins.isEmpty());

		// Returning any result from the binding page lets the held login finish with its callback.
		shadowOf(login).receiveResult(bind, 0, null);
		awaitLogin(1);
	}

	@Test
	public void realNamePromptOpensTheRealNamePageAndCarriesOnWithItsResult() throws Exception {
		// With login_real_name_cfg set, a prompt to complete personal information appears after
		// login and the callback is held back.
		server.game().rules().put("login_real_name_cfg", 1);
		LoginActivity login = loginAs(showLogin(), "player01", "abc123");
		waitFor("prompt", () -> tipsDialog() != null);
		assertEquals("请完善您的个人信息", text(shownDialog().getWindow().getDecorView(), "kkk_dialog_title"));
		shownDialog().findViewById(ResourceUtil.getResourceId(login, "id", "kkk_dialog_action")).performClick();
		Intent page = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals(WebviewPageActivity.class.getName(), page.getComponent().getClassName());
		// The real-name page is opened with the URL held in the session.
		assertEquals(KkkService.mSession.realNameUrl, page.getStringExtra("webview_url"));
		assertTrue(logins.isEmpty());

		// Returning result code 2 from the real-name page lets the login finish.
		shadowOf(login).receiveResult(page, 2, null);
		awaitLogin(1);
	}

	@Test
	public void loginNoticeFollowsTheLogin() throws Exception {
		// A config object with notice fields in the init reply makes a notice dialog appear after
		// a successful login.
		server.init("1001").put("config", new JSONObject().put("notice_id", "c1").put("notice_title", "欢迎回来").put("notice_content", "今晚双倍经验"));
		LoginActivity login = loginAs(showLogin(), "player01", "abc123");
		awaitLogin(1);
		waitFor("notice", () -> tipsDialog() != null);
		assertEquals("欢迎回来", text(shownDialog().getWindow().getDecorView(), "kkk_dialog_title"));
		waitFor("notice log", () -> !sent("log", "notice_log").isEmpty());
		// The notice_log request sends the numeric user id 10001, while the callback got the
		// string uid "u10001".
		assertEquals(10001, sent("log", "notice_log").get(0).getInt("user_id"));
		shownDialog().findViewById(ResourceUtil.getResourceId(login, "id", "kkk_dialog_action")).performClick();
		// Pressing the notice action finishes the login activity.
		assertTrue(login.isFinishing());
	}

	@Test
	public void reloginOpensTheAccountLoginAndCallsTheNewCallback() {
		loginAs(showLogin(), "player01", "abc123");
		awaitLogin(1);
		List<String> second = new ArrayList<String>();
		later();
		// Relogin opens LoginActivity with type 1 and clears isLogin before the new login is made.
		SdkCenterManger.getInstance().showReloginView(game, (code, uid, ts, sign, msg) -> second.add(code + " " + uid));
		LoginActivity login = launched(LoginActivity.class);
		assertEquals(1, login.getIntent().getIntExtra("type", 0));
		assertFalse(KkkService.isLogin);
		loginAs(login, "player02", "abc123");
		waitFor("new callback", () -> !second.isEmpty());
		// The new account's result goes only to the relogin callback; the first callback list
		// still holds one entry.
		assertEquals("0 u10002", second.get(0));
		assertEquals(1, logins.size());

		// one saved row per account, however often each logs in
		later();
		SdkCenterManger.getInstance().showReloginView(game, (code, uid, ts, sign, msg) -> second.add(code + " " + uid));
		loginAs(launched(LoginActivity.class), "player01", "abc123");
		waitFor("saved", () -> "player01".equals(SessionStore.getInstance(game).getSession().userName));
		// The session table is reached through the store's private database field, and its rows
		// are counted directly. Two accounts give two rows, even though player01 has logged in
		// twice.
		SQLiteDatabase saved = ReflectionHelpers.getField(SessionStore.getInstance(game), "database");
		Cursor rows = saved.rawQuery("select count(*) from session", null);
		rows.moveToFirst();
		assertEquals(2, rows.getInt(0));
	}

	@Test
	public void forgetPasswordHelpAndAgreementOpenTheirPages() throws Exception {
		LoginActivity login = showLogin();
		JSONObject init = server.init("1001");
		click(login, "kkk_login_account_forget_password");
		// Each link opens WebviewPageActivity with the matching URL from the init reply.
		assertEquals(init.getString("forget_password_url"), launched(WebviewPageActivity.class).getIntent().getStringExtra("webview_url"));
		click(login, "kkk_login_account_help");
		assertEquals(init.getString("help_url"), launched(WebviewPageActivity.class).getIntent().getStringExtra("webview_url"));
		// The agreement link is on the register view, so fast register is opened first.
		click(login, "kkk_login_account_fast_register");
		click(login, "kkk_register_account_agreement");
		assertEquals(init.getString("agreement_url"), launched(WebviewPageActivity.class).getIntent().getStringExtra("webview_url"));
	}
}
