/*
 * A plain ImageView subclass that adds nothing beyond the single-Context constructor.
 */
package cn.draritro.sdk.ui;

import android.content.Context;
import android.widget.ImageView;

/**
 * 悬浮球图标
 */
public class CustomImageView extends ImageView {

	public CustomImageView(Context context) {
		super(context);
	}
}
