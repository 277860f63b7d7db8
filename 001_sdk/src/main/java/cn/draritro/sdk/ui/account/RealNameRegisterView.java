/*
 * Builds the real-name register form: a generated username, an optional generated password, real
 * name, ID number and an agreement box. Switches in KkkService.initResult decide whether a
 * password is prefilled and whether the phone register link appears. register checks the account,
 * the ID card and the agreement in turn, sends all four fields through KkkApiClient, and hands the
 * reply to loginWithTypeAndText with type 4.
 */
package cn.draritro.sdk.ui.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.draritro.sdk.KkkService;
import cn.draritro.sdk.LoginActivity;
import cn.draritro.sdk.api.ApiCallback;
import cn.draritro.sdk.api.KkkApiClient;
import cn.draritro.sdk.util.CommonUtil;
import cn.draritro.sdk.util.DialogUtil;
import cn.draritro.sdk.util.MaskTransformation;
import cn.draritro.sdk.util.ResourceUtil;

public class RealNameRegisterView extends BaseLoginView {
	
	private View.OnClickListener clickListener;

	private EditText usernameInput;
	private EditText passwordInput;
	private EditText realNameInput;
	private EditText idNumberInput;
	private CheckBox agreementBox;
	
	public RealNameRegisterView(Activity activity, View.OnClickListener clickListener) {
		super(activity, "kkk_register_real_name_account");
		this.clickListener = clickListener;
	   
		initViews(activity, clickListener);
	}

	private void initViews(Activity activity, View.OnClickListener clickListener) {
		usernameInput = (EditText) view.findViewById(ResourceUtil.getResourceId(activity, "id", "kkk_register_real_account_name_username"));
	    usernameInput.setTransformationMethod(new MaskTransformation());
		passwordInput = (EditText) view.findViewById(ResourceUtil.getResourceId(activity, "id", "kkk_register_real_name_account_password"));
		realNameInput = (EditText) view.findViewById(ResourceUtil.getResourceId(activity, "id", "kkk_register_real_name"));
		idNumberInput = (EditText) view.findViewById(ResourceUtil.getResourceId(activity, "id", "kkk_register_real_name_id_number"));
		agreementBox = (CheckBox) view.findViewById(ResourceUtil.getResourceId(activity, "id", "kkk_register_acceptAgreement"));
		
		// The generated name is only a starting value; register sends whatever the field holds
		// when the button is tapped.
		String randomUsername = CommonUtil.generateAccount();
        usernameInput.setText(randomUsername);
        if (KkkService.initResult != null && KkkService.initResult.getAutoPasswordSwitch() == 1) {
        	// The password uses the same generator as the username, and only when the
        	// auto-password switch is 1; otherwise the field stays empty for the user.
        	String password = CommonUtil.generateAccount();
            passwordInput.setText(password);
        }
        if (KkkService.initResult != null && KkkService.initResult.getPhoneRegisterSwitch() == 1) {
        	// The same id is cast to TextView in portrait and to Button in landscape, following
        	// the widget each layout uses for it; both get the same tag and listener.
        	if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        		TextView phoneView = (TextView) view.findViewById(ResourceUtil.getResourceId(activity, "id", "kkk_register_real_name_account_phone_register"));
				phoneView.setVisibility(View.VISIBLE);
				phoneView.setTag(LoginActivity.OPERATE_JUMP_PHONE_REAL_NAME_REGISTER);
				phoneView.setOnClickListener(clickListener);
			} else {
	        	Button phoneView = (Button) view.findViewById(ResourceUtil.getResourceId(activity, "id", "kkk_register_real_name_account_phone_register"));
				phoneView.setVisibility(View.VISIBLE);
				phoneView.setTag(LoginActivity.OPERATE_JUMP_PHONE_REAL_NAME_REGISTER);
				phoneView.setOnClickListener(clickListener);
			}
        }
		TextView helpView = (TextView) view.findViewById(ResourceUtil.getResourceId(activity, "id", "kkk_register_real_name_help"));
        TextView agreementView = (TextView) view.findViewById(ResourceUtil.getResourceId(activity, "id", "kkk_register_real_name_agreement"));
		Button registerView = (Button) view.findViewById(ResourceUtil.getResourceId(activity, "id", "kkk_register_real_name_account_register"));
		Button loginView = (Button) view.findViewById(ResourceUtil.getResourceId(activity, "id", "kkk_register_real_name_account_login"));
		
		helpView.setTag(LoginActivity.OPERATE_HELP);
		helpView.setOnClickListener(clickListener);
		agreementView.setTag(LoginActivity.OPERATE_DECLARE_REGISTER_AGREEMENT);
		agreementView.setOnClickListener(clickListener);
		registerView.setTag(LoginActivity.OPERATE_ACCOUNT_REAL_NAME_REGISTER);
		registerView.setOnClickListener(clickListener);
		loginView.setTag(LoginActivity.OPERATE_JUMP_ACCOUNT_LOGIN);
		loginView.setOnClickListener(clickListener);
	}

	public void register(final Activity activity) {
		if (loggingIn) {
			// loggingIn keeps a second tap from sending a duplicate registration while one is
			// pending.
			return;
		}
		// Checks stop at the first failure: account rules for type 4, then real name and ID
		// number, then the agreement box, so no request leaves with input that failed them.
		boolean accountValid = validateAccount(4, activity, usernameInput.getText().toString(), passwordInput.getText().toString());
        if (!accountValid) {
            return;
        }
		boolean idCardValid = validateIdCard(activity, realNameInput.getText().toString(), idNumberInput.getText().toString());
		if (!idCardValid) {
			return;
		}
		if (!checkAgreement(activity, agreementBox)) {
			return;
		}
		// The dialog is held in a local final, so the callback dismisses exactly the one it
		// showed.
		final Dialog dialog = DialogUtil.showLoadingDialog(activity, "\u8d26\u53f7\u6ce8\u518c\u4e2d", false);
		loggingIn = true;
		KkkApiClient.getInstance(activity).registerWithAccountRealName(usernameInput.getText().toString(), 
				passwordInput.getText().toString(), 
				realNameInput.getText().toString(), 
				idNumberInput.getText().toString(), new ApiCallback() {
			@Override
			public void onResult(String result) {
				// loggingIn is cleared before the reply is handled, so the user can submit again
				// after a failed registration.
				loggingIn = false;
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				// The reply goes to loginWithTypeAndText with the same type 4 used for validation;
				// its boolean result is not used here.
				loginWithTypeAndText(4, activity, result, clickListener);
			}
		});
	}
}
