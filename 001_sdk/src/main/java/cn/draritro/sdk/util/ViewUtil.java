/*
 * Finds a view under root by the name of its resource id.
 */
package cn.draritro.sdk.util;

import android.content.Context;
import android.view.View;

public class ViewUtil {

	/**
	 * 按资源名称在 root 下查找控件
	 */
	public static View findViewByName(View root, Context context, String name, String type) {
		// Note the argument order: name comes before type here, but after it in
		// ResourceUtil.getResourceId.
		return root.findViewById(ResourceUtil.getResourceId(context, type, name));
	}
}
