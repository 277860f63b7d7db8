/*
 * Provides the shared login-screen logic that concrete login views extend: input checks,
 * decryption of server replies and the steps that follow a login. A server reply passes through
 * decryptResponse into the session via KkkApiClient. handleLogin then picks a follow-up from the
 * login type and the session's config values: a phone-bind prompt, a real-name prompt, the
 * login-mode-2 real-name jump, or success. Each follow-up is dispatched by tagging a throwaway
 * View with a LoginActivity operation constant and clicking it, so the caller's click listener
 * routes every step. The chain ends in finishLogin, which reports to the KkkService callbacks and
 * then either raises the login notice or finishes the activity.
 */
package cn.draritro.sdk.ui.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.draritro.sdk.KkkService;
import cn.draritro.sdk.LoginActivity;
import cn.draritro.sdk.api.KkkApiClient;
import cn.draritro.sdk.entry.InitConfig;
import cn.draritro.sdk.ui.TipsDialog;
import cn.draritro.sdk.ui.floatview.FloatBallManager;
import cn.draritro.sdk.util.CipherUtil;
import cn.draritro.sdk.util.CommonUtil;
import cn.draritro.sdk.util.DebugLog;
import cn.draritro.sdk.util.DialogUtil;
import cn.draritro.sdk.util.EncoderUtil;
import cn.draritro.sdk.util.PrefsUtil;
import cn.draritro.sdk.util.ResourceUtil;
import cn.draritro.sdk.util.StringHelper;
import cn.draritro.sdk.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseLoginView {

	public View view;
	/**
	 * Set by subclasses while a request is running; dismissLoadingDialog clears it to null only
	 * after dismissing a dialog that is still showing.
	 */
	protected Dialog loadingDialog;

	/**
	 * Guards against a second submission while a login request is in flight; subclasses set it
	 * before the request and clear it in the callback.
	 */
	protected boolean loggingIn;

	/**
	 * Filled by handleSendCode from the decrypted verify-code reply and later sent back with the
	 * code when logging in, so a code must be requested before these are non-null.
	 */
	protected String codeSign;
	protected String codeTimeout;

	public BaseLoginView(Context context) {
		// Placeholder empty View for subclasses that build no layout from a resource name.
		view = new View(context);
	}

	public BaseLoginView(Activity activity, String name) {
		inflate(activity, name);
	}

	private void inflate(Activity activity, String name) {
		// The layout is looked up by name in the activity's own package, so the name must match a
		// layout resource there.
		view = LayoutInflater.from(activity).inflate(
				activity.getResources().getIdentifier(name, "layout",
						activity.getPackageName()), null);
	}

	/**
	 * type selects the flow: 1 and 3 are register flows, 0, 2 and 6 are login flows, and any other
	 * value skips straight to showSuccess; true means the reply was accepted and a next step was
	 * dispatched.
	 */
	protected boolean handleLogin(String sessionId, int type,
			Activity activity, String text, View.OnClickListener clickListener) {
		// An empty reply and a reply that fails JSON parsing both fall through to showLoginError
		// and return false.
		if (!TextUtils.isEmpty(text)) {
			try {
				String decrypted = decryptResponse(text);
				KkkApiClient.getInstance(activity).applySession(
						sessionId, type, decrypted);
				// If applying the session left no session, this returns false without any error
				// toast.
				if (KkkService.mSession == null) {
					return false;
				}

				if (type == 1 || type == 3) {
					// register (account register or phone register)
					KkkService.redDotUpdate(activity);
					// Only account registration (type 1) checks the phone-bind prompt; phone
					// registration (type 3) goes straight to the login-mode check.
					if (type == 1 && KkkService.mSession.phoneBindCfg != 0) {
						// check whether the phone bind prompt is due
						if (shouldShowPhoneBind(activity)) {
							triggerRegisterBindPhone(activity, clickListener);
							return true;
						}
					}
					// check login mode
					if (KkkService.initResult != null
							&& KkkService.initResult.getLoginMode() == 2) {
						// count this prompt
						int count = PrefsUtil.getInt(activity, "log2_8");
						// Counts how often this prompt has been raised, kept in preferences under
						// "log2_8".
						count++;
						PrefsUtil.putInt(activity, "log2_8", count);
						// Type 1 tags the view with the register real-name jump, so the real-name
						// check at the next step is not reached in this mode.
						triggerLoginTag(1, activity, clickListener);
						return true;
					}
					if (KkkService.mSession.loginRealNameCfg != 0) {
						// show realname prompt
						triggerLoginRealName(activity, clickListener);
						return true;
					}
				} else if (type == 0 || type == 2 || type == 6) {
					// login
					updateFloatView(activity);
					KkkService.redDotUpdate(activity);
					// Phone login (type 2) skips the phone-bind check and only gets the real-name
					// check.
					if (type == 0 || type == 6) {
						// account login or auto login
						if (KkkService.mSession.phoneBindCfg != 0
								&& shouldShowPhoneBind(activity)) {
							triggerLoginBindPhone(activity, clickListener);
							return true;
						}
					}
					if (KkkService.mSession.loginRealNameCfg != 0) {
						// show realname prompt
						triggerLoginRealName(activity, clickListener);
						return true;
					}
				}

				// Reached when no prompt was needed, including types 4 and 5, which match neither
				// branch above.
				showSuccess(type, activity, clickListener);
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		showLoginError(type, activity, text);
		return false;
	}

	private void updateFloatView(Activity activity) {
		// Flags are stored per user, e.g. user name "abc" reads "abc_tweet_show" and
		// "abc_package_show"; both results are handed to the float ball's hideRedDots.
		String userPrefix = KkkService.mSession.userName + "_";
		boolean tweet = false;
		if (PrefsUtil
				.getBoolean(activity, userPrefix + "tweet_show")) {
			tweet = true;
		}
		boolean awardCenter = false;
		if (PrefsUtil
				.getBoolean(activity, userPrefix + "package_show")) {
			awardCenter = true;
		}
		FloatBallManager.getInstance().hideRedDots(tweet, awardCenter);
	}

	protected boolean loginWithTypeAndText(int type, Activity activity,
			String responseText, View.OnClickListener clickListener) {
		// Passes a null session id; otherwise identical to handleLogin.
		return handleLogin(null, type, activity, responseText, clickListener);
	}

	/**
	 * Returns true whenever the session sets a non-zero prompt count; with a zero count the prompt
	 * is held back for 86,400,000 ms after the "show_time" stamp written by triggerWithTag.
	 */
	private boolean shouldShowPhoneBind(Activity activity) {
		// without prompt times, prompt at most once within 24 hours
		if (KkkService.mSession.phoneBindPromptTimes == 0) {
			long time = PrefsUtil.getLong(activity, "show_time");
			long now = System.currentTimeMillis();
			// Example: a prompt stamped 10 hours ago gives 36,000,000 < 86,400,000, so false; one
			// stamped 25 hours ago gives true.
			if (now - time < 24 * 3600 * 1000) {
				return false;
			}
		}
		return true;
	}

	private void showLoginError(int type, Activity activity, String text) {
		StringBuilder builder = new StringBuilder();
		// An empty reply gets a network prefix before the type label.
		if (TextUtils.isEmpty(text)) {
			builder.append("网络异常, ");
		}
		String msg = "";
		try {
			// The server's "msg" is appended after the label, e.g. type 2 with {"msg":"x"} shows
			// the phone-login failure label followed by ", x"; if parsing fails only the label is
			// shown.
			JSONObject object = new JSONObject(text);
			msg = ", " + object.getString("msg");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Types outside 0 to 6 add no label, leaving only the prefix and message.
		switch (type) {
		case 0:
			// account login
			builder.append("账号登录失败");
			break;
		case 1:
			// account register
			builder.append("账号注册失败");
			break;
		case 2:
			// phone login
			builder.append("手机登录失败");
			break;
		case 3:
			// phone register
			builder.append("手机注册失败");
			break;
		case 4:
			// user realname
			builder.append("账户实名注册失败");
			break;
		case 5:
			// phone realname
			builder.append("手机实名注册失败");
			break;
		case 6:
			// auto login
			builder.append("自动登录失败");
			break;
		}
		builder.append(msg);
		ToastUtil.show(activity, builder.toString());
	}

	private void showSuccess(int type, Activity activity,
			View.OnClickListener clickListener) {
		String msg = "";
		switch (type) {
		case 0:
			// account login
			msg = "账号登录成功";
			break;
		case 1:
			// account register
			msg = "账号注册成功";
			break;
		case 2:
			// phone login
			msg = "手机登录成功";
			break;
		case 3:
			// phone register
			msg = "手机注册成功";
			break;
		case 4:
			// user realname
			msg = "账户实名注册成功";
			break;
		case 5:
			// phone realname
			msg = "手机实名注册成功";
			break;
		case 6:
			// auto login
			msg = "自动登录成功";
			break;
		}
		// An unknown type shows an empty toast but still continues to finishLogin.
		ToastUtil.show(activity, msg);
		finishLogin(activity, clickListener);
	}

	/**
	 * Runs after every successful path, directly or after a bind or real-name prompt has been
	 * dealt with.
	 */
	public void finishLogin(Activity activity,
			View.OnClickListener clickListener) {
		// The callback gets status 0, the old id as a string, the timestamp and sign; isLogin is
		// set only when a callback is registered.
		if (KkkService.mSession != null && KkkService.loginCallBack != null) {
			KkkService.loginCallBack.callback(0,
					KkkService.mSession.oldId + "",
					KkkService.mSession.timestamp, KkkService.mSession.sign,
					"登录成功");
			KkkService.isLogin = true;
		}
		if (KkkService.mSession != null
				&& KkkService.mSession.realNameStatus == 1) {
			if (KkkService.commonCallBack != null) {
				KkkService.commonCallBack
						.realNameOnFinish(KkkService.mSession.age);
			}
		}
		// With a notice config the activity stays open and the notice is routed through the
		// listener; showLoginNotice finishes it later.
		if (KkkService.initResult != null
				&& KkkService.initResult.getConfig() != null) {
			triggerLoginNotice(activity, clickListener);
		} else {
			activity.finish();
		}
	}

	private void triggerLoginNotice(Activity activity,
			View.OnClickListener clickListener) {
		// Clicking a tagged temporary view hands the tag to the shared listener, which tells
		// operations apart by the view's tag.
		View view = new View(activity); // use temp view to set tag and
										// click
		view.setTag(LoginActivity.OPERATE_SHOW_LOGIN_NOTICE);
		view.setOnClickListener(clickListener);
		view.performClick();
	}

	public void showLoginNotice(final Activity activity) {
		if (KkkService.initResult != null
				&& KkkService.initResult.getConfig() != null) {
			// Logs the notice display first, with user id 0 when no session exists.
			KkkApiClient.getInstance(activity).sendNoticeLog(0,
					KkkService.initResult.getConfig().getNoticeId(),
					KkkService.mSession != null ? KkkService.mSession.userId
							: 0);
			String hint = "好的, 我知道了";

			InitConfig config = KkkService.initResult.getConfig();
			TipsDialog dialog = DialogUtil
					.showTips(activity, config.getNoticeTitle(),
							config.getNoticeContent(), hint);
			// Both confirming and closing the notice end the login activity.
			dialog.setOnConfirmListener(new TipsDialog.TipsActionListener() {
				@Override
				public void onConfirm() {
					activity.finish();
				}
			});
			dialog.setOnCloseListener(new TipsDialog.TipsCloseListener() {

				@Override
				public void onClose() {
					activity.finish();
				}
			});
		}
	}

	/**
	 * Expects {"data":{"d":...,"ts":...}}; a missing field throws JSONException, which callers
	 * treat as a failed reply.
	 */
	public String decryptResponse(String response) throws JSONException {
		JSONObject object = new JSONObject(response);
		object = object.getJSONObject("data");
		String d = object.getString("d");
		String ts = object.getString("ts");
		// The key is derived from ts only: ts is hashed with EncoderUtil.encodeByMD5, the hash is
		// doubled by concatenation, and StringHelper.sample turns the result into the key used on
		// "d".
		ts = EncoderUtil.encodeByMD5(ts);
		ts = ts + ts;
		String key = StringHelper.sample(ts);

		String decrypted = CipherUtil.decrypt(d, key);
		DebugLog.logObject("decrypt result received");
		return decrypted;
	}

	protected boolean validateAccount(int type, Activity activity,
			String username, String password) {
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
			ToastUtil.show(activity, "用户名密码不能为空");
			return false;
		}
		// Safe to read charAt(0) here because emptiness was rejected above.
		if ("_".equals(String.valueOf(username.charAt(0)))) {
			ToastUtil.show(activity, "用户名不能以_开头");
			return false;
		}
		// Type 0 uses the plain username check; every other type uses the not-all-digits check,
		// which the toasts describe as needing letters combined with digits.
		if (type == 0) {
			if (!CommonUtil.isValidUsername(username)) {
				ToastUtil.show(activity, "用户名需为5-20位字母或数字");
				return false;
			}
		} else {
			if (!CommonUtil.isValidUsernameNotAllDigits(username)) {
				ToastUtil.show(activity, "用户名需为5-20位字母与数字组合");
				return false;
			}
		}

		// Password format is checked last, so only the first failing rule is shown.
		if (!CommonUtil.isValidPasswordFormat(password)) {
			ToastUtil.show(activity, "登录密码需为6-20位字母或数字");
			return false;
		}

		return true;
	}

	/**
	 * Registration and login are refused until the agreement box is ticked.
	 */
	protected boolean checkAgreement(Activity activity, CheckBox checkBox) {
		if (!checkBox.isChecked()) {
			ToastUtil.show(activity, "请勾选<3k游戏网络服务协议>");
			return false;
		}
		return true;
	}

	protected boolean validatePhone(Activity activity, String number) {
		if (TextUtils.isEmpty(number)) {
			ToastUtil.show(activity, "手机号不能为空");
			return false;
		}
		if (!CommonUtil.isValidAny(number)) {
			ToastUtil.show(activity, "手机号格式错误");
			return false;
		}
		return true;
	}

	protected boolean validatePhoneCode(Activity activity, String number,
			String code) {
		if (TextUtils.isEmpty(number)) {
			ToastUtil.show(activity, "手机号不能为空");
			return false;
		}
		// Emptiness of both fields is reported before the phone format is checked.
		if (TextUtils.isEmpty(code)) {
			ToastUtil.show(activity, "验证码不能为空");
			return false;
		}
		if (!CommonUtil.isValidAny(number)) {
			ToastUtil.show(activity, "手机号格式错误");
			return false;
		}
		return true;
	}

	protected boolean validateIdCard(Activity activity, String name,
			String idcard) {
		if (TextUtils.isEmpty(name)) {
			ToastUtil.show(activity, "姓名不能为空");
			return false;
		}

		if (TextUtils.isEmpty(idcard)) {
			ToastUtil.show(activity, "身份证号不能为空");
			return false;
		}
		// The format check runs only once both fields are non-empty.
		if (!CommonUtil.isValidIdCard(idcard)) {
			ToastUtil.show(activity, "身份证格式错误");
			return false;
		}

		return true;
	}

	/**
	 * Greys out and disables the get-code view, then ticks once per second until the shared count
	 * reaches zero.
	 */
	protected void startCountdown(final TextView textView) {
		// button change to gray, countdown 60s
		textView.setTextColor(Color.parseColor("#a9aba9"));
		textView.setBackgroundResource(ResourceUtil.getResourceId(
				textView.getContext(), "drawable", "kkk_gray_shape"));
		textView.setClickable(false);
		textView.setText("等待" + countdownSeconds + "s");
		textView.postDelayed(new Runnable() {

			@Override
			public void run() {
				// countdownSeconds is static, so every instance shares the count; starting a
				// second countdown before one ends makes both tick the same value.
				countdownSeconds--;
				// Example: from 60 the view shows 60s, then 59s after one second, and so on; the
				// 60th tick reaches 0, resets the count to 60 and restores the clickable styling.
				if (countdownSeconds <= 0) {
					countdownSeconds = 60;
					textView.setText("获取验证码");
					textView.setClickable(true);// 可以点击了
													// 颜色
					textView.setTextColor(textView.getResources()
							.getColorStateList(
									ResourceUtil.getResourceId(textView.getContext(),
											"drawable",
											"kkk_text_color_5_selector")));
					textView.setBackgroundResource(ResourceUtil.getResourceId(textView
							.getContext(), "drawable", "kkk_org_gray_shape"));
					return;
				}
				textView.setText("等待" + countdownSeconds + "s");
				// Re-posting this same Runnable keeps a single chain of one-second ticks per call.
				textView.postDelayed(this, 1000);
			}
		}, 1000);

		Context context = textView.getContext();
		// The success toast is shown right away, not when the countdown ends.
		ToastUtil.show(context, "验证码发送成功, 请注意查收");
	}

	public void showLoginBindPhone(Activity activity,
			View.OnClickListener clickListener) {
		// Type 0 marks the prompt as coming from login; showRegisterBindPhone passes 1 for the
		// register flow.
		showBindPhonePrompt(0, activity, clickListener);
	}

	public void showRegisterBindPhone(Activity activity,
			View.OnClickListener clickListener) {
		showBindPhonePrompt(1, activity, clickListener);
	}

	public void showBindPhonePrompt(final int type, final Activity activity,
			final View.OnClickListener clickListener) {
		String title = "账号风险提示";
		String content = "您的账号未绑定手机, 存在盗号风险, 为了避免造成不必要的损失, 请您尽快进行绑定手机操作";
		String hint;
		// No session or a bind config other than 1 or 2 shows nothing, and no next step is
		// dispatched.
		if (KkkService.mSession != null) {
			int bind = KkkService.mSession.phoneBindCfg;
			// Config 2 offers only the bind button, so the user cannot skip binding from this
			// dialog.
			if (bind == 2) {
				// must bind, confirm only
				hint = "立即绑定手机";
				TipsDialog dialog = DialogUtil.showTipsAlt(activity, title,
						content, hint);
				dialog.setOnConfirmListener(new TipsDialog.TipsActionListener() {
					@Override
					public void onConfirm() {
						triggerBindTag(type, activity, clickListener);
					}
				});
			} else if (bind == 1) {
				// msg, bind or cancel
				hint = "立即绑定手机";
				String cancel = "以后再说";
				TipsDialog dialog = DialogUtil.showTipsWithCancel(activity,
						title, content, hint, cancel);
				dialog.setOnConfirmListener(new TipsDialog.TipsActionListener() {
					@Override
					public void onConfirm() {
						triggerBindTag(type, activity, clickListener);
					}
				});
				// Skipping the bind continues with the remaining real-name and login-mode checks
				// for the same type.
				dialog.setOnCancelListener(new TipsDialog.TipsCancelListener() {

					@Override
					public void onCancel() {
						// check others(realname) and finish login
						handleLoginType(type, activity, clickListener);
					}
				});
			}
		}
	}

	public void showLoginRealName(final Activity activity,
			final View.OnClickListener clickListener) {
		String title = "请完善您的个人信息";
		String content = "根据有关国家政策要求，为保护您的合法权益，游戏登录时需要完善有效身份证的实名制注册，请补充完善您的个人信息。感谢您的配合！";
		String hint;
		// No session or a real-name config other than 1 or 2 shows nothing.
		if (KkkService.mSession != null) {
			int realname = KkkService.mSession.loginRealNameCfg;
			// Config 1 offers only the fill-in button, so real-name entry cannot be skipped here.
			if (realname == 1) {
				// prompt without cancel
				hint = "填写我的实名信息";
				TipsDialog dialog = DialogUtil.showTipsAlt(activity, title,
						content, hint);
				dialog.setOnConfirmListener(new TipsDialog.TipsActionListener() {
					@Override
					public void onConfirm() {
						triggerLoginTag(2, activity, clickListener);
					}
				});
			} else if (realname == 2) {
				// prompt with cancel, msg, realname or cancel
				hint = "填写信息";
				String cancel = "下次再说";
				TipsDialog dialog = DialogUtil.showTipsWithCancel(activity,
						title, content, hint, cancel);
				dialog.setOnConfirmListener(new TipsDialog.TipsActionListener() {
					@Override
					public void onConfirm() {
						triggerLoginTag(2, activity, clickListener);
					}
				});
				// Skipping real-name goes straight to finishLogin without further checks.
				dialog.setOnCancelListener(new TipsDialog.TipsCancelListener() {
					@Override
					public void onCancel() {
						// finish login
						finishLogin(activity, clickListener);
					}
				});
			}
		}
	}

	protected void triggerBindTag(int type, Activity activity,
			View.OnClickListener clickListener) {
		View view = new View(activity); // use temp view to set tag and
										// click
		if (type == 0) {
			// account bind
			view.setTag(LoginActivity.OPERATE_JUMP_BIND_PHONE_LOGIN);
		} else if (type == 1) {
			view.setTag(LoginActivity.OPERATE_JUMP_BIND_PHONE_REGISTER);
		}
		view.setOnClickListener(clickListener);
		view.performClick();
	}

	protected void triggerLoginTag(int type, Activity activity,
			View.OnClickListener clickListener) {
		View view = new View(activity); // use temp view to set tag and
										// click
		if (type == 1) {
			view.setTag(LoginActivity.OPERATE_JUMP_REAL_NAME_ADD_REGISTER);
		} else {
			// realname
			view.setTag(LoginActivity.OPERATE_JUMP_REAL_NAME_ADD_LOGIN);
		}
		view.setOnClickListener(clickListener);
		view.performClick();
	}

	private void triggerRegisterBindPhone(Activity activity,
			View.OnClickListener clickListener) {
		// set tag to 25, phone bind prompt after account register
		triggerWithTag(LoginActivity.OPERATE_SHOW_REGISTER_BIND_PHONE, activity, clickListener);
	}

	private void triggerLoginBindPhone(Activity activity,
			View.OnClickListener clickListener) {
		// set tag to 24, phone bind prompt after auto login or account login
		triggerWithTag(LoginActivity.OPERATE_SHOW_LOGIN_BIND_PHONE, activity, clickListener);
	}

	private void triggerWithTag(int tag, Activity activity,
			View.OnClickListener clickListener) {
		// Stamps the prompt time before dispatching, which is what shouldShowPhoneBind measures
		// its 24-hour window against.
		PrefsUtil.putLong(activity, "show_time", System.currentTimeMillis());
		View view = new View(activity); // use temp view to set tag and
										// click
		view.setTag(tag);
		view.setOnClickListener(clickListener);
		view.performClick();
	}

	/**
	 * Unlike the bind prompts, this does not stamp "show_time".
	 */
	protected void triggerLoginRealName(Activity activity,
			View.OnClickListener clickListener) {
		// set tag to 23, realname prompt
		View view = new View(activity); // use temp view to set tag and
										// click
		view.setTag(LoginActivity.OPERATE_SHOW_LOGIN_REAL_NAME);
		view.setOnClickListener(clickListener);
		view.performClick();
	}

	protected void handleSendCode(Activity activity, String responseText,
			TextView getCodeText) {
		try {
			// On success codeSign and codeTimeout are kept for the login request and the countdown
			// starts.
			responseText = decryptResponse(responseText);
			JSONObject object = new JSONObject(responseText);
			codeSign = object.getString("code_sign");
			codeTimeout = object.getString("timeout");
			startCountdown(getCodeText);
		} catch (JSONException e) {
			e.printStackTrace();
			String msg = "";
			try {
				JSONObject object = new JSONObject(responseText);
				msg = ", " + object.getString("msg");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// An empty reply is reported as a network failure; otherwise the send-failure text
			// plus any server message is shown.
			if (TextUtils.isEmpty(responseText)) {
				ToastUtil.show(activity, "网络异常, 短信发送失败");
			} else {
				ToastUtil.show(activity, "发送验证码失败" + msg);
			}
		}
	}

	/**
	 * Resumes the flow after a bind prompt: type 0 follows the login branch of handleLogin, type 1
	 * the account-register branch, and any other type finishes at once.
	 */
	public void handleLoginType(int type, Activity activity,
			View.OnClickListener clickListener) {
		if (type == 0) {
			// account login prompted
			if (KkkService.mSession.loginRealNameCfg != 0)
			{
				triggerLoginRealName(activity, clickListener);
				return;
			}
		} else if (type == 1) {
			// phone login prompted
			if (KkkService.initResult != null
					&& KkkService.initResult.getLoginMode() == 2) {
				// count this prompt
				int count = PrefsUtil.getInt(activity, "log2_8");
				count++;
				PrefsUtil.putInt(activity, "log2_8", count);
				triggerLoginTag(1, activity, clickListener);
				return;
			}
			if (KkkService.mSession.loginRealNameCfg != 0) {
				triggerLoginRealName(activity, clickListener);
				return;
			}
		}

		// finish login
		finishLogin(activity, clickListener);
	}

	/**
	 * 登录(type 0)或注册(type 1)后绑定手机成功, 继续后面的实名检查和登录流程
	 */
	public void showBindPhoneSuccess(int type, Activity activity,
			View.OnClickListener clickListener) {
		// Binding succeeded, so the real-name and login-mode checks continue for the same type.
		handleLoginType(type, activity, clickListener);
	}

	/**
	 * 实名成功, 完成登录
	 */
	public void showRealNameSuccess(Activity activity,
			View.OnClickListener clickListener) {
		// Real-name entry is the last step before the login is reported.
		finishLogin(activity, clickListener);
	}

	public void dismissLoadingDialog() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
			// Nulled so a repeat call does nothing; a dialog already dismissed elsewhere is left
			// referenced.
			loadingDialog = null;
		}
	}

	/**
	 * Static, so one countdown value is shared by all instances; startCountdown resets it to 60
	 * only when it reaches zero.
	 */
	private static int countdownSeconds = 60;
}
