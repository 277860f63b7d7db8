/*
 * Builds a user record from decrypted login or registration JSON and serves it through getters.
 * Setters cover the fields that can change afterwards, such as mobile, email, charge limit and
 * real-name status. parse always returns an object: the opt lookups map missing keys to empty
 * strings or 0, and only an unparsable document skips them all. The public profile fields
 * birthday, sex, occupation, province and city are not touched by parse and stay null until
 * assigned.
 */
package cn.draritro.sdk.entry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析登录/注册返回的用户信息, 个人中心也用它保存用户资料
 */
public class SessionParser {
	private int userId;
	private String userName;
	private String password;
	private String oldId;
	private String mobile;
	private String email;
	private String sign;
	private String timestamp;
	private String gmUrl;
	private String realNameUrl;
	private int chargeLimit;
	private int realNameStatus;
	private int loginRealNameCfg;
	private int chargeLimitViewCfg;
	private int phoneBindCfg;
	private int phoneBindPromptTimes;
	private int age;

	public String birthday;
	public String sex;
	public String occupation;
	public String province;
	public String city;

	/**
	 * @param json 解密后的 json, 无法解析时各项为空
	 */
	public static SessionParser parse(String json) {
		SessionParser sp = new SessionParser();
		// Only the JSONObject constructor can throw here, because every later lookup is an opt
		// call. A parse failure therefore leaves all fields at their defaults (null strings, zero
		// ints) instead of half filled.
		try {
			JSONObject obj = new JSONObject(json);
			// optInt gives 0 for a missing or non-numeric user_id.
			sp.userId = obj.optInt("user_id");
			sp.userName = obj.optString("user_name");
			sp.password = obj.optString("password");
			sp.oldId = obj.optString("old_id");
			sp.mobile = obj.optString("mobile");
			sp.email = obj.optString("email");
			sp.sign = obj.optString("sign");
			sp.timestamp = obj.optString("timestamp");
			sp.gmUrl = obj.optString("gm_url");
			sp.realNameUrl = obj.optString("real_name_url");
			sp.chargeLimit = obj.optInt("charge_limit");
			sp.realNameStatus = obj.optInt("real_name_status");
			sp.loginRealNameCfg = obj.optInt("login_real_name_cfg");
			sp.chargeLimitViewCfg = obj.optInt("charge_limit_view_cfg");
			sp.phoneBindCfg = obj.optInt("phone_bind_cfg");
			sp.phoneBindPromptTimes = obj.optInt("phone_bind_prompt_times");
			// age also defaults to 0 when absent, so an age of 0 cannot be told apart from a
			// missing value.
			sp.age = obj.optInt("age");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sp;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public String getOldId() {
		return oldId;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getSign() {
		return sign;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public String getGmUrl() {
		return gmUrl;
	}

	public String getRealNameUrl() {
		return realNameUrl;
	}

	public int getChargeLimit() {
		return chargeLimit;
	}

	public void setChargeLimit(int chargeLimit) {
		this.chargeLimit = chargeLimit;
	}

	public int getRealNameStatus() {
		return realNameStatus;
	}

	public void setRealNameStatus(int realNameStatus) {
		this.realNameStatus = realNameStatus;
	}

	public int getLoginRealNameCfg() {
		return loginRealNameCfg;
	}

	public int getChargeLimitViewCfg() {
		return chargeLimitViewCfg;
	}

	public void setChargeLimitViewCfg(int chargeLimitViewCfg) {
		this.chargeLimitViewCfg = chargeLimitViewCfg;
	}

	public int getPhoneBindCfg() {
		return phoneBindCfg;
	}

	public int getPhoneBindPromptTimes() {
		return phoneBindPromptTimes;
	}

	public int getAge() {
		return age;
	}
}
