/*
 * Client for the SDK's server endpoints, built on KkkApiClient's URL building, posting and stream
 * reading. Each public method fills a JSON body with its own fields plus fillCommonParams. It
 * encrypts the body with a key derived from the current Unix second and sends it as query
 * parameter "p", next to route names "ct"/"ac" and that second as "ts". Most methods return the
 * raw reply text, but list-style calls return the decrypted "data.d" through parseResponse; any
 * call yields null on a missing stream or any exception. Calls that send user_id use a static id
 * cached by getInstance, so getInstance should run after login and again after an account switch.
 */
package cn.draritro.sdk.api;

import android.content.Context;

import cn.draritro.sdk.KkkService;
import cn.draritro.sdk.util.CipherUtil;
import cn.draritro.sdk.util.DebugLog;
import cn.draritro.sdk.util.EncoderUtil;
import cn.draritro.sdk.util.StringHelper;

import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerApi extends KkkApiClient {
	
	/**
	 * Lazily created on the first getInstance call using that call's Context; Contexts passed on
	 * later calls are not used.
	 */
	static ServerApi instance;  
	/**
	 * Cached session user id; starts at 0 and stays 0 until getInstance runs while
	 * KkkService.mSession is set. A reference kept from before a login keeps sending the old id
	 * until getInstance is called again.
	 */
	private static int userId = 0;
	

	public ServerApi(Context context){
		super(context);
		this.context = context;
	}
	
	public static ServerApi getInstance(Context context) {  
        if (instance == null) {  
        	instance = new ServerApi(context);
        }  
        // Refreshed on every call, not only when the instance is created, so the id follows the
        // current session each time a caller goes through getInstance.
        if (KkkService.mSession != null) {
        	userId = KkkService.mSession.userId;
        	
        }
        return instance;  
    }  
	
	/**
	 * Sends the phone number and pos with no user id, and its route is named by "ct" alone, with
	 * no "ac".
	 */
	public String sendCode(String mobile, int pos) {
		JSONObject json = new JSONObject();
		InputStream result = null;
		String resultStr = null;
		try {
			json.put("phone", mobile);
			json.put("pos", pos);
			fillCommonParams(json);

			// Whole seconds, not milliseconds: 12345678901 ms gives ts 12345678. That same decimal
			// string is both sent as "ts" and MD5-hashed for the key, so the two must come from
			// one value.
			long timeStamp = System.currentTimeMillis() / 1000;
			String val = EncoderUtil.encodeByMD5(timeStamp + "");
			// The MD5 text is doubled before StringHelper.sample turns it into the cipher key;
			// parseResponse repeats this exact derivation for replies, so any change must be made
			// in both places.
			String secret = StringHelper.sample(val + val);
			String jsonStr = json.toString();
			String ciphertext = CipherUtil.encrypt(jsonStr, secret);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("ct", "send_code");
			params.put("ts", timeStamp + "");
			params.put("p", ciphertext);
			
			// All request data, including the ciphertext, goes into the URL through buildApiUrl's
			// params; postRequest gets null as its second argument.
			String url = buildApiUrl(params);
			DebugLog.logObject("send_code url = " + url);
			result = postRequest(url, null);
			// A null stream is reported as null, the same as a thrown exception, so callers cannot
			// tell a missing reply from a failed one.
			if (result == null) {
				return null;
			}
			resultStr = readStream(result);
			DebugLog.logObject("send_code result = " + resultStr);
			// Returned as received; this reply is not passed through parseResponse.
			return resultStr;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * signMD5 and signTime are forwarded unchanged as code_sign and code_timeout, alongside the
	 * code the user entered.
	 */
	public String bindPhone(String mobile, String code, String signMD5, String signTime) {
		JSONObject json = new JSONObject();
		InputStream result = null;
		String resultStr = null;
		try {
			// Uses the static id cached by getInstance, not a fresh read of the session.
			json.put("user_id", userId);
			json.put("phone", mobile);
			json.put("code", code);
			json.put("code_sign", signMD5);
			json.put("code_timeout", signTime);
			fillCommonParams(json);

			long timeStamp = System.currentTimeMillis() / 1000;
			String val = EncoderUtil.encodeByMD5(timeStamp + "");
			String secret = StringHelper.sample(val + val);
			String jsonStr = json.toString();
			String ciphertext = CipherUtil.encrypt(jsonStr, secret);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("ct", "user");
			params.put("ac", "bind_phone");
			params.put("ts", timeStamp + "");
			params.put("p", ciphertext);
			
			String url = buildApiUrl(params);
			DebugLog.logObject("bind_phone url = " + url);
			result = postRequest(url, null);
			if (result == null) {
				return null;
			}
			resultStr = readStream(result);
			DebugLog.logObject("bind_phone result = " + resultStr);
			return resultStr;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Builds the same body as bindPhone; only the "ac" route name differs.
	 */
	public String unbindPhone(String mobile, String code, String signMD5, String signTime){
		JSONObject json = new JSONObject();
		InputStream result = null;
		try {
			json.put("user_id", userId);
			json.put("phone", mobile);
			json.put("code", code);
			json.put("code_sign", signMD5);
			json.put("code_timeout", signTime);
			fillCommonParams(json);

			long timeStamp = System.currentTimeMillis() / 1000;
			String val = EncoderUtil.encodeByMD5(timeStamp + "");
			String secret = StringHelper.sample(val + val);
			String jsonStr = json.toString();
			String ciphertext = CipherUtil.encrypt(jsonStr, secret);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("ct", "user");
			params.put("ac", "unbind_phone");
			params.put("ts", timeStamp + "");
			params.put("p", ciphertext);
			
			String url = buildApiUrl(params);
			DebugLog.logObject("unbindPhone url = " + url);
			result = postRequest(url, null);
			if (result == null) {
				return null;
			}
			String resultStr = readStream(result);
			DebugLog.logObject("unbindPhone result = " + resultStr);
			return resultStr;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
	}
	
	/**
	 * Sends only the address and the cached user id; no verification code travels with this
	 * request.
	 */
	public String bindMail(String email){
		JSONObject json = new JSONObject();
		InputStream result = null;
		try {
			json.put("user_id", userId);
			json.put("email", email);
			fillCommonParams(json);

			long timeStamp = System.currentTimeMillis() / 1000;
			String val = EncoderUtil.encodeByMD5(timeStamp + "");
			String secret = StringHelper.sample(val + val);
			String jsonStr = json.toString();
			String ciphertext = CipherUtil.encrypt(jsonStr, secret);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("ct", "user");
			params.put("ac", "bind_mail");
			params.put("ts", timeStamp + "");
			params.put("p", ciphertext);
			
			String url = buildApiUrl(params);
			DebugLog.logObject("bind_mail url = " + url);
			result = postRequest(url, null);
			if (result == null) {
				return null;
			}
			String resultStr = readStream(result);
			DebugLog.logObject("bind_mail result = " + resultStr);
			return resultStr;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * The body carries just user_id and the common params.
	 */
	public String unbindMail(){
		JSONObject json = new JSONObject();
		InputStream result = null;
		try {
			json.put("user_id", userId);
			fillCommonParams(json);

			long timeStamp = System.currentTimeMillis() / 1000;
			String val = EncoderUtil.encodeByMD5(timeStamp + "");
			String secret = StringHelper.sample(val + val);
			String jsonStr = json.toString();
			String ciphertext = CipherUtil.encrypt(jsonStr, secret);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("ct", "user");
			params.put("ac", "unbind_mail");
			params.put("ts", timeStamp + "");
			params.put("p", ciphertext);
			
			String url = buildApiUrl(params);
			DebugLog.logObject("unbind_mail url = " + url);
			result = postRequest(url, null);
			if (result == null) {
				return null;
			}
			String resultStr = readStream(result);
			DebugLog.logObject("unbind_mail result = " + resultStr);
			return resultStr;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	//修改密码
	public String updatePassword(int mode, String newPassword, String oldPassword, String code, String signMD5, String signTime){
		JSONObject json = new JSONObject();
		InputStream result = null;
		try {
			json.put("user_id", userId);
			json.put("mode", mode);
			// mode decides which credentials are added: 0 adds the new and old passwords, and 1
			// adds the new password plus code, code_sign and code_timeout. Any other value sends
			// only user_id and mode.
			if (mode == 0) {
				//修改已登录用户的登陆密码
				json.put("new_password", newPassword);
				json.put("old_password", oldPassword);
			}else if(mode == 1){
				//忘记密码
				json.put("new_password", newPassword);
				json.put("code", code);
				json.put("code_sign", signMD5);
				json.put("code_timeout", signTime);
			}
			fillCommonParams(json);

			long timeStamp = System.currentTimeMillis() / 1000;
			String val = EncoderUtil.encodeByMD5(timeStamp + "");
			String secret = StringHelper.sample(val + val);
			String jsonStr = json.toString();
			String ciphertext = CipherUtil.encrypt(jsonStr, secret);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("ct", "user");
			params.put("ac", "password");
			params.put("ts", timeStamp + "");
			params.put("p", ciphertext);
			
			String url = buildApiUrl(params);
			DebugLog.logObject("updatePassword url = " + url);
			result = postRequest(url, null);
			if (result == null) {
				return null;
			}
			String resultStr = readStream(result);
			DebugLog.logObject("updatePassword result = " + resultStr);
			return resultStr;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * The price is sent under the key "count". This route is "user"/"charge_limit", while
	 * getChargeLimit reads from "cfg"/"charge_limit".
	 */
	public String setChargeLimit(int price){
		JSONObject json = new JSONObject();
		InputStream result = null;
		try {
			json.put("user_id", userId);
			json.put("count", price);
			fillCommonParams(json);

			long timeStamp = System.currentTimeMillis() / 1000;
			String val = EncoderUtil.encodeByMD5(timeStamp + "");
			String secret = StringHelper.sample(val + val);
			String jsonStr = json.toString();
			String ciphertext = CipherUtil.encrypt(jsonStr, secret);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("ct", "user");
			params.put("ac", "charge_limit");
			params.put("ts", timeStamp + "");
			params.put("p", ciphertext);
			
			String url = buildApiUrl(params);
			DebugLog.logObject("charge_limit url = " + url);
			result = postRequest(url, null);
			if (result == null) {
				return null;
			}
			String resultStr = readStream(result);
			DebugLog.logObject("charge_limit result = " + resultStr);
			return resultStr;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}
	
	/**
	 * Name and ID number travel only inside the encrypted body, never as plain URL params.
	 */
	public String verifyRealName(String realName, String idCard, int pos){
		JSONObject json = new JSONObject();
		InputStream result = null;
		try {
			json.put("user_id", userId);
			json.put("real_name", realName);
			json.put("id_number", idCard);
			json.put("pos", pos);
			fillCommonParams(json);

			long timeStamp = System.currentTimeMillis() / 1000;
			String val = EncoderUtil.encodeByMD5(timeStamp + "");
			String secret = StringHelper.sample(val + val);
			String jsonStr = json.toString();
			String ciphertext = CipherUtil.encrypt(jsonStr, secret);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("ct", "user");
			params.put("ac", "real_name");
			params.put("ts", timeStamp + "");
			params.put("p", ciphertext);
			
			String url = buildApiUrl(params);
			DebugLog.logObject("real_name url = " + url);
			result = postRequest(url, null);
			if (result == null) {
				return null;
			}
			String resultStr = readStream(result);
			DebugLog.logObject("real_name result = " + resultStr);
			return resultStr;
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Returns the raw reply without decrypting it, unlike getTweets, getStrategies, getPackages
	 * and getLoginDevices.
	 */
	public String getUserInfo(){
		JSONObject json = new JSONObject();
		InputStream result = null;
		try {
			json.put("user_id", userId);
			fillCommonParams(json);

			long timeStamp = System.currentTimeMillis() / 1000;
			String val = EncoderUtil.encodeByMD5(timeStamp + "");
			String secret = StringHelper.sample(val + val);
			String jsonStr = json.toString();
			String ciphertext = CipherUtil.encrypt(jsonStr, secret);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("ct", "user");
			params.put("ac", "user_info");
			params.put("ts", timeStamp + "");
			params.put("p", ciphertext);
			
			String url = buildApiUrl(params);
			DebugLog.logObject("user_info url = " + url);
			result = postRequest(url, null);
			if (result == null) {
				return null;
			}
			String resultStr = readStream(result);
			DebugLog.logObject("user_info result = " + resultStr);
			return resultStr;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * jobs is sent under "occupation". org.json's put drops the key when given a null value, so a
	 * null argument leaves that field out of the body instead of sending null.
	 */
	public String updateInfo(String province, String city, String birthday, String sex, String jobs){
		JSONObject json = new JSONObject();
		InputStream result = null;
		try {
			json.put("user_id", userId);
			json.put("province", province);
			json.put("city", city);
			json.put("birthday", birthday);
			json.put("sex", sex);
			json.put("occupation", jobs);
			fillCommonParams(json);

			long timeStamp = System.currentTimeMillis() / 1000;
			String val = EncoderUtil.encodeByMD5(timeStamp + "");
			String secret = StringHelper.sample(val + val);
			String jsonStr = json.toString();
			String ciphertext = CipherUtil.encrypt(jsonStr, secret);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("ct", "user");
			params.put("ac", "update_info");
			params.put("ts", timeStamp + "");
			params.put("p", ciphertext);
			
			String url = buildApiUrl(params);
			DebugLog.logObject("update_info url = " + url);
			result = postRequest(url, null);
			if (result == null) {
				return null;
			}
			String resultStr = readStream(result);
			DebugLog.logObject("update_info result = " + resultStr);
			return resultStr;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Sends no user id, only the common params, and reads from the "cfg" route.
	 */
	public String getZone(){
		JSONObject json = new JSONObject();
		InputStream result = null;
		try {
			fillCommonParams(json);

			long timeStamp = System.currentTimeMillis() / 1000;
			String val = EncoderUtil.encodeByMD5(timeStamp + "");
			String secret = StringHelper.sample(val + val);
			String jsonStr = json.toString();
			String ciphertext = CipherUtil.encrypt(jsonStr, secret);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("ct", "cfg");
			params.put("ac", "zone");
			params.put("ts", timeStamp + "");
			params.put("p", ciphertext);
			
			String url = buildApiUrl(params);
			DebugLog.logObject("zone url = " + url);
			result = postRequest(url, null);
			if (result == null) {
				return null;
			}
			String resultStr = readStream(result);
			DebugLog.logObject("zone result = " + resultStr);
			return resultStr;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
	}
	
	/**
	 * Same "cfg" route and body as getZone; only "ac" differs.
	 */
	public String getOccupation(){
		JSONObject json = new JSONObject();
		InputStream result = null;
		try {
			fillCommonParams(json);

			long timeStamp = System.currentTimeMillis() / 1000;
			String val = EncoderUtil.encodeByMD5(timeStamp + "");
			String secret = StringHelper.sample(val + val);
			String jsonStr = json.toString();
			String ciphertext = CipherUtil.encrypt(jsonStr, secret);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("ct", "cfg");
			params.put("ac", "occupation");
			params.put("ts", timeStamp + "");
			params.put("p", ciphertext);
			
			String url = buildApiUrl(params);
			DebugLog.logObject("occupation url = " + url);
			result = postRequest(url, null);
			if (result == null) {
				return null;
			}
			String resultStr = readStream(result);
			DebugLog.logObject("occupation result = " + resultStr);
			return resultStr;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Reads the limit from the "cfg" route with the cached user id and returns the raw reply.
	 */
	public String getChargeLimit(){
		JSONObject json = new JSONObject();
		InputStream result = null;
		try {
			json.put("user_id", userId);
			fillCommonParams(json);

			long timeStamp = System.currentTimeMillis() / 1000;
			String val = EncoderUtil.encodeByMD5(timeStamp + "");
			String secret = StringHelper.sample(val + val);
			String jsonStr = json.toString();
			String ciphertext = CipherUtil.encrypt(jsonStr, secret);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("ct", "cfg");
			params.put("ac", "charge_limit");
			params.put("ts", timeStamp + "");
			params.put("p", ciphertext);
			
			String url = buildApiUrl(params);
			DebugLog.logObject("get_charge_limit url = " + url);
			result = postRequest(url, null);
			if (result == null) {
				return null;
			}
			String resultStr = readStream(result);
			DebugLog.logObject("get_charge_limit result = " + resultStr);
			return resultStr;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Reads the user id straight from KkkService.mSession rather than the cached field. If
	 * mSession is null, the resulting exception is caught and null is returned.
	 */
	public String getTweets(int page) {
		JSONObject json = new JSONObject();
		InputStream result = null;
		try {
			json.put("page", page);
			json.put("user_id",  KkkService.mSession.userId);
			fillCommonParams(json);

			long timeStamp = System.currentTimeMillis() / 1000;
			String val = EncoderUtil.encodeByMD5(timeStamp + "");
			String secret = StringHelper.sample(val + val);
			String jsonStr = json.toString();
			String ciphertext = CipherUtil.encrypt(jsonStr, secret);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("ct", "tweet");
			params.put("ts", timeStamp + "");
			params.put("p", ciphertext);
			
			String url = buildApiUrl(params);
			DebugLog.logObject("tweet url = " + url);
			result = postRequest(url, null);
			if (result == null) {
				return null;
			}
			String resultStr = readStream(result);
			DebugLog.logObject("tweet result = " + resultStr);
			// The caller gets the decrypted "data.d" text, or null when the reply has no "data"
			// key or is not valid JSON.
			return parseResponse(resultStr);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Sends page and type together with the session's user id, and returns the reply decrypted by
	 * parseResponse.
	 */
	public String getStrategies(int page, int type) {
		JSONObject json = new JSONObject();
		InputStream result = null;
		try {
			json.put("page", page);
			json.put("type", type);
			json.put("user_id",  KkkService.mSession.userId);
			fillCommonParams(json);

			long timeStamp = System.currentTimeMillis() / 1000;
			String val = EncoderUtil.encodeByMD5(timeStamp + "");
			String secret = StringHelper.sample(val + val);
			String jsonStr = json.toString();
			String ciphertext = CipherUtil.encrypt(jsonStr, secret);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("ct", "gonglue");
			params.put("ts", timeStamp + "");
			params.put("p", ciphertext);
			
			String url = buildApiUrl(params);
			DebugLog.logObject("gonglue url = " + url);
			result = postRequest(url, null);
			if (result == null) {
				return null;
			}
			String resultStr = readStream(result);
			DebugLog.logObject("gonglue result = " + resultStr);
			return parseResponse(resultStr);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Sends no user id; the package list comes back decrypted through parseResponse.
	 */
	public String getPackages(){
		JSONObject json = new JSONObject();
		InputStream result = null;
		try {
			fillCommonParams(json);

			long timeStamp = System.currentTimeMillis() / 1000;
			String val = EncoderUtil.encodeByMD5(timeStamp + "");
			String secret = StringHelper.sample(val + val);
			String jsonStr = json.toString();
			String ciphertext = CipherUtil.encrypt(jsonStr, secret);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("ct", "package");
			params.put("ts", timeStamp + "");
			params.put("p", ciphertext);
			
			String url = buildApiUrl(params);
			DebugLog.logObject("package url = " + url);
			result = postRequest(url, null);
			if (result == null) {
				return null;
			}
			String resultStr = readStream(result);
			DebugLog.logObject("package result = " + resultStr);
			return parseResponse(resultStr);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * giftId is sent as package_id with the cached user id, and the reply is returned raw, unlike
	 * getPackages.
	 */
	public String receivePackage(String giftId){
		JSONObject json = new JSONObject();
		InputStream result = null;
		try {
			json.put("package_id", giftId);
			json.put("user_id", userId);
			fillCommonParams(json);

			long timeStamp = System.currentTimeMillis() / 1000;
			String val = EncoderUtil.encodeByMD5(timeStamp + "");
			String secret = StringHelper.sample(val + val);
			String jsonStr = json.toString();
			String ciphertext = CipherUtil.encrypt(jsonStr, secret);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("ct", "package");
			params.put("ac", "receive");
			params.put("ts", timeStamp + "");
			params.put("p", ciphertext);
			
			String url = buildApiUrl(params);
			DebugLog.logObject("package receive url = " + url);
			result = postRequest(url, null);
			if (result == null) {
				return null;
			}
			String resultStr = readStream(result);
			DebugLog.logObject("package receive result = " + resultStr);
			return resultStr;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * The device list reply is decrypted through parseResponse before it is returned.
	 */
	public String getLoginDevices(){
		JSONObject json = new JSONObject();
		InputStream result = null;
		try {
			json.put("user_id", userId);
			fillCommonParams(json);

			long timeStamp = System.currentTimeMillis() / 1000;
			String val = EncoderUtil.encodeByMD5(timeStamp + "");
			String secret = StringHelper.sample(val + val);
			String jsonStr = json.toString();
			String ciphertext = CipherUtil.encrypt(jsonStr, secret);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("ct", "user");
			params.put("ac", "login_device");
			params.put("ts", timeStamp + "");
			params.put("p", ciphertext);
			
			String url = buildApiUrl(params);
			DebugLog.logObject("login_device url = " + url);
			result = postRequest(url, null);
			if (result == null) {
				return null;
			}
			String resultStr = readStream(result);
			DebugLog.logObject("login_device result = " + resultStr);
			return parseResponse(resultStr);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	// Decrypts the "d" field of the response's "data" object with a key derived from its "ts"
	public String parseResponse(String jsonStr){
		// Stays null when the reply lacks "data". Because the return sits in finally, any
		// exception from the try is discarded and null is returned, not only JSONException.
		String result = null;
		try {
			JSONObject json = new JSONObject(jsonStr);
			if(json.has("data")){
				String ciphertext = json.getJSONObject("data").getString("d");
				String ts = json.getJSONObject("data").getString("ts");
				// Mirrors the request side: the reply's own ts is MD5-hashed, doubled and sampled.
				// A reply stamped "12345678" therefore uses the same key as a request sent in that
				// second.
				String val = EncoderUtil.encodeByMD5(ts);
				String secret = StringHelper.sample(val + val);
				result = CipherUtil.decrypt(ciphertext, secret);
				DebugLog.logObject("parseJsonData = " + result + "");
			}
		} catch (JSONException e) {
			DebugLog.logObject("parseJsonData exception ");
			e.printStackTrace();
		}finally{
			return result;
		}
		
	}

}
