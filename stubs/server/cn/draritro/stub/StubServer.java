/*
 * A plain stand-in for the game's server, for tests and the example only (not the real service).
 * It listens on 127.0.0.1 ports 80, 82 (http) and 443 (https, with the certificate the build
 * makes) for every host the SDK names, which the build's hosts file maps to this machine. API
 * calls carry p (the request json, encrypted with a key derived from ts) and get
 * {code, msg, data:{d, ts}} back, d encrypted the same way. Replies are computed from the request
 * and the state held here, seeded from stub-data.json beside this file.
 */
package cn.draritro.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer implements HttpHandler {

	private static StubServer instance;

	/** Every request the SDK sent: host, path, ct, ac and the decrypted p. */
	private final List<JSONObject> requests = new ArrayList<JSONObject>();
	/** The state: games, accounts, pages..., seeded from stub-data.json. */
	JSONObject data;
	private final StubGame game = new StubGame(this);

	public static synchronized StubServer get() {
		if (instance == null) {
			instance = new StubServer();
			try {
				instance.listen();
			} catch (Exception e) {
				instance = null;
				throw new IllegalStateException("server stand-in could not start", e);
			}
		}
		return instance;
	}

	private StubServer() {
		reset();
	}

	/** Back to the seeded state, with no recorded requests. */
	public synchronized void reset() {
		try (InputStream in = StubServer.class.getResourceAsStream("/stub-data.json")) {
			data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		requests.clear();
		game.reset();
	}

	private void listen() throws Exception {
		for (int port : new int[] { 80, 82 }) {
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			http.createContext("/", this);
			http.start();
		}
		char[] pass = "changeit".toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("stub.tls.keystore"))) {
			store.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, pass);
		SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", this);
		https.start();
	}

	// ---- what tests read and set -------------------------------------------------------------

	/** The decrypted p of each recorded request with this ct (and ac, when not null). */
	public synchronized List<JSONObject> requests(String ct, String ac) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject r : requests) {
			if (ct.equals(r.optString("ct")) && (ac == null || ac.equals(r.optString("ac")))) {
				list.add(r.optJSONObject("p"));
			}
		}
		return list;
	}

	/** Recorded requests to this host, or to this path. */
	public synchronized int requestsTo(String hostOrPath) {
		int n = 0;
		for (JSONObject r : requests) {
			if (hostOrPath.equals(r.optString("host")) || hostOrPath.equals(r.optString("path"))) {
				n++;
			}
		}
		return n;
	}

	/** The init data the game gets (tests change it before init). */
	public synchronized JSONObject init(String gameId) throws JSONException {
		return data.getJSONObject("games").getJSONObject(gameId).getJSONObject("init");
	}

	/** The gifts ({game:[...], other:[...]}, each with the codes left to hand out). */
	public synchronized JSONObject packages() throws JSONException {
		return data.getJSONObject("packages");
	}

	public synchronized void setMaintenance(String start, String end, String content) throws JSONException {
		data.put("maintenance", new JSONObject().put("start_time", start).put("end_time", end).put("content", content));
	}

	/** Moves a game's newest tweet or package time (what update.json reports). */
	public synchronized void setUpdateTime(String gameId, String kind, long time) throws JSONException {
		data.getJSONObject("games").getJSONObject(gameId).getJSONObject("update").put(kind, time);
	}

	public StubGame game() {
		return game;
	}

	// ---- the wire ----------------------------------------------------------------------------

	static String key(String ts) {
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(ts.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : md5) {
				hex.append(String.format("%02x", b & 0xff));
			}
			String doubled = hex.toString() + hex;
			StringBuilder key = new StringBuilder();
			for (int i = 0; i < doubled.length() && key.length() < 16; i += 3) {
				key.append(doubled.charAt(i));
			}
			return key.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String crypt(int mode, String text, String key) {
		try {
			byte[] k = key.getBytes(StandardCharsets.UTF_8);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(k));
			if (mode == Cipher.ENCRYPT_MODE) {
				return Base64.getUrlEncoder().withoutPadding()
						.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
			}
			return new String(cipher.doFinal(Base64.getUrlDecoder().decode(text)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalArgumentException("bad cipher text", e);
		}
	}

	static JSONObject ok(Object payload) throws JSONException {
		String ts = String.valueOf(System.currentTimeMillis() / 1000);
		JSONObject data = new JSONObject().put("d", crypt(Cipher.ENCRYPT_MODE, payload.toString(), key(ts))).put("ts", ts);
		return new JSONObject().put("code", 0).put("msg", "").put("data", data);
	}

	static JSONObject error(int code, String msg) throws JSONException {
		return new JSONObject().put("code", code).put("msg", msg);
	}

	@Override
	public void handle(HttpExchange exchange) {
		try {
			String host = exchange.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceAll(":\\d+$", "");
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			exchange.getRequestBody().readAllBytes();
			JSONObject record = new JSONObject().put("host", host).put("path", path);
			record.put("ct", query.get("ct")).put("ac", query.get("ac"));
			if (query.containsKey("p") && query.containsKey("ts")) {
				record.put("p", new JSONObject(crypt(Cipher.DECRYPT_MODE, query.get("p"), key(query.get("ts")))));
			}
			synchronized (this) {
				requests.add(record);
			}
			if (path.startsWith("/img/")) {
				send(exchange, 200, "image/png", image(path));
			} else if (path.equals("/sdk/wh.json")) {
				sendJson(exchange, data.optJSONObject("maintenance"));
			} else if (path.equals("/sdk/update.json")) {
				sendJson(exchange, updates());
			} else if (record.has("p")) {
				sendJson(exchange, api(query.get("ct"), query.get("ac"), record.getJSONObject("p")));
			} else {
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} catch (Exception ignored) {
				// the client went away
			}
		}
	}

	private synchronized JSONObject api(String ct, String ac, JSONObject p) throws JSONException {
		if ("log".equals(ct)) {
			// the log host clears the client's counters with a string code "0"
			return new JSONObject().put("code", "0").put("msg", "");
		}
		if ("init".equals(ct)) {
			JSONObject games = data.getJSONObject("games");
			if (!games.has(p.optString("game_id"))) {
				return error(1001, "游戏不存在");
			}
			return ok(init(p.optString("game_id")));
		}
		return game.api(ct, ac, p);
	}

	private synchronized JSONObject updates() throws JSONException {
		JSONObject out = new JSONObject();
		JSONObject games = data.getJSONObject("games");
		for (java.util.Iterator<String> it = games.keys(); it.hasNext();) {
			String id = it.next();
			out.put(id, games.getJSONObject(id).getJSONObject("update"));
		}
		return out;
	}

	/** A small solid square, its colour taken from the file name. */
	private static byte[] image(String path) throws Exception {
		BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		Color color = new Color(Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.6f, 0.9f));
		for (int x = 0; x < 48; x++) {
			for (int y = 0; y < 48; y++) {
				img.setRGB(x, y, color.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static Map<String, String> parseQuery(String raw) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return map;
	}

	private static void sendJson(HttpExchange exchange, JSONObject json) throws Exception {
		if (json == null) {
			send(exchange, 404, "text/plain", new byte[0]);
		} else {
			send(exchange, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws Exception {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static JSONArray array(JSONObject obj, String name) throws JSONException {
		return obj.optJSONArray(name) == null ? new JSONArray() : obj.getJSONArray(name);
	}
}
