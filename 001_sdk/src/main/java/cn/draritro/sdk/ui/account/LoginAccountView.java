/*
 * Builds the account-and-password login form, fills it from the current KkkService session, and
 * tags every button with a LoginActivity operation so the shared click listener decides what each
 * tap does. A drop-down lists accounts read from a properties file on external storage; picking
 * one copies its name or phone and its password into the fields. The arrow beside the username
 * turns into a clear button when no stored accounts exist, and its icon and tag follow the popup
 * and the list. login validates the input, calls KkkApiClient asynchronously and passes the reply
 * to handleLogin.
 */
package cn.draritro.sdk.ui.account;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.draritro.sdk.KkkService;
import cn.draritro.sdk.LoginActivity;
import cn.draritro.sdk.account.AccountSelectAdapter;
import cn.draritro.sdk.api.ApiCallback;
import cn.draritro.sdk.api.KkkApiClient;
import cn.draritro.sdk.entry.UserInfo;
import cn.draritro.sdk.util.CommonUtil;
import cn.draritro.sdk.util.DialogUtil;
import cn.draritro.sdk.util.MaskTransformation;
import cn.draritro.sdk.util.ResourceUtil;
import cn.draritro.sdk.util.UserStore;

import java.io.File;
import java.util.ArrayList;

public class LoginAccountView extends BaseLoginView {
	
	private View.OnClickListener clickListener;

	private EditText usernameInput;
	private EditText passwordInput;
	
	private ImageView arrowImage;
	private PopupWindow selectPopup;
	
	private RelativeLayout usernameLayout;
	
	public LoginAccountView(Activity activity, View.OnClickListener clickListener) {
		super(activity, "kkk_login_account");
		this.clickListener = clickListener;
		
		initViews(activity);
	}

	private void initViews(Activity activity) {
		usernameInput = (EditText) view.findViewById(ResourceUtil.getResourceId(activity, "id", "kkk_login_account_username"));
	    // MaskTransformation changes only how the username is drawn; getText still returns the
	    // real text that login sends.
	    usernameInput.setTransformationMethod(new MaskTransformation());
		passwordInput = (EditText) view.findViewById(ResourceUtil.getResourceId(activity, "id", "kkk_login_account_password"));
		usernameLayout = (RelativeLayout) view.findViewById(ResourceUtil.getResourceId(activity, "id", "kkk_login_account_username_layout"));
		if (KkkService.mSession != null) {
			if (KkkService.mSession.isPhoneReg) {
				usernameInput.setText(KkkService.mSession.mobile);
			} else {
				usernameInput.setText(KkkService.mSession.userName);
			}
			// The saved password is prefilled too, so a returning user can log in with one tap.
			passwordInput.setText(KkkService.mSession.password);
		}
		TextView phoneLoginView = (TextView) view.findViewById(ResourceUtil.getResourceId(activity, "id", "kkk_login_account_phone_login"));
		TextView forgetpwdView = (TextView) view.findViewById(ResourceUtil.getResourceId(activity, "id", "kkk_login_account_forget_password"));
		Button loginView = (Button) view.findViewById(ResourceUtil.getResourceId(activity, "id", "kkk_login_account_login"));
		Button registerView = (Button) view.findViewById(ResourceUtil.getResourceId(activity, "id", "kkk_login_account_fast_register"));
		TextView helpView = (TextView) view.findViewById(ResourceUtil.getResourceId(activity, "id", "kkk_login_account_help"));
		arrowImage = (ImageView) view.findViewById(ResourceUtil.getResourceId(activity, "id", "kkk_login_account_select"));
		
		phoneLoginView.setTag(LoginActivity.OPERATE_JUMP_PHONE_LOGIN);
		phoneLoginView.setOnClickListener(clickListener);
		forgetpwdView.setTag(LoginActivity.OPERATE_JUMP_FORGET_PASSWORD);
		forgetpwdView.setOnClickListener(clickListener);
		loginView.setTag(LoginActivity.OPERATE_ACCOUNT_LOGIN);
		loginView.setOnClickListener(clickListener);
		// With the real-name switch at 1 the register button leads to the real-name form; a
		// missing initResult falls back to the plain register form.
		if (KkkService.initResult != null && KkkService.initResult.getRealNameSwitch() == 1) {
			//实名认证
			registerView.setTag(LoginActivity.OPERATE_JUMP_ACCOUNT_REAL_NAME_REGISTER);
		} else {
			registerView.setTag(LoginActivity.OPERATE_JUMP_ACCOUNT_REGISTER);
		}
		registerView.setOnClickListener(clickListener);
		helpView.setTag(LoginActivity.OPERATE_HELP);
		helpView.setOnClickListener(clickListener);
		
		initSelectPopup(activity);
	}
	
	private void initSelectPopup(final Activity activity) {
	       //初始化选择框
        UserStore store = UserStore.getInstance(Environment.getExternalStorageDirectory() + File.separator + activity.getPackageName() + File.separator + "kkk_user_info.properties");
        final ArrayList<UserInfo> accounts = store.getUserList();
        // With no stored accounts there is nothing to pick, so the arrow becomes a clear icon
        // tagged to empty the username field.
        if(accounts == null || accounts.size() == 0) {
        	arrowImage.setImageResource(ResourceUtil.getResourceId(activity, "drawable", "kkk_login_register_username_clear"));
        	arrowImage.setTag(LoginActivity.OPERATE_CLEAR_USER_NAME);
        } else {
        	arrowImage.setImageResource(ResourceUtil.getResourceId(activity, "drawable", "kkk_login_register_arrow_down"));
        	arrowImage.setTag(LoginActivity.OPERATE_SELECT_ACCOUNT);
        }
        arrowImage.setOnClickListener(clickListener);
        //初始化ListView
        View contentView = LayoutInflater.from(activity).inflate(ResourceUtil.getResourceId(activity, "layout", "kkk_login_select"), null);
        ListView content = (ListView)contentView.findViewById(ResourceUtil.getResourceId(activity, "id", "kkk_login_select_list_view"));
        AccountSelectAdapter adapter = new AccountSelectAdapter(activity, accounts);
        adapter.registerDataSetObserver(new DataSetObserver() {
        	
        	@Override
        	public void onChanged() {
        		super.onChanged();
        		// This tests the same list object handed to the adapter, so it reacts once that
        		// list is empty when a change is reported. Dismiss comes before the icon change
        		// because dismissing runs the OnDismissListener, which sets the down arrow; the
        		// clear icon has to be written last.
        		if(accounts == null || accounts.size() == 0) {
        			if (selectPopup != null && selectPopup.isShowing()) {
        				selectPopup.dismiss();
        			}
        			arrowImage.setImageResource(ResourceUtil.getResourceId(activity, "drawable", "kkk_login_register_username_clear"));
                	arrowImage.setTag(LoginActivity.OPERATE_CLEAR_USER_NAME);
        		}
        	}
		});
        content.setAdapter(adapter);
        content.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				UserInfo account = accounts.get(position);
				String username = "";
				// Phone-registered accounts fill in the phone number, matching how the session is
				// shown in initViews.
				if (account.isPhoneReg()) {
					username = account.getPhone();
				} else {
					username = account.getUserName();
				}
				String password = account.getPassword();
				usernameInput.setText(username);
				passwordInput.setText(password);
				
				if (selectPopup != null && selectPopup.isShowing()) {
					selectPopup.dismiss();
				}
			}
		});
        // The last argument makes the popup focusable, so a tap outside it or the back key closes
        // it.
        selectPopup = new PopupWindow(contentView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        selectPopup.setBackgroundDrawable(activity.getResources().getDrawable(ResourceUtil.getResourceId(activity, "drawable", "kkk_login_select_bg")));
        selectPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Resets the arrow however the popup closes, including outside taps that never go
				// through toggleSelectPopup.
				arrowImage.setImageResource(ResourceUtil.getResourceId(activity, "drawable", "kkk_login_register_arrow_down"));
			}
		});
	}
	
	/**
	 * 弹出或收起选择框
	 */
	public void toggleSelectPopup(Context context) {
		if (selectPopup != null) {
			if (selectPopup.isShowing()) {
				arrowImage.setImageResource(ResourceUtil.getResourceId(context, "drawable", "kkk_login_register_arrow_down"));
				selectPopup.dismiss();
			} else {
				arrowImage.setImageResource(ResourceUtil.getResourceId(context, "drawable", "kkk_login_register_arrow_up"));
				// The popup is shown unfocused first so immersive flags are set on its content
				// view before it takes focus, which keeps the system bars hidden; focus is then
				// restored so outside taps dismiss it.
				selectPopup.setFocusable(false);
				selectPopup.update();
				selectPopup.showAsDropDown(usernameLayout);
				CommonUtil.setImmersiveMode(selectPopup.getContentView());
				selectPopup.setFocusable(true);
				selectPopup.update();
			}
		}
	}
	
	public void clearUsername() {
		if (usernameInput != null) {
			usernameInput.setText("");
		}
	}
	
	public void login(final Activity activity) {
		// loggingIn blocks a second request while one is pending; it is set after validation and
		// cleared first in the callback.
		if (loggingIn) {
			return;
		}
		// Type 0 selects the account-login rules in validateAccount; a false result stops here
		// before any request is made.
		boolean accountValid = validateAccount(0, activity, usernameInput.getText().toString(), passwordInput.getText().toString());
		if (!accountValid) {
			return;
		}
		loadingDialog = DialogUtil.showLoadingDialog(activity, "\u8d26\u53f7\u767b\u5f55\u4e2d", false);
		loggingIn = true;
		KkkApiClient.getInstance(activity).loginWithAccount(usernameInput.getText().toString(), passwordInput.getText().toString(), new ApiCallback() {
			@Override
			public void onResult(String result) {
				loggingIn = false;
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				// The username is read again when the reply arrives and passed with type 0 to
				// handleLogin together with the server result.
				handleLogin(usernameInput.getText().toString(), 0, activity, result, clickListener);
			}
		});
	}
}
