/*
 * Shows a centred, modal tips dialog with a title, a content message, a confirm action and
 * optional close and cancel controls, built from layout and id resources looked up by name through
 * ResourceUtil. Both constructors hide the title bar and call initView, which inflates the layout,
 * hides the close button or the cancel button with its divider as asked, and wires each button to
 * cancel the dialog and then notify its listener. Callers set texts and listeners after
 * construction. Back presses and outside touches are ignored, so the dialog closes from its
 * buttons or from code.
 */
package cn.draritro.sdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.draritro.sdk.util.ResourceUtil;

public class TipsDialog extends Dialog {

    private ImageView close;
    private TextView title;
    private TextView content;
    private TextView action;
    private TextView cancel;


    /**
     * Each listener is optional; when one is null, its button only closes the dialog.
     */
    private TipsCancelListener cancelListener;
    private TipsActionListener actionListener;
    private TipsCloseListener closeListener;

    /**
     * The dialog window belongs to context, but the layout and ids are resolved in appContext's
     * package; showClose and showCancel are unboxed in initView, so they must not be null.
     */
    public TipsDialog(Context context, Context appContext, Boolean showClose, Boolean showCancel) {
        super(context);
        setCanceledOnTouchOutside(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The no-title feature must be requested before initView calls setContentView, because
        // window features cannot be requested once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        initView(appContext, showClose, showCancel);

    }

    /**
     * Unlike the first constructor, this one does not force a transparent window background and
     * leaves it to the given theme.
     */
    public TipsDialog(Context context, Context appContext, Boolean showClose, Boolean showCancel, int themeResId) {
        super(context, themeResId);
        setCanceledOnTouchOutside(false);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initView(appContext, showClose, showCancel);

    }

    private void initView(Context appContext, Boolean showClose, Boolean showCancel) {

        View contentView = LayoutInflater.from(appContext).inflate(ResourceUtil.getResourceId(appContext, "layout", "kkk_dialog_tips"), null);
        setContentView(contentView);

        // Size and gravity are written straight into the window's current attributes object; if
        // the window returns none, the step is skipped.
        final WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        if (null != layoutParams) {
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.CENTER;
        }


        close = (ImageView) findViewById(ResourceUtil.getResourceId(appContext, "id", "kkk_dialog_close"));
        title = (TextView) findViewById(ResourceUtil.getResourceId(appContext, "id", "kkk_dialog_title"));
        content = (TextView) findViewById(ResourceUtil.getResourceId(appContext, "id", "kkk_dialog_content"));
        action = (TextView) findViewById(ResourceUtil.getResourceId(appContext, "id", "kkk_dialog_action"));
        // The divider between action and cancel is used only here, so it can be hidden together
        // with the cancel button.
        ImageView actionLine = (ImageView) findViewById(ResourceUtil.getResourceId(appContext, "id", "kkk_dialog_action_line"));
        cancel = (TextView) findViewById(ResourceUtil.getResourceId(appContext, "id", "kkk_dialog_cancel"));

        if (!showClose) {

            close.setVisibility(View.GONE);
        }
        if (!showCancel) {

            cancel.setVisibility(View.GONE);
            actionLine.setVisibility(View.GONE);
        }

        // Each of the three handlers cancels the dialog only while it is showing and calls its
        // listener afterwards, so the listener always runs with the dialog already cancelled.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShowing()) {
                    cancel();
                }

                if (closeListener != null) {
                    closeListener.onClose();
                }
            }
        });


        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShowing()) {
                    cancel();
                }

                if (actionListener != null) {
                    actionListener.onConfirm();
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShowing()) {
                    cancel();
                }

                if (cancelListener != null) {
                    cancelListener.onCancel();
                }
            }
        });
    }


    /**
     * Null or empty text leaves the layout's default label in place; the other text setters follow
     * the same rule.
     */
    public void setCancelText(String txt) {
        if (!TextUtils.isEmpty(txt)) {
            cancel.setText(txt);
        }
    }

    public void setActionText(String txt) {
        if (!TextUtils.isEmpty(txt)) {
            action.setText(txt);
        }
    }

    public void setTitleText(String txt) {
        if (!TextUtils.isEmpty(txt)) {
            title.setText(txt);
        }
    }

    /**
     * The HTML is rendered and then flattened to plain text and trimmed, so tags and styling are
     * dropped; for example "<b>Hi</b> " becomes "Hi".
     */
    public void setContentText(String txt) {
        if (!TextUtils.isEmpty(txt)) {
            content.setText(Html.fromHtml(txt).toString().trim());
        }
    }

    public void setOnConfirmListener(TipsActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * This overloads Dialog's own setOnCancelListener by parameter type and sets only the
     * cancel-button callback, not the platform cancel listener.
     */
    public void setOnCancelListener(TipsCancelListener listener) {
        this.cancelListener = listener;
    }

    public void setOnCloseListener(TipsCloseListener listener) {
        this.closeListener = listener;
    }

    /**
     * Consuming the back key means back never closes the dialog; every other key keeps the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public interface TipsActionListener {
        void onConfirm();
    }

    public interface TipsCancelListener {
        void onCancel();
    }

    public interface TipsCloseListener {
        void onClose();
    }
}
