/*
 * A LinearLayout that shows a decorative line image only while one of its direct EditText children
 * has focus. The two-argument constructor adds the invisible image, and onFinishInflate hooks a
 * focus listener onto each EditText child, all of which share that one image.
 */
package cn.draritro.sdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.draritro.sdk.util.ResourceUtil;

public class CustomLinearLayout extends LinearLayout {

	private ImageView imageView;

	public CustomLinearLayout(Context context) {
		super(context);
	}

	public CustomLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Created only here; inflation uses this two-argument constructor, so onFinishInflate
		// finds imageView set. Being added before the inflated children, the image becomes the
		// first child.
		imageView = new ImageView(context);
		imageView.setBackgroundResource(ResourceUtil.getResourceId(context,"drawable", "kkk_login_register_org_line"));
		imageView.setVisibility(View.INVISIBLE);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); 
		
		params.gravity = Gravity.CENTER_VERTICAL;
		
		this.addView(imageView, params);
	}
	
	@Override
	protected void onFinishInflate() {

		
		super.onFinishInflate();
		
		int count = this.getChildCount();
		
		for (int i =  0; i< count; i++) 
		{
			View child = getChildAt(i);
			// Only direct children are checked, and setOnFocusChangeListener replaces any listener
			// already set on the field.
			if (child instanceof EditText) {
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
