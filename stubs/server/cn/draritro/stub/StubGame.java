/*
 * Part of the server stand-in (stubs/server, see StubServer): the game server's API, computed
 * from each request and the accounts, codes and pages it holds.
 */
package cn.draritro.stub;

import org.json.JSONException;
import org.json.JSONObject;

public class StubGame {
	private final StubServer server;

	StubGame(StubServer server) {
		this.server = server;
	}

	void reset() {
	}

	JSONObject api(String ct, String ac, JSONObject p) throws JSONException {
		return StubServer.error(404, "unknown call " + ct + "/" + ac);
	}
}
