/*
 * Tests the SDK's start-up for game 1001. init() makes a game activity, records the init
 * callback's code and waits until init is done and a request has reached files.example. Against
 * that start, the tests check that showloginView opens the account login form. A maintenance
 * notice appears only while the current time lies inside its window. An init notice is shown and
 * then logged with notice_log type 0.
 */
package cn.draritro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import cn.draritro.sdk.entry.KkkinitInfo;
import cn.draritro.sdk.util.ResourceUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;

public class StartTest extends SdkTestBase {

	private Activity game;
	private Integer initCode;

	private void init() {
		game = gameActivity();
		KkkinitInfo info = new KkkinitInfo();
		info.setFromId("1");
		info.setGameId("1001");
		SdkCenterManger.getInstance().init(game, info, (code, msg) -> initCode = code);
		// Waiting for a request to files.example as well as isInit means requests made after the
		// init reply have been sent before the test checks dialogs or logs.
		waitFor("init reply", () -> KkkService.isInit && server.requestsTo("files.example") > 0);
	}

	@Test
	public void initThenShowLoginOpensAccountLogin() {
		init();
		assertEquals(Integer.valueOf(0), initCode);
		SdkCenterManger.getInstance().showloginView(game, (code, uid, ts, sign, msg) -> {
		});

		LoginActivity login = launched(LoginActivity.class);
		assertNotNull(login.findViewById(ResourceUtil.getResourceId(login, "id", "kkk_login_account_username")));
		assertNotNull(login.findViewById(ResourceUtil.getResourceId(login, "id", "kkk_login_account_password")));
	}

	/**
	 * Formats the current local time shifted by offset milliseconds, so -3600000 and 3600000 make
	 * a window from an hour ago to an hour ahead that contains now.
	 */
	private static String time(long offset) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(System.currentTimeMillis() + offset));
	}

	@Test
	public void maintenanceNoticeShowsOnlyWithinItsWindow() throws Exception {
		server.setMaintenance(time(-3600000), time(3600000), "停服维护至今晚");
		init();
		waitFor("maintenance dialog", () -> shownDialog() != null);
		assertEquals("系统维护公告", text(shownDialog().getWindow().getDecorView(), "kkk_dialog_title"));
		assertEquals("停服维护至今晚", text(shownDialog().getWindow().getDecorView(), "kkk_dialog_content"));
	}

	@Test
	public void maintenanceNoticeStaysHiddenOutsideItsWindow() throws Exception {
		// The window ended an hour ago. The half-second sleep gives a dialog time to appear, so a
		// null afterwards means it was really not shown rather than not yet shown.
		server.setMaintenance(time(-7200000), time(-3600000), "已结束的维护");
		init();
		Thread.sleep(500);
		waitFor("idle", () -> true);
		assertNull(shownDialog());
	}

	@Test
	public void initNoticeShowsAndIsLogged() throws Exception {
		server.init("1001").put("notice", new JSONObject().put("notice_id", "n7").put("title", "开服公告").put("content", "新服今日开放"));
		init();
		waitFor("notice dialog", () -> shownDialog() != null);
		Dialog dialog = shownDialog();
		assertEquals("开服公告", text(dialog.getWindow().getDecorView(), "kkk_dialog_title"));
		waitFor("notice log", () -> !server.requests("log", "notice_log").isEmpty());
		assertEquals("n7", server.requests("log", "notice_log").get(0).getString("notice_id"));
		assertTrue(server.requests("log", "notice_log").get(0).getInt("type") == 0);
	}
}
