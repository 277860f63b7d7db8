/*
 * Builds the plain account register form with a generated username, an optional generated password
 * and an agreement box, and tags each link and button for the shared click listener. register
 * validates with type 1, requires the agreement, calls KkkApiClient.registerWithAccount and passes
 * the reply to loginWithTypeAndText with the same type.
 */
package cn.draritro.sdk.ui.account;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.draritro.sdk.KkkService;
import cn.draritro.sdk.LoginActivity;
import cn.draritro.sdk.api.ApiCallback;
import cn.draritro.sdk.api.KkkApiClient;
import cn.draritro.sdk.util.CommonUtil;
import cn.draritro.sdk.util.DialogUtil;
import cn.draritro.sdk.util.MaskTransformation;
import cn.draritro.sdk.util.ResourceUtil;

public class RegisterAccountView extends BaseLoginView {

	private View.OnClickListener clickListener;

	private EditText usernameInput;
	private EditText passwordInput;
	private CheckBox agreementBox;
	
	public RegisterAccountView(Activity activity, View.OnClickListener clickListener) {
		super(activity, "kkk_register_account");
		this.clickListener = clickListener;
		
		initView(activity);
	}

	private void initView(Context context) {
		usernameInput = (EditText) view.findViewById(ResourceUtil.getResourceId(context, "id", "kkk_register_account_username"));
	    usernameInput.setTransformationMethod(new MaskTransformation());
		passwordInput = (EditText) view.findViewById(ResourceUtil.getResourceId(context, "id", "kkk_register_account_password"));
		agreementBox = (CheckBox) view.findViewById(ResourceUtil.getResourceId(context, "id", "kkk_register_acceptAgreement"));
		
		String randomUsername = CommonUtil.generateAccount();
        usernameInput.setText(randomUsername);
        // Only an auto-password switch of exactly 1 prefills the password; a null initResult
        // leaves it blank.
        if (KkkService.initResult != null && KkkService.initResult.getAutoPasswordSwitch() == 1) {
        	String password = CommonUtil.generateAccount();
            passwordInput.setText(password);
        }
        TextView phoneRegisterView = (TextView) view.findViewById(ResourceUtil.getResourceId(context, "id", "kkk_register_account_phone_register"));
        // The phone link is only made visible here; it gets its tag and listener below either way,
        // so when the switch is off its layout visibility decides whether it can be tapped.
        if (KkkService.initResult != null && KkkService.initResult.getPhoneRegisterSwitch() == 1) {
        	phoneRegisterView.setVisibility(View.VISIBLE);
        }
		TextView helpView = (TextView) view.findViewById(ResourceUtil.getResourceId(context, "id", "kkk_register_account_help"));
        TextView agreementView = (TextView) view.findViewById(ResourceUtil.getResourceId(context, "id", "kkk_register_account_agreement"));
		Button registerView = (Button) view.findViewById(ResourceUtil.getResourceId(context, "id", "kkk_register_account_register"));
		Button loginView = (Button) view.findViewById(ResourceUtil.getResourceId(context, "id", "kkk_register_account_login"));
		ImageView clearView = (ImageView) view.findViewById(ResourceUtil.getResourceId(context, "id", "kkk_register_account_clear"));
		// Clearing stays inside this view and never reaches clickListener; it empties only the
		// username field.
		clearView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    usernameInput.setText("");
			}
		});
		
		phoneRegisterView.setTag(LoginActivity.OPERATE_JUMP_PHONE_REGISTER);
		phoneRegisterView.setOnClickListener(clickListener);
		helpView.setTag(LoginActivity.OPERATE_HELP);
		helpView.setOnClickListener(clickListener);
		agreementView.setTag(LoginActivity.OPERATE_DECLARE_REGISTER_AGREEMENT);
		agreementView.setOnClickListener(clickListener);
		registerView.setTag(LoginActivity.OPERATE_ACCOUNT_REGISTER);
		registerView.setOnClickListener(clickListener);
		loginView.setTag(LoginActivity.OPERATE_JUMP_ACCOUNT_LOGIN);
		loginView.setOnClickListener(clickListener);
	}
	
	public void register(final Activity activity) {
		// loggingIn is set before the dialog shows, so a double tap cannot send two registrations.
		if (loggingIn) {
			return;
		}
		// Type 1 selects the register rules; a false result, or an unticked agreement box, stops
		// before any request is made.
		boolean accountValid = validateAccount(1, activity, usernameInput.getText().toString(), passwordInput.getText().toString());
        if (!accountValid) {
            return;
        }
        if (!checkAgreement(activity, agreementBox)) {
            return;
        }
        loggingIn = true;
		// The dialog goes in the inherited loadingDialog field, so the callback can dismiss it.
		loadingDialog = DialogUtil.showLoadingDialog(activity, "\u8d26\u53f7\u6ce8\u518c\u4e2d", false);
		KkkApiClient.getInstance(activity).registerWithAccount(usernameInput.getText().toString(), 
				passwordInput.getText().toString(), new ApiCallback() {
			@Override
			public void onResult(String result) {
				// The flag is cleared and the dialog dismissed before the reply is handled, so the
				// form is usable again whatever the result.
				loggingIn = false;
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				// Type 1 matches the validation type; the boolean returned by loginWithTypeAndText
				// is not used here.
				loginWithTypeAndText(1, activity, result, clickListener);
			}
		});
	}
}
