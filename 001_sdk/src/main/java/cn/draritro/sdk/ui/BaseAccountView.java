/*
 * Base layout for the account screens. It holds the hosting AccountActivity, a static WebViewPage
 * and a static list of refresh callbacks kept on AccountActivity, so every view shares them. It
 * also builds one- and two-button BaseHintDialog prompts. Each show* helper fills in a fixed
 * title, message and button text and passes them to one of the two showDialog overloads.
 * Subclasses register callbacks with setOnRefreshView, and refreshView fires every registered one,
 * including those added by other views.
 */
package cn.draritro.sdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.draritro.sdk.AccountActivity;
import cn.draritro.sdk.util.DebugLog;

import java.util.ArrayList;

public abstract class BaseAccountView extends  RelativeLayout {
    public BaseAccountView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BaseAccountView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only this constructor calls init. Views inflated from XML use the other two, so
     * accountActivity stays null until setActivity or getAccountActivity fills it.
     */
    public BaseAccountView(Context context) {
        super(context);
        init();
    }

    private void init() {
        accountActivity = AccountActivity.getInstance();
    }

    /**
     * 初始化webview
     */
    public View initWebView(String url, Activity activity) {
        return initWebView(url, activity, null);
    }

    /**
     * Each call creates a new WebViewPage and stores it in the static field, replacing any earlier
     * one for all views. The title view is attached only when it is non-null.
     */
    public View initWebView(String url, Activity activity,
                            TextView titleTextView) {
        webViewPage = new WebViewPage(activity);
        webViewPage.setActivity(activity);
        if (titleTextView != null) {
            webViewPage.setTitleTextView(titleTextView);
        }
        webViewPage.loadUrl(url);
        return webViewPage;
    }

    /**
     * Loading dialog slot that subclasses fill and dismiss; BindEmailView stores its progress
     * dialog here.
     */
    Dialog loadDialog;
 
    BaseHintDialog baseHintDialog;

    /**
     * 刷新界面回调，适用于切换界面的时候
     */
    public static interface OnRefreshView {
        void onRefreshView();
    }

    public void setActivity(AccountActivity accountActivity) {
        this.accountActivity = accountActivity;
    }

    /**
     * Lazily fetches the activity from AccountActivity.getInstance when neither init nor
     * setActivity has set it.
     */
    public AccountActivity getAccountActivity() {
        if (accountActivity == null) {
            init();
        }
        return accountActivity;
    }

    /**
     * Runs every callback in the shared static list in the order it was registered. A null or
     * empty list does nothing.
     */
    public void refreshView() {
        if (AccountActivity.onRefreshViews != null
                && AccountActivity.onRefreshViews.size() > 0) {
            for (OnRefreshView onRefreshView : AccountActivity.onRefreshViews) {
                onRefreshView.onRefreshView();
            }
        }
    }

    /**
     * The list is created on first use. Nothing here checks for duplicates or removes entries, so
     * registering the same callback twice makes refreshView run it twice.
     */
    protected void setOnRefreshView(OnRefreshView onRefreshView) {
        if (AccountActivity.onRefreshViews == null) {
            AccountActivity.onRefreshViews = new ArrayList<OnRefreshView>();
        }
        AccountActivity.onRefreshViews.add(onRefreshView);
        DebugLog.logObject("onRefreshView.tostring  " + onRefreshView.toString());
    }

    /**
     * The left listener goes on the left button ("继续解绑").
     */
    public BaseHintDialog showUnBindPhoneHint(String username, OnClickListener leftListener, OnClickListener rightListener) {
        // The username is quoted inside the message. For example, "abc" yields a message that
        // begins with 请谨记账号"abc".
        return showDialog("账号安全提示", "请谨记账号\"" + username + "\"的登录密码\n解绑手机后若密码丢失,无法找回", "继续解绑", "重置密码", leftListener, rightListener);
    }

    public void showUnBindPhoneOk(HintDialogCallback callback) {
        showDialog("解绑成功", "解绑手机成功", "回到个人中心", callback);
    }

    public void showBindPhoneOk(HintDialogCallback callback) {
        showDialog("绑定成功", "绑定手机成功", "回到个人中心", callback);
    }

    public void showUnBindPhoneErr() {
        showDialog("解绑失败", "解绑手机失败，请再试一试", "再试一次", null);
    }

    public void showBindPhoneErr() {
        showDialog("绑定失败", "绑定手机失败，请再试一试", "再试一次", null);
    }

    public void showUpdatePwdOk(HintDialogCallback callback) {
        showDialog("修改密码成功", "修改密码成功", "回到个人中心", callback);
    }

    /**
     * The caller's msg becomes the dialog body, unlike the no-argument overload, which uses a
     * fixed text.
     */
    public void showUpdatePwdErr(String msg) {
        showDialog("修改密码失败", msg, "再试一次", null);
    }

    public void showUpdatePwdErr() {
        showDialog("修改密码失败", "修改密码失败，请再试一试", "再试一次", null);
    }

    public void showRechargeLimitOk(HintDialogCallback callback) {
        showDialog("设置成功", "设置充值限额成功", "回到个人中心", callback);
    }

    public void showRechargeLimitErr() {
        showDialog("设置失败", "设置充值限额失败，请再试一试", "再试一次", null);
    }

    public void showRealNameErr() {
        showDialog("认证失败", "实名认证信息失败，请再试一试", "再试一次", null);
    }

    public void showSaveUserinfoOk(HintDialogCallback callback) {
        showDialog("保存成功", "保存信息成功", "回到个人中心", callback);
    }

    public void showSaveUserinfoErr() {
        showDialog("保存失败", "保存信息失败，请再试一试", "再试一次", null);
    }

    public void showEmailDialogOk() {
        String title = "邮件已发送";
        String content = "请进入邮箱查收并点击链接\n（邮件有效期为1小时）";
        showDialog(title, content, "我知道了", null);
    }

    public void showBindEmailDialogOk(HintDialogCallback callback) {
        String title = "邮件已发送";
        String content = "请进入邮箱查收并点击链接\n（邮件有效期为1小时）";
        showDialog(title, content, "我知道了", callback);
    }

    public void showUnbindEmailDialogOk(HintDialogCallback callback) {
        String title = "邮件已发送";
        String content = "请进入邮箱查收并点击链接\n（邮件有效期为1小时）";
        showDialog(title, content, "我知道了", callback);
    }


    public void showPasswordLengthShort() {
        String title = "密码长度不符合要求";
        String content = "您设置的新密码长度不符合要求\n请重新填写";
        showDialog(title, content, "再试一次", null);
    }

    public void showPasswordErr() {
        String title = "当前密码填写错误";
        String content = "您当前填写的密码有误，请确认后重新填写";
        showDialog(title, content, "再试一次", null);
    }

    /**
     * Each call creates a new dialog and overwrites baseHintDialog, so only the latest one is
     * reachable from this view; each dialog's button still closes its own dialog.
     */
    public void showDialog(String title, String content, String buttonText, HintDialogCallback call) {
        // Clicking the button closes the dialog if it is still showing, then calls call.dismiss. A
        // null callback just closes the dialog.
        final BaseHintDialog dialog = baseHintDialog = new BaseHintDialog(getContext());
        baseHintDialog.setTitle(title);
        baseHintDialog.setContent(content);
        baseHintDialog.setAction(buttonText);
        baseHintDialog.setActionClick(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (call != null) {
                    call.dismiss();
                }
            }
        });
        baseHintDialog.show();
    }

    /**
     * Hides the single action button and shows the left/right pair. The given listeners are
     * attached directly, so the dialog closes only if they dismiss it or the caller dismisses the
     * returned instance; the back key and outside touches are blocked.
     */
    public BaseHintDialog showDialog(String title, String content, String leftText, String rightText, OnClickListener leftListener, OnClickListener rightListener) {
        baseHintDialog = new BaseHintDialog(getContext());
        baseHintDialog.setTitle(title);
        baseHintDialog.setContent(content);
        baseHintDialog.setAction(leftText, rightText);
        baseHintDialog.showBottomAction();
        baseHintDialog.setBottomActionClick(leftListener, rightListener);
        baseHintDialog.show();
        return baseHintDialog;
    }

    public static interface HintDialogCallback {
        void dismiss();
    }

    /**
     * Static, so one page is shared across all account views and outlives any single view.
     */
    public static WebViewPage webViewPage;

    /**
     * May be null; see the constructors and getAccountActivity.
     */
    AccountActivity accountActivity;
}
