/*
 * Masks the middle of mobile numbers in the displayed text of an account field.
 */
package cn.draritro.sdk.util;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

/**
 * 账号输入框的显示: 11位手机号只显示前3后4位, 其它账号(如生成的账号)原样显示;
 * 只影响显示, 输入框的内容不变
 */
public class MaskTransformation implements TransformationMethod {

	@Override
	public CharSequence getTransformation(CharSequence source, View view) {
		// Only an 11-digit string starting with 1 is masked, so 13812345678 shows as 138****5678.
		// A null source passes through unchanged.
		if (source != null && source.toString().matches("^1\\d{10}$")) {
			return source.subSequence(0, 3) + "****" + source.subSequence(7, 11);
		}
		return source;
	}

	@Override
	public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction,
			Rect previouslyFocusedRect) {
	}
}
