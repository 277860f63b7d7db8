/*
 * Shows a combined registration form that takes a phone number, SMS code, real name and ID number
 * and registers them in one request. As in the plain phone form, taps reach the activity's
 * listener, which uses each view's tag to call getVerifyCode or register here. The code request
 * and its handling are the same as in the plain phone form. Registration also validates the name
 * and ID fields and sends them with the code.
 */
package cn.draritro.sdk.ui.account;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.draritro.sdk.LoginActivity;
import cn.draritro.sdk.api.ApiCallback;
import cn.draritro.sdk.api.KkkApiClient;
import cn.draritro.sdk.util.DialogUtil;
import cn.draritro.sdk.util.ResourceUtil;

public class RealNamePhoneRegisterView extends BaseLoginView {
	private EditText phoneNumberField;
	private EditText phoneCodeField;
	private EditText realNameField;
	private EditText idNumberField;
	private CheckBox agreementBox;
	/**
	 * Stored so the register callback can pass it to loginWithTypeAndText.
	 */
	private View.OnClickListener clickListener;
	/**
	 * Held as a field because handleSendCode needs it after the code request returns.
	 */
	private TextView getCodeView;

	public RealNamePhoneRegisterView(Activity activity, View.OnClickListener clickListener) {
		super(activity, "kkk_register_real_name_phone");
		this.clickListener = clickListener;

		initViews(activity, clickListener);
	}

	// Binds the views; the tag of each clickable view tells the listener which action was chosen
	private void initViews(Activity activity, View.OnClickListener clickListener) {
		phoneNumberField = (EditText) view.findViewById(ResourceUtil.getResourceId(activity, "id", "kkk_register_real_name_phone_number"));
		phoneCodeField = (EditText) view.findViewById(ResourceUtil.getResourceId(activity, "id", "kkk_register_real_name_phone_code"));
		realNameField = (EditText) view.findViewById(ResourceUtil.getResourceId(activity, "id", "kkk_register_real_name"));
		idNumberField = (EditText) view.findViewById(ResourceUtil.getResourceId(activity, "id", "kkk_register_real_name_id_number"));
		agreementBox = (CheckBox) view.findViewById(ResourceUtil.getResourceId(activity, "id", "kkk_register_acceptAgreement"));
		// The same id is cast to a TextView in portrait and a Button in landscape. Each
		// orientation's layout must hold the matching widget type or the cast throws
		// ClassCastException. Both branches set the same tag and listener.
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			TextView tx_login = (TextView) view.findViewById(ResourceUtil.getResourceId(activity, "id", "kkk_register_real_name_phone_login"));
			tx_login.setTag(LoginActivity.OPERATE_JUMP_PHONE_LOGIN);
			tx_login.setOnClickListener(clickListener);
		} else {
			Button button_login = (Button) view.findViewById(ResourceUtil.getResourceId(activity, "id", "kkk_register_real_name_phone_login"));
			button_login.setTag(LoginActivity.OPERATE_JUMP_PHONE_LOGIN);
			button_login.setOnClickListener(clickListener);
		}

		TextView button_help = (TextView) view.findViewById(ResourceUtil.getResourceId(activity, "id", "kkk_register_real_name_help"));
		TextView tv_agreement = (TextView) view.findViewById(ResourceUtil.getResourceId(activity, "id", "kkk_register_real_name_agreement"));
		getCodeView = (TextView) view.findViewById(ResourceUtil.getResourceId(activity, "id", "kkk_register_real_name_phone_get_code"));
		Button button_phone_register_confirm = (Button) view.findViewById(ResourceUtil.getResourceId(activity, "id", "kkk_register_real_name_phone_register"));
		button_help.setTag(LoginActivity.OPERATE_HELP);
		button_help.setOnClickListener(clickListener);
		tv_agreement.setTag(LoginActivity.OPERATE_DECLARE_REGISTER_AGREEMENT);
		tv_agreement.setOnClickListener(clickListener);
		getCodeView.setTag(LoginActivity.OPERATE_GET_CODE);
		getCodeView.setOnClickListener(clickListener);
		// This tag differs from the plain phone form's, so the listener can tell the two register
		// actions apart.
		button_phone_register_confirm.setTag(LoginActivity.OPERATE_PHONE_REAL_NAME_REGISTER);
		button_phone_register_confirm.setOnClickListener(clickListener);
	}


	/**
	 * Checks run in order: phone and code, then name and ID, then agreement; && stops at the first
	 * failure. loggingIn is set only after all pass and is cleared in the callback, so taps in
	 * between are ignored.
	 */
	public void register(final Activity activity) {
		if (loggingIn) {
			return;
		}
		if (validatePhoneCode(activity, phoneNumberField.getText().toString(), phoneCodeField.getText().toString())
			&& validateIdCard(activity, realNameField.getText().toString(), idNumberField.getText().toString())
			&& checkAgreement(activity, agreementBox)
			) {
			loadingDialog = DialogUtil.showLoadingDialog(activity, "账号注册中", false);
			loggingIn = true;
			// codeSign and codeTimeout are inherited and never assigned in this class; they are
			// sent with the code, name and ID number.
			KkkApiClient.getInstance(activity).registerWithCodeRealName(phoneNumberField.getText().toString(), phoneCodeField.getText().toString(),
				codeSign, codeTimeout, realNameField.getText().toString(), idNumberField.getText().toString(), new ApiCallback() {
					@Override
					public void onResult(String response) {
						// Cleared before the dialog is dismissed, so a retry is possible whatever
						// the response was.
						loggingIn = false;
						if (loadingDialog != null && loadingDialog.isShowing()) {
							loadingDialog.dismiss();
						}
						// Passes type 5 to the shared login helper, where the plain phone form
						// passes 3.
						loginWithTypeAndText(5, activity, response, clickListener);
					}
				});
		}
	}

	/**
	 * Sends code request type 2, the same as the plain phone form, and does not consult loggingIn.
	 */
	public void getVerifyCode(final Activity activity) {
		if (validatePhone(activity, phoneNumberField.getText().toString())) {
			loadingDialog = DialogUtil.showLoadingDialog(activity, "", false);
			KkkApiClient.getInstance(activity).sendVerifyCode(2, phoneNumberField.getText().toString(), new ApiCallback() {
				@Override
				public void onResult(String response) {
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					// getCodeView is handed over so the send-code result can be shown on the
					// tapped view.
					handleSendCode(activity, response, getCodeView);
				}
			});
		}
	}
}
