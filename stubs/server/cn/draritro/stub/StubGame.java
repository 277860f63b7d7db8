/*
 * Part of the server stand-in (stubs/server, see StubServer): the game server's API, computed
 * from each request and the accounts, codes, pages and gifts it holds (seeded from
 * stub-data.json). Codes it "sends" by SMS are kept here for the tests to read.
 */
package cn.draritro.stub;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubGame {
	private final StubServer server;
	private final Random random = new Random();
	/** phone + "/" + pos -> {code, code_sign, timeout} */
	private final Map<String, JSONObject> codes = new HashMap<String, JSONObject>();
	private int nextUserId;

	StubGame(StubServer server) {
		this.server = server;
	}

	synchronized void reset() {
		codes.clear();
		nextUserId = 20001;
	}

	/** The last code sent to this phone for this use (1 login, 2 register, 3 bind, 4 unbind, 5 password). */
	public synchronized String lastCode(String phone, int pos) {
		JSONObject sent = codes.get(phone + "/" + pos);
		return sent == null ? null : sent.optString("code");
	}

	/** The account with this user name or phone, or null. */
	public synchronized JSONObject account(String name) throws JSONException {
		JSONArray accounts = server.data.getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++) {
			JSONObject a = accounts.getJSONObject(i);
			if (name != null && name.length() > 0 && (name.equals(a.optString("user_name")) || name.equals(a.optString("mobile")))) {
				return a;
			}
		}
		return null;
	}

	/** The server's rules (phone_bind_cfg, login_real_name_cfg, charge_real_name_cfg, charge_limit_mode...). */
	public synchronized JSONObject rules() throws JSONException {
		return server.data.getJSONObject("rules");
	}

	private JSONObject accountById(int userId) throws JSONException {
		JSONArray accounts = server.data.getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++) {
			if (accounts.getJSONObject(i).optInt("user_id") == userId) {
				return accounts.getJSONObject(i);
			}
		}
		return null;
	}

	synchronized JSONObject api(String ct, String ac, JSONObject p) throws JSONException {
		String call = ac == null ? ct : ct + "/" + ac;
		switch (call) {
		case "send_code":
			return sendCode(p);
		case "user/login":
			return login(p);
		case "user/register":
			return register(p);
		case "cfg/zone":
			return StubServer.ok(server.data.getJSONArray("zones"));
		case "cfg/occupation":
			return StubServer.ok(server.data.getJSONArray("occupations"));
		case "cfg/charge_limit":
			return StubServer.ok(server.data.getJSONArray("charge_limits"));
		case "tweet":
			return StubServer.ok(page(server.data.getJSONArray("tweets"), p.optInt("page")));
		case "gonglue":
			return StubServer.ok(page(StubServer.array(server.data.getJSONObject("gonglue"), p.optString("type")), p.optInt("page")));
		case "package":
			return StubServer.ok(packages());
		default:
			JSONObject account = accountById(p.optInt("user_id"));
			if (account == null) {
				return StubServer.error(1003, "账号不存在");
			}
			return userCall(call, account, p);
		}
	}

	private JSONObject userCall(String call, JSONObject a, JSONObject p) throws JSONException {
		switch (call) {
		case "user/real_name":
			return realName(a, p.optString("real_name"), p.optString("id_number"));
		case "user/charge_check":
			return chargeCheck(a, p.optInt("charge_money"));
		case "user/bind_phone":
			if (a.optString("mobile").length() > 0) {
				return StubServer.error(1011, "已绑定手机");
			}
			if (!checkCode(p.optString("phone"), 3, p)) {
				return StubServer.error(1007, "验证码错误");
			}
			a.put("mobile", p.optString("phone"));
			return StubServer.ok(new JSONObject().put("mobile", a.optString("mobile")));
		case "user/unbind_phone":
			if (!p.optString("phone").equals(a.optString("mobile")) || !checkCode(p.optString("phone"), 4, p)) {
				return StubServer.error(1007, "验证码错误");
			}
			a.put("mobile", "");
			return StubServer.ok(new JSONObject());
		case "user/bind_mail":
			if (!p.optString("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
				return StubServer.error(1012, "邮箱格式不正确");
			}
			// the stand-in takes the confirmation link as clicked at once
			a.put("email", p.optString("email"));
			return StubServer.ok(new JSONObject());
		case "user/unbind_mail":
			a.put("email", "");
			return StubServer.ok(new JSONObject());
		case "user/password":
			return password(a, p);
		case "user/charge_limit":
			a.put("charge_limit", p.optInt("count"));
			return StubServer.ok(new JSONObject().put("charge_limit", a.optInt("charge_limit")));
		case "user/user_info":
			JSONObject info = new JSONObject();
			for (String key : new String[] { "birthday", "sex", "occupation", "province", "city", "email" }) {
				info.put(key, a.optString(key, key.equals("province") || key.equals("city") ? "0" : ""));
			}
			return StubServer.ok(info);
		case "user/update_info":
			for (String key : new String[] { "birthday", "sex", "occupation", "province", "city" }) {
				a.put(key, p.optString(key));
			}
			return StubServer.ok(new JSONObject());
		case "user/login_device":
			return StubServer.ok(StubServer.array(a, "devices"));
		case "package/receive":
			return receive(a, p.optString("package_id"));
		default:
			return StubServer.error(404, "unknown call " + call);
		}
	}

	private JSONObject sendCode(JSONObject p) throws JSONException {
		String phone = p.optString("phone");
		int pos = p.optInt("pos");
		if (!phone.matches("1\\d{10}")) {
			return StubServer.error(1008, "手机号格式错误");
		}
		JSONObject owner = account(phone);
		if ((pos == 1 || pos == 5) && owner == null) {
			return StubServer.error(1004, "该手机号未注册");
		}
		if ((pos == 2 || pos == 3) && owner != null) {
			return StubServer.error(1005, "该手机号已被使用");
		}
		String code = String.format("%06d", random.nextInt(1000000));
		String timeout = String.valueOf(System.currentTimeMillis() / 1000 + 300);
		JSONObject sent = new JSONObject().put("code", code).put("code_sign", md5(phone + code + pos)).put("timeout", timeout);
		codes.put(phone + "/" + pos, sent);
		return StubServer.ok(new JSONObject().put("code_sign", sent.getString("code_sign")).put("timeout", timeout));
	}

	private boolean checkCode(String phone, int pos, JSONObject p) {
		JSONObject sent = codes.get(phone + "/" + pos);
		return sent != null && sent.optString("code").equals(p.optString("code"))
				&& sent.optString("code_sign").equals(p.optString("code_sign"))
				&& Long.parseLong(sent.optString("timeout")) >= System.currentTimeMillis() / 1000;
	}

	private JSONObject login(JSONObject p) throws JSONException {
		JSONObject a = account(p.optString("account"));
		if (p.optInt("mode") == 1) {
			if (!checkCode(p.optString("account"), 1, p)) {
				return StubServer.error(1007, "验证码错误");
			}
		} else if (a == null) {
			return StubServer.error(1003, "账号不存在");
		} else if (!a.optString("password").equals(p.optString("password"))) {
			return StubServer.error(1002, "密码错误");
		}
		if (a == null) {
			return StubServer.error(1004, "该手机号未注册");
		}
		JSONObject device = new JSONObject().put("name", p.optString("model")).put("time",
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
		a.put("devices", StubServer.array(a, "devices").put(device));
		return StubServer.ok(session(a));
	}

	private JSONObject register(JSONObject p) throws JSONException {
		JSONObject a = new JSONObject();
		if (p.optInt("mode") == 1) {
			String phone = p.optString("account");
			if (account(phone) != null) {
				return StubServer.error(1005, "该手机号已被使用");
			}
			if (!checkCode(phone, 2, p)) {
				return StubServer.error(1007, "验证码错误");
			}
			a.put("user_name", phone).put("mobile", phone).put("password", md5(phone + random.nextInt()).substring(0, 8));
		} else {
			if (account(p.optString("account")) != null) {
				return StubServer.error(1006, "用户名已存在");
			}
			a.put("user_name", p.optString("account")).put("password", p.optString("password"));
		}
		if (p.has("id_number") && !idNumberValid(p.optString("id_number"))) {
			return StubServer.error(1009, "身份证号码无效");
		}
		int userId = nextUserId++;
		a.put("user_id", userId).put("old_id", "u" + userId);
		server.data.getJSONArray("accounts").put(a);
		if (p.has("id_number")) {
			realName(a, p.optString("real_name"), p.optString("id_number"));
		}
		return StubServer.ok(session(a));
	}

	/** The session fields the SDK reads, with the prompts the rules ask for. */
	private JSONObject session(JSONObject a) throws JSONException {
		JSONObject rules = rules();
		boolean realNamed = a.optInt("real_name_status") == 1;
		String ts = String.valueOf(System.currentTimeMillis() / 1000);
		JSONObject s = new JSONObject();
		s.put("user_id", a.getInt("user_id")).put("old_id", a.getString("old_id"));
		s.put("user_name", a.optString("user_name")).put("password", a.optString("password"));
		s.put("mobile", a.optString("mobile")).put("email", a.optString("email"));
		s.put("timestamp", ts).put("sign", md5(a.getString("old_id") + ts));
		s.put("charge_limit", a.optInt("charge_limit"));
		s.put("charge_limit_view_cfg", rules.optInt("charge_limit_view_cfg"));
		s.put("real_name_status", a.optInt("real_name_status")).put("age", a.optInt("age"));
		s.put("login_real_name_cfg", realNamed ? 0 : rules.optInt("login_real_name_cfg"));
		s.put("phone_bind_cfg", a.optString("mobile").length() > 0 ? 0 : rules.optInt("phone_bind_cfg"));
		s.put("phone_bind_prompt_times", rules.optInt("phone_bind_prompt_times"));
		s.put("gm_url", rules.optString("gm_url"));
		s.put("real_name_url", rules.optString("real_name_url") + "?uid=" + a.getString("old_id"));
		return s;
	}

	private JSONObject realName(JSONObject a, String name, String idNumber) throws JSONException {
		if (name.length() == 0 || !idNumberValid(idNumber)) {
			return StubServer.error(1009, "身份证号码无效");
		}
		Calendar birth = Calendar.getInstance();
		birth.clear();
		birth.set(Integer.parseInt(idNumber.substring(6, 10)), Integer.parseInt(idNumber.substring(10, 12)) - 1,
				Integer.parseInt(idNumber.substring(12, 14)));
		Calendar now = Calendar.getInstance();
		int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		if (now.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR)) {
			age--;
		}
		a.put("real_name", name).put("id_number", idNumber).put("real_name_status", 1).put("age", age);
		return StubServer.ok(new JSONObject().put("real_name_status", "1").put("age", age));
	}

	/** 18 digits (the last may be X) whose check digit is right. */
	private static boolean idNumberValid(String id) {
		if (!id.matches("\\d{17}[\\dXx]")) {
			return false;
		}
		int[] weights = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (id.charAt(i) - '0') * weights[i];
		}
		return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
	}

	private JSONObject chargeCheck(JSONObject a, int money) throws JSONException {
		JSONObject rules = rules();
		int realNameCfg = a.optInt("real_name_status") == 1 ? 0 : rules.optInt("charge_real_name_cfg");
		int limit = a.optInt("charge_limit");
		JSONObject limitCfg = new JSONObject();
		if (limit == 0) {
			// no limit chosen yet
			limitCfg.put("type", 0).put("mode", rules.optInt("charge_limit_mode"));
		} else if (limit > 0 && money > limit * 100) {
			limitCfg.put("type", 1).put("mode", 1);
		} else {
			limitCfg.put("type", 0).put("mode", 0);
		}
		return StubServer.ok(new JSONObject().put("charge_real_name_cfg", realNameCfg).put("charge_limit_cfg", limitCfg));
	}

	private JSONObject password(JSONObject a, JSONObject p) throws JSONException {
		int mode = p.optInt("mode");
		if (mode == 2) {
			if (a.optString("email").length() == 0) {
				return StubServer.error(1013, "未绑定邮箱");
			}
			return StubServer.ok(new JSONObject());
		}
		if (mode == 0 && !a.optString("password").equals(p.optString("old_password"))) {
			return StubServer.error(1101, "原密码错误");
		}
		if (mode == 1 && !checkCode(a.optString("mobile"), 5, p)) {
			return StubServer.error(1007, "验证码错误");
		}
		a.put("password", p.optString("new_password"));
		return StubServer.ok(new JSONObject());
	}

	private JSONObject packages() throws JSONException {
		JSONObject out = new JSONObject();
		for (String kind : new String[] { "game", "other" }) {
			JSONArray list = new JSONArray();
			JSONArray gifts = StubServer.array(server.data.getJSONObject("packages"), kind);
			for (int i = 0; i < gifts.length(); i++) {
				JSONObject gift = new JSONObject(gifts.getJSONObject(i).toString());
				gift.put("remain_count", StubServer.array(gift, "codes").length());
				gift.remove("codes");
				gift.remove("given");
				list.put(gift);
			}
			out.put(kind, list);
		}
		return out;
	}

	private JSONObject receive(JSONObject a, String giftId) throws JSONException {
		for (String kind : new String[] { "game", "other" }) {
			JSONArray gifts = StubServer.array(server.data.getJSONObject("packages"), kind);
			for (int i = 0; i < gifts.length(); i++) {
				JSONObject gift = gifts.getJSONObject(i);
				if (!giftId.equals(gift.optString("id"))) {
					continue;
				}
				JSONObject given = gift.optJSONObject("given");
				if (given == null) {
					given = new JSONObject();
					gift.put("given", given);
				}
				String user = String.valueOf(a.getInt("user_id"));
				if (given.has(user)) {
					return StubServer.ok(new JSONObject().put("status", 1).put("code", given.getString(user)));
				}
				JSONArray left = StubServer.array(gift, "codes");
				if (left.length() == 0) {
					return StubServer.error(1021, "礼包已领完");
				}
				String code = left.getString(0);
				left.remove(0);
				gift.put("codes", left);
				given.put(user, code);
				return StubServer.ok(new JSONObject().put("status", 0).put("code", code));
			}
		}
		return StubServer.error(1020, "礼包不存在");
	}

	/** Page n (from 1) of three items; an empty array past the end. */
	private static JSONArray page(JSONArray all, int n) throws JSONException {
		JSONArray out = new JSONArray();
		for (int i = (n - 1) * 3; i >= 0 && i < all.length() && i < n * 3; i++) {
			out.put(all.get(i));
		}
		return out;
	}

	private static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
