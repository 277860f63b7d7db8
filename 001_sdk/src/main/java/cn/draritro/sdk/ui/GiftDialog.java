/*
 * Shows a gift code in a dialog with a title, content, the code text and a copy view; its theme
 * and layout are resolved by name from the host package. Callers fill the texts through the
 * setters and attach the copy action with setCopyCodeClick, while the close icon dismisses the
 * dialog.
 */
package cn.draritro.sdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 礼包码展示类
 */
public class GiftDialog extends Dialog{
	
	public TextView title;
	public TextView content;
	public TextView giftCodeView;
	TextView copyCodeView;
	private ImageView closeView;
	
	public GiftDialog(Context context) {
		// The style kkk_gift_dialog is looked up by name; if it is absent getIdentifier returns 0
		// and Dialog falls back to the default dialog theme.
		super(context, context.getResources().getIdentifier("kkk_gift_dialog", "style", context.getPackageName()));
		init(context);
	}
	
	public void init(Context context){
		int containerId = context.getResources().getIdentifier("kkk_dialog_gift", "layout", context.getPackageName());
		setContentView(containerId);

		copyCodeView = (TextView) findViewById(context.getResources().getIdentifier("copy_code", "id", getContext().getPackageName()));
				
		title = (TextView) findViewById(context.getResources().getIdentifier("title", "id", getContext().getPackageName()));
		
		content = (TextView) findViewById(context.getResources().getIdentifier("content", "id", getContext().getPackageName()));
		
		giftCodeView = (TextView) findViewById(context.getResources().getIdentifier("gift_code", "id", getContext().getPackageName()));
		
		closeView = (ImageView) findViewById(context.getResources().getIdentifier("iv_close", "id", getContext().getPackageName()));
		// Touches outside do not close it, leaving the close icon or the back key to dismiss it.
		this.setCanceledOnTouchOutside(false);
		
		closeView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
	public void setTitle(String str) {
		title.setText(str);
	}
	
	public void setContent(String str) {
		content.setText(str);
	}
	
	public void setCode(String str) {
		giftCodeView.setText(str);
	}
	
	/**
	 * Sets the text of the copy_code view, the same view that setCopyCodeClick wires up.
	 */
	public void setCloseText(String str) {
		copyCodeView.setText(str);
	}
	
	/**
	 * Until a listener is set here, tapping the copy view does nothing.
	 */
	public void setCopyCodeClick( View.OnClickListener l) {
		copyCodeView.setOnClickListener(l);
	}

}
