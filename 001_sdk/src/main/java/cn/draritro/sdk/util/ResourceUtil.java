/*
 * Resolves a resource name to its id in the context's own package; an unknown name gives 0.
 */
package cn.draritro.sdk.util;

import android.content.Context;

/**
 * 按名称查找资源id
 */
public class ResourceUtil {

	public static int getResourceId(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
