/*
 * Hosts the SDK's login and registration screens in one activity by swapping BaseLoginView objects
 * into a single FrameLayout. Clickable widgets carry an OPERATE_* integer tag and report clicks to
 * onClick. onClick either forwards the action to a held view, lazily builds and shows another
 * view, or opens a web page or another activity. Views are created once and reused, so entered
 * input survives switching between screens. Results from the bind-phone and real-name activities
 * arrive in onActivityResult and are drawn on a blank base view. recordLog counts screen visits
 * through PrefsUtil.
 */
package cn.draritro.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.draritro.sdk.ui.account.AutoLoginView;
import cn.draritro.sdk.ui.account.BaseLoginView;
import cn.draritro.sdk.ui.account.LoginAccountView;
import cn.draritro.sdk.ui.account.PhoneLoginView;
import cn.draritro.sdk.ui.account.PhoneRegisterView;
import cn.draritro.sdk.ui.account.RealNameAddView;
import cn.draritro.sdk.ui.account.RealNamePhoneRegisterView;
import cn.draritro.sdk.ui.account.RealNameRegisterView;
import cn.draritro.sdk.ui.account.RegisterAccountView;
import cn.draritro.sdk.util.CommonUtil;
import cn.draritro.sdk.util.DebugLog;
import cn.draritro.sdk.util.PrefsUtil;
import cn.draritro.sdk.util.ResourceUtil;

public class LoginActivity extends Activity implements View.OnClickListener{

	/**
	 * Tag values that onClick switches on; a tag with no matching case is ignored. Every view
	 * using this listener must carry an Integer tag, since onClick unboxes it.
	 */
	public static final int OPERATE_SWITCH_ACCOUNT = 1;
	public static final int OPERATE_JUMP_PHONE_LOGIN = 2;
	public static final int OPERATE_SELECT_ACCOUNT = 3;
	public static final int OPERATE_JUMP_FORGET_PASSWORD = 4;
	public static final int OPERATE_ACCOUNT_LOGIN = 5;
	public static final int OPERATE_JUMP_ACCOUNT_REGISTER = 6;
	public static final int OPERATE_HELP = 7;
	public static final int OPERATE_JUMP_PHONE_REGISTER = 8;
	public static final int OPERATE_DECLARE_REGISTER_AGREEMENT = 9;
	public static final int OPERATE_ACCOUNT_REGISTER = 10;
	public static final int OPERATE_JUMP_ACCOUNT_LOGIN = 11;
	public static final int OPERATE_GET_CODE = 12;
	public static final int OPERATE_PHONE_LOGIN = 13;
	public static final int OPERATE_PHONE_REGISTER = 14;
	public static final int OPERATE_JUMP_ACCOUNT_REAL_NAME_REGISTER = 15;
	public static final int OPERATE_JUMP_PHONE_REAL_NAME_REGISTER = 16;
	public static final int OPERATE_ACCOUNT_REAL_NAME_REGISTER = 17;
	public static final int OPERATE_PHONE_REAL_NAME_REGISTER = 18;
	public static final int OPERATE_JUMP_REAL_NAME_ADD_REGISTER = 19;
	public static final int OPERATE_JUMP_REAL_NAME_ADD_LOGIN = 20;
	public static final int OPERATE_REAL_NAME_ADD = 21;
	public static final int OPERATE_SHOW_LOGIN_NOTICE = 22;
	public static final int OPERATE_SHOW_LOGIN_REAL_NAME = 23;
	public static final int OPERATE_SHOW_LOGIN_BIND_PHONE = 24;
	public static final int OPERATE_SHOW_REGISTER_BIND_PHONE = 25;
	public static final int OPERATE_JUMP_BIND_PHONE_REGISTER = 26;
	public static final int OPERATE_JUMP_BIND_PHONE_LOGIN = 27;
	public static final int OPERATE_CLEAR_USER_NAME = 28;

	/**
	 * Each screen view is built on first use and kept for the life of the activity.
	 */
	private AutoLoginView autoLoginView;
	private LoginAccountView accountLoginView;
	private RegisterAccountView accountRegisteView;
	private PhoneRegisterView phoneRegisteView;
	private PhoneLoginView phoneLoginView;
	private RealNameRegisterView accountRealNameRegisteView;
	private RealNamePhoneRegisterView phoneRealNameRegisterView;
	private RealNameAddView realNameView;
	private FrameLayout containerView;
	/**
	 * A plain base view used as a blank backdrop for notices, prompts and activity results.
	 */
	private BaseLoginView emptyView;
	private BaseLoginView currentView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.containerView = new FrameLayout(this);
		if(KkkService.isLand){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// A failure to enter immersive mode is swallowed, so the screen still opens.
		try {
			CommonUtil.setImmersiveMode(getWindow().getDecorView());
		} catch (Exception e) {
		}
		// A known session leads to auto-login, unless the intent extra "type" is 1, which forces
		// the account login form.
		if(KkkService.mSession != null && getIntent().getIntExtra("type", 0) != 1){
			this.autoLoginView = new AutoLoginView(this, this);
			replaceView(this.autoLoginView);
		}else{
			// Visit counters by position: 1 account login, 2 account register, 3 phone login, 4
			// phone register, 5 forget password, 6 help, 7 agreement.
			recordLog(this, 1);
			this.accountLoginView = new LoginAccountView(this, this);
			replaceView(this.accountLoginView);
		}

	}
	/**
	 * Ignores a null view, or one whose inner view is null. The container is detached from any
	 * parent before setContentView, because a view can have only one parent. Auto-login, real-name
	 * and empty screens make the container transparent. Other screens do not reset the colour, so
	 * the container keeps its last background until onPause replaces it.
	 */
	private void replaceView(BaseLoginView view)
  {
    if (view == null){ return; }
    if (view.view == null){ return; }
    this.containerView.removeAllViews();
    this.containerView.addView(view.view);
    ViewGroup parent = (ViewGroup)this.containerView.getParent();
    if (parent != null){ parent.removeView(this.containerView); }
    setContentView(this.containerView);
    this.containerView.requestFocus();
    this.currentView = view;
    if ((this.currentView == this.autoLoginView) || (this.currentView == this.realNameView) || (this.currentView == this.emptyView))
      this.containerView.setBackgroundColor(Color.parseColor("#00000000"));
  }

	@Override
	public void onClick(View v) {
		switch ((Integer)v.getTag()) {
		case OPERATE_SWITCH_ACCOUNT:
			if(autoLoginView != null){
				autoLoginView.switchAccount(this);
			}
			break;
		case OPERATE_JUMP_PHONE_LOGIN:
			recordLog(this, 3);
			if (this.phoneLoginView == null) {
				this.phoneLoginView = new PhoneLoginView(this, this);
			}
			replaceView(this.phoneLoginView);
			break;
		case OPERATE_SELECT_ACCOUNT:
			if (this.accountLoginView != null) {
				this.accountLoginView.toggleSelectPopup(this);
			}
			break;
		case OPERATE_JUMP_FORGET_PASSWORD:
			recordLog(this, 5);
			// With no init result, the web page opens without a URL extra.
			Intent intent = new Intent(this, WebviewPageActivity.class);
			if (KkkService.initResult != null) {
				intent.putExtra("webview_url", KkkService.initResult.getForgetPasswordUrl());
				intent.putExtra("flag", 1);
			}
			startActivity(intent);
			break;
		case OPERATE_ACCOUNT_LOGIN:
			if (this.accountLoginView != null) {
				this.accountLoginView.login(this);
			}
			break;
		case OPERATE_JUMP_ACCOUNT_REGISTER:
			recordLog(this, 2);
			if (this.accountRegisteView == null) {
				this.accountRegisteView = new RegisterAccountView(this,this);
			}
			replaceView(this.accountRegisteView);
			break;
		case OPERATE_HELP:
			recordLog(this, 6);
			Intent helpIntent = new Intent(this, WebviewPageActivity.class);
			if (KkkService.initResult != null) {
				helpIntent.putExtra("webview_url", KkkService.initResult.getHelpUrl());
				helpIntent.putExtra("flag", 1);
			}
			startActivity(helpIntent);
			break;
		case OPERATE_JUMP_PHONE_REGISTER:
			recordLog(this, 4);
			if (this.phoneRegisteView == null) {
				this.phoneRegisteView = new PhoneRegisterView(this, this);
			}
			replaceView(this.phoneRegisteView);
			break;
		case OPERATE_DECLARE_REGISTER_AGREEMENT:
			recordLog(this, 7);
			Intent agreementIntent = new Intent(this, WebviewPageActivity.class);
			if (KkkService.initResult != null) {
				agreementIntent.putExtra("webview_url", KkkService.initResult.getAgreementUrl());
				agreementIntent.putExtra("flag", 1);
			}
			startActivity(agreementIntent);
			break;
		case OPERATE_ACCOUNT_REGISTER:
			if (this.accountRegisteView != null) {
				this.accountRegisteView.register(this);
			}
			break;
		case OPERATE_JUMP_ACCOUNT_LOGIN:
			recordLog(this, 1);
			if (this.accountLoginView == null) {
				this.accountLoginView = new LoginAccountView(this, this);
			}
			replaceView(this.accountLoginView);
			break;
		case OPERATE_GET_CODE:
			// Three screens share this tag, so the clicked button's resource id decides which view
			// requests the code.
			int capchaId = v.getId();
			if (capchaId == ResourceUtil.getResourceId(this, "id", "kkk_login_phone_get_code")) {	
				this.phoneLoginView.requestVerifyCode(this);
			}else if(capchaId == ResourceUtil.getResourceId(this, "id", "kkk_register_phone_get_code")){
				this.phoneRegisteView.getVerifyCode(this);
			}else if(capchaId == ResourceUtil.getResourceId(this, "id", "kkk_register_real_name_phone_get_code")){
				this.phoneRealNameRegisterView.getVerifyCode(this);
			}
			break;
		case OPERATE_PHONE_LOGIN:
			if (this.phoneLoginView != null) {
				this.phoneLoginView.loginWithPhoneCode(this);
			}
        break;
		case OPERATE_PHONE_REGISTER:
			 if (this.phoneRegisteView != null) {
				 this.phoneRegisteView.register(this);
			 }
        break;
		case OPERATE_JUMP_ACCOUNT_REAL_NAME_REGISTER:
			recordLog(this, 2);
			if (this.accountRealNameRegisteView == null) {
				this.accountRealNameRegisteView = new RealNameRegisterView(this, this);
			}
			replaceView(this.accountRealNameRegisteView);
			break;
		case OPERATE_JUMP_PHONE_REAL_NAME_REGISTER:
			recordLog(this, 4);
			if (this.phoneRealNameRegisterView == null) {
				this.phoneRealNameRegisterView = new RealNamePhoneRegisterView(this, this);
			}
			replaceView(this.phoneRealNameRegisterView);
			break;
		case OPERATE_ACCOUNT_REAL_NAME_REGISTER:
			 if (this.accountRealNameRegisteView != null) {
				 this.accountRealNameRegisteView.register(this);
			 }
			break;
		case OPERATE_PHONE_REAL_NAME_REGISTER:
			 if (this.phoneRealNameRegisterView != null) {
				 this.phoneRealNameRegisterView.register(this);
			 }
			break;
		case OPERATE_JUMP_REAL_NAME_ADD_REGISTER:
			 if (this.realNameView == null) {
				 this.realNameView = new RealNameAddView(this, this);
			 }
			 // Set to 1 on every visit through this register path.
			 this.realNameView.authType = 1;
			 replaceView(this.realNameView);
			 break;
		case OPERATE_JUMP_REAL_NAME_ADD_LOGIN:
			// The real-name page is started for a result with type "2", and the outcome comes back
			// to onActivityResult.
			SdkCenterManger.getInstance().showRealNameViewForResult(this, "2");
			break;
		case OPERATE_REAL_NAME_ADD:
			if (this.realNameView != null) this.realNameView.submitRealName(this);
			break;
		case OPERATE_SHOW_LOGIN_NOTICE:
			// Each prompt case swaps in the empty view first, then draws its prompt on it.
			if(emptyView == null) emptyView = new BaseLoginView(this);
			 replaceView(this.emptyView);
			 this.emptyView.showLoginNotice(this);
			 break;
		case OPERATE_SHOW_LOGIN_REAL_NAME:
			if(emptyView == null) emptyView = new BaseLoginView(this);
			replaceView(this.emptyView);
			this.emptyView.showLoginRealName(this, this);
			break;
		case OPERATE_SHOW_LOGIN_BIND_PHONE:
			if(emptyView == null) emptyView = new BaseLoginView(this);
			replaceView(this.emptyView);
			this.emptyView.showLoginBindPhone(this, this);
			break;
		case OPERATE_SHOW_REGISTER_BIND_PHONE:
			if(emptyView == null) emptyView = new BaseLoginView(this);
			replaceView(this.emptyView);
			this.emptyView.showRegisterBindPhone(this, this);
			break;
		case OPERATE_JUMP_BIND_PHONE_REGISTER:
			// The last argument is "1" on this register path and "0" on the login path below.
			AccountActivity.startAccountActivity(this, 3, 3, "1");
			break;
		case OPERATE_JUMP_BIND_PHONE_LOGIN:
			AccountActivity.startAccountActivity(this, 3, 3, "0");
			break;
		case OPERATE_CLEAR_USER_NAME:
			if(accountLoginView != null){
				accountLoginView.clearUsername();
			}
			break;
		}
	}
	
	/**
	 * requestCode is ignored; only resultCode matters. Codes 0 to 2 show success screens, and
	 * codes 3 to 5 show the matching prompt again so the user can retry. Any other code leaves the
	 * blank empty view showing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (this.emptyView == null) {
			this.emptyView = new BaseLoginView(this);
		}
		replaceView(this.emptyView);
		switch (resultCode) {
		case 0:
			DebugLog.logObject("登录后绑定手机成功");
			this.emptyView.showBindPhoneSuccess(0, this, this);
			break;
		case 1:
			DebugLog.logObject("注册后绑定手机成功");
			this.emptyView.showBindPhoneSuccess(1, this, this);
			break;
		case 2:
			DebugLog.logObject("实名验证成功");
			this.emptyView.showRealNameSuccess(this, this);
			break;
		case 3:
			DebugLog.logObject("登录后绑定手机失败");
			this.emptyView.showLoginBindPhone(this, this);
			break;
		case 4:
			DebugLog.logObject("注册后绑定手机失败");
			this.emptyView.showRegisterBindPhone(this, this);
			break;
		case 5:
			DebugLog.logObject("实名验证失败");
			this.emptyView.showLoginRealName(this, this);
			break;
		}
		
	}
	
	/**
	 * Reads the counter under key "log2_" plus position, adds one and stores it. Two visits to
	 * phone login, starting from 0, leave "log2_3" at 2.
	 */
	private void recordLog(Context context,int position){
		int count = PrefsUtil.getInt(context, "log2_"+position);
		PrefsUtil.putInt(context, "log2_"+position,++count);
	}
  
	/**
	 * Sets the orientation-specific backdrop drawable, replacing any transparent background
	 * replaceView set. It is skipped if the container was never created.
	 */
	protected void onPause()
	  {
	    super.onPause();
	    int resId;
	    if (this.containerView == null) {
	    	return;
	    }
	    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
	      resId = ResourceUtil.getResourceId(this, "drawable", "kkk_login_register_bg");
	    } else {
	    	resId = ResourceUtil.getResourceId(this, "drawable", "kkk_login_register_bg_land");
	    }
	    this.containerView.setBackgroundResource(resId);
	  }
	  /**
	   * super finishes the activity first. If the auto-login screen was showing, it is then told
	   * to cancel.
	   */
	  public void onBackPressed() {
		  super.onBackPressed();
		  if (this.currentView == null) return;
		  if ((autoLoginView != null) && (this.currentView == autoLoginView))
			  autoLoginView.cancelAutoLogin();
	  }
	  
	  /**
	   * Closes the loading dialog of the screen that was showing, if a screen was shown at all.
	   */
	  protected void onDestroy() {
		  super.onDestroy();
		  if (this.currentView == null) return;
		  this.currentView.dismissLoadingDialog();
	  }
}
