package cn.draritro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cn.draritro.sdk.api.KkkApiClient;

import org.json.JSONObject;
import org.junit.Test;

public class InitTest extends SdkTestBase {

	@Test
	public void initReplyIsParsedAndCallsBackZero() throws Exception {
		Activity game = gameActivity();
		final Object[] result = new Object[2];
		KkkService.getInitData(game, true, game, "1", "1001", (code, msg) -> {
			result[0] = code;
			result[1] = msg;
		});
		waitFor("init callback", () -> result[0] != null);

		assertEquals(0, result[0]);
		assertTrue(KkkService.isInit);
		assertEquals(server.init("1001").getString("help_url"), KkkService.initResult.getHelpUrl());
		assertEquals(5, KkkService.initResult.getEntryList().size());
		assertEquals("礼包", KkkService.initResult.getEntryList().get(1).getTitle());
		assertEquals("1001", server.requests("init", null).get(0).getString("game_id"));
	}

	@Test
	public void initRefusedByServerCallsBackOne() {
		Activity game = gameActivity();
		final Object[] result = new Object[2];
		KkkService.getInitData(game, true, game, "1", "9999", (code, msg) -> {
			result[0] = code;
			result[1] = msg;
		});
		waitFor("init callback", () -> result[0] != null);

		assertEquals(1, result[0]);
		assertEquals("初始化失败", result[1]);
		assertTrue(!KkkService.isInit);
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
