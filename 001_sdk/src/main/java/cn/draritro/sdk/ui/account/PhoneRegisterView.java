/*
 * Shows the phone-number registration form and runs its two requests: sending an SMS verification
 * code, then registering with that code. The hosting activity's click listener gets each tap,
 * reads the view's tag to pick the action, and calls getVerifyCode or register on this view. Both
 * requests show a loading dialog held in the inherited loadingDialog field. Each callback
 * dismisses that dialog before handing the raw response to an inherited helper.
 */
package cn.draritro.sdk.ui.account;

import android.app.Activity;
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

public class PhoneRegisterView extends BaseLoginView {
	private EditText phoneNumberField;
	private EditText phoneCodeField;
	private CheckBox agreementBox;
	/**
	 * Kept so the registration callback can pass on the same listener the views were bound to.
	 */
	private View.OnClickListener clickListener;
	/**
	 * Kept as a field, unlike the other clickable views, because handleSendCode receives it after
	 * a code request returns.
	 */
	private TextView getCodeView;

	public PhoneRegisterView(Activity activity, View.OnClickListener clickListener) {
		super(activity, "kkk_register_phone");
		this.clickListener = clickListener;

		initViews(activity, clickListener);
	}

	// Binds the views; the tag of each clickable view tells the listener which action was chosen
	private void initViews(Activity activity, View.OnClickListener clickListener) {
		phoneNumberField = (EditText) view.findViewById(ResourceUtil.getResourceId(activity, "id", "kkk_register_phone_number"));
		phoneCodeField = (EditText) view.findViewById(ResourceUtil.getResourceId(activity, "id", "kkk_register_phone_code"));
		agreementBox = (CheckBox) view.findViewById(ResourceUtil.getResourceId(activity, "id", "kkk_register_acceptAgreement"));
		TextView tx_login = (TextView) view.findViewById(ResourceUtil.getResourceId(activity, "id", "kkk_register_phone_login"));
		TextView button_help = (TextView) view.findViewById(ResourceUtil.getResourceId(activity, "id", "kkk_register_phone_help"));
		TextView tv_agreement = (TextView) view.findViewById(ResourceUtil.getResourceId(activity, "id", "kkk_register_phone_agreement"));
		getCodeView = (TextView) view.findViewById(ResourceUtil.getResourceId(activity, "id", "kkk_register_phone_get_code"));
		Button button_phone_register_confirm = (Button) view.findViewById(ResourceUtil.getResourceId(activity, "id", "kkk_register_phone_register"));
		tx_login.setTag(LoginActivity.OPERATE_JUMP_PHONE_LOGIN);
		tx_login.setOnClickListener(clickListener);
		button_help.setTag(LoginActivity.OPERATE_HELP);
		button_help.setOnClickListener(clickListener);
		tv_agreement.setTag(LoginActivity.OPERATE_DECLARE_REGISTER_AGREEMENT);
		tv_agreement.setOnClickListener(clickListener);
		getCodeView.setTag(LoginActivity.OPERATE_GET_CODE);
		getCodeView.setOnClickListener(clickListener);
		button_phone_register_confirm.setTag(LoginActivity.OPERATE_PHONE_REGISTER);
		button_phone_register_confirm.setOnClickListener(clickListener);
	}

	/**
	 * Does nothing when validatePhone rejects the entered number. It does not consult loggingIn,
	 * and each call replaces loadingDialog with a new dialog.
	 */
	public void getVerifyCode(final Activity activity) {
		if (validatePhone(activity, phoneNumberField.getText().toString())) {
			loadingDialog = DialogUtil.showLoadingDialog(activity, "", false);
			KkkApiClient.getInstance(activity).sendVerifyCode(2, phoneNumberField.getText().toString(), new ApiCallback() {
				@Override
				public void onResult(String response) {
					// The checks skip dismiss when no dialog was stored or it is already closed.
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					handleSendCode(activity, response, getCodeView);
				}
			});
		}
	}

	/**
	 * The inherited loggingIn flag turns repeated taps into no-ops while a registration is
	 * pending. It is set only after every check passes, so a failed check leaves it false. &&
	 * short-circuits, so the agreement box is checked only once phone and code pass.
	 */
	public void register(final Activity activity) {
		if (loggingIn) {
			return;
		}
		if (validatePhoneCode(activity, phoneNumberField.getText().toString(), phoneCodeField.getText().toString()) && checkAgreement(activity, agreementBox)
			) {
			loadingDialog = DialogUtil.showLoadingDialog(activity, "账号注册中", false);
			loggingIn = true;
			// codeSign and codeTimeout are inherited values sent along with the phone number and
			// code; this class never assigns them.
			KkkApiClient.getInstance(activity).registerWithCode(phoneNumberField.getText().toString(), phoneCodeField.getText().toString(),
				codeSign, codeTimeout, new ApiCallback() {
					@Override
					public void onResult(String response) {
						// Cleared first, whatever the response, so a later tap can retry.
						loggingIn = false;
						if (loadingDialog != null && loadingDialog.isShowing()) {
							loadingDialog.dismiss();
						}
						// Passes type 3 to the shared login helper, where the real-name form
						// passes 5.
						loginWithTypeAndText(3, activity, response, clickListener);
					}
				});
		}
	}
}
