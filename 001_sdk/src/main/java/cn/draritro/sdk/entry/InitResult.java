/*
 * Turns the raw init response into typed settings. parse reads the outer code and message. Only
 * when the code is 0 does it decrypt the data payload and pass the resulting object to readData,
 * which fills the remaining fields. Optional sections missing from the payload leave their fields
 * null. Scalar settings default to 0, false or an empty string.
 */
package cn.draritro.sdk.entry;

import cn.draritro.sdk.util.CipherUtil;
import cn.draritro.sdk.util.EncoderUtil;
import cn.draritro.sdk.util.StringHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 初始化结果, 由服务器返回的原始内容解析(本地缓存的也是原始内容)
 */
public class InitResult {
	private int code;
	private String message;
	private InitConfig config;
	private InitNotice initNotice;
	private boolean floatViewEnabled;
	private List<EntryItem> entryList = new ArrayList<EntryItem>();
	private AdInfo adInfo;
	private String forgetPasswordUrl;
	private String helpUrl;
	private String agreementUrl;
	private int phoneLoginCfg;
	private int regAutoPasswdCfg;
	private int regUiCfg;
	private int autoPasswordSwitch;
	private int phoneRegisterSwitch;
	private int realNameSwitch;
	private int loginMode;

	public ChargePlugin chargePlugin;
	public String tips;
	public String chargeChannel;
	public String chargeCtype;
	/** 个人中心顶部的通知条, 没有时为 null */
	public String notice;
	public String noticeContent;
	public String noticeTarget;
	/** 0 无动作, 1 打开sdk内页面, 2 打开链接 */
	public int noticeType;
	/** 0 sdk内网页打开, 其它交给系统 */
	public int noticeOpenMode;

	/**
	 * Charge plugin update details. chargePlugin is set only when the payload has a charge_plugin
	 * object and stays null otherwise.
	 */
	public static class ChargePlugin {
		public boolean updateEnabled;
		public int versionCode;
		public String versionName;
		public String fileName;
		public String downloadUrl;
		public String updateContent;
	}

	/**
	 * @param body 服务器返回的原始内容 {code, msg, data:{d, ts}}
	 * @return 内容无法解析时为 null
	 */
	public static InitResult parse(String body) {
		try {
			JSONObject json = new JSONObject(body);
			InitResult result = new InitResult();
			// code is required: a body without an integer code throws, and parse returns null.
			result.code = json.getInt("code");
			result.message = json.optString("msg");
			// A non-zero code returns early with only code and message set. For example,
			// {"code":3,"msg":"x"} gives code 3, message x, an empty entry list, and null or zero
			// for everything else.
			if (result.code != 0) {
				return result;
			}
			JSONObject data = json.getJSONObject("data");
			// The decryption key comes from the payload's ts value: its MD5 encoding is doubled
			// and passed to StringHelper.sample. d can therefore only be decrypted together with
			// the ts sent beside it.
			String key = EncoderUtil.encodeByMD5(data.getString("ts"));
			key = StringHelper.sample(key + key);
			result.readData(new JSONObject(CipherUtil.decrypt(data.getString("d"), key)));
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private void readData(JSONObject d) throws JSONException {
		JSONObject obj = d.optJSONObject("config");
		if (obj != null) {
			config = new InitConfig(obj.optString("notice_id"), obj.optString("notice_title"),
					obj.optString("notice_content"));
		}
		obj = d.optJSONObject("notice");
		if (obj != null) {
			initNotice = new InitNotice(obj);
		}
		// Only the value 1 turns the float view on; a missing key or any other number leaves it
		// off.
		floatViewEnabled = d.optInt("float_enabled") == 1;
		JSONArray entries = d.optJSONArray("entries");
		if (entries != null) {
			// Each element of entries must be a JSON object. Anything else throws out of readData,
			// and parse returns null for the whole body.
			for (int i = 0; i < entries.length(); i++) {
				entryList.add(new EntryItem(entries.getJSONObject(i)));
			}
		}
		obj = d.optJSONObject("ad");
		if (obj != null) {
			adInfo = new AdInfo(obj.optString("image_url"), obj.optString("link_url"));
		}
		forgetPasswordUrl = d.optString("forget_password_url");
		helpUrl = d.optString("help_url");
		agreementUrl = d.optString("agreement_url");
		phoneLoginCfg = d.optInt("phone_login_cfg");
		regAutoPasswdCfg = d.optInt("reg_auto_passwd_cfg");
		regUiCfg = d.optInt("reg_ui_cfg");
		autoPasswordSwitch = d.optInt("auto_password_switch");
		phoneRegisterSwitch = d.optInt("phone_register_switch");
		realNameSwitch = d.optInt("real_name_switch");
		loginMode = d.optInt("login_mode");
		obj = d.optJSONObject("charge_plugin");
		if (obj != null) {
			chargePlugin = new ChargePlugin();
			chargePlugin.updateEnabled = obj.optInt("update_enabled") == 1;
			chargePlugin.versionCode = obj.optInt("version_code");
			chargePlugin.versionName = obj.optString("version_name");
			chargePlugin.fileName = obj.optString("file_name");
			chargePlugin.downloadUrl = obj.optString("download_url");
			chargePlugin.updateContent = obj.optString("update_content");
		}
		tips = d.optString("tips");
		chargeChannel = d.optString("charge_channel");
		chargeCtype = d.optString("charge_ctype");
		obj = d.optJSONObject("account_notice");
		if (obj != null) {
			// notice keeps the whole account_notice object as JSON text, so it is non-null exactly
			// when that object exists.
			notice = obj.toString();
			noticeContent = obj.optString("content");
			// Unlike the other fields, a missing target becomes null rather than an empty string.
			noticeTarget = obj.optString("target", null);
			noticeType = obj.optInt("type");
			noticeOpenMode = obj.optInt("open_mode");
		}
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	/** 登录后的公告, 没有时为 null */
	public InitConfig getConfig() {
		return config;
	}

	/** 初始化公告, 没有时为 null */
	public InitNotice getNotice() {
		return initNotice;
	}

	public boolean isFloatViewEnabled() {
		return floatViewEnabled;
	}

	/** 悬浮球菜单 */
	public List<EntryItem> getEntryList() {
		return entryList;
	}

	/** 悬浮球菜单的广告图 */
	public AdInfo getAdInfo() {
		return adInfo;
	}

	public String getForgetPasswordUrl() {
		return forgetPasswordUrl;
	}

	public String getHelpUrl() {
		return helpUrl;
	}

	public String getAgreementUrl() {
		return agreementUrl;
	}

	public int getPhoneLoginCfg() {
		return phoneLoginCfg;
	}

	public int getRegAutoPasswdCfg() {
		return regAutoPasswdCfg;
	}

	public int getRegUiCfg() {
		return regUiCfg;
	}

	public int getAutoPasswordSwitch() {
		return autoPasswordSwitch;
	}

	public int getPhoneRegisterSwitch() {
		return phoneRegisterSwitch;
	}

	public int getRealNameSwitch() {
		return realNameSwitch;
	}

	/** 1 手机登录页注册走实名手机注册, 2 注册后补充实名 */
	public int getLoginMode() {
		return loginMode;
	}
}
