/*
 * Stand-in for the Android support library's ContextCompat, whose classes are served only inside
 * an .aar: just the one member the SDK calls (FloatView).
 */
package android.support.v4.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ContextCompat {

	/**
	 * Unlike the support library, this stub has no API-level check and always calls the API 21
	 * overload; the library falls back to getDrawable(id) below API 21.
	 */
	public static Drawable getDrawable(Context context, int id) {
		return context.getResources().getDrawable(id, context.getTheme());
	}
}
