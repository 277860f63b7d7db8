/*
 * Collects a name and ID number for a user who already has a session, and submits them as
 * real-name verification. The commit button's tag routes the tap through the activity's listener
 * to submitRealName. If the decrypted reply has a status of "1", it updates the shared KkkService
 * session and finishes login. Any other reply, including one that fails to parse, shows a failure
 * toast.
 */
package cn.draritro.sdk.ui.account;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.draritro.sdk.KkkService;
import cn.draritro.sdk.LoginActivity;
import cn.draritro.sdk.api.ApiCallback;
import cn.draritro.sdk.api.KkkApiClient;
import cn.draritro.sdk.util.DebugLog;
import cn.draritro.sdk.util.DialogUtil;
import cn.draritro.sdk.util.ResourceUtil;
import cn.draritro.sdk.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RealNameAddView extends BaseLoginView {
	/**
	 * Public and never set here, so callers assign it before submitRealName; left untouched it
	 * sends 0.
	 */
	public int authType;

	private EditText nameField;
	private EditText idNumberField;
	private View.OnClickListener clickListener;

	public RealNameAddView(Activity activity, View.OnClickListener clickListener) {
		super(activity, "kkk_real_name_add");
		this.clickListener = clickListener;

		initViews(activity, clickListener);
	}

	private void initViews(Activity activity, View.OnClickListener clickListener) {
		nameField = (EditText) view.findViewById(ResourceUtil.getResourceId(activity, "id", "kkk_real_name_add_name"));
		idNumberField = (EditText) view.findViewById(ResourceUtil.getResourceId(activity, "id", "kkk_real_name_add_id_number"));
		Button commitButton = (Button) view.findViewById(ResourceUtil.getResourceId(activity, "id", "kkk_real_name_add_commit"));
		commitButton.setTag(LoginActivity.OPERATE_REAL_NAME_ADD);
		commitButton.setOnClickListener(clickListener);
	}

	public void submitRealName(final Activity activity) {
		if (loggingIn) {
			return;
		}
		// Without a session there is no userId to send, so the submit returns with no message.
		if (KkkService.mSession == null) {
			return;
		}
		if (validateIdCard(activity, nameField.getText().toString(), idNumberField.getText().toString())) {
			loadingDialog = DialogUtil.showLoadingDialog(activity, "实名验证中", false);
			loggingIn = true;
			KkkApiClient.getInstance(activity).addRealName(authType, KkkService.mSession.userId,
				nameField.getText().toString(), idNumberField.getText().toString(), new ApiCallback() {
					@Override
					public void onResult(String response) {
						try {
							// Reset first, inside the try, so a malformed reply cannot leave later
							// submits blocked.
							loggingIn = false;
							if (loadingDialog != null && loadingDialog.isShowing()) {
								loadingDialog.dismiss();
							}
							// The reply is replaced by its decrypted form, so the failure branch
							// below parses this same decrypted text.
							response = decryptResponse(response);
							JSONObject jsonObject = new JSONObject(response);
							String realNameStatus = jsonObject.getString("real_name_status");
							DebugLog.logObject("real name status: " + realNameStatus);
							// Only the string "1" counts as success; "0" or any other value falls
							// through to the failure toast. age is optional and keeps its old
							// session value when the key is absent.
							if ("1".equals(realNameStatus)) {
								KkkService.mSession.realNameStatus = 1;
								if (jsonObject.has("age")) {
									KkkService.mSession.age = jsonObject.getInt("age");
								}
								ToastUtil.show(activity, "实名验证成功");
								finishLogin(activity, clickListener);
								return;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Reached for any status other than "1" or any JSON error. With
						// {"real_name_status":"0","msg":"x"} the toast gets ", x" appended;
						// without msg it shows the bare failure text.
						String dataInfo = "";
						try {
							JSONObject jsonObject = new JSONObject(response);
							dataInfo = ", " + jsonObject.getString("msg");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						ToastUtil.show(activity, "实名验证失败" + dataInfo);
					}
				});
		}
	}
}
