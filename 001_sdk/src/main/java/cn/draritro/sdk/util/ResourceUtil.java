package cn.draritro.sdk.util;

import android.content.Context;

/**
 * 按名称查找资源id
 */
public class ResourceUtil {

	public static int getResourceId(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getResId(Context context, String type, String name) {
		return getResourceId(context, type, name);
	}

	public static int getR(Context context, String type, String name) {
		return getResourceId(context, type, name);
	}
}
