/*
 * Declares the operations a game-facing SDK offers: debug and host setup, initialization, login
 * and re-login, charging, exit, a floating view, role reporting, release, and queries about the
 * signed-in user. Init, login and exit return nothing, so their outcomes come back through the
 * callback objects passed in.
 */
package cn.draritro.sdk.api;

import android.app.Activity;
import android.content.Context;

import cn.draritro.sdk.entry.KkkPayInfo;
import cn.draritro.sdk.entry.KkkinitInfo;
import cn.draritro.sdk.entry.RoleData;

/**
 * sdk api 
 */
public interface SdkApi {
	public  void setDebuggable(boolean isdebug);
	public  void setHost(Context ct,int host);
	public String getUid();
	public void initPluginInApplication(Context context);
	/**
	 * Takes both an Activity and a separate Context; the InitCallBack is the only channel for
	 * reporting the outcome.
	 */
	public void init(final Activity activity,final  Context context,KkkinitInfo initInfo,final InitCallBack icb);
	public void showloginView(final Activity activity,Context context, final LoginCallBack loginCallBack);
	public void showReLogionView(Context context,final LoginCallBack loginCallBack);
	public  void showChargeView(final Activity activity, final Context context,KkkPayInfo payInfo);
	/**
	 * Overload of showChargeView that omits the separate Context argument.
	 */
	public  void showChargeView(final Activity activity,KkkPayInfo payInfo);
	public void showExitView(final Activity activity,final Context context,final ExitCallBack exitCallBack);
	public void showPersonView(Context context);
	public void createFloatView(int[] margins); //创建buoy
	public void controlFlowView(boolean visable); //控制buoy
	public void sendExtendDataRoleCreate(final Context context, RoleData roleData);
	public void submitExtendDataRoleLogin(final Context context, RoleData roleData);
	public void DoRelease(final Context context);
	public int getUserAge();//获取登录用户年龄
	public boolean isRealName();//是否实名
	public String getUserPhone();//获取用户手机号
	public void  setCommon3KSdkCallBack(final Common3KCallBack common3KCallBack);//设置支持3K 回调

}
