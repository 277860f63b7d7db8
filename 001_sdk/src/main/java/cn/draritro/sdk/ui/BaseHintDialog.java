/*
 * A modal hint dialog with a title, a message and either one action button or a left/right button
 * pair, inflated from the kkk_base_dialog layout. Styles, layouts and view ids are looked up by
 * name in appContext's package at runtime. The back key is consumed and outside touches do not
 * cancel the dialog, so it closes only through a button listener, the close image once shown, or
 * dismiss(). Callers set texts and listeners after construction, then call show().
 */
package cn.draritro.sdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.draritro.sdk.util.ResourceUtil;

public class BaseHintDialog extends Dialog {
    public BaseHintDialog(Context context) {
        // Uses the same context both for the window and for resolving resources.
        this(context, context);
    }

    /**
     * The style is found by name, so the theme depends on that resource existing in appContext's
     * package.
     */
    public BaseHintDialog(Context context, Context appContext) {
        super(context, appContext.getResources().getIdentifier(
                "kkk_gift_dialog", "style", appContext.getPackageName()));
        setCanceledOnTouchOutside(false);

        init(appContext);
    }

    /**
     * defStyle is not read. The window gets a transparent background and no title bar instead of
     * the named style. requestWindowFeature has to run before init, because init calls
     * setContentView.
     */
    public BaseHintDialog(Context context, Context appContext, int defStyle) {
        super(context);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        init(appContext);
    }

    public void init(Context appContext) {
        LayoutInflater inflater = LayoutInflater.from(appContext);
        // The inflated layout must contain all seven ids looked up below, since closeView, for
        // example, is used right after without a null check.
        setContentView(inflater.inflate(ResourceUtil.getResourceId(appContext, "layout", "kkk_base_dialog"), null));
        tvTitleView = (TextView) findViewById(appContext.getResources().getIdentifier("tv_title", "id", appContext.getPackageName()));
        tvContentView = (TextView) findViewById(appContext.getResources().getIdentifier("tv_content", "id", appContext.getPackageName()));
        tvActionView = (TextView) findViewById(appContext.getResources().getIdentifier("tv_action", "id", appContext.getPackageName()));
        closeView = (ImageView) findViewById(appContext.getResources().getIdentifier("iv_close", "id", appContext.getPackageName()));
        llActionView = (LinearLayout) findViewById(appContext.getResources().getIdentifier("ll_action", "id", appContext.getPackageName()));
        bottomLeftView = (TextView) findViewById(appContext.getResources().getIdentifier("tv_left", "id", appContext.getPackageName()));
        bottomRightView = (TextView) findViewById(appContext.getResources().getIdentifier("tv_right", "id", appContext.getPackageName()));

        // The close image starts hidden; showCloseImage reveals it.
        closeView.setVisibility(View.GONE);
        setCanceledOnTouchOutside(false);

        setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Swallowing the back key keeps the dialog from being dismissed that way; all
                // other keys pass through.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }

    public TextView tvTitleView;
    public TextView tvContentView;
    public TextView tvActionView;
    private ImageView closeView;
    private LinearLayout llActionView;

    public TextView bottomLeftView;
    public TextView bottomRightView;

    public void setTitle(String title) {
        tvTitleView.setText(title);
    }

    public void setContent(String content) {
        tvContentView.setText(content);
    }

    public void setAction(String action) {
        tvActionView.setText(action);
    }

    public void setAction(String left, String right) {
        bottomLeftView.setText(left);
        bottomRightView.setText(right);
    }

    public void showCloseImage(){
        closeView.setVisibility(View.VISIBLE);
    }

    /**
     * Switches from the single button to the bottom pair; no method here switches back.
     */
    public void showBottomAction() {
        tvActionView.setVisibility(View.GONE);
        llActionView.setVisibility(View.VISIBLE);
    }


    public void setActionClick(View.OnClickListener onClickListener) {
        tvActionView.setOnClickListener(onClickListener);
    }

    /**
     * The bottom buttons get no built-in dismiss, unlike closeView.
     */
    public void setBottomActionClick(View.OnClickListener leftListener, View.OnClickListener rightListener) {
        bottomLeftView.setOnClickListener(leftListener);
        bottomRightView.setOnClickListener(rightListener);
    }

}
