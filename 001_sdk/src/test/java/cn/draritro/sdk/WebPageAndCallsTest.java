/*
 * Tests WebviewPageActivity, its KKKSDK JavaScript bridge and the SDK's player queries and
 * switches. page() starts the web page directly from a URL. webView() finds the WebView in its
 * tree, and bridge() reads the interface registered on it through Robolectric's shadow, which is
 * null when none is registered. Real-name results travel from the bridge into the session and the
 * game's common callback. Other tests cover host selection, release and the debug log.
 */
package cn.draritro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.draritro.sdk.api.JavaScriptImp;
import cn.draritro.sdk.entry.RoleData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class WebPageAndCallsTest extends SdkTestBase {

	/**
	 * Depth-first search that returns the first WebView found, or null when the tree has none.
	 */
	private static WebView webView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = webView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static WebviewPageActivity page(String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebviewPageActivity.class).putExtra("webview_url", url);
		return Robolectric.buildActivity(WebviewPageActivity.class, intent).setup().get();
	}

	private static JavaScriptImp bridge(WebviewPageActivity page) {
		// Null when the page has not registered an interface under the name KKKSDK.
		return (JavaScriptImp) shadowOf(webView(page.getWindow().getDecorView())).getJavascriptInterface("KKKSDK");
	}

	@Test
	public void webPageLoadsItsUrlAndItsButtonsClose() {
		WebviewPageActivity page = page("https://files.example/site/help.html");
		assertEquals("https://files.example/site/help.html", shadowOf(webView(page.getWindow().getDecorView())).getLastLoadedUrl());
		assertFalse(webView(page.getWindow().getDecorView()).getSettings().getSavePassword());
		click(page, "kkk_webview_back");
		assertTrue(page.isFinishing());
		WebviewPageActivity again = page("https://files.example/site/help.html");
		click(again, "kkk_close");
		assertTrue(again.isFinishing());
	}

	/**
	 * The WebViewClient decides on the bridge per URL. After an override to another host, no
	 * bridge is registered; after one to the page's own site, one is.
	 */
	@Test
	public void bridgeIsOnlyForPagesOfThePagesOwnSite() {
		WebviewPageActivity page = page("https://files.example/site/gm.html");
		WebView web = webView(page.getWindow().getDecorView());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://elsewhere.example/a.html");
		assertNull(bridge(page));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://files.example/site/help.html");
		assertNotNull(bridge(page));
	}

	/**
	 * Before role data is sent, getUserInfo gives an empty string. After sendExtendDataRoleCreate,
	 * it returns JSON with the role id together with the logged-in user's id and name.
	 */
	@Test
	public void bridgeGivesTheRoleDataWithTheUserOrNothingWithoutRoleData() throws Exception {
		Activity game = login("player01", "abc123");
		assertEquals("", bridge(page("https://files.example/site/gm.html")).getUserInfo());

		RoleData role = new RoleData();
		role.setRoleId("r100");
		role.setRoleName("剑客");
		SdkCenterManger.getInstance().sendExtendDataRoleCreate(game, role);
		JSONObject info = new JSONObject(bridge(page("https://files.example/site/gm.html")).getUserInfo());
		assertEquals("r100", info.getString("roleId"));
		assertEquals(10001, info.getInt("userId"));
		assertEquals("player01", info.getString("userName"));
	}

	/**
	 * onRealNameFinish("19") makes the page finish with result 2, records age 19 and passes 19 to
	 * the common callback. For the for-result run, the extend value travels in the intent, and an
	 * age of "0" gives result 5.
	 */
	@Test
	public void realNameFinishedOnThePageIsRecordedAndReported() throws Exception {
		Activity game = login("player01", "abc123");
		List<Integer> ages = new ArrayList<Integer>();
		SdkCenterManger.getInstance().setCommon3KSdkCallBack(ages::add);
		assertFalse(SdkCenterManger.getInstance().isRealName());
		SdkCenterManger.getInstance().showRealNameView(game);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(KkkService.mSession.realNameUrl, intent.getStringExtra("webview_url"));
		WebviewPageActivity page = Robolectric.buildActivity(WebviewPageActivity.class, intent).setup().get();
		bridge(page).onRealNameFinish("19");

		assertEquals(2, shadowOf(page).getResultCode());
		assertTrue(page.isFinishing());
		assertEquals(19, SdkCenterManger.getInstance().getUserAge());
		assertTrue(SdkCenterManger.getInstance().isRealName());
		assertEquals(Integer.valueOf(19), ages.get(0));

		// Clears the age recorded by the first finish before the second run starts.
		KkkService.mSession.age = 0;
		SdkCenterManger.getInstance().showRealNameViewForResult(game, "2");
		Intent forResult = shadowOf(game).getNextStartedActivityForResult().intent;
		assertEquals("2", forResult.getStringExtra("extend"));
		WebviewPageActivity refused = Robolectric.buildActivity(WebviewPageActivity.class, forResult).setup().get();
		bridge(refused).onRealNameFinish("0");
		assertEquals(5, shadowOf(refused).getResultCode());
	}

	/**
	 * Before a login, the queries give empty strings, 0 and false, while the version is fixed.
	 * After login they reflect player02's session.
	 */
	@Test
	public void playerQueriesAreEmptyBeforeALoginAndFilledAfter() {
		Activity game = initSdk();
		SdkCenterManger sdk = SdkCenterManger.getInstance();
		assertEquals("", sdk.getUid());
		assertEquals("", sdk.getUserPhone());
		assertEquals(0, sdk.getUserAge());
		assertFalse(sdk.isRealName());
		assertEquals("4.4.2", sdk.getVersion());

		login(game, "player02", "abc123");
		assertEquals("u10002", sdk.getUid());
		assertEquals("13800000002", sdk.getUserPhone());
		assertEquals(30, sdk.getUserAge());
		assertTrue(sdk.isRealName());
	}

	@Test
	public void setHostPicksTheServerEachHostReaches() {
		Activity game = gameActivity();
		String[] hosts = { "api.example", "api-test.example", "api-demo.example" };
		for (int i = 0; i < hosts.length; i++) {
			int index = i;
			SdkCenterManger.getInstance().setHost(game, i);
			KkkService.getInitData(game, true, game, "1", "1001", (code, msg) -> {
			});
			waitFor(hosts[i], () -> server.requestsTo(hosts[index]) == 1);
		}
	}

	/**
	 * DoRelease logs out, empties the uid and stops KkkService.
	 */
	@Test
	public void releaseLogsOutAndStopsTheService() {
		Activity game = login("player01", "abc123");
		SdkCenterManger.getInstance().DoRelease(game);
		assertFalse(KkkService.isLogin);
		assertEquals("", SdkCenterManger.getInstance().getUid());
		assertEquals(KkkService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	/**
	 * With debugging off, init writes nothing under the kkk_sdk tag. With it on,
	 * initPluginInApplication's X5 callback shows up in that log.
	 */
	@Test
	public void debuggableSwitchesTheSdkLogAndX5InitReportsBack() {
		Activity game = gameActivity();
		SdkCenterManger.getInstance().setDebuggable(false);
		// Clears logs from earlier setup so that only init's output is checked.
		ShadowLog.clear();
		KkkService.getInitData(game, true, game, "1", "1001", (code, msg) -> {
		});
		waitFor("init", () -> KkkService.isInit);
		assertTrue(ShadowLog.getLogsForTag("kkk_sdk").isEmpty());

		SdkCenterManger.getInstance().setDebuggable(true);
		SdkCenterManger.getInstance().initPluginInApplication(game);
		waitFor("x5 reported", () -> ShadowLog.getLogsForTag("kkk_sdk").stream().anyMatch(l -> l.msg.startsWith("X5 onViewInitFinished")));
	}
}
