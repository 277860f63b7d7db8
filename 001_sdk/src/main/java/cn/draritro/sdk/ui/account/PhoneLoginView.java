/*
 * Builds the phone-number login screen on the shared BaseLoginView logic. Each control gets a
 * LoginActivity operation tag and the caller's click listener, so the listener decides what a tap
 * does. Requesting a code validates the number, calls sendVerifyCode and lets handleSendCode store
 * codeSign and codeTimeout and start the countdown. Logging in sends the number, the code and
 * those stored values, then hands the reply to the base class as login type 2. A code must
 * therefore be requested before login for the sign and timeout to be set.
 */
package cn.draritro.sdk.ui.account;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.draritro.sdk.KkkService;
import cn.draritro.sdk.LoginActivity;
import cn.draritro.sdk.api.ApiCallback;
import cn.draritro.sdk.api.KkkApiClient;
import cn.draritro.sdk.util.DialogUtil;
import cn.draritro.sdk.util.ResourceUtil;

public class PhoneLoginView extends BaseLoginView {

	private EditText phoneInput;
	private EditText codeInput;
	private TextView getCodeButton;
	/**
	 * Kept so the login callback can pass it to the base class's follow-up steps.
	 */
	private View.OnClickListener clickListener;


	public PhoneLoginView(Activity activity, View.OnClickListener clickListener) {
		super(activity, "kkk_login_phone");
		this.clickListener = clickListener;
		initViews(activity, clickListener);
	}

	private void initViews(Context context, View.OnClickListener clickListener) {
		phoneInput = (EditText) view.findViewById(ResourceUtil.getResourceId(
				context, "id", "kkk_login_phone_number"));
		codeInput = (EditText) view.findViewById(ResourceUtil.getResourceId(context,
				"id", "kkk_login_phone_code"));
		TextView phoneRegister = (TextView) view.findViewById(ResourceUtil
				.getResourceId(context, "id", "kkk_login_phone_phone_register"));
		// The register link is made visible only when the phone-register switch is 1; otherwise it
		// keeps the layout's own visibility.
		if (KkkService.initResult != null
				&& KkkService.initResult.getPhoneRegisterSwitch() == 1) {
			phoneRegister.setVisibility(View.VISIBLE);
		}
		TextView help = (TextView) view.findViewById(ResourceUtil.getResourceId(
				context, "id", "kkk_login_phone_help"));
		getCodeButton = (TextView) view.findViewById(ResourceUtil.getResourceId(
				context, "id", "kkk_login_phone_get_code"));
		Button phoneLoginButton = (Button) view.findViewById(ResourceUtil
				.getResourceId(context, "id", "kkk_login_phone_game_login"));
		Button accountLoginButton = (Button) view.findViewById(ResourceUtil
				.getResourceId(context, "id", "kkk_login_phone_account_login"));
		
		// Login mode 1 sends the register link to phone registration with real-name entry instead
		// of plain phone registration.
		if (KkkService.initResult != null
				&& KkkService.initResult.getLoginMode() == 1) {
			phoneRegister.setTag(LoginActivity.OPERATE_JUMP_PHONE_REAL_NAME_REGISTER);
		}
		else {
			phoneRegister.setTag(LoginActivity.OPERATE_JUMP_PHONE_REGISTER);
		}
		phoneRegister.setOnClickListener(clickListener);
		
		help.setTag(LoginActivity.OPERATE_HELP);
		help.setOnClickListener(clickListener);
		
		getCodeButton.setTag(LoginActivity.OPERATE_GET_CODE);
		getCodeButton.setOnClickListener(clickListener);
		
		phoneLoginButton.setTag(LoginActivity.OPERATE_PHONE_LOGIN);
		phoneLoginButton.setOnClickListener(clickListener);
		
		accountLoginButton.setTag(LoginActivity.OPERATE_JUMP_ACCOUNT_LOGIN);
		accountLoginButton.setOnClickListener(clickListener);
		
	}

	public void requestVerifyCode(final Activity activity) {
		// Only the phone number is checked; no request is sent when it fails.
		if (!validatePhone(activity, phoneInput.getText().toString())) {
			return;
		}
		loadingDialog = DialogUtil.showLoadingDialog(activity, "", false);
		// The first argument 1 is passed to sendVerifyCode for this phone-login request.
		KkkApiClient.getInstance(activity).sendVerifyCode(1,
				phoneInput.getText().toString(), new ApiCallback() {
					@Override
					public void onResult(String text) {
						if (loadingDialog != null
								&& loadingDialog.isShowing()) {
							// The dialog is dismissed but not nulled, unlike in
							// dismissLoadingDialog.
							loadingDialog.dismiss();
						}
						// countdown
						handleSendCode(activity, text, getCodeButton);
					}
				});
	}

	public void loginWithPhoneCode(final Activity activity) {
		// Ignores taps while a login request is in flight; the flag is set before sending and
		// cleared first thing in the callback.
		if (loggingIn) {
			return;
		}
		if (!validatePhoneCode(activity, phoneInput.getText().toString(),
				codeInput.getText().toString())) {
			return;
		}
		loadingDialog = DialogUtil.showLoadingDialog(activity, "账号登录中", false);
		loggingIn = true;
		// codeSign and codeTimeout come from the last successful code request and are null if none
		// was made.
		KkkApiClient.getInstance(activity).loginWithCode(
				phoneInput.getText().toString(),
				codeInput.getText().toString(), codeSign, codeTimeout,
				new ApiCallback() {
					@Override
					public void onResult(String text) {
						loggingIn = false;
						if (loadingDialog != null
								&& loadingDialog.isShowing()) {
							loadingDialog.dismiss();
						}
						// Type 2 is phone login, so the base flow skips the phone-bind check and
						// applies only the real-name check.
						loginWithTypeAndText(2, activity, text,clickListener);
					}
				});
	}
}
