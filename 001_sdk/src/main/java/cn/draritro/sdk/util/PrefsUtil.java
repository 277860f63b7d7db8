/*
 * Wraps the kkk_sdk_sp SharedPreferences file in static typed getters and setters that commit
 * synchronously. Int and string reads and writes are debug-logged under the sendLog tag, and some
 * strings are stored encrypted through CipherUtil. Separate per-index preference files record
 * whether a user notice should be shown.
 */
package cn.draritro.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtil {
	/**
	 * Returns null for a null context. putString, putEncryptedString, getString and
	 * getEncryptedString return early on that null; the int, long and boolean methods need a
	 * non-null context.
	 */
	private static SharedPreferences getPrefs(Context context) {
		if (context == null) {
			return null;
		}
		return context.getSharedPreferences("kkk_sdk_sp", Context.MODE_PRIVATE);
	}

	public static void putInt(Context context, String key, int value) {
		// Every write is logged with its value, and commit() blocks until the write is stored.
		DebugLog.logObjectWithTag("set key:" + key + ",value:" + value,"sendLog");
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public static void putLong(Context context, String key, long value) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putLong(key, value);
		editor.commit();
	}

	public static long getLong(Context context, String key) {
		return getPrefs(context).getLong(key, 0);
	}

	public static void putEncryptedString(Context context, String key, String value) {
		SharedPreferences pref = getPrefs(context);
		if (pref == null) {
			return;
		}
		SharedPreferences.Editor editor = pref.edit();
		// Uses the same CipherUtil key as getEncryptedString and SdCardUtil, so a value written
		// here must be read back through getEncryptedString.
		editor.putString(key, CipherUtil.encrypt(value, "CHANGE_ME_KEY_16"));
		editor.commit();
	}

	public static void putString(Context context, String key, String value) {
		
		DebugLog.logObjectWithTag("set key:" + key + ",value:" + value,"sendLog");
		SharedPreferences pref = getPrefs(context);
		if (pref == null) {
			return;
		}
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public static void putBoolean(Context context, String key, Boolean value) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public static Boolean getBoolean(Context context, String key) {
		return getPrefs(context).getBoolean(key, false);
	}

	public static int getInt(Context context, String key) {
		// A missing key reads as 0, which LogCounter treats as no clicks and leaves out of its
		// reports.
		int value = getPrefs(context).getInt(key, 0);
		DebugLog.logObjectWithTag("get key:" + key + ",value:" + value,"sendLog");
		return value;
	}

	public static int getIntOrDefault(Context context, String key, int defValue) {
		int value = getPrefs(context).getInt(key, defValue);
		DebugLog.logObjectWithTag("get key:" + key + ",value:" + value,"sendLog");
		return value;
	}

	public static String getEncryptedString(Context context, String key) {
		if (getPrefs(context) == null) {
			return "";
		}
		return CipherUtil.decrypt(getPrefs(context).getString(key, ""), "CHANGE_ME_KEY_16");
	}

	public static String getString(Context context, String key) {
		if (getPrefs(context) == null) {
			return "";
		}
		String value = getPrefs(context).getString(key, "");
		DebugLog.logObjectWithTag("get key:" + key + ",value:" + value,"sendLog");
		return value;
	}

	/**
	 * Each notice index gets its own preferences file. An unset flag reads true, so the notice
	 * counts as shown until setNoticeShown stores false.
	 */
	public static boolean isNoticeShown(Activity activity, int index) {
		SharedPreferences sp = activity.getSharedPreferences("sp_kkk_user_notice_" + index, Context.MODE_PRIVATE);
		return sp.getBoolean("isshow", true);
	}

	public static void setNoticeShown(Activity activity, int index, boolean shown) {
		SharedPreferences.Editor editor = activity.getSharedPreferences("sp_kkk_user_notice_" + index, Context.MODE_PRIVATE).edit();
		editor.putBoolean("isshow", shown);
		editor.commit();
	}

}
