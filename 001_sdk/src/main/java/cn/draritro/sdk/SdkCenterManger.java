/*
 * A single shared object that game code calls into; most methods forward to one SdkApiImpl created
 * in the private constructor. Overloads that take only an Activity pass it as both the activity
 * and the context. The real-name methods build their WebviewPageActivity intent here from the
 * current session's realNameUrl instead of forwarding. getVersion returns a fixed string.
 */
package cn.draritro.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.draritro.sdk.api.AnimationCallBack;
import cn.draritro.sdk.api.Common3KCallBack;
import cn.draritro.sdk.api.ExitCallBack;
import cn.draritro.sdk.api.InitCallBack;
import cn.draritro.sdk.api.LoginCallBack;
import cn.draritro.sdk.entry.KkkPayInfo;
import cn.draritro.sdk.entry.KkkinitInfo;
import cn.draritro.sdk.entry.RoleData;

public class SdkCenterManger {
	
	/**
	 * Created lazily by getInstance and never replaced afterwards.
	 */
	private static SdkCenterManger instance;
	private SdkApiImpl impl;
	
	private SdkCenterManger(){
		impl = new SdkApiImpl();
	}

	public void init(Activity activity, KkkinitInfo initInfo, InitCallBack callback) {
		init(activity, activity, initInfo, callback);
	}

	public void init(Activity activity, Context context, KkkinitInfo initInfo, InitCallBack callback) {
		impl.init(activity, context, initInfo, callback);
	}

	public void animation(Context context, AnimationCallBack animCB) {
		impl.animation(context, animCB);
	}

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public synchronized static SdkCenterManger getInstance(){
		if(instance == null){
			instance = new SdkCenterManger();
		}
		return instance;
	}

	public void showloginView(Activity activity, LoginCallBack callback) {
		showloginView(activity, activity, callback);
	}

	public void showloginView(Activity activity, Context context, LoginCallBack callback) {
		impl.showloginView(activity, context, callback);
	}
	

	public void showReloginView(Context context, LoginCallBack callback) {
		impl.showReLogionView(context, callback);
	}

	public void DoRelease(Context context) {
		impl.DoRelease(context);
	}

	public void showChargeView(Activity activity, KkkPayInfo cpInfoObject) {
		impl.showChargeView(activity, cpInfoObject);
	}
	
	public void showChargeView(Activity activity, Context context, KkkPayInfo cpInfoObject) {
		impl.showChargeView(activity, context, cpInfoObject);
	}


	public void setDebuggable(boolean debug) {
		impl.setDebuggable(debug);
	}
	
	public void showExitView(Activity activity, ExitCallBack exitCB){
		showExitView(activity, activity, exitCB);
	}
	
	public void showExitView(Activity activity, Context context, ExitCallBack exitCB){
		impl.showExitView(activity, context, exitCB);
	}

	public void createFloatView(int[] location){
		impl.createFloatView(location);
	}
	
	public void controlFlowView(Context context, boolean show){
		impl.controlFlowView(show);
	}
	
	public void controlFlowView(boolean show){
		impl.controlFlowView(show);
	}
	
	public String getUid() {
		return impl.getUid();
	}

	public void submitExtendDataRoleLogin(Context context, RoleData roleData) {
		impl.submitExtendDataRoleLogin(context, roleData);
	}

	public void sendExtendDataRoleCreate(Context context, RoleData roleData) {
		impl.sendExtendDataRoleCreate(context, roleData);
	}
	
	public boolean isRealName(){
		return impl.isRealName();
	}
	
	public int getUserAge(){
		return impl.getUserAge();
	}
	
	public String getUserPhone(){
		return impl.getUserPhone();
	}
	
	public void initPluginInApplication(Context context){
		impl.initPluginInApplication(context);
	}
	
	public void setCommon3KSdkCallBack(Common3KCallBack call){
		impl.setCommon3KSdkCallBack(call);
	}
	
	public void showPersonView(Context context){
		impl.showPersonView(context);
	}

	/**
	 * Needs a current session, because it reads KkkService.mSession.realNameUrl directly.
	 * FLAG_ACTIVITY_NEW_TASK lets it start from a context that is not an activity.
	 */
	public void showRealNameView(Context context){
		Intent intent = new Intent(context, WebviewPageActivity.class);
		intent.putExtra("webview_url",KkkService.mSession.realNameUrl);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	/**
	 * Request code 0 sends the outcome to the caller's onActivityResult. A non-empty type is
	 * passed in the "extend" extra, and LoginActivity passes "2".
	 */
	public void showRealNameViewForResult(Activity context, String realnameType){
		Intent intent = new Intent(context, WebviewPageActivity.class);
		intent.putExtra("webview_url",KkkService.mSession.realNameUrl);
		if(!TextUtils.isEmpty(realnameType)){
			intent.putExtra("extend", realnameType);
		}
		context.startActivityForResult(intent,0);
	}
	public String getVersion(){
		return "4.4.2";
	}
	
	public void setHost(Context context, int index){
		impl.setHost(context, index);
	}
}
