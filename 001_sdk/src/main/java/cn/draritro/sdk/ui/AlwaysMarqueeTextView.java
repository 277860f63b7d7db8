/*
 * A TextView that always reports itself as focused, so marquee scrolling, where configured, keeps
 * running even when the view lacks real focus.
 */
package cn.draritro.sdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AlwaysMarqueeTextView extends TextView {

	public AlwaysMarqueeTextView(Context context) {
		super(context);
	}
	public AlwaysMarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	 public boolean isFocused() {
		 return true;
	 }
	public AlwaysMarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
