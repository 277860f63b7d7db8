/*
 * Shows an update prompt dialog whose title and content are fixed at construction, and exposes its
 * button and progress bar as public fields. The layout is inflated by resource name through
 * getFatherView, and its child views are found through ViewUtil. Button clicks are forwarded to
 * the listener most recently stored by setBtOnclickListener.
 */
package cn.draritro.sdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.draritro.sdk.util.ViewUtil;

/**
 * App更新Dialog提示框
 */
public class UpdateDialog extends Dialog implements android.view.View.OnClickListener {
    private View mView;
    private TextView title;
    private TextView content;

    /**
     * These are public so callers can show, hide or restyle the button and progress bar directly.
     */
    public ImageView button;
    public ProgressBar progressBar;
    private View.OnClickListener listener;

    public UpdateDialog(Context context, String titleText, String contentText) {
        super(context);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mView = getFatherView(context, "kkk_notice_action", "layout");
        setContentView(mView);
        title = (TextView) ViewUtil.findViewByName(mView, context, "kkk_notice_action_title", "id");
        content = (TextView) ViewUtil.findViewByName(mView, context, "kkk_notice_action_content", "id");
        button = (ImageView) ViewUtil.findViewByName(mView, context, "kkk_notice_action_ok", "id");
        progressBar = (ProgressBar) ViewUtil.findViewByName(mView, context, "kkk_notice_action_progress", "id");
        // The dialog itself receives the click and forwards it, so the listener can be set or
        // replaced at any time after construction.
        button.setOnClickListener(this);

        title.setText(titleText);
        content.setText(contentText);
    }

    /**
     * The value is measured against the bar's own maximum, as set in the layout or in code.
     */
    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    public void setBtOnclickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            listener.onClick(view);
        }
    }

    /**
     * getIdentifier returns 0 when the name is not found in this package, and inflating id 0 then
     * throws.
     */
    public static int getId(Context pContext, String idName, String idType) {
        return pContext.getResources().getIdentifier(idName, idType, pContext.getPackageName());
    }

    public static View getFatherView(Context pContext, String idName, String idType) {
        return LayoutInflater.from(pContext).inflate(getId(pContext, idName, idType), null);
    }
}
