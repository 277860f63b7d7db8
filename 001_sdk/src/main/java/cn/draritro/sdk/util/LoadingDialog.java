/*
 * Builds a loading dialog whose layout and views are resolved by name from a separate resource
 * context, so the dialog can be shown in one context while its resources come from another.
 * Callers set the message text and start or stop the frame animation shown in the image.
 */
package cn.draritro.sdk.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

class LoadingDialog extends Dialog {

	private AnimationDrawable loadingAnimation;
	private TextView messageView;
	
	public LoadingDialog(Context context, Context resourceContext) {
		super(context);
		// Only this constructor clears the window background; the themed constructor leaves the
		// background to the theme.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// requestWindowFeature must run before setContentView, which initViews calls, or Android
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initViews(resourceContext);
	}

	public LoadingDialog(Context context,Context resourceContext, int theme) {
		super(context, theme);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initViews(resourceContext);
	}

	private void initViews(Context context) {
		View contentView = LayoutInflater.from(context).inflate(ResourceUtil.getResourceId(context, "layout", "kkk_loading"), null);
		messageView = (TextView) contentView.findViewById(ResourceUtil.getResourceId(context, "id", "kkk_loading_message"));
		ImageView image = (ImageView) contentView.findViewById(ResourceUtil.getResourceId(context, "id", "kkk_loading_img"));
		// The layout must give this image an AnimationDrawable, or the cast fails.
		loadingAnimation = (AnimationDrawable) image.getDrawable();
		setContentView(contentView);
	}

	void setMessage(String message) {
		messageView.setText(message);
	}
	
	void startAnimation() {
		// The isRunning checks make repeated start or stop calls harmless.
		if (loadingAnimation != null && !loadingAnimation.isRunning()) {
			loadingAnimation.start();
		}
	}
	
	void stopAnimation() {
		if (loadingAnimation != null && loadingAnimation.isRunning()) {
			loadingAnimation.stop();
		}
	}

}
