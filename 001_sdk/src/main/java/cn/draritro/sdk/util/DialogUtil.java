/*
 * Builds loading dialogs and shows tip dialogs. Every tip variant funnels into the private
 * showTips and differs only in the close-button flag and whether a cancel label is given. The
 * first Activity or Context owns the dialog and the second is passed along. The overloads with one
 * context reuse it for both roles. Loading dialogs start their animation when created and are
 * never cancelled by a touch outside.
 */
package cn.draritro.sdk.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.draritro.sdk.WebviewPageActivity;
import cn.draritro.sdk.ui.TipsDialog;

/**
 * 加载框和提示框; 第二个 Context 用于查找布局资源
 */
public class DialogUtil {

	public static Dialog createLoadingDialog(Context context, String message, boolean cancelable) {
		return createLoadingDialog(context, context, message, cancelable);
	}

	public static Dialog createLoadingDialog(Context context, Context resourceContext, String message,
			boolean cancelable) {
		LoadingDialog dialog = new LoadingDialog(context, resourceContext);
		dialog.setMessage(message);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.startAnimation();
		return dialog;
	}

	public static Dialog showLoadingDialog(Activity activity, String message, boolean cancelable) {
		return showLoadingDialog(activity, activity, message, cancelable);
	}

	/**
	 * This adds only show() on top of createLoadingDialog, using the same two contexts.
	 */
	public static Dialog showLoadingDialog(Activity activity, Context context, String message, boolean cancelable) {
		Dialog dialog = createLoadingDialog(activity, context, message, cancelable);
		dialog.show();
		return dialog;
	}

	/** 确认按钮和关闭按钮 */
	public static TipsDialog showTipsDialog(Activity activity, Context context, String title, String content,
			String action) {
		return showTips(activity, context, title, content, action, null, true);
	}

	/** 确认、取消和关闭按钮 */
	public static TipsDialog showTipsDialog(Activity activity, Context context, String title, String content,
			String action, String cancel) {
		return showTips(activity, context, title, content, action, cancel, true);
	}

	/** 确认按钮和关闭按钮 */
	public static TipsDialog showTips(Activity activity, String title, String content, String action) {
		return showTips(activity, activity, title, content, action, null, true);
	}

	/** 只有确认按钮 */
	public static TipsDialog showTipsAlt(Activity activity, String title, String content, String action) {
		return showTips(activity, activity, title, content, action, null, false);
	}

	/** 确认和取消按钮 */
	public static TipsDialog showTipsWithCancel(Activity activity, String title, String content, String action,
			String cancel) {
		return showTips(activity, activity, title, content, action, cancel, false);
	}

	/** 只有确认按钮的公告 */
	public static TipsDialog showNoticeDialog(Activity activity, Context context, String title, String content,
			String button) {
		return showTips(activity, context, title, content, button, null, false);
	}

	/** html 公告, 有详情链接时确认按钮打开详情 */
	public static TipsDialog showHtmlNotice(final Activity activity, Context context, String html,
			final String detailUrl, String title) {
		// With no detail url, no confirm listener is set here. With one, confirm opens
		// WebviewPageActivity with the url under webview_url and flag 1.
		boolean hasDetail = !TextUtils.isEmpty(detailUrl);
		TipsDialog dialog = showTips(activity, context, title, html, hasDetail ? "查看详情" : "好的, 我知道了", null, true);
		if (hasDetail) {
			dialog.setOnConfirmListener(new TipsDialog.TipsActionListener() {
				@Override
				public void onConfirm() {
					Intent intent = new Intent(activity, WebviewPageActivity.class);
					intent.putExtra("webview_url", detailUrl);
					intent.putExtra("flag", 1);
					activity.startActivity(intent);
				}
			});
		}
		return dialog;
	}

	private static TipsDialog showTips(Activity activity, Context context, String title, String content,
			String action, String cancel, boolean showClose) {
		// A cancel button is requested only when a cancel label is passed; setCancelText still
		// receives null otherwise.
		TipsDialog dialog = new TipsDialog(activity, context, showClose, cancel != null);
		dialog.setTitleText(title);
		dialog.setContentText(content);
		dialog.setActionText(action);
		dialog.setCancelText(cancel);
		// The dialog is shown before it is returned, so callers attach listeners to a dialog that
		// is already visible.
		dialog.show();
		return dialog;
	}
}
