/*
 * Writes debug lines to the Android log while the static debugEnabled flag is on. Arrays are
 * rendered element by element through reflection, so primitive and object arrays both print their
 * contents instead of an identity string. The two methods differ only in the log tag they use.
 */
package cn.draritro.sdk.util;

import android.util.Log;

import java.lang.reflect.Array;

public class DebugLog {

	/**
	 * Public and mutable, so any caller can silence both methods at runtime; it starts true.
	 */
	public static boolean debugEnabled = true;

	public static void logObject(Object obj) {
		if (debugEnabled) {
			String content = null;
			if (obj == null) {
				content = "null";
			}
			else {
				Class clazz = obj.getClass();
				if (clazz.isArray()) {
					// For an int[] {1, 2} this builds "int[] [ 1, 2 ]": the simple class name,
					// then the elements separated by ", ".
					StringBuilder builder = new StringBuilder(clazz.getSimpleName());
					builder.append(" [ ");
					int length = Array.getLength(obj);
					for (int i = 0; i < length; i++) {
						if(i!=0){
							builder.append(", ");
						}
						Object item = Array.get(obj, i);
						builder.append(item);
					}
					builder.append(" ]");
					content = builder.toString();
				}
				else {
					content = "" + obj;
				}
			}
			Log.d("kkk_sdk", content);
		}
	}
	
	/**
	 * The argument order is the object first, then the tag.
	 */
	public static void logObjectWithTag(Object obj, String tag) {
		if (debugEnabled) {
			String content = null;
			if (obj == null) {
				content = "null";
			}
			else {
				Class clazz = obj.getClass();
				if (clazz.isArray()) {
					StringBuilder builder = new StringBuilder(clazz.getSimpleName());
					builder.append(" [ ");
					int length = Array.getLength(obj);
					for (int i = 0; i < length; i++) {
						if (i != 0) {
							builder.append(", ");
						}
						Object item = Array.get(obj, i);
						builder.append(item);
					}
					builder.append(" ]");
					content = builder.toString();
				}
				else {
					content = "" + obj;
				}
			}
			Log.d(tag, content);
		}
	}

}
