/*
 * A password-change screen with three tabs: change by phone code, by old password, or by email.
 * Each tab's panel is inflated from its ViewStub the first time it is shown, and after that its
 * visibility is only toggled. Tab taps go through onClick, which hides every panel and recolors
 * the labels before showing the chosen one; a refresh replays a tap on the phone tab. Panel
 * buttons share UpdateClick, which checks input, sets mode (0 old password, 1 phone code, 2 email)
 * and starts UpdatePassword to send the request and handle the JSON reply.
 */
package cn.draritro.sdk.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.draritro.sdk.AccountActivity;
import cn.draritro.sdk.KkkService;
import cn.draritro.sdk.api.KkkApiClient;
import cn.draritro.sdk.api.ServerApi;
import cn.draritro.sdk.util.DialogUtil;
import cn.draritro.sdk.util.DebugLog;
import cn.draritro.sdk.util.StringHelper;
import cn.draritro.sdk.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 密码修改
 */
public class PasswordAmendView extends BaseAccountView implements View.OnClickListener {

	/**
	 * Tab labels, plus the content view of the old-password tab, which stays null until that tab
	 * is first opened.
	 */
	TextView checkPhoneView, checkUserPwdView, checkEmailView;
	View userPwdView;
    /**
     * Highlight color for the selected tab label, read from the "kkk_gonelue_nav" color resource
     * in init; unselected labels are set to black.
     */
    int color = 0;
    
	public PasswordAmendView(Context context) {
		super(context);
		init(context);
	}

	public PasswordAmendView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PasswordAmendView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * Resources are looked up by name through getIdentifier in the host package, so the layout,
	 * ids and color must exist under these exact names. The phone tab starts out highlighted and
	 * shown.
	 */
	private void init(Context context) {
		
		color=getContext().getResources().getColor(getResources().getIdentifier("kkk_gonelue_nav", "color", getContext().getPackageName()));
		LayoutInflater.from(getContext()).inflate(getResources().getIdentifier("kkk_password_amend", "layout", getContext().getPackageName()),this);
		checkPhoneView = (TextView ) findViewById(getResources().getIdentifier("kkk_check_phone", "id", getContext().getPackageName()));
		checkUserPwdView = (TextView ) findViewById(getResources().getIdentifier("kkk_check_userpwd", "id", getContext().getPackageName()));
		checkEmailView = (TextView ) findViewById(getResources().getIdentifier("kkk_check_email", "id", getContext().getPackageName()));
		
		checkPhoneView.setTextColor(color);
		
		initPhoneView();
		
		checkPhoneView.setOnClickListener(this);
		checkUserPwdView.setOnClickListener(this);
		checkEmailView.setOnClickListener(this);
		
		this.setOnRefreshView(new OnRefreshView() {
			@Override
			public void onRefreshView() {
				// Back to the phone tab, as if it were tapped: the other tabs' layouts are hidden.
				onClick(checkPhoneView);
				DebugLog.logObject("PasswordAmendView.refreshBindView");
			}
		});
		
	}
	
	
	/**
	 * 手机布局
	 */
	private LinearLayout ll_phone_nodata,ll_phone;
	/**
	 * Hides both phone panels, then shows the data panel if the user has a mobile number. If
	 * getMobile is null or empty, the no-data panel is shown instead.
	 */
	private void initPhoneView() {
		if(ll_phone_nodata != null){
			ll_phone_nodata.setVisibility(View.GONE);
		}
		if(ll_phone != null){
			ll_phone.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(AccountActivity.user.getMobile())) {
			initPhoneDataView();
		} else {
			// 手机不存在
			initPhoneNoDataView();
		}
	}
	
	/**
	 * 邮箱
	 */
	private LinearLayout ll_email_nodata,ll_email;
	/**
	 * Same pattern as the phone tab: the email data panel is shown when getEmail is non-empty, and
	 * the no-data panel otherwise.
	 */
	private void initEmailView() {
		if(ll_email_nodata != null){
			ll_email_nodata.setVisibility(View.GONE);
		}
		if(ll_email != null){
			ll_email.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(AccountActivity.user.getEmail())) {
			initEmailDataView();
		} else {
			// 邮箱不存在
			initEmailNoDataView();
		}
	}
	
	private Button btnGetCode, btnPhoneUpdatePwd;
	private Button btnEmailUpdate;
	private EditText et_code,et_code_newpwd;
	/**
	 * A ViewStub can inflate only once, so the null check on ll_phone guards the inflation. The
	 * bound number and the listeners are set only then, so later calls just make the panel visible
	 * again.
	 */
	private void initPhoneDataView() {
		if (ll_phone == null) {
			ViewStub stub = (ViewStub) findViewById(getResources().getIdentifier("viewstub_phone_data", "id", getContext().getPackageName()));
			stub.inflate();
			btnPhoneUpdatePwd = (Button) findViewById(getResources().getIdentifier("kkk_phone_update_pwd", "id", getContext().getPackageName()));
			btnGetCode = (Button) findViewById(getResources().getIdentifier("kkk_get_code", "id", getContext().getPackageName()));
			TextView tv_bind_phone = (TextView) findViewById(getResources().getIdentifier("kkk_tv_mobile", "id", getContext().getPackageName()));
			et_code = (EditText) findViewById(getResources().getIdentifier("kkk_et_code", "id", getContext().getPackageName()));
			et_code_newpwd = (EditText) findViewById(getResources().getIdentifier("kkk_et_newpwd", "id", getContext().getPackageName()));
			ll_phone= (LinearLayout)findViewById(getResources().getIdentifier("kkk_ll_phone", "id", getContext().getPackageName()));
			tv_bind_phone.setText(AccountActivity.user.getMobile());
			btnGetCode.setOnClickListener(new UpdateClick());
			btnPhoneUpdatePwd.setOnClickListener(new UpdateClick());
		}
		ll_phone.setVisibility(View.VISIBLE);
	}

	private void initPhoneNoDataView() {
		if (ll_phone_nodata == null) {
			ViewStub stub=(ViewStub) findViewById(getResources().getIdentifier("viewstub_phone_nodata", "id", getContext().getPackageName()));
			stub.inflate();
			ll_phone_nodata = (LinearLayout) findViewById(getResources().getIdentifier("kkk_ll_phone_nodata", "id", getContext().getPackageName()));
		}
		ll_phone_nodata.setVisibility(View.VISIBLE);
	}
	
	private Button btnUesrUpdate;
	private EditText et_newPassword, et_oldPassword, et_username;
	/**
	 * On first inflation, the old-password field is filled from the session and locked when the
	 * session holds a password. The username is shown as a disabled hint.
	 */
	private void initUserPwdDataView() {
		if (userPwdView == null) {
			ViewStub stub = (ViewStub) findViewById(getResources().getIdentifier( "viewstub_pwd_data", "id", getContext().getPackageName()));
			stub.inflate();
			et_username = (EditText) findViewById(getResources().getIdentifier("kkk_et_username", "id", getContext().getPackageName()));
			userPwdView = findViewById(getResources().getIdentifier("kkk_ll_userpwd", "id", getContext().getPackageName()));
			btnUesrUpdate = (Button) findViewById(getResources().getIdentifier("kkk_user_update_pwd", "id", getContext().getPackageName()));
			et_newPassword = (EditText) findViewById(getResources().getIdentifier("kkk_et_newPassword", "id", getContext().getPackageName()));
			et_oldPassword = (EditText) findViewById(getResources().getIdentifier("kkk_et_oldPassword", "id", getContext().getPackageName()));
			btnUesrUpdate.setOnClickListener(new UpdateClick());
			if (KkkService.mSession.password != null) {
				et_oldPassword.setText(KkkService.mSession.password);
				et_oldPassword.setEnabled(false);
			}
			et_username.setHint(AccountActivity.user.getUserName());
			et_username.setEnabled(false);
		}
		userPwdView.setVisibility(View.VISIBLE);
	}

	private void initEmailDataView() {
		if (ll_email == null) {
			ViewStub stub = (ViewStub) findViewById(getResources().getIdentifier( "viewstub_email_data", "id", getContext().getPackageName()));
			stub.inflate();
			btnEmailUpdate = (Button) findViewById(getResources().getIdentifier("kkk_btn_send_email", "id", getContext().getPackageName()));
			TextView tv_email = (TextView) findViewById(getResources().getIdentifier("kkk_tv_bind_email", "id", getContext().getPackageName()));
			ll_email = (LinearLayout) findViewById(getResources().getIdentifier("kkk_ll_email", "id", getContext().getPackageName()));
			
			// The bound email is shown masked through StringHelper.maskAccount rather than in
			// full.
			tv_email.setText(StringHelper.maskAccount(AccountActivity.user.getEmail()));
			btnEmailUpdate.setOnClickListener(new UpdateClick());
		}
		ll_email.setVisibility(View.VISIBLE);
	}
	
	private void initEmailNoDataView() {
		if (ll_email_nodata == null) {
			ViewStub stub = (ViewStub) findViewById(getResources().getIdentifier("viewstub_email_nodata", "id", getContext().getPackageName()));
			stub.inflate();
			ll_email_nodata = (LinearLayout) findViewById(getResources().getIdentifier("kkk_ll_email_nodata", "id", getContext().getPackageName()));
		}
		ll_email_nodata.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides every panel that has been inflated and sets all three labels to black. It then
	 * highlights the tapped tab and shows only that tab's content, so one panel at most is visible
	 * at a time.
	 */
	@Override
	public void onClick(View v) {
			checkPhoneView.setTextColor(Color.BLACK);
			checkUserPwdView.setTextColor(Color.BLACK);
			checkEmailView.setTextColor(Color.BLACK);
			if(ll_phone != null){
				ll_phone.setVisibility(View.GONE);
			}
			if(ll_phone_nodata != null){
				ll_phone_nodata.setVisibility(View.GONE);
			}
			if(userPwdView != null){
				userPwdView.setVisibility(View.GONE);
			}
			if(ll_email != null){
				ll_email.setVisibility(View.GONE);
			}
			if(ll_email_nodata != null){
				ll_email_nodata.setVisibility(View.GONE);
			}
			if (v == checkPhoneView) {
				checkPhoneView.setTextColor(color);
				initPhoneView();
			} else if (v == checkUserPwdView) {
				checkUserPwdView.setTextColor(color);
				initUserPwdDataView();
			}else if (v == checkEmailView) {
				checkEmailView.setTextColor(color);
				initEmailView();
			}
	}

	/**
	 * Request inputs shared by UpdateClick, the code-sending thread and UpdatePassword. code_sign
	 * and code_timeout stay empty until a code send succeeds, and the phone path refuses to submit
	 * until both are set.
	 */
	private String new_password = "", old_password = "", code = "", code_sign = "", code_timeout = "";
	/**
	 * Runs on the thread that built the view, so the code thread's messages update the UI there.
	 * what 1 sets the button text: a positive count shows "N秒" and -1 restores the retry label.
	 * what 2 clears isSendCode and toasts the error.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (btnGetCode == null)
					break;
				int num = (Integer) msg.obj;
				if (num == -1) {
					btnGetCode.setText("重新获取");
				} else {
					btnGetCode.setText(num + "秒");
				}
				break;
			case 2:// 发送验证码失败
				isSendCode = false;
				ToastUtil.show(getContext(), (String) msg.obj);
				break;
			}
		}
	};

	/**
	 * Reads mode and the shared string fields only when doInBackground runs, so UpdateClick must
	 * set them before calling execute.
	 */
	class UpdatePassword extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadDialog = DialogUtil.createLoadingDialog(getContext(), "", false);
			loadDialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			return ServerApi.getInstance(getContext()).updatePassword(mode, new_password, old_password, code, code_sign, code_timeout);
		}

		@Override
		protected void onPostExecute(String result) {
			// Cleared before any result check, so every outcome allows another submit.
			isUpdatePwdSending = false;
			if (loadDialog != null)
				loadDialog.dismiss();
			// A null result shows the generic error. Code 1101 gets a fixed wrong-password
			// message, and any other non-zero code shows the server's msg.
			if (result == null) {
				showUpdatePwdErr();
				return;
			}
			JSONObject json = null;
			try {
				json = new JSONObject(result);
				if (json.getInt("code") != 0) {
					if (json.getInt("code") == 1101) {
						showUpdatePwdErr("您当前填写的密码有误\n请确认后重新填写");
					} else {
						showUpdatePwdErr(json.getString("msg"));
					}
					return;
				}
				// Clearing isSendCode makes a running countdown return at its next check, and
				// posting -1 resets the button text at once.
				isSendCode = false;
				Message msg = new Message();
				msg.what = 1;
				msg.obj = -1;
				handler.sendMessage(msg);
				// The email way only sends a mail; the password itself is not changed yet.
				if (mode != 2) {
					// For modes 0 and 1 the session now holds the new password and is saved
					// through saveUserInfoAsync.
					KkkService.mSession.password = new_password;
					KkkService.mSession.newPassword = new_password;
					KkkApiClient.getInstance(accountActivity).saveUserInfoAsync(7, KkkService.mSession);
				}
				
				// An empty msg clears the form and refills the old-password field with the new
				// session password. A non-empty msg is toasted instead and the inputs are kept.
				if (json.getString("msg").equals("")) {
					new_password = "";
					old_password = "";
					if(et_newPassword!=null){
						et_newPassword.setText("");
					}
					if(et_oldPassword!=null){
						et_oldPassword.setText(KkkService.mSession.password);
					}
					if(et_code!=null){
						et_code.setText("");
					}
					if(et_code_newpwd!=null){
						et_code_newpwd.setText("");
					}
				} else {
					ToastUtil.show(getContext(), json.getString("msg"));
				}
				
				// mode 2: 邮箱修改
				if (mode == 2) {
					showEmailDialogOk();
				} else {
					// When the success dialog is dismissed, this view is popped from the
					// activity's stack.
					showUpdatePwdOk(new HintDialogCallback() {
						@Override
						public void dismiss() {
							if (accountActivity != null) {
								accountActivity.popViewFromStack();
								accountActivity.showBottom();
							}
						}
					});
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private int mode;
	/**
	 * isSendCode blocks repeat code requests while a send or countdown runs. isUpdatePwdSending
	 * blocks a second submit until onPostExecute.
	 */
	private boolean isSendCode, isUpdatePwdSending;

	class UpdateClick implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// Checks run in this order: old password empty, spaces in either field, new password
			// empty, new equal to the session password, new shorter than 6. For example, old
			// "abc123" and new "abc12" pass the first four checks and stop at length 5.
			if (view == btnUesrUpdate) {
				mode = 0;
				new_password = et_newPassword.getText().toString();
				old_password = et_oldPassword.getText().toString();
				if (TextUtils.isEmpty(old_password)) {
					ToastUtil.show(getContext(), "旧密码不能为空");
					return;
				}
				if (old_password.contains(" ")
						|| new_password.contains(" ")) {
					ToastUtil.show(getContext(), "密码不能有空格");
					return;
				}
				if (TextUtils.isEmpty(new_password)) {
					ToastUtil.show(getContext(), "新密码不能为空");
					return;
				}
				// The comparison is against the session's stored password, not the text typed in
				// the old-password field.
				if(new_password.equals(KkkService.mSession.password)){
					ToastUtil.show(getContext(), "新密码与旧密码不能一致");
					return;
				}
				if (new_password.length() < 6) {
					showPasswordLengthShort();
					return;
				}
				if (isUpdatePwdSending)
					return;
				isUpdatePwdSending = true;
				new UpdatePassword().execute();
			} else if (view == btnPhoneUpdatePwd) {
				// The phone path needs the typed code, a new password of at least 6 characters,
				// and a code_sign and timeout from an earlier successful send.
				mode = 1;
				code = et_code.getText().toString();
				if (TextUtils.isEmpty(code)) {
					ToastUtil.show(getContext(), "验证码不能为空");
					return;
				}
				new_password = et_code_newpwd.getText().toString();
				if (new_password.length() < 6) {
					showPasswordLengthShort();
					return;
				}
				if(TextUtils.isEmpty(code_sign) || TextUtils.isEmpty(code_timeout)){
					ToastUtil.show(getContext(), "请获取验证码");
					return;
				}
				if(new_password.equals(KkkService.mSession.password)){
					ToastUtil.show(getContext(), "新密码与旧密码不能一致");
					return;
				}
				if (isUpdatePwdSending)
					return;
				isUpdatePwdSending = true;
				new UpdatePassword().execute();
			} else if (view == btnEmailUpdate) {
				// The email path reads no input fields; it only sets mode 2 and sends.
				if (isUpdatePwdSending)
					return;
				isUpdatePwdSending = true;
				mode = 2;
				new UpdatePassword().execute();
			} else if (view == btnGetCode) {
				if (isSendCode)
					return;
				// Set before the thread starts, so taps during the request and countdown return
				// early. It is cleared by a failure message, by the end of the countdown, or by a
				// successful update.
				isSendCode = true;
				loadDialog = DialogUtil.createLoadingDialog(getContext(), "", false);
				loadDialog.show();
				new Thread(new Runnable() {
					@Override
					public void run() {
						String result = ServerApi.getInstance(getContext()).sendCode(AccountActivity.user.getMobile(), 5);
						try {
							if (loadDialog != null)
								loadDialog.dismiss();
							// A null or malformed reply makes the JSON parsing throw, which lands
							// in the catch below and reports a failed send.
							JSONObject json = new JSONObject(result);
							if (json.getInt("code") != 0) {
								Message msg = new Message();
								msg.what = 2;
								msg.obj = json.getString("msg");
								handler.sendMessage(msg);
								return;
							}
							// The code_sign and timeout are read from the parsed data payload. A
							// missing key throws and is reported the same way as a failed send.
							String str_data = ServerApi.getInstance(getContext()).parseResponse(result);
							JSONObject json_data = new JSONObject(str_data);
							code_sign = json_data.getString("code_sign");
							code_timeout = json_data.getString("timeout");
							// 60 秒倒计时
							for (int i = 60; i > 0; i--) {
								if (!isSendCode)
									return;
								Message msg = new Message();
								msg.what = 1;
								msg.obj = i;
								handler.sendMessage(msg);
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							isSendCode = false;
							Message msg = new Message();
							msg.what = 1;
							msg.obj = -1;
							handler.sendMessage(msg);
						} catch (Exception e) {
							// No answer, or one that can't be read: the same as a refused send.
							Message msg = new Message();
							msg.what = 2;
							msg.obj = "验证码发送失败";
							handler.sendMessage(msg);
						}
					}
				}).start();
			}
		}
	}

}
