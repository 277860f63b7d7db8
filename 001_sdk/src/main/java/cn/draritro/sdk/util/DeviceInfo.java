/*
 * Gathers device, network, carrier and app facts from Android system services and package
 * metadata, and returns each one as a string. Most getters catch exceptions and return a fixed
 * fallback instead of throwing. Carrier and network type are string codes, and both use "4" for
 * unknown. getDeviceFingerprint combines three of the getters into one MD5 hash. The notice flag
 * lives in its own SharedPreferences file, separate from PrefsUtil's.
 */
package cn.draritro.sdk.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DeviceInfo {

	/**
	 * Maps the SIM operator string (MCC+MNC) to a carrier code. An empty operator, any unlisted
	 * code, or an exception such as a null TelephonyManager all end in "4".
	 */
	public static String getCarrierType(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String operator = tm.getSimOperator();
			if (operator.length() <= 0) {
				return "4";
			}
			if (operator.equals("46000") || operator.equals("46002") || operator.equals("46007")) {
				return "1";// 中国移动
			}
			else if (operator.equals("46001") || operator.equals("46006")) {
				return "2";// 中国联通
			}
			else if (operator.equals("46003") || operator.equals("46005")) {
				return "3";// 中国电信
			}
			else {
				return "4";// 未知
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return "4";// 未知
	}

	public static String getDeviceModel() {
		try {
			return Build.MODEL;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String getOsVersion() {
		try {
			return Build.VERSION.RELEASE;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String getWifiMacAddress(Context context) {
		try {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			return info.getMacAddress();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String getDeviceId(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Reading the device id needs the phone-state permission; a SecurityException is
			// caught below and the fixed fallback is returned.
			String imei = tm.getDeviceId();
			System.out.println(imei);
			// A null or empty id is replaced by the same fixed string as the exception path, so
			// the result is never empty.
			if (TextUtils.isEmpty(imei)) {
				imei = "012345678";
			}
			return imei;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return "012345678";
	}

	/**
	 * Formats latitude, then longitude, with Java's default double formatting, e.g. "31.2,121.5";
	 * no location or any failure gives "0,0".
	 */
	public static String getLocationString(Context context) {
		try {
			Location location = LocationHelper.getLastLocation(context);
			if (location == null) {
				return "0,0";
			}
			double lat = location.getLatitude();
			double lng = location.getLongitude();
			return lat + "," + lng;
		}
		catch (Exception e) {
			return "0,0";
		}
	}

	/**
	 * Codes: "3" Wi-Fi connected or connecting, "1" 2G, "2" 3G, "5" 4G, "4" no network or
	 * unrecognised. Unlike most getters here, nothing in this method is wrapped in try/catch.
	 */
	@SuppressLint("MissingPermission")
	public static String getNetworkType(Context context) {
		// 获取网络类型
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (null == connectivityManager)
			// 网络未连接
			return "4";
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo == null || !activeNetInfo.isAvailable())
			// 网络未连接
			return "4";
		NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (null != wifiNetworkInfo) {
			State wifiState = wifiNetworkInfo.getState();
			// Wi-Fi takes precedence: while it is connecting, "3" is returned even if the active
			// network is mobile.
			if (null != wifiState && (wifiState == State.CONNECTED || wifiState == State.CONNECTING))
				// wifi已连接
				return "3";
		}
		// 网络已连接，wifi未连接，使用移动网络。进一步检测网络类型
		int networkType = connectivityManager.getActiveNetworkInfo().getSubtype();
		String stype = connectivityManager.getActiveNetworkInfo().getSubtypeName();
		switch (networkType) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			// 2G
			return "1";
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			// 3G
			return "2";
		case TelephonyManager.NETWORK_TYPE_LTE:
			// 4G
			return "5";
		// Subtypes with no constant in the cases above are matched by subtype name,
		// case-insensitively, so a TD-SCDMA network still gives "2" and an LTE_CA or IWLAN network
		// gives "5".
		default:
			// 按子类型名称判断
			if (stype.equalsIgnoreCase("TD-SCDMA")) {
				return "2";
			}
			else if (stype.equalsIgnoreCase("WCDMA")) {
				return "2";
			}
			else if (stype.equalsIgnoreCase("CDMA2000")) {
				return "2";
			}
			else if (stype.equalsIgnoreCase("LTE")) {
				return "5";
			}
			else if (stype.equalsIgnoreCase("IWLAN")) {
				return "5";
			} 
			else if(stype.equalsIgnoreCase("LTE_CA")){
				return "5";
			}
			// 网络未知
			return "4";
		}
	}

	/**
	 * Returns width*height of the default display in pixels, e.g. "1080*1920".
	 */
	public static String getScreenResolution(Context context) {
		String result = "";
		DisplayMetrics dm;
		WindowManager windowService;
		windowService = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		dm = new DisplayMetrics();
		windowService.getDefaultDisplay().getMetrics(dm);
		result = "" + dm.widthPixels;
		result = result + "*" + dm.heightPixels;
		return result;
	}

	public static String getAppVersionName(Context context) {
		// Stays "1" only if the package lookup fails; a null versionName becomes the string "null"
		// through the concatenation.
		String versionName = "1";
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName + "";
		}
		catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;

	}

	/**
	 * Joins device id, model and resolution with no separator before hashing, so a change to any
	 * part, including the fixed-id fallback, gives a different hash.
	 */
	public static String getDeviceFingerprint(Context context) {
		String result = getDeviceId(context);
		result = result + getDeviceModel();
		result = result + getScreenResolution(context);
		result = EncoderUtil.encodeByMD5(result);
		return result;
	}

	public static String getAppPackageName(Context context) {
		String result = "";
		PackageManager manager = context.getPackageManager();
		try {
			result = manager.getPackageInfo(context.getPackageName(), 0).packageName;
		}
		catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static String getAppName(Context context) {
		// Looks up the app_name string resource by name at runtime; an empty value is replaced by
		// the fixed name.
		String app_name = context.getString(ResourceUtil.getResourceId(context, "string", "app_name"));
		if(TextUtils.isEmpty(app_name)){
			app_name = "fishgame";
		}
		return app_name;
	}

	public static boolean isNoticeEnabled(Context context) {
		// The notice flag reads true until set; setNoticeEnabled writes it synchronously with
		// commit().
		SharedPreferences sp = context.getSharedPreferences("kkk_notice_state", Context.MODE_PRIVATE);
		return sp.getBoolean("notice_state", true);
	}

	public static void setNoticeEnabled(Context context, boolean noticeEnabled) {
		SharedPreferences.Editor editor = context.getSharedPreferences("kkk_notice_state", Context.MODE_PRIVATE).edit();
		editor.putBoolean("notice_state", noticeEnabled);
		editor.commit();
	}

}
