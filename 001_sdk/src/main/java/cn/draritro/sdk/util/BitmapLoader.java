/*
 * Thin wrappers: one wraps a Bitmap in a drawable that uses the context's resources for its
 * density, and the other decodes an image file, giving null when BitmapFactory cannot decode it.
 */
package cn.draritro.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class BitmapLoader {

	public static Drawable bitmapToDrawable(Context context, Bitmap bitmap) {
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	public static Bitmap decodeFile(Context context, String path) {
		return BitmapFactory.decodeFile(path);
	}
}
