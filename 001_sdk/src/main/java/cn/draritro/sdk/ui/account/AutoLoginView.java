/*
 * Shows the saved account, then after two seconds logs in again in the background with the
 * password held in the shared KkkService session. AutoLoginTask sends the shown name and that
 * password through KkkApiClient off the main thread and passes the reply to loginWithTypeAndText
 * with type 6. A false result drops the session through switchAccount and jumps to account login.
 * The cancelled flag, set by switchAccount or cancelAutoLogin, stops a task from starting if the
 * user leaves during the delay.
 */
package cn.draritro.sdk.ui.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.draritro.sdk.KkkService;
import cn.draritro.sdk.LoginActivity;
import cn.draritro.sdk.api.KkkApiClient;
import cn.draritro.sdk.util.ResourceUtil;

import java.util.concurrent.Executors;

public class AutoLoginView extends BaseLoginView {
	
	private Activity activity;
	private View.OnClickListener clickListener;
	
	private TextView usernameView;
	
	private boolean cancelled;
	
	private AsyncTask<Integer, Void, String> task;
	
	public AutoLoginView(final Activity activity, View.OnClickListener clickListener) {
		super(activity, "kkk_login_auto");
		this.clickListener = clickListener;
		this.activity = activity;
		initViews(activity, clickListener);
		// The delay gives the user time to tap change account; startAutoLogin checks cancelled, so
		// a switch made in that window means no request is sent.
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				startAutoLogin(activity);
			}
		}, 2000);
	}
	
	private void initViews(Activity activity, View.OnClickListener clickListener) {
		usernameView = (TextView) view.findViewById(ResourceUtil.getResourceId(activity, "id", "kkk_login_auto_username"));
		// Phone-registered sessions show the mobile number, and loginWithSaved later sends this
		// shown text as the username.
		if (KkkService.mSession != null) {
			if (KkkService.mSession.isPhoneReg) {
				usernameView.setText(KkkService.mSession.mobile);
			} else {
				usernameView.setText(KkkService.mSession.userName);
			}
		}
		ImageView loginImage = (ImageView) view.findViewById(ResourceUtil.getResourceId(activity, "id", "kkk_loading_img"));
		AnimationDrawable anim = (AnimationDrawable) loginImage.getDrawable();
		anim.start();
		
		TextView changeAccountView = (TextView) view.findViewById(ResourceUtil.getResourceId(activity, "id", "kkk_login_auto_change_account"));
		changeAccountView.setTag(LoginActivity.OPERATE_SWITCH_ACCOUNT);
		changeAccountView.setOnClickListener(clickListener);
	}
	
	@SuppressLint("NewApi")
	public void startAutoLogin(Activity activity) {
		if (cancelled) {
			return;
		}
		task = new AutoLoginTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// A fresh cached pool lets the login run at once instead of queuing behind other tasks
			// on the default serial executor.
			task.executeOnExecutor(Executors.newCachedThreadPool());
		} else {
			task.execute();
		}
	}
	
	/**
	 * 取消自动登录并清除会话，再以标签11触发点击监听
	 */
	public void switchAccount(Activity activity) {
		cancelled = true;
		if (task != null) {
			// cancel(true) interrupts the running request, and AsyncTask then calls onCancelled
			// instead of onPostExecute, so a late reply never reaches onLoginResult.
			task.cancel(true);
		}
		KkkService.isLogin = false;
		KkkService.mSession = null;
		KkkService.autoLoadUser(activity);
		// A throwaway view carrying the jump tag reuses clickListener to change screens without a
		// real button.
		View tagView = new View(activity);
		tagView.setTag(LoginActivity.OPERATE_JUMP_ACCOUNT_LOGIN);
		tagView.setOnClickListener(clickListener);
		tagView.performClick();
	}
	
	public void cancelAutoLogin() {
		cancelled = true;
		if (task != null) {
			task.cancel(true);
		}
	}
	
	class AutoLoginTask extends AsyncTask<Integer, Void, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		protected String loginWithSaved(Integer... params) {
			if (KkkService.mSession == null) {
				// Without a session there is no password; the empty string still goes to
				// onLoginResult, where loginWithTypeAndText decides the outcome.
				return "";
			}
			return KkkApiClient.getInstance(activity).loginWithPasswordSync(usernameView.getText().toString(), KkkService.mSession.password);
		}
		
		protected void onLoginResult(String data) {
			boolean succeeded = loginWithTypeAndText(6, activity, data, clickListener);
			if (!succeeded) {
				switchAccount(activity);
			}
		}
		
		@Override
		protected void onPostExecute(String result) {
			onLoginResult(result);
		}

		@Override
		protected String doInBackground(Integer... params) {
			return loginWithSaved(params);
		}
	}
}
