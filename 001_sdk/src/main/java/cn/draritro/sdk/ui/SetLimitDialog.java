/*
 * Builds a modal dialog with a title, a text field and either one action or a left/right action
 * pair. The constructor applies the kkk_gift_dialog style, and init binds every view by resource
 * name, so setters and click hooks are usable once construction returns. Callers read the typed
 * text with getLimit and close the dialog from their own listeners.
 */
package cn.draritro.sdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 设置限额
 */
public class SetLimitDialog extends Dialog {
	public TextView tvTitleView;
	public EditText etContentView;
	public TextView tvActionView;
	private ImageView closeView;
	private LinearLayout llActionView;
	public TextView bottomLeftView;
	public TextView bottomRightView;

	public SetLimitDialog(Context context) {
		super(context, context.getResources().getIdentifier("kkk_gift_dialog",
				"style", context.getPackageName()));
		init(context);
	}

	public void init(Context context) {

		setContentView(context.getResources().getIdentifier(
				"kkk_set_limit_dialog", "layout", context.getPackageName()));
		tvTitleView = (TextView) findViewById(context.getResources()
				.getIdentifier("tv_title", "id", getContext().getPackageName()));
		etContentView = (EditText) findViewById(context.getResources()
				.getIdentifier("tv_content", "id", getContext().getPackageName()));
		tvActionView = (TextView) findViewById(context.getResources()
				.getIdentifier("tv_action", "id", getContext().getPackageName()));
		closeView = (ImageView) findViewById(context.getResources()
				.getIdentifier("iv_close", "id", getContext().getPackageName()));
		llActionView = (LinearLayout) findViewById(context.getResources()
				.getIdentifier("ll_action", "id", getContext().getPackageName()));
		bottomLeftView = (TextView) findViewById(context.getResources()
				.getIdentifier("tv_left", "id", getContext().getPackageName()));
		bottomRightView = (TextView) findViewById(context.getResources()
				.getIdentifier("tv_right", "id", getContext().getPackageName()));
		// The close icon starts hidden; showCloseImage reveals it.
		closeView.setVisibility(View.GONE);

		// Outside touches and the back key are both ignored, so the dialog stays open until a
		// caller's code hides or dismisses it.
		this.setCanceledOnTouchOutside(false);
		this.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				} else {
					return false;
				}
			}
		});
	}

	public void setTitle(String title) {
		tvTitleView.setText(title);
	}

	/**
	 * Returns the field text as typed, untrimmed and unchecked; an empty field gives an empty
	 * string.
	 */
	public String getLimit() {
		return etContentView.getText().toString();
	}

	public void setAction(String action) {
		tvActionView.setText(action);
	}

	public void setAction(String leftAction, String rightAction) {
		bottomLeftView.setText(leftAction);
		bottomRightView.setText(rightAction);
	}

	public void showCloseImage() {
		closeView.setVisibility(View.VISIBLE);
	}

	/**
	 * Swaps the single action for the pair that setBottomActionClick wires.
	 */
	public void showBottomAction() {
		tvActionView.setVisibility(View.GONE);
		llActionView.setVisibility(View.VISIBLE);
	}

	public void setActionClick(View.OnClickListener ocl) {
		tvActionView.setOnClickListener(ocl);
	}

	public void setBottomActionClick(View.OnClickListener leftBtn,
			View.OnClickListener rightBtn) {
		bottomLeftView.setOnClickListener(leftBtn);
		bottomRightView.setOnClickListener(rightBtn);
	}
}
