/*
 * Talks to the SDK's backend: it builds request payloads, encrypts them, sends them with Apache
 * HttpClient and hands the results back to callers. Most requests fill a JSONObject with their own
 * fields and then the shared device and game fields from fillCommonParams. The payload is
 * encrypted with a key derived from the current Unix second, and the ciphertext and that second go
 * into a query string built by buildApiUrl, buildLogUrl or buildWapUrl. requestAsync runs
 * postRequest and readStream on a ThreadManager worker and posts the text back through a Handler,
 * while the log senders and doLoginSync block the calling thread. Shared state includes the static
 * fromId and gameId set by init, the session and init result held in KkkService, device values
 * cached in preferences, and an in-memory bitmap cache used by the image helpers.
 */
package cn.draritro.sdk.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;

import cn.draritro.sdk.KkkService;
import cn.draritro.sdk.database.SessionStore;
import cn.draritro.sdk.download.ThreadManager;
import cn.draritro.sdk.entry.KkkPayInfo;
import cn.draritro.sdk.entry.Session;
import cn.draritro.sdk.entry.SessionParser;
import cn.draritro.sdk.util.CipherUtil;
import cn.draritro.sdk.util.CommonUtil;
import cn.draritro.sdk.util.DebugLog;
import cn.draritro.sdk.util.DeviceInfo;
import cn.draritro.sdk.util.EncoderUtil;
import cn.draritro.sdk.util.LogCounter;
import cn.draritro.sdk.util.PrefsUtil;
import cn.draritro.sdk.util.SdCardUtil;
import cn.draritro.sdk.util.StringHelper;
import cn.draritro.sdk.util.UserStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used as one process-wide instance through getInstance; subclasses can reach the protected
 * context, ids and URL and request helpers.
 */
public class KkkApiClient {
	/**
	 * Created lazily by getInstance and never replaced, so the Context passed on the first call is
	 * the one every later request uses.
	 */
	private static KkkApiClient instance;
	protected Context context;
	/**
	 * Static, so init on any instance sets the from_id and game_id carried by every later payload;
	 * until init runs both are null, and org.json drops a key whose value is put as null.
	 */
	protected static String fromId;
	protected static String gameId;
	/**
	 * Maps an image URL to its decoded bitmap for loadImagePair; the map is synchronized because
	 * two worker threads read and write it at once, and this class only ever adds entries.
	 */
	Map<String, Bitmap> bitmapCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());  
	
	/**
	 * Passed to LogCounter.buildLogReport and set to false after the first buoy log the server
	 * accepts, so only the first successful upload in the process reports it as true.
	 */
	private boolean buoyFirstShow = true;
	
	protected KkkApiClient(Context context) {
		this.context = context;
	}
	/**
	 * Later calls return the existing instance and ignore their context argument.
	 */
	public static KkkApiClient getInstance(Context context) {
		if (instance == null) {
			instance = new KkkApiClient(context);
		}
		return instance;
	}
	
	/**
	 * Callers put their own fields first and then call this, so every payload ends with the same
	 * device, app and environment block. A JSONException is printed and swallowed, which leaves
	 * out only the puts after the failing one.
	 */
	public void fillCommonParams (JSONObject jsonObj) {
		try {
			jsonObj.put("from_id", fromId);
			jsonObj.put("game_id", gameId);
			jsonObj.put("imei", getDeviceParam("imei"));
			jsonObj.put("mac", getDeviceParam("mac"));
			jsonObj.put("device", getDeviceParam("device"));
			jsonObj.put("screen", getDeviceParam("screen"));
			jsonObj.put("model", getDeviceParam("model"));
			jsonObj.put("platform", "2");
			jsonObj.put("system", DeviceInfo.getOsVersion());
			jsonObj.put("system_language", Locale.getDefault().getLanguage());
			jsonObj.put("net", DeviceInfo.getNetworkType(context));
			jsonObj.put("operator", DeviceInfo.getCarrierType(context));
			jsonObj.put("location", DeviceInfo.getLocationString(context));
			jsonObj.put("game_version", DeviceInfo.getAppVersionName(context));
			jsonObj.put("version", "4.4.2");
			jsonObj.put("simulator", CommonUtil.isEmulator(context) ? 1 : 0);
			jsonObj.put("isroot", CommonUtil.isRooted()?1:0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Lookup order: for "device" the SD card copy first, then the encrypted preference for the
	 * name, then a fresh value from DeviceInfo, which is written back to preferences.
	 */
	private String getDeviceParam(String paramName) {
		String result = "";
		// A fingerprint saved earlier by saveUtmaData wins over preferences, so the same value is
		// returned even when the preference store is empty.
		if (paramName.equals("device")) {
			result = SdCardUtil.readUtmaData(context);
			if (!TextUtils.isEmpty(result))
				return result;
		}
		result = PrefsUtil.getEncryptedString(this.context, paramName);
		if (!TextUtils.isEmpty(result))
			return result;
		// Reached only when nothing is cached; a name not listed here keeps the empty preference
		// value and returns it.
		if (paramName.equals("imei")) {
			result = DeviceInfo.getDeviceId(this.context);
		} else if (paramName.equals("mac")) {
			result = DeviceInfo.getWifiMacAddress(this.context);
		} else if (paramName.equals("device")) {
			result = DeviceInfo.getDeviceFingerprint(this.context);
			// The new fingerprint is saved to the SD card here and to preferences below, so both
			// earlier lookups find it on later calls.
			SdCardUtil.saveUtmaData(context, result);
		} else if (paramName.equals("screen")) {
			result = DeviceInfo.getScreenResolution(this.context);
		} else if (paramName.equals("model")) {
			result = DeviceInfo.getDeviceModel();
			// Longer models are cut to their first 19 characters: a 25-character model gives 19
			// characters, while a 20-character model is left whole.
			if (result != null && result.length()>20)
				result = result.substring(0, 19);
		}
		// Stored even when empty; an empty stored value fails the isEmpty check on the next
		// lookup, so the value is computed again then.
		PrefsUtil.putEncryptedString(this.context, paramName, result);
		return result;
	}
	
	/**
	 * 获取停服公告
	 * @param cb
	 */
	public void fetchDownTimeNotice(final ApiCallback cb) {
		// Fetches a static JSON file by GET on a worker and hands its raw text to the callback;
		// network failure or an empty body arrives as "", never null.
		final String url = "https://files.example/sdk/wh.json";
		// Bound to the main looper explicitly, so this method may be called from any thread and cb
		// still runs on the UI thread.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				String result = (String)msg.obj;
				if (cb != null) {
					cb.onResult(result);
				}
			}
		};
		ThreadManager.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				DebugLog.logObject("down time notice url:" + url);
				InputStream is = getRequest(url);
				String result = readStream(is);
				if (TextUtils.isEmpty(result))
					result = "";
				DebugLog.logObject("down time notice response result:" + result);
				Message msg = new Message();
				msg.obj = result;
				handler.sendMessage(msg);
			}
		});
	}
	/**
	 * 初始化
	 * @param fromId
	 * @param gameId
	 * @param cb
	 */
	public void init(String fromId, String gameId, final ApiCallback cb) {
		// Assigning through this writes the static fields, so the ids apply to requests made from
		// any instance afterwards.
		this.fromId = fromId;
		this.gameId = gameId;
		final JSONObject jsonObj = new JSONObject();

		// The cipher key comes from the current time in whole seconds: the MD5 of its decimal
		// string is doubled and passed to StringHelper.sample. The same ts string goes out as the
		// ts parameter so the receiver can derive the same key, and every request builder below
		// repeats these steps.
		long time = System.currentTimeMillis() / 1000;
		final String ts = time + "";
		String tsMd5 = EncoderUtil.encodeByMD5(ts);
		final String key = StringHelper.sample(tsMd5 + tsMd5);
		fillCommonParams(jsonObj);
		DebugLog.logObject("init params: " + jsonObj.toString());
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("ct", "init");
		// The whole JSON payload travels as ciphertext in the p query parameter; nothing else in
		// it is sent in readable form.
		params.put("p", CipherUtil.encrypt(jsonObj.toString(), key));
		params.put("ts", ts);
		// Only the init request carries the companion package's version fields.
		addVersionParams(params);
		final String url = buildApiUrl(params);
		DebugLog.logObject("init url: " + url);
		// Sent as a POST with no body, because all data is already in the query string.
		requestAsync(url, null, cb);
	}
	/**
	 * Falls back to versionCode "1" and versionName "1.0" when the package is not installed, when
	 * its version info is null, or when the version name is empty.
	 */
	private void addVersionParams(HashMap<String, String> params){
		if(!CommonUtil.isPackageInstalled(context, "cn.kkk5.charge.widget")){
			params.put("versionCode","1");
			params.put("versionName","1.0");
		}else {
			// Element 0 is used as the name and element 1 as the code; only element 0 is checked,
			// so an empty code is sent as an empty value.
			String[] version = CommonUtil.getPackageVersionInfo(context,"cn.kkk5.charge.widget");
			if(version == null || TextUtils.isEmpty(version[0])){
				params.put("versionCode","1");
				params.put("versionName","1.0");
			}else {
				params.put("versionName",version[0]);
				params.put("versionCode",version[1]);
			}
		}
	}
	
	/**
	 * 获取红点更新通知
	 * @param appContext
	 * @param cb
	 */
	public void fetchRedDotUpdate(final Context appContext, final RedDotCallBack cb) {
		// Downloads a JSON file of per-game timestamps and reports whether the tweet and package
		// timestamps are newer than the ones last seen on this device for the current user.
		final String url = "https://files.example/sdk/update.json";
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				String result = (String)msg.obj;
				if (cb != null) {
					// An empty response, such as a network failure, reports no updates and leaves
					// the stored timestamps alone.
					if (TextUtils.isEmpty(result)) {
						cb.onRedDotResult(false, false);
					} else {
						boolean hasNewTweet = false;
						boolean hasNewPackage = false;
						try {
							JSONObject jsonObj = new JSONObject(result);
							// Both timestamps are read before either comparison, so a missing game
							// entry or a missing key throws before any flag is set; both flags
							// stay false, and the callback still runs.
							jsonObj = jsonObj.getJSONObject(gameId);
							// The preference keys are scoped per user: with userName "abc" the key
							// is "abc_tweet_time", and with no session it is plain "tweet_time".
							String pre = "";
							if (KkkService.mSession != null) 
								pre = KkkService.mSession.userName + "_";
							long tweet = jsonObj.getLong("tweet");
							long package_ = jsonObj.getLong("package");
							long localTweet = PrefsUtil.getLong(appContext, 
									pre + "tweet_time");
							long localPackage = PrefsUtil.getLong(appContext, 
									pre + "package_time");
							// The server value is stored at once, so the next call reports false
							// unless the server timestamp grows again; each change is reported
							// only once per user.
							if (tweet > localTweet) {
								hasNewTweet = true;
								PrefsUtil.putLong(appContext, 
										pre + "tweet_time", tweet);
							}
							if (package_ > localPackage) {
								hasNewPackage = true;
								PrefsUtil.putLong(appContext, 
										pre + "package_time", package_);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						cb.onRedDotResult(hasNewTweet, hasNewPackage);
					}
				}
			}
		};
		ThreadManager.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				DebugLog.logObject("red dot update url:" + url);
				InputStream is = getRequest(url);
				String result = readStream(is);
				if (TextUtils.isEmpty(result))
					result = "";
				DebugLog.logObject("red dot update response result:" + result);
				Message msg = new Message();
				msg.obj = result;
				handler.sendMessage(msg);
			}
		});
	}
	
	/**
	 * 注册
	 * @param account
	 * @param password
	 * @param cb
	 */
	public void registerWithAccount(String account, String password, final ApiCallback cb) {
		// Mode 0 sends account and password; the phone and code arguments are passed as empty and
		// doRegister ignores them in this mode.
		doRegister(0, account, password, "", "", "", "", false, "", "", cb);
	}
	
	/**
	 * 注册
	 * @param phone
	 * @param code
	 * @param codeSign
	 * @param codeTimeout
	 * @param cb
	 */
	public void registerWithCode(String phone, String code, String codeSign, String codeTimeout, final ApiCallback cb) {
		// Mode 1 sends the phone number as the account together with the code fields; account and
		// password are ignored.
		doRegister(1, "", "", phone, code, codeSign, codeTimeout, false, "", "", cb);
	}
	
	/**
	 * 注册同时添加实名信息
	 * @param account
	 * @param password
	 * @param cb
	 */
	public void registerWithAccountRealName(String account, String password, String realName, String idNumber, final ApiCallback cb) {
		// Same as registerWithAccount, but real_name and id_number are added to the payload.
		doRegister(0, account, password, "", "", "", "", true, realName, idNumber, cb);
	}
	
	/**
	 * 注册同时添加实名信息
	 * @param phone
	 * @param code
	 * @param codeSign
	 * @param codeTimeout
	 * @param realName
	 * @param idNumber
	 * @param cb
	 */
	public void registerWithCodeRealName(String phone, String code, 
			String codeSign, String codeTimeout, String realName, String idNumber, final ApiCallback cb) {
		// Same as registerWithCode, but real_name and id_number are added to the payload.
		doRegister(1, "", "", phone, code, codeSign, codeTimeout, true,  
				realName, idNumber, cb);
	}
	
	/**
	 * 注册动作
	 * @param mode
	 * @param account
	 * @param password
	 * @param phone
	 * @param code
	 * @param codeSign
	 * @param codeTimeout
	 * @param idNumber
	 * @param realName
	 * @param cb
	 */
	public void doRegister(int mode, String account, String password, 
			String phone, String code, String codeSign, String codeTimeout, 
			boolean addRealName, String realName, String idNumber, final ApiCallback cb) {
		// Builds the encrypted register payload and posts it with ct=user and ac=register; the raw
		// server text goes to cb.
		try {
			final JSONObject jsonObj = new JSONObject();

			long time = System.currentTimeMillis() / 1000;
			final String ts = time + "";
			String tsMd5 = EncoderUtil.encodeByMD5(ts);
			final String key = StringHelper.sample(tsMd5 + tsMd5);
			
			jsonObj.put("mode", mode);
			
			// Any mode other than 0 takes the phone branch, in which the "account" key carries the
			// phone number.
			if (mode == 0) {
				jsonObj.put("account", account);
				jsonObj.put("password", password);
			} else {
				jsonObj.put("account", phone);
				jsonObj.put("code", code);
				jsonObj.put("code_sign", codeSign);
				jsonObj.put("code_timeout", codeTimeout);
			}
			
			if (addRealName) {
				jsonObj.put("real_name", realName);
				jsonObj.put("id_number", idNumber);
			}
			
			// Echoes the configuration returned by init when it is present; a registration made
			// before init has finished omits these three keys.
			if (KkkService.initResult != null) {
				jsonObj.put("phone_login_cfg", KkkService.initResult.getPhoneLoginCfg());
				jsonObj.put("reg_auto_passwd_cfg", KkkService.initResult.getRegAutoPasswdCfg());
				jsonObj.put("reg_ui_cfg", KkkService.initResult.getRegUiCfg());
			}
			
			fillCommonParams(jsonObj);
			
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("ct", "user");
			params.put("ac", "register");
			params.put("p", CipherUtil.encrypt(jsonObj.toString(), key));
			params.put("ts", ts);
			final String url = buildApiUrl(params);
			DebugLog.logObject("register url: " + url);
			
			// cb receives the raw response, or "" when offline or when both attempts fail. If
			// building the payload throws, the exception is printed and cb is never called.
			requestAsync(url, null, cb);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Blocks the calling thread for the whole request and its retries, so it must not run on the
	 * main thread.
	 */
	public String loginWithPasswordSync(String account, String password) {
		return doLoginSync(0, account, password, "", "", "", "");
	}
	
	/**
	 * 登录
	 * @param account
	 * @param password
	 * @param cb
	 */
	public void loginWithAccount(String account, String password, final ApiCallback cb) {
		// Password login, mode 0; the phone and code arguments are sent empty and unused.
		doLogin(0, account, password, "", "", "", "", cb);
	}
	
	/**
	 * 登录
	 * @param phone
	 * @param code
	 * @param codeSign
	 * @param codeTimeout
	 * @param cb
	 */
	public void loginWithCode(String phone, String code, String codeSign, String codeTimeout, final ApiCallback cb) {
		// Code login, mode 1; the phone number goes in the "account" key.
		doLogin(1, "", "", phone, code, codeSign, codeTimeout, cb);
	}
	
	/**
	 * 登录
	 * @param mode
	 * @param account
	 * @param password
	 * @param phone
	 * @param code
	 * @param codeSign
	 * @param codeTimeout
	 * @param cb
	 */
	public void doLogin(int mode, String account, String password, 
			String phone, String code, String codeSign, String codeTimeout, final ApiCallback cb) {
		// Builds the same payload as doRegister without the real-name fields and posts it with
		// ac=login; the result comes back through cb.
		try {
			final JSONObject jsonObj = new JSONObject();

			long time = System.currentTimeMillis() / 1000;
			final String ts = time + "";
			String tsMd5 = EncoderUtil.encodeByMD5(ts);
			final String key = StringHelper.sample(tsMd5 + tsMd5);
			
			jsonObj.put("mode", mode);
			
			if (mode == 0) {
				jsonObj.put("account", account);
				jsonObj.put("password", password);
			} else {
				jsonObj.put("account", phone);
				jsonObj.put("code", code);
				jsonObj.put("code_sign", codeSign);
				jsonObj.put("code_timeout", codeTimeout);
			}
			if (KkkService.initResult != null) {
				jsonObj.put("phone_login_cfg", KkkService.initResult.getPhoneLoginCfg());
				jsonObj.put("reg_auto_passwd_cfg", KkkService.initResult.getRegAutoPasswdCfg());
				jsonObj.put("reg_ui_cfg", KkkService.initResult.getRegUiCfg());
			}
			fillCommonParams(jsonObj);
			
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("ct", "user");
			params.put("ac", "login");
			params.put("p", CipherUtil.encrypt(jsonObj.toString(), key));
			params.put("ts", ts);
			final String url = buildApiUrl(params);
			DebugLog.logObject("login url: " + url);
			
			requestAsync(url, null, cb);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same payload and URL as doLogin, but the request runs on the calling thread. It returns ""
	 * when the network is down or both attempts fail, and null only when building the JSON throws.
	 */
	public String doLoginSync(int mode, String account, String password, 
			String phone, String code, String codeSign, String codeTimeout) {
		try {
			final JSONObject jsonObj = new JSONObject();

			long time = System.currentTimeMillis() / 1000;
			final String ts = time + "";
			String tsMd5 = EncoderUtil.encodeByMD5(ts);
			final String key = StringHelper.sample(tsMd5 + tsMd5);
			
			jsonObj.put("mode", mode);
			
			if (mode == 0) {
				jsonObj.put("account", account);
				jsonObj.put("password", password);
			} else {
				jsonObj.put("account", phone);
				jsonObj.put("code", code);
				jsonObj.put("code_sign", codeSign);
				jsonObj.put("code_timeout", codeTimeout);
			}
			if (KkkService.initResult != null) {
				jsonObj.put("phone_login_cfg", KkkService.initResult.getPhoneLoginCfg());
				jsonObj.put("reg_auto_passwd_cfg", KkkService.initResult.getRegAutoPasswdCfg());
				jsonObj.put("reg_ui_cfg", KkkService.initResult.getRegUiCfg());
			}
			fillCommonParams(jsonObj);
			
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("ct", "user");
			params.put("ac", "login");
			params.put("p", CipherUtil.encrypt(jsonObj.toString(), key));
			params.put("ts", ts);
			final String url = buildApiUrl(params);
			DebugLog.logObject("login url: " + url);
			
			// postRequest sleeps two seconds after each failed attempt, so a failure can block for
			// both timeouts plus about four seconds.
			return readStream(postRequest(url, null));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 发送验证码
	 * @param pos
	 * @param phone
	 * @param cb
	 */
	public void sendVerifyCode(int pos, String phone, final ApiCallback cb) {
		// Asks the server to send a code to phone; pos is passed through as given.
		try {
			final JSONObject jsonObj = new JSONObject();

			long time = System.currentTimeMillis() / 1000;
			final String ts = time + "";
			String tsMd5 = EncoderUtil.encodeByMD5(ts);
			final String key = StringHelper.sample(tsMd5 + tsMd5);
			
			jsonObj.put("phone", phone);
			jsonObj.put("pos", pos);
			
			fillCommonParams(jsonObj);
			DebugLog.logObject("send code params: " + jsonObj.toString());
			
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("ct", "send_code");
			params.put("p", CipherUtil.encrypt(jsonObj.toString(), key));
			params.put("ts", ts);
			final String url = buildApiUrl(params);
			DebugLog.logObject("send code url: " + url);
			
			requestAsync(url, null, cb);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 添加实名信息
	 * @param pos
	 * @param userId
	 * @param realName
	 * @param idNumber
	 * @param cb
	 */
	public void addRealName(int pos, int userId, String realName, String idNumber, 
			final ApiCallback cb) {
		// Sends the real name and ID number for an existing user through ac=real_name; pos is
		// passed through unchanged.
		try {
			final JSONObject jsonObj = new JSONObject();

			long time = System.currentTimeMillis() / 1000;
			final String ts = time + "";
			String tsMd5 = EncoderUtil.encodeByMD5(ts);
			final String key = StringHelper.sample(tsMd5 + tsMd5);
			
			jsonObj.put("user_id", userId);
			jsonObj.put("real_name", realName);
			jsonObj.put("id_number", idNumber);
			jsonObj.put("pos", pos);
			
			fillCommonParams(jsonObj);
			DebugLog.logObject("add real name params: " + jsonObj.toString());
			
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("ct", "user");
			params.put("ac", "real_name");
			params.put("p", CipherUtil.encrypt(jsonObj.toString(), key));
			params.put("ts", ts);
			final String url = buildApiUrl(params);
			DebugLog.logObject("add real name url: " + url);
			
			requestAsync(url, null, cb);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 发送菜单日志
	 */
	public void sendMenuLog() {
		// Uploads the counters collected by LogCounter.getMenuLog with a blocking GET on the
		// calling thread, then clears them when the server accepts the upload.
		try {
			final JSONObject jsonObj = new JSONObject();
			long time = System.currentTimeMillis() / 1000;
			final String ts = time + "";
			String tsMd5 = EncoderUtil.encodeByMD5(ts);
			final String key = StringHelper.sample(tsMd5 + tsMd5);
			jsonObj.put("user_id", (KkkService.mSession != null)?KkkService.mSession.userId:0);
			
			DebugLog.logObjectWithTag("send menu log request", "sendLog");
			final String statistics = LogCounter.getMenuLog(context);
			jsonObj.put("statistics", statistics);
			// Nothing is sent when there are no counters, so an empty report makes no network
			// call.
			if (TextUtils.isEmpty(statistics))
				return;
			fillCommonParams(jsonObj);
			
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("ct", "log");
			params.put("ac", "menu_log");
			params.put("p", CipherUtil.encrypt(jsonObj.toString(), key));
			params.put("ts", ts);
			final String url = buildLogUrl(params);
			DebugLog.logObjectWithTag("send menu log url: " + url, "sendLog");
			
			// GET is used here instead of POST, with all data in the query string.
			InputStream is = getRequest(url);
			String result = readStream(is);
			// Flag 3 makes handleLogResponse clear the menu counters, but only when the server
			// answers with code "0".
			handleLogResponse(3, result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 发送浮标日志
	 */
	public void sendBuoyLog() {
		// Uploads the buoy report from LogCounter with a blocking GET, passing whether this is
		// still the first accepted upload in the process.
		try {
			final JSONObject jsonObj = new JSONObject();
			long time = System.currentTimeMillis() / 1000;
			final String ts = time + "";
			String tsMd5 = EncoderUtil.encodeByMD5(ts);
			final String key = StringHelper.sample(tsMd5 + tsMd5);
			jsonObj.put("user_id", (KkkService.mSession != null)?KkkService.mSession.userId:0);
			DebugLog.logObjectWithTag("send float view log request", "sendLog");
			final String statistics = LogCounter.buildLogReport(buoyFirstShow, context);
			if (TextUtils.isEmpty(statistics))
				return;
			jsonObj.put("statistics", statistics);
			fillCommonParams(jsonObj);
			DebugLog.logObjectWithTag("send float view log params: " + jsonObj.toString(), "sendLog");
			
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("ct", "log");
			params.put("ac", "buoy_log");
			params.put("p", CipherUtil.encrypt(jsonObj.toString(), key));
			params.put("ts", ts);
			final String url = buildLogUrl(params);
			DebugLog.logObjectWithTag("send float view log url: " + url, "sendLog");
			
			InputStream is = getRequest(url);
			String result = readStream(is);
			// Flag 1 clears the buoy counters and turns buoyFirstShow off when the server accepts.
			handleLogResponse(1, result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 发送登录注册步骤日志
	 */
	public void sendRegStepLog() {
		// Uploads the login and register step report; user_id is always 0 here, and the init
		// configuration is added when available.
		try {
			final JSONObject jsonObj = new JSONObject();
			long time = System.currentTimeMillis() / 1000;
			final String ts = time + "";
			String tsMd5 = EncoderUtil.encodeByMD5(ts);
			final String key = StringHelper.sample(tsMd5 + tsMd5);
			DebugLog.logObjectWithTag("send login register log request", "sendLog");
			jsonObj.put("user_id", 0);
			final String statistics = LogCounter.buildLog2Report(context);
			if (TextUtils.isEmpty(statistics))
				return;
			jsonObj.put("statistics", statistics);
			if (KkkService.initResult != null) {
				jsonObj.put("phone_login_cfg", KkkService.initResult.getPhoneLoginCfg());
				jsonObj.put("reg_auto_passwd_cfg", KkkService.initResult.getRegAutoPasswdCfg());
				jsonObj.put("reg_ui_cfg", KkkService.initResult.getRegUiCfg());
			}
			fillCommonParams(jsonObj);
			DebugLog.logObjectWithTag("send login register log params: " + jsonObj.toString(), "sendLog");
			
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("ct", "log");
			params.put("ac", "reg_step_log");
			params.put("p", CipherUtil.encrypt(jsonObj.toString(), key));
			params.put("ts", ts);
			final String url = buildLogUrl(params);
			DebugLog.logObjectWithTag("send login register log url: " + url, "sendLog");
			
			InputStream is = getRequest(url);
			String result = readStream(is);
			// Flag 2 clears the step counters when the server answers with code "0".
			handleLogResponse(2, result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发送公告日志
	 * @param type
	 */
	public void sendNoticeLog(int type, String noticeId , int userId) {
		// Fire-and-forget: requestAsync gets a null callback, so the response is discarded and no
		// counters are touched.
		try {
			final JSONObject jsonObj = new JSONObject();

			long time = System.currentTimeMillis() / 1000;
			final String ts = time + "";
			String tsMd5 = EncoderUtil.encodeByMD5(ts);
			final String key = StringHelper.sample(tsMd5 + tsMd5);
			DebugLog.logObjectWithTag("send notice log request", "sendLog");
			jsonObj.put("user_id", userId);
			jsonObj.put("notice_id", noticeId);
			jsonObj.put("type", type);
			fillCommonParams(jsonObj);
			DebugLog.logObjectWithTag("send notice log params: " + jsonObj.toString(), "sendLog");
			
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("ct", "log");
			params.put("ac", "notice_log");
			params.put("p", CipherUtil.encrypt(jsonObj.toString(), key));
			params.put("ts", ts);
			final String url = buildLogUrl(params);
			DebugLog.logObjectWithTag("send notice log url: " + url, "sendLog");
			
			requestAsync(url, null, null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 充值状态检查
	 * @param chargeMoney
	 * @param userId
	 * @param cb
	 */
	public void checkCharge(int chargeMoney, int userId, final ApiCallback cb) {
		// Posts the user id and charge amount with ac=charge_check; cb receives the raw response
		// text.
		try {
			final JSONObject jsonObj = new JSONObject();

			long time = System.currentTimeMillis() / 1000;
			final String ts = time + "";
			String tsMd5 = EncoderUtil.encodeByMD5(ts);
			final String key = StringHelper.sample(tsMd5 + tsMd5);
			jsonObj.put("user_id", userId);
			jsonObj.put("charge_money", chargeMoney);
			fillCommonParams(jsonObj);
			
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("ct", "user");
			params.put("ac", "charge_check");
			params.put("p", CipherUtil.encrypt(jsonObj.toString(), key));
			params.put("ts", ts);
			final String url = buildApiUrl(params);
			DebugLog.logObject("charge_check url: " + url);
			
			requestAsync(url, null, cb);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取h5支付链接
	 * @param payInfo
	 */
	public String getH5PayUrl (KkkPayInfo payInfo) {
		// Builds and returns the payment page URL without making any request; the caller loads it.
		// It returns "" if the payload cannot be built.
		try {
			final JSONObject jsonObj = new JSONObject();

			long time = System.currentTimeMillis() / 1000;
			final String ts = time + "";
			String tsMd5 = EncoderUtil.encodeByMD5(ts);
			final String key = StringHelper.sample(tsMd5 + tsMd5);
			// The uid and user_name come from the role fields when the pay info is marked
			// only-pay, otherwise from the logged-in session's oldId and userName, and from the
			// role fields again when there is no session.
			if (payInfo.getIsOnlyPay()) {
				jsonObj.put("uid", payInfo.getRoleId());
				jsonObj.put("user_name", payInfo.getRoleName());
			} else if (KkkService.mSession != null) {
				jsonObj.put("uid", KkkService.mSession.oldId);
				jsonObj.put("user_name", KkkService.mSession.userName);
			} else {
				jsonObj.put("uid", payInfo.getRoleId());
				jsonObj.put("user_name", payInfo.getRoleName());
			}
			// The amount is multiplied by 100 before sending: an amount of 6 is sent as fee 600.
			jsonObj.put("fee", payInfo.getAmount() * 100);
			jsonObj.put("server_id", payInfo.getServerId());
			jsonObj.put("server_name", payInfo.getServerName());
			jsonObj.put("role_id", payInfo.getRoleId());
			jsonObj.put("callback_info", payInfo.getCallbackInfo());
			jsonObj.put("notify_url", payInfo.getCallbackURL());
			jsonObj.put("app_package", DeviceInfo.getAppPackageName(context));
			jsonObj.put("app_name", DeviceInfo.getAppName(context));
			jsonObj.put("sdk", "a");
			fillCommonParams(jsonObj);
			DebugLog.logObject("h5 pay params: " + jsonObj.toString());
			
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("ct", "wap");
			params.put("p", CipherUtil.encrypt(jsonObj.toString(), key));
			params.put("ts", ts);
			final String url = buildWapUrl(params);
			DebugLog.logObject("h5 pay url: " + url);
			
			return url;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Joins the parameters onto the fixed pay host as ?k=v&k=v. The order follows HashMap
	 * iteration and is not fixed, and a null or empty value is written as "k=".
	 */
	protected String buildWapUrl(HashMap<String, String> params) {
		String url = "https://pay.example/";
		if (params != null) {
			StringBuffer str = null;
			Iterator<String> iterator = params.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				String value = params.get(key);
				if (TextUtils.isEmpty(value))
					value = "";
				if (str == null) {
					str = new StringBuffer();
					str.append("?");
				} else
					str.append("&");
				str.append(key);
				str.append("=");
				str.append(value);
			}
			url += str.toString();
		}
		return url;
	}
	
	/**
	 * Turns a login or register response into a Session, makes it the global session and saves it
	 * in the background; a null result is ignored.
	 */
	public void applySession(String phone, int type, String result) {
		if (result == null)
			return;
		SessionParser sp = SessionParser.parse(result);
		Session session = new Session();
		session.mobile = sp.getMobile();
		session.userId = sp.getUserId();
		session.sign = sp.getSign();
		session.timestamp = sp.getTimestamp();
		session.oldId = sp.getOldId();
		session.userName = sp.getUserName();
		session.password = sp.getPassword();
		session.chargeLimit = sp.getChargeLimit();
		session.realNameStatus = sp.getRealNameStatus();
		session.loginRealNameCfg = sp.getLoginRealNameCfg();
		session.chargeLimitViewCfg = sp.getChargeLimitViewCfg();
		session.phoneBindCfg = sp.getPhoneBindCfg();
		session.phoneBindPromptTimes = sp.getPhoneBindPromptTimes();
		session.gmUrl = sp.getGmUrl();
		session.realNameUrl = sp.getRealNameUrl();

		session.age = sp.getAge();

		// Type 6 marks the session for auto-login; other types leave autoLogin at its default.
		if (type == 6) {
			session.autoLogin = 1;
		}
		// When the phone used for the request matches the mobile in the response, the session is
		// saved with type 2 instead of the type passed in.
		if (!TextUtils.isEmpty(phone) && phone.equals(session.mobile))
			type = 2;
		// The global session is replaced before the background save starts, so other code sees the
		// new session at once while the files are written later.
		KkkService.mSession = session;
		saveUserInfoAsync(type, session);
	}
	
	/**
	 * On a ThreadManager worker, writes the session to both property files first and then to the
	 * SessionStore.
	 */
	public void saveUserInfoAsync(final int mode, final Session session) {
		ThreadManager.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				SessionStore store = SessionStore.getInstance(context);
				saveUserInfo(mode, session);
				store.saveSession(session);
			}
		});
	}
	
	/**
	 * Returns without writing anything when external storage is not mounted; otherwise the same
	 * session and mode go to two files through UserStore.
	 */
	private void saveUserInfo(int mode, Session session) {
		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED))
			return;
		// For package "com.game" the first file is <external
		// storage>/com.game/kkk_user_info.properties.
		String path = Environment.getExternalStorageDirectory() 
				+ File.separator + context.getPackageName() + File.separator + "kkk_user_info.properties";
		UserStore userStore = UserStore.getInstance(path);
		userStore.saveSession(mode, session, context);
		
		//写入公共目录下
		path = Environment.getExternalStorageDirectory() + "/Android/data/3kwan/" + "USER.DAT";
		userStore = UserStore.getInstance(path);
		userStore.saveSession(mode, session, context);
	}
	
	/**
	 * Skips empty URLs and otherwise leaves loading and caching to ImageLoader.display.
	 */
	public void loadImage(String url, ImageView imageView) {
		if (TextUtils.isEmpty(url))
			return;
		ImageLoader.display(context, url, imageView);
	}
	
	/**
	 * Same as loadImage, but passes the flag on to ImageLoader.display.
	 */
	public void loadImageFlagged(String url, ImageView imageView, boolean flagged) {
		if (TextUtils.isEmpty(url))
			return;
		ImageLoader.display(context, url, imageView, flagged);
	}
	
	/**
	 * 异步加载按钮并显示
	 * @param defaultUrl 默认状态图片地址
	 * @param clickUrl 点击状态图片地址
	 * @param imageView 显示按钮变量
	 */	
	public void loadImagePair(final String defaultUrl, final String clickUrl, final ImageView imageView) {
		// Loads the normal and pressed images on two workers and sets a button drawable built from
		// both on imageView. The Handler is bound to the calling thread's looper, so this must be
		// called from a thread that has one, such as the main thread.
		if (TextUtils.isEmpty(defaultUrl) || TextUtils.isEmpty(clickUrl)) 
			return;
		
		//异步下载按钮并显示
		final Handler handler = new Handler ()  {
			// These fields keep whichever bitmap has already arrived; the two workers finish in
			// either order, and only the later arrival completes the pair.
			Bitmap defaultBitmap;
			Bitmap clickBitmap;
			
			@Override
		    public void handleMessage(Message msg) {  
				// what 1 and 3 carry a freshly downloaded default or pressed bitmap in the bundle;
				// what 2 and 4 mean a cache hit and carry only the URL, so the bitmap is read from
				// bitmapCache here.
				if (msg.what ==1) {
					defaultBitmap =msg.getData().getParcelable("defaultBitmap");
				} else if (msg.what ==2) {
					String url = msg.getData().getString("defaultUrl");
					if ( bitmapCache.containsKey(url)) {
						defaultBitmap = bitmapCache.get(url);
					}
				} else if (msg.what ==3) {
					clickBitmap = msg.getData().getParcelable("clickBitmap");
				} else if (msg.what ==4) {
					String url = msg.getData().getString("clickUrl");
					if ( bitmapCache.containsKey(url)) {
						clickBitmap = bitmapCache.get(url);
					}
				}
				
				// The drawable is built only once both bitmaps are present; if either worker sends
				// nothing, the view is never updated.
				if (defaultBitmap != null && clickBitmap != null) {
					imageView.setImageDrawable(CommonUtil.buildButtonDrawable(context, defaultBitmap, clickBitmap));
				}
		    }  
			
		};
		
		//默认状态图片
		ThreadManager.getInstance().execute(new Runnable() {  
			@Override  
            public void run() {  
				Bitmap defaultBitmap = null;
				Message msg = new Message();
				Bundle b = new Bundle();
				b.putString("defaultUrl", defaultUrl);
				
				// A cache hit sends only the URL with what=2; the handler fetches the bitmap from
				// the cache itself.
				if (bitmapCache != null && bitmapCache.containsKey(defaultUrl)) {          
					defaultBitmap = bitmapCache.get(defaultUrl);
					msg.what = 2;
				}
				
				// Whatever downloadBitmap returns, including its placeholder image, is cached
				// under the URL, so later calls reuse it.
				if (defaultBitmap == null)	{
					defaultBitmap = downloadBitmap(defaultUrl);
					
					msg.what = 1;
				    b.putParcelable("defaultBitmap", defaultBitmap);
				    bitmapCache.put(defaultUrl, defaultBitmap);
				}
				
				// A null bitmap sends no message, so the pair is never completed.
				if (defaultBitmap != null) {
					msg.setData(b);
					msg.obj = imageView;
					handler.sendMessage(msg);
				}
				
            }  
        }); 
		
		//点击状态图片
		ThreadManager.getInstance().execute(new Runnable() {  
			@Override  
            public void run() {  
				// Mirrors the default-image worker above, using what 4 for a cache hit and 3 for a
				// download.
				Bitmap clickBitmap = null;
				Message msg = new Message();
				Bundle b = new Bundle();
				b.putString("clickUrl", clickUrl);
				
				if (bitmapCache != null && bitmapCache.containsKey(clickUrl)) {
					clickBitmap = bitmapCache.get(clickUrl);
					msg.what = 4;
				}
				
				if (clickBitmap == null)	{
					clickBitmap = downloadBitmap(clickUrl);
				    
					msg.what = 3;
					b.putParcelable("clickBitmap", clickBitmap);
				    bitmapCache.put(clickUrl, clickBitmap);
				}
				
				if (clickBitmap != null) {
					msg.setData(b);
					msg.obj = imageView;
					handler.sendMessage(msg);
				}
				
            }  
        });
	}
	
	/**
	 * Returns the decoded image, or the "kkk_nodata_cat" drawable resource when there is no active
	 * network, when two attempts give no 200, or when anything throws. Unlike getRequest, it does
	 * not check isNetworkAvailable first and does not pause between attempts.
	 */
	public Bitmap downloadBitmap(String url) {
		Bitmap bitmap = null;
		try {
			HttpClient httpClient = createHttpClient(context);
			// 没有网络
			if (null == httpClient) {
				bitmap = drawableToBitmap(context.getResources().getDrawable(context.getResources().getIdentifier("kkk_nodata_cat", "drawable", context.getPackageName())));
				return bitmap;
			}
			HttpGet httpGet = new HttpGet(url);
			InputStream is = null;
			final int maxTry = 2;
			for (int i = 0; i < maxTry; i++) {
				try {
					HttpResponse response = httpClient.execute(httpGet);
					int status = response.getStatusLine().getStatusCode();
					DebugLog.logObject("status == " + status);
					if (status == HttpStatus.SC_OK) {
						is = response.getEntity().getContent();

						// The image is decoded at half width and half height in RGB_565, two bytes
						// per pixel with no alpha: a 400x200 image becomes 200x100 and takes about
						// 40 KB.
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = Bitmap.Config.RGB_565;
						options.inSampleSize = 2;
						bitmap = BitmapFactory.decodeStream(is, null,
								options);
						is.close();
						return bitmap;
					}
				} catch (ClientProtocolException e) {
					DebugLog.logObject(e.getMessage());
				} catch (IOException e) {
					DebugLog.logObject(e.getMessage());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Any path that ends without a decoded image returns the placeholder resource.
		if (null == bitmap) 
			bitmap = drawableToBitmap(context.getResources().getDrawable(context.getResources().getIdentifier("kkk_nodata_cat", "drawable", context.getPackageName())));
		
		return bitmap;
	}
	
	/**
	 * The cast expects a BitmapDrawable; any other drawable type throws ClassCastException.
	 */
	private  Bitmap drawableToBitmap(Drawable drawable){
        BitmapDrawable bd=(BitmapDrawable) drawable;
        return bd.getBitmap();
	}  

	
	/**
	 * Reads the whole stream as text and closes it; a null stream or any read error gives "",
	 * never null.
	 */
	protected String readStream(InputStream is) {
		if (is == null)
			return "";
		String line = null;
		StringBuilder builder = new StringBuilder();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(is));
			// readLine strips line breaks and none are added back, so a body of "a\nb" comes back
			// as "ab".
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			return builder.toString();
		} catch (Exception e) {
			return "";
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * The preference net_host_type picks the host: 1 and 2 select the two alternative hosts, and 0
	 * or any other value keeps the default. Parameters are then joined the same way as in
	 * buildWapUrl.
	 */
	protected String buildApiUrl(HashMap<String, String> params) {
		int netType = PrefsUtil.getInt(context, "net_host_type");
		String url = "https://api.example/";
			switch (netType) {
			case 0:
				url = "https://api.example/";
				break;
			case 1:
				url = "http://api-test.example/";
				break;
			case 2:
				url = "http://api-demo.example:82/";
				break;
			default:
				break;
			}
		if (params != null) {
			StringBuffer str = null;
			Iterator<String> iterator = params.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				String value = params.get(key);
				if (TextUtils.isEmpty(value))
					value = "";
				if (str == null) {
					str = new StringBuffer();
					str.append("?");
				} else
					str.append("&");
				str.append(key);
				str.append("=");
				str.append(value);
			}
			url += str.toString();
		}
		
		return url;
	}

	/**
	 * Same query building as buildApiUrl, always on the log host, with no host switch.
	 */
	protected String buildLogUrl(HashMap<String, String> params) {
		String url = "https://log.example/";
		if (params != null) {
			StringBuffer str = null;
			Iterator<String> iterator = params.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				String value = params.get(key);
				if (TextUtils.isEmpty(value))
					value = "";
				if (str == null) {
					str = new StringBuffer();
					str.append("?");
				} else
					str.append("&");
				str.append(key);
				str.append("=");
				str.append(value);
			}
			url += str.toString();
		}
		
		return url;
	}
	
	/**
	 * 大部分请求使用POST请求
	 * @param urlString
	 * @param jsonParameter
	 */
	protected InputStream postRequest(String urlString, String jsonParameter) {
		// Returns the response stream for an HTTP 200, or null when offline or after two failed
		// attempts. The caller owns the stream and must close it; readStream does so.
		if (!isNetworkAvailable(context)) {
			DebugLog.logObject("没有网络!");
			return null;
		}
		
		HttpClient httpClient = createHttpClient(context);
		if (null == httpClient) {// 没有网络
			return null;
		}
		HttpPost httpPost = new HttpPost(urlString);
		// The header says text/html whatever the body holds; most callers send no body at all.
		httpPost.setHeader("content-type", "text/html");
		
		if (jsonParameter != null) {
			try {
				// getBytes uses the platform default charset.
				HttpEntity entity = new ByteArrayEntity(jsonParameter.getBytes());
				httpPost.setEntity(entity);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		InputStream is = null;
		final int maxTry = 2;
		// Each attempt that ends in a non-200 status or an exception is followed by a two-second
		// sleep, including the last. Two failures therefore cost both request times plus about
		// four seconds before null is returned.
		for (int i = 0; i < maxTry; i++) {
			try {
				HttpResponse response = httpClient.execute(httpPost);
				int status = response.getStatusLine().getStatusCode();
				DebugLog.logObject("status == " + status);
				if (status == HttpStatus.SC_OK) {
					is = response.getEntity().getContent();
					return is;
				}
			} catch (ClientProtocolException e) {
				DebugLog.logObject(e.getMessage());
			} catch (IOException e) {
				DebugLog.logObject(e.getMessage());
			}
			try {
				// An interrupt during the sleep is swallowed, and the loop goes on to the next
				// attempt.
				Thread.sleep(2000);
			} catch (InterruptedException e1) {
			}
		}
		return null;
	}

	/**
	 * httpGet请求返回InputStream
	 * 
	 * @param url
	 *            字符串 以？分隔传递参数
	 * @return InputStream
	 */
	protected InputStream getRequest(String url) {
		// Same retry and sleep pattern as postRequest, using GET with all data in the query
		// string; it returns the stream for a 200, otherwise null.
		if (!isNetworkAvailable(context)) {
			DebugLog.logObject("没有网络!");
			return null;
		}
		HttpClient httpClient = createHttpClient(context);
		// 没有网络
		if (null == httpClient) {
			return null;
		}
		HttpGet httpGet = new HttpGet(url);
		httpGet.setHeader("content-type", "application/json");
		
		InputStream is = null;
		final int maxTry = 2;
		for (int i = 0; i < maxTry; i++) {
			try {
				HttpResponse response = httpClient.execute(httpGet);
				int status = response.getStatusLine().getStatusCode();
				DebugLog.logObject("status == " + status);
				if (status == HttpStatus.SC_OK) {
					is = response.getEntity().getContent();
					return is;
				}
			} catch (ClientProtocolException e) {
				DebugLog.logObject(e.getMessage());
			} catch (IOException e) {
				DebugLog.logObject(e.getMessage());
			}
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e1) {
			}
		}
		return null;
	}
	
	/**
	 * Returns null when there is no active network. When the APN is one of the WAP names, requests
	 * go through a fixed proxy on port 80 with 15-second timeouts; otherwise the timeouts are 10
	 * seconds.
	 */
	private static HttpClient createHttpClient(Context context) {
		String netType = getNetworkType(context);
		if (netType == null)
			return null;

		HttpClient httpClient = null;
		if (isWapProxy(context)) {
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params,
					15000);
			HttpConnectionParams.setSoTimeout(params,
					15000);
			// Socket buffer of 100 * 1024 = 102400 bytes; redirects are followed automatically
			// only on the proxy path.
			HttpConnectionParams.setSocketBufferSize(params, 100 * 1024);
			HttpClientParams.setRedirecting(params, true);

			HttpHost proxy = new HttpHost("10.0.0.172", 80);
			params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			httpClient = createSslClient(params);
		} else {
			BasicHttpParams basicHttpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(basicHttpParams,
					10000);
			HttpConnectionParams.setSoTimeout(basicHttpParams,
					10000);
			httpClient = createSslClient(basicHttpParams);
		}

		return httpClient;

	}

	/**
	 * Registers plain http on port 80 and https on 443 with the platform's default SSL socket
	 * factory, behind a thread-safe connection manager so that workers can share a client. If
	 * setup throws, a default client using the same params is returned instead.
	 */
	private static HttpClient createSslClient(HttpParams params) {
		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
			// With expect-continue on, a request with a body first sends its headers and waits for
			// the server's 100 Continue before sending the body.
			HttpProtocolParams.setUseExpectContinue(params, true);
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);
			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			return new DefaultHttpClient(params);
		}
	}

	/**
	 * True while the active network is connected or still connecting; false when there is no
	 * active network.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if ((networkInfo != null && networkInfo.isConnectedOrConnecting())) {
			return true;
		}
		return false;
	}

	/**
	 * Compares the APN name of the active network, case-insensitively, with three WAP names. It
	 * needs an active network: createHttpClient calls it only after getNetworkType has returned
	 * non-null.
	 */
	private static boolean isWapProxy(Context context) {
		NetworkInfo info = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		String apn = info.getExtraInfo();
		if (apn == null) {
			return false;
		}
		return "cmwap".equalsIgnoreCase(apn) || "3gwap".equalsIgnoreCase(apn)
				|| "uniwap".equalsIgnoreCase(apn);
	}

	/**
	 * Returns the APN name when the network reports one, otherwise the type name such as "WIFI";
	 * null means no active network. createHttpClient uses it only as that null check.
	 */
	public static String getNetworkType(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null) {// 没有网络
			return null;
		}
		String netType = networkInfo.getExtraInfo();
		if (netType != null && netType.length() > 0) {
			return netType;
		} else {
			return networkInfo.getTypeName();
		}
	}
	
	/**
	 * Posts data to url on a worker and delivers the response text, or "" on failure, to cb. cb
	 * may be null, as in sendNoticeLog.
	 */
	public void requestAsync(final String url, final String data, 
			final ApiCallback cb) {
		// When offline, cb is called at once on the calling thread with "", before this method
		// returns, and no Handler is created.
		if (!isNetworkAvailable(context)) {
			if (cb != null)
				cb.onResult("");
			return;
		}
		// Created without a looper argument, so it binds to the calling thread's looper; the
		// callback runs on that thread, and a caller without a Looper fails here.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				String result = (String)msg.obj;
				if (cb != null) {
					cb.onResult(result);
				}
			}
		};
		ThreadManager.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				InputStream is = postRequest(url, data);
				String result = readStream(is);
				if (TextUtils.isEmpty(result))
					result = "";
				DebugLog.logObject("response result:" + result);
				Message msg = new Message();
				msg.obj = result;
				handler.sendMessage(msg);
			}
		});
	}
	
	/**
	 * 解密server返回的数据
	 * @param data server返回json数据
	 * @return 解密后的json字符串
	 * @throws JSONException
	 */
	public String decryptResponse(String data) throws JSONException {
		// Expects {"data":{"d":ciphertext,"ts":seconds}} and rebuilds the key from ts with the
		// same MD5, doubling and sampling steps used for requests. A missing key throws
		// JSONException to the caller.
		JSONObject jsonObj = new JSONObject(data);
		JSONObject jsonData = jsonObj.getJSONObject("data");
		String ciphertext = jsonData.getString("d");
		String ts = jsonData.getString("ts");
		
		String tsMd5 = EncoderUtil.encodeByMD5(ts);
		String key = StringHelper.sample(tsMd5 + tsMd5);
		
		String result = CipherUtil.decrypt(ciphertext, key);
		DebugLog.logObject("decrypt result: " + result);
		
		return result;
	}
	
	/**
	 * Clears the counters for the log type only when the response has code "0": flag 1 is the buoy
	 * log, 2 the register step log and 3 the menu log. An empty response or a parse failure leaves
	 * the counters for the next upload.
	 */
	private void handleLogResponse(int flag, String result) {
		if (TextUtils.isEmpty(result))
			return;
		try {
			DebugLog.logObjectWithTag(result, "sendLog");
			JSONObject jsonObj = new JSONObject(result);
			// getString also accepts a numeric code, since org.json turns a number into its
			// string, so both 0 and "0" count as success.
			String code = jsonObj.getString("code");
			if ("0".equals(code)) {
				if (flag == 1) {
					LogCounter.clearLogCounters(context);
					buoyFirstShow = false;
				}
				else if (flag == 2)
					LogCounter.clearLog2Counters(context);
				else if (flag == 3)
					LogCounter.clearMenuLogCounters(context);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
