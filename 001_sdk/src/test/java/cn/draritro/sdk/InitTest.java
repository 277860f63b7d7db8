/*
 * Drives SDK initialisation against the test server and checks the callback, the shared KkkService
 * flags and the parsed init result. The init helper records each callback as one "code msg isInit"
 * string and, on success, can open the login view from the game activity's UI thread. The first
 * test uses this to show that opening login after a successful init sends no second init request.
 * The last test calls KkkApiClient directly and checks that its decryptResponse turns the raw
 * reply back into the server's init JSON.
 */
package cn.draritro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cn.draritro.sdk.api.KkkApiClient;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.Test;

public class InitTest extends SdkTestBase {

	/** The game's init; its answers, "code msg isInit", are added to answers. */
	private void init(String gameId, List<String> answers, boolean openLogin) {
		// A one-element array lets the callback lambda reach the activity, which initSdk returns
		// only after the lambda has been built.
		Activity[] game = new Activity[1];
		game[0] = initSdk(gameId, (code, msg) -> {
			answers.add(code + " " + msg + " " + KkkService.isInit);
			if (code == 0 && openLogin) {
				// The login callback is left empty because the test only counts init requests and
				// reads the init result.
				game[0].runOnUiThread(() -> SdkCenterManger.getInstance().showloginView(game[0], (c, uid, ts, sign, m) -> {
				}));
			}
		});
	}

	@Test
	public void initAnswersOnceFromTheReplyAndTheLoginOpensWithoutASecondInit() throws Exception {
		List<String> answers = new Vector<String>();
		init("1001", answers, true);
		launched(LoginActivity.class);
		assertEquals(Arrays.asList("0 初始化成功 true"), answers);
		// Exactly one init request shows that opening the login view reused the finished init
		// instead of starting another.
		assertEquals(1, server.requests("init", null).size());
		assertEquals(server.init("1001").getString("help_url"), KkkService.initResult.getHelpUrl());
		assertEquals(5, KkkService.initResult.getEntryList().size());
		assertEquals("礼包", KkkService.initResult.getEntryList().get(1).getTitle());
		assertEquals("1001", server.requests("init", null).get(0).getString("game_id"));
	}

	@Test
	public void initRefusedByServerCallsBackOne() {
		List<String> answers = new Vector<String>();
		init("9999", answers, false);
		waitFor("init callback", () -> !answers.isEmpty());
		// The refused game id gives code 1 and leaves isInit false, and the callback is still
		// called exactly once.
		assertEquals(Arrays.asList("1 初始化失败 false"), answers);
	}

	@Test
	public void clientDecryptsWhatTheServerEncrypts() throws Exception {
		Activity game = gameActivity();
		final String[] body = new String[1];
		KkkApiClient client = KkkApiClient.getInstance(game);
		client.init("1", "1001", result -> body[0] = result);
		waitFor("init reply", () -> body[0] != null);

		JSONObject payload = new JSONObject(client.decryptResponse(body[0]));
		assertEquals(server.init("1001").getString("agreement_url"), payload.getString("agreement_url"));
	}
}
