/*
 * Gives a RelativeLayout the same focus highlight: the two-argument constructor adds an invisible
 * line image centred vertically, and onFinishInflate makes each direct EditText child show it on
 * focus and hide it on blur.
 */
package cn.draritro.sdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.draritro.sdk.util.ResourceUtil;

public class CustomRelativeLayout extends RelativeLayout {
	
	private ImageView imageView;

	public CustomRelativeLayout(Context context) {
		super(context);
	}

	public CustomRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		imageView = new ImageView(context);
		imageView.setBackgroundResource(ResourceUtil.getResourceId(context,"drawable", "kkk_login_register_org_line"));
		imageView.setVisibility(View.INVISIBLE);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		// Only vertical centring is set, so with no horizontal rule RelativeLayout places the
		// image at its left edge.
		params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		
		this.addView(imageView, params);
	}
	
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		int count = this.getChildCount();
		
		for (int i =  0; i< count; i++) 
		{
			View child = getChildAt(i);
			if (child instanceof EditText) {
				// Each EditText gets its own listener, but all of them toggle the one shared
				// image, so moving focus between two fields hides it and shows it again.
				child.setOnFocusChangeListener(new OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							imageView.setVisibility(View.VISIBLE);
						} else {
							imageView.setVisibility(View.INVISIBLE);
						}
					}
				});
			}
		}
	}
	
}
