/*
 * Implements the public SDK entry points by keeping per-instance settings (ids, float-ball
 * position, orientation, pay mode) and reading and writing login state held in static KkkService
 * fields. init must run first, because it stores the context and ids that the login retry and the
 * payment paths reuse, registers the switch-account receiver, and starts KkkService plus the
 * init-data fetch on a background looper. Login, relogin and the personal center open
 * LoginActivity or AccountActivity. Payment first asks the server for a check; the decrypted JSON
 * decides which real-name or spending-limit dialogs appear before the web pay page opens. The
 * session getters read KkkService.mSession and return empty or zero values when no one is logged
 * in.
 */
package cn.draritro.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;
import android.view.View;

import cn.draritro.sdk.api.AnimationCallBack;
import cn.draritro.sdk.api.ApiCallback;
import cn.draritro.sdk.api.Common3KCallBack;
import cn.draritro.sdk.api.ExitCallBack;
import cn.draritro.sdk.api.InitCallBack;
import cn.draritro.sdk.api.KkkApiClient;
import cn.draritro.sdk.api.LoginCallBack;
import cn.draritro.sdk.api.SdkApi;
import cn.draritro.sdk.download.DownloadListener;
import cn.draritro.sdk.download.FileDownloader;
import cn.draritro.sdk.entry.InitResult;
import cn.draritro.sdk.entry.KkkPayInfo;
import cn.draritro.sdk.entry.KkkinitInfo;
import cn.draritro.sdk.entry.NoticeInfo;
import cn.draritro.sdk.entry.RoleData;
import cn.draritro.sdk.ui.BaseHintDialog;
import cn.draritro.sdk.ui.TipsDialog;
import cn.draritro.sdk.ui.UpdateDialog;
import cn.draritro.sdk.ui.floatview.FloatBallManager;
import cn.draritro.sdk.util.ClickGuard;
import cn.draritro.sdk.util.CommonUtil;
import cn.draritro.sdk.util.DebugLog;
import cn.draritro.sdk.util.DeviceInfo;
import cn.draritro.sdk.util.DialogUtil;
import cn.draritro.sdk.util.PrefsUtil;
import cn.draritro.sdk.util.SdCardUtil;
import cn.draritro.sdk.util.ToastUtil;

import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsListener;
import com.tencent.smtt.utils.TbsLogClient;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 中间类, 负责对需要对外暴露的api 进行调用
 * <p>
 * 封装现在需要提供的方法
 */
public class SdkApiImpl implements SdkApi {

    /**
     * Channel id taken from the init info; goPay also sends it with the plugin pay request.
     */
    private String fromId;
    private String gameId;
    /**
     * Context saved by init; the background login retry and the plugin pay path use it, so it is
     * null until init has run.
     */
    private Context mContext;

    /**
     * Set to true by the two-argument showChargeView and never cleared, so all later goPay calls
     * on this instance take the external component branch.
     */
    private boolean isExternalPay;
    private boolean isLands = false;
    /**
     * Float-ball position as {x, y}. init fills it from the init info, and createFloatView can
     * replace the whole array before loginRequest passes it to the float ball.
     */
    private int[] floatLocation = new int[2];
    /**
     * Holds the single real-name or charge-limit dialog on screen. Each show method dismisses the
     * old one before building a new one, and the click handlers dismiss it through this field.
     */
    private BaseHintDialog baseHintDialog = null;
    /**
     * Non-null once registered; registerChangeUserReceiver uses this to avoid registering twice.
     */
    private BroadcastReceiver changeUserReceiver;

    @Override
    public void init(Activity act, Context context, KkkinitInfo kkkinitInfo,
                     InitCallBack initCallBack) {
        // Every argument is dereferenced without a null check, so a null kkkinitInfo throws before
        // anything starts.
        this.mContext = context;
        fromId = kkkinitInfo.getFromId();
        gameId = kkkinitInfo.getGameId();
        floatLocation[0] = kkkinitInfo.getxLocation();
        floatLocation[1] = kkkinitInfo.getyLocation();
        // The landscape flag is copied into static KkkService.isLand, so other code can read it
        // without this instance.
        if(kkkinitInfo.isLandS()){
            isLands =  true;
            KkkService.isLand = true;
        }
        DebugLog.logObject("fromid: " + fromId + "gameID: " + gameId);
        // The maintenance notice and the receiver are set up on the calling thread; only the
        // service start and the init fetch are moved to the background thread.
        dealDownTimeNotice(act,context);
        registerChangeUserReceiver(context.getApplicationContext());
        HandlerThread handlerThread = new HandlerThread("3kwansdk", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        // 利用handler将任务丢给HandlerThread中的looper中去执行
        new Handler(handlerThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {

                // If startService throws, getInitData is skipped and the caller's initCallBack is
                // never invoked; the only trace is the log line.
                try {
                    Intent intent = new Intent(SdkApiImpl.this.mContext,
                            KkkService.class);
                    SdkApiImpl.this.mContext.startService(intent);
                    // 获取init数据回调
                    KkkService.getInitData(act, true, SdkApiImpl.this.mContext, fromId,
                            gameId, initCallBack);

                } catch (Exception e) {
                    DebugLog.logObject("kkkservice start fail!!!");
                }

            }
        });
    }

    // 个人中心"切换账号"发出的广播: 回到账号登录页
    private void registerChangeUserReceiver(Context appContext) {
        // Calling init more than once keeps the first receiver instead of registering a duplicate.
        if (changeUserReceiver != null) {
            return;
        }
        changeUserReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reuses the login callback that was last stored in KkkService, so the relogin
                // result goes to whoever started the most recent login.
                showReLogionView(context, KkkService.loginCallBack);
            }
        };
        IntentFilter filter = new IntentFilter("cn.draritro.change.user");
        // From API 33 on, registering with RECEIVER_NOT_EXPORTED keeps broadcasts from other apps
        // out; older versions only have the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(changeUserReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(changeUserReceiver, filter);
        }
    }

    private void dealDownTimeNotice(final Activity act, final Context context){
        KkkApiClient.getInstance(context).fetchDownTimeNotice(new ApiCallback() {
            @Override
            public void onResult(String result) {
                // A null parse result, for example from an empty response, means there is no
                // notice, so nothing is shown.
                NoticeInfo info = NoticeInfo.parse(result);
                if(info == null){
                    return;
                }
                // The dialog appears only when the current time lies between the notice's start
                // and end times and the notice has text.
                boolean isCloseGame = CommonUtil.isWithinTimeRange(info.getStartTime(),info.getEndTime());
                if(isCloseGame && !TextUtils.isEmpty(info.getContent())){
                    DialogUtil.showNoticeDialog(act,context,"系统维护公告",info.getContent(),"好的, 我知道了");
                }
            }
        });
    }

    public void animation(Context context, AnimationCallBack animationCallBack) {

    }


    @Override
    public void showloginView(final Activity act, final Context context,
                              final LoginCallBack loginCallBack) {

        // A repeated tap inside the guard's window is ignored without any callback.
        if (ClickGuard.isFastClick()) {
            return;
        }

        // An already logged-in user gets only a toast, and loginCallBack is not called.
        if (KkkService.isLogin) {
            ToastUtil.show(context, "账户已登录!");
            return;
        }

        //没有初始化信息时，先重新获取初始化数据
        if(!KkkService.isInit){
            // The synchronous lookup is tried first; only a null result starts the network fetch,
            // which is shown behind a non-cancelable loading dialog.
            InitResult  initResult = KkkService.getInitData(act,context);
            if(initResult==null){
                final Dialog loadingDialog = DialogUtil.showLoadingDialog(act,context, "正在初始化...",false);
                //在后台线程中获取初始化数据
                HandlerThread handlerThread = new HandlerThread("3kwansdk", Process.THREAD_PRIORITY_BACKGROUND);
                handlerThread.start();

                // 利用handler将任务丢给HandlerThread中的looper中去执行
                new Handler(handlerThread.getLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Uses the context and ids saved by init, so init must have run earlier
                        // even when its own fetch failed.
                        KkkService.getInitData(act,true,mContext,fromId,gameId,new InitCallBack() {
                            @Override
                            public void callback(int code, String msg) {
                                if(loadingDialog!=null&&loadingDialog.isShowing()){
                                    loadingDialog.dismiss();
                                }
                                // Code 0 continues to the login page; any other code reports
                                // failure through the callback with code 1 and null user fields.
                                if(code==0){
                                    loginRequest(act,context,loginCallBack);
                                }else{
                                    loginCallBack.callback(1,null,null,null,"初始化异常, 无法登陆");
                                }
                            }
                        });

                    }
                });
            }else {
                loginRequest(act,context,loginCallBack);
            }

        }else{
            loginRequest(act,context,loginCallBack);
        }
    }

    /**
     * Called only after init data is available. It starts the float ball and the background tasks
     * before opening the login screen.
     */
    private void loginRequest(Activity act, Context context,LoginCallBack loginCallBack){
        //初始化悬浮球
        FloatBallManager.getInstance().start(act,context, floatLocation);
        KkkService.startRedDotTask(context);
        KkkService.startLoggerTask(context);
        // Clears the login flag and stores the callback in KkkService, where code outside this
        // call can reach it.
        KkkService.isLogin = false;
        KkkService.loginCallBack = loginCallBack;
        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK is required because context may be a non-Activity context, such as the
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    @Override
    public void DoRelease(Context context) {
        // Clears the session state, stops the service and removes the float ball; the change-user
        // receiver stays registered.
        KkkService.isLogin = false;
        KkkService.mSession=null;
        context.stopService(new Intent(context, KkkService.class));
        FloatBallManager.getInstance().stop();
    }

    @Override
    public void showChargeView(final Activity act, final KkkPayInfo payInfo) {
        // Marks this instance as externally paid before sharing the normal flow, using the
        // activity as both arguments.
        isExternalPay = true;
        showChargeView(act,act,payInfo);
    }

    public void showChargeView(final Activity act, final Context context, final KkkPayInfo payInfo) {
        if (ClickGuard.isFastClick()) {
            return;
        }
        // Standalone-only payments skip the login check and the server check and go straight to
        // goPay.
        if(!payInfo.getIsOnlyPay()){
            if (!KkkService.isLogin  ||KkkService.mSession == null) {
                ToastUtil.show(context,"请先登录");
                return;
            }
            final Dialog loadingDialog = DialogUtil.showLoadingDialog(act, context,"",false) ;
            // The amount is sent multiplied by 100, so an amount of 6 goes out as 600, together
            // with the session user id.
            KkkApiClient.getInstance(context).checkCharge(payInfo.getAmount()*100,KkkService.mSession.userId, new ApiCallback() {
            @Override
            public void onResult(String result) {
                if(loadingDialog!=null&&loadingDialog.isShowing()){
                    loadingDialog.dismiss();
                }
                DebugLog.logObject("result:"+result);
                // The result is handed on still encrypted; doPay decrypts it.
                doPay(act,context,payInfo,result);
                }
            });

        }else{
            goPay(act,context,payInfo);
        }
    }

    /**
     * 调用支付
     *
     * @param payInfo
     */
    private void doPay(Activity act, Context context, KkkPayInfo payInfo, String result) {

        // Decides between real-name prompts, spending-limit prompts and paying directly, based on
        // the decrypted server response. A JSONException, for example from a missing key, is only
        // printed, and no dialog or payment follows.
        int limitCfg = -1;
        try {
            //分解result
            String decryptResult=KkkApiClient.getInstance(context).decryptResponse(result);
            DebugLog.logObject("decryptResult:"+decryptResult);//解密后 toString
            JSONObject object=new JSONObject(decryptResult);
            int charge_real_name_cfg=object.getInt("charge_real_name_cfg");
            // 只有实名配置为 0 时才继续检查充值限额
            int phoneLimitCfg = 0;
            // Only cfg 0 goes on to the limit check. cfg 1 and cfg 2 show a dialog and then
            // return, and any other value returns silently. For example, cfg 2 shows the choose
            // dialog, and phoneLimitCfg stays 0.
            if (charge_real_name_cfg == 0) {
                phoneLimitCfg = 1;
            } else if (charge_real_name_cfg == 1) {
                // 出现弹窗提示, 需先完善个人信息
                showChargeCheckRealName(act, context, charge_real_name_cfg, null, null);
            }
            if (charge_real_name_cfg == 2) {
                // 出现弹窗提示让用户自己选择是继续充值, 还是先去补全个人信息
                showChargeCheckRealName(act, context, charge_real_name_cfg, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The left button continues to pay despite the missing real-name info; the
                        // right button opens the account screen with the same arguments as the
                        // forced real-name dialog.
                        if (baseHintDialog != null) {
                            baseHintDialog.dismiss();
                        }
                        goPay(act, context, payInfo);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (baseHintDialog != null) {
                            baseHintDialog.dismiss();
                        }
                        AccountActivity.startAccountActivity(context, 3, 1, (String) null);
                    }
                });
            }
            if(phoneLimitCfg==0){
                return;
            }
            // 获取充值限制的策略
            JSONObject jsonObject = object.getJSONObject("charge_limit_cfg");
            // type: 0 表示第一次进入 1 表示超过充值限额
            // mode: 0 直接充值 1 充值拦截 2 让用户自己选择
            int type = jsonObject.getInt("type");
            // A mode outside 0 to 2 does nothing: no dialog and no payment.
            limitCfg = jsonObject.getInt("mode");
            // 直接充值
            if (limitCfg == 0) {
                goPay(act, context, payInfo);
            } else if (limitCfg == 1) {
                // 不让充值
                showChargeCheck(act, context, limitCfg, type, null, null);

            } else if (limitCfg == 2) {
                // 出现弹窗提示让用户自己选择是继续充值, 还是先去设置限额
                showChargeCheck(act, context, limitCfg, type, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Left button pays anyway; right button opens the account screen with (3,
                        // 2), the same target the blocking limit dialog uses.
                        if (baseHintDialog != null) {
                            baseHintDialog.dismiss();
                        }
                        goPay(act, context, payInfo);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (baseHintDialog != null) {
                            baseHintDialog.dismiss();
                        }
                        AccountActivity.startAccountActivity(context, 3, 2, (String) null);
                    }
                });


            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * For cfg 1 it builds a single-action dialog that can only lead to the account screen. For cfg
     * 2 it builds a two-button dialog that wires in the caller's listeners. Any other value leaves
     * baseHintDialog null and shows nothing.
     */
    private void showChargeCheckRealName(final Activity act, final Context context, int phoneCfg, View.OnClickListener bottomLeft, View.OnClickListener bottomRight) {
        String content = "根据有关国家政策要求，为保护您的合法权益，游戏充值时需要完善有效身份证的实名制注册，请补充完善您的个人信息。感谢您的配合！";
        if (baseHintDialog != null) {
            baseHintDialog.dismiss();
            baseHintDialog = null;
        }

        if (phoneCfg == 1) {
            // The helper's answer chooses between the two BaseHintDialog constructors; both get
            // the same content.
            if(CommonUtil.needsLegacyHandling(act,context)){
                baseHintDialog = new BaseHintDialog(act, context);
            }else {
                baseHintDialog = new BaseHintDialog(act, context,0);
            }
            baseHintDialog.setTitle("请完善您的个人信息");
            baseHintDialog.setContent(content);
            baseHintDialog.setAction("填写我的实名信息");
            baseHintDialog.setActionClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (baseHintDialog != null) {
                        baseHintDialog.dismiss();
                    }
                    AccountActivity.startAccountActivity(context, 3, 1, (String) null);
                }
            });
            baseHintDialog.show();
        }
        if (phoneCfg == 2) {
            if(CommonUtil.needsLegacyHandling(act,context)){
                baseHintDialog = new BaseHintDialog(act, context);
            }else {
                baseHintDialog = new BaseHintDialog(act, context,0);
            }

            baseHintDialog.setTitle("请完善您的个人信息");
            baseHintDialog.setContent(content);
            baseHintDialog.showBottomAction();
            // The labels are given left then right, matching the listener order passed to
            // setBottomActionClick.
            baseHintDialog.setAction("继续充值", "填写信息");
            baseHintDialog.setBottomActionClick(bottomLeft,bottomRight);
            baseHintDialog.show();
        }
    }

    /**
     * status 1 blocks payment, and status 2 lets the user choose. type 0 means no limit has been
     * set yet, and any other type means the limit was exceeded. The bottom listeners are used only
     * for status 2 with type 0; in every other case there is one action, which opens the account
     * screen with (3, 2).
     */
    private void showChargeCheck(final Activity act, final Context context, int status, int type, View.OnClickListener bottomLeft, View.OnClickListener bottomRight) {
        // 拦截弹窗
        if (baseHintDialog != null) {
            baseHintDialog.dismiss();
            baseHintDialog = null;
        }
        if (status == 1) {
            // 不让充值, 需要先设置每日充值限额
            if(CommonUtil.needsLegacyHandling(act,context)){
                baseHintDialog = new BaseHintDialog(act, context);
            }else {
                baseHintDialog = new BaseHintDialog(act, context,0);
            }
            // The exceeded-limit variant also shows a close image, so the user can leave without
            // adjusting the limit.
            if (type == 0) {
                baseHintDialog.setTitle("请设置每日充值限额");
                baseHintDialog.setContent("根据国家政策要求,游戏账号充值前需对每日充值额度进行限定");
                baseHintDialog.setAction("前往设置限额");
            } else {
                baseHintDialog.setTitle("超过充值限额");
                baseHintDialog.setContent("您的充值总金额已超过您设置的充值限制，建议前往设置中心进行限额修改");
                baseHintDialog.setAction("调整充值限额");
                baseHintDialog.showCloseImage();
            }
            baseHintDialog.setActionClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (baseHintDialog != null) {
                        baseHintDialog.dismiss();
                    }
                    AccountActivity.startAccountActivity(context, 3, 2, (String) null);
                }
            });
            baseHintDialog.show();

        } else if (status == 2) {
            if(CommonUtil.needsLegacyHandling(act,context)){
                baseHintDialog = new BaseHintDialog(act, context);
            }else {
                baseHintDialog = new BaseHintDialog(act, context,0);
            }
            if (type == 0) {
                baseHintDialog.setTitle("请设置每日充值限额");
                baseHintDialog.setContent("根据国家政策要求,游戏账号充值前需对每日充值额度进行限定");
                baseHintDialog.setAction("继续充值", "前往设置");
                baseHintDialog.setBottomActionClick(bottomLeft, bottomRight);
                // showBottomAction is called after the buttons are set here, while the real-name
                // dialog calls it first.
                baseHintDialog.showBottomAction();
            } else {
                baseHintDialog.setTitle("超过充值限额");
                baseHintDialog.setContent("您的充值总金额已超过您设置的充值限制，建议前往设置中心进行限额修改");
                baseHintDialog.setAction("调整限额设置");
                // With status 2 and an exceeded limit the choice buttons are not offered; this
                // dialog matches the blocking one except for the action text.
                baseHintDialog.showCloseImage();
                baseHintDialog.setActionClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (baseHintDialog != null) {
                            baseHintDialog.dismiss();
                        }
                        AccountActivity.startAccountActivity(context, 3, 2, (String) null);
                    }
                });
            }
            baseHintDialog.show();

        }
    }

    private void goPay(final Activity act, Context context, final KkkPayInfo payInfo) {
        // 目前始终走网页支付, 下面的插件充值流程不会执行
        boolean isWebPay = true;
        if (isWebPay) {
            //打开一个WebView
            Intent webIntent = new Intent(context, WebviewPageActivity.class);
            // The pay URL is built by the API client from the full pay info, and the isWebPay
            // extra tells the web page that it is a payment.
            webIntent.putExtra("webview_url", KkkApiClient.getInstance(context).getH5PayUrl(payInfo));
            webIntent.putExtra("isWebPay", true);
            context.startActivity(webIntent);
            return;
        }
        Intent intent = new Intent();

        // The external branch uses an explicit ComponentName; the other branch also records when
        // the charge plugin package is missing, so the plugin screen can react.
        if (isExternalPay) {
            intent.setComponent(new ComponentName(
                    "cn.kkk5.charge.widget", "cn.draritro.sdk.ChargeAcitivity"));
        } else {
            intent.setClassName("cn.kkk5.charge.widget",
                    "cn.draritro.sdk.ChargeAcitivity");
            boolean isPackageExist = CommonUtil.isPackageInstalled(act, "cn.kkk5.charge.widget");
            if (!isPackageExist) {
                intent.putExtra("isPackageInstalled", false);
            }
        }
        //跳转支付，兼容单机只充值
        if(payInfo.getIsOnlyPay()){//单机游戏独立充值，不需要走手游sdk登录流程
            // For standalone payments the role id serves as uid, because there is no SDK session.
            payInfo.setUid(payInfo.getRoleId());
            intent.putExtra("isOnlyCharge",true);
            intent.putExtra("userName",payInfo.getRoleName());
        }else{
            // Without a session, uid keeps whatever payInfo already held, and no userName extra is
            // added.
            if (KkkService.mSession != null) {
                payInfo.setUid(KkkService.mSession.oldId);
                intent.putExtra("userName", KkkService.mSession.userName);
            }
            intent.putExtra("isOnlyCharge",false);
        }
        // Replaces the client secret inside payInfo with its decoded form, so the same object now
        // holds the decoded value.
        payInfo.setClientSecret(CommonUtil.decode(payInfo.getClientSecret()));
        intent.putExtra("from_id", fromId);
        // The host type is the value last stored by setHost; when none was stored, PrefsUtil's
        // default is used.
        int type = PrefsUtil.getInt(mContext, "net_host_type");
        intent.putExtra("net_host_type", type);
        intent.putExtra("game_id", gameId);

        intent.putExtra("uid",payInfo.getUid());
        intent.putExtra("area_id", payInfo.getServerId());// 区服id
        intent.putExtra("area_name", payInfo.getServerName());// 区服名
        intent.putExtra("role_id", payInfo.getRoleId());// 角色id
        intent.putExtra("callback_info", payInfo.getCallbackInfo());// 透传信息

        intent.putExtra("notify_url", payInfo.getCallbackURL());// 支付结果回调接口

        intent.putExtra("timestamp", payInfo.getTimesTamp());// 时间戳
        intent.putExtra("sign", payInfo.getSin());// 签名
        intent.putExtra("fee",payInfo.getAmount());// 充值金额
        intent.putExtra("commonIsLand",isLands);
        // A zero amount adds pay_type=false; any other amount leaves the extra out.
        if(payInfo.getAmount() == 0){
            intent.putExtra("pay_type", false);
        }

        if (isExternalPay) {
            goToChargeActivtity(context,intent);
        }else{
            goChargeApk(context,intent);
        }


    }



    /**
     * Chooses between launching, downloading or extracting the charge plugin. With update info:
     * when the plugin is missing, a remote versionCode above 7 downloads it and anything else
     * extracts the bundled APK. When installed, only a newer remote version triggers the same
     * choice, so remote 9 against installed 8 downloads, and an equal version launches. Without
     * update info: a missing plugin is extracted, and an installed one below 7 is extracted and
     * still launched. The extract branches do not launch anything.
     */
    private void goToChargeActivtity(Context context,Intent intent) {
        InitResult initResult = KkkService.initResult;

        if (initResult!=null&&initResult.chargePlugin!=null&&initResult.chargePlugin.updateEnabled){
            if(!CommonUtil.isPackageInstalled(context, "cn.kkk5.charge.widget")){
                if(initResult.chargePlugin.versionCode>7){
                    downUpdateApk(context,intent,initResult);
                }else {
                    //使用本地内置的充值安装包
                    CommonUtil.extractAssetToCache(mContext, "kkk_sdk_v4.2.4_charge.apk");
                }

            }else{
                int versionCode=CommonUtil.getVersionCode(context, "cn.kkk5.charge.widget");
                if(initResult.chargePlugin.versionCode>versionCode){
                    if(initResult.chargePlugin.versionCode>7){
                        downUpdateApk(context,intent,initResult);
                    }else {
                        //使用本地内置的充值安装包
                        CommonUtil.extractAssetToCache(mContext, "kkk_sdk_v4.2.4_charge.apk");
                    }
                }else{
                    goChargeApk(context,intent);
                }
            }
        }else{
            if(!CommonUtil.isPackageInstalled(context, "cn.kkk5.charge.widget")){
                //使用本地内置的充值安装包
                CommonUtil.extractAssetToCache(context, "kkk_sdk_v4.2.4_charge.apk");
            }else{
                int versionCode=CommonUtil.getVersionCode(context, "cn.kkk5.charge.widget");
                if(versionCode<7){
                    //使用本地内置的充值安装包
                    CommonUtil.extractAssetToCache(context, "kkk_sdk_v4.2.4_charge.apk");
                }
                goChargeApk(context, intent);
            }

        }

    }

    private void goChargeApk(Context context, Intent intent) {
        // Channel extras are added only when init data exists; otherwise the intent carries just
        // the pay fields.
        if(KkkService.initResult!=null){
            intent.putExtra("tips", KkkService.initResult.tips);
            intent.putExtra("charge_chanle", KkkService.initResult.chargeChannel);
            intent.putExtra("charge_Ctype", KkkService.initResult.chargeCtype);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Checking resolveActivity first avoids an ActivityNotFoundException when the plugin is
        // missing and turns that case into a toast.
        if (intent.resolveActivity(context.getPackageManager()) != null){
            context.startActivity(intent);
        }else {
            ToastUtil.show(context,"充值失败, 插件未安装");
        }
    }

    private void downUpdateApk(Context context, Intent intent, InitResult initResult) {
        String network = DeviceInfo.getNetworkType(mContext);
        // For any network type other than "3", nothing is downloaded: an installed plugin is
        // launched, or else the bundled APK is extracted.
        if (!network.equals("3")) {
            if(CommonUtil.isPackageInstalled(mContext, "cn.kkk5.charge.widget")) {
                goChargeApk(context, intent);
            }else{
                //使用本地内置的充值安装包
                CommonUtil.extractAssetToCache(mContext, "kkk_sdk_v4.2.4_charge.apk");
            }
        } else {
            File apkFile;
            // Appends the version name before the extension; fileName "charge.apk" with
            // versionName "2.0" gives "charge_2.0.apk", so each version gets its own file.
            String fileName = initResult.chargePlugin.fileName.replace(".apk", "")+"_"+initResult.chargePlugin.versionName+".apk";
            if (!SdCardUtil.isSdCardMounted()) {
                //下载 data 下
                File baseFile = mContext.getCacheDir();
                if (!baseFile.exists()) {
                    baseFile.mkdirs();
                }
                apkFile = new File(baseFile, fileName);
            } else {
                //下载 sd 下
                File baseDic = mContext.getExternalFilesDir("charge");
                // getExternalFilesDir can return null when external storage is unavailable, so the
                // internal cache dir is used in that case.
                if (baseDic == null) {
                    baseDic = mContext.getCacheDir();
                }
                if (!baseDic.exists() || baseDic.isFile()) {
                    baseDic.mkdirs();
                }
                apkFile = new File(baseDic, fileName);
            }
            // A file that already passes the APK check is installed at once, with no new download.
            if (SdCardUtil.isApkFile(apkFile)) {
                //已下载了 直接安装
                CommonUtil.installApk(mContext, apkFile);
            } else {
                downFile(context,initResult,apkFile);
            }
        }

    }

    private void downFile(final Context context, final InitResult initResult, final File apkFile) {

        // The dialog cannot be cancelled by back press or outside touch; only the download
        // callbacks close it.
        final UpdateDialog updateDialog = new UpdateDialog(context,"新版本更新:"+initResult.chargePlugin.versionName,initResult.chargePlugin.updateContent);
        updateDialog.setCancelable(false);
        updateDialog.setCanceledOnTouchOutside(false);
        updateDialog.show();
        updateDialog.setBtOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateDialog.button.setVisibility(View.GONE);
                updateDialog.progressBar.setVisibility(View.VISIBLE);
                // Downloads into the chosen apkFile; the last constructor argument and download
                // mode 1 are passed as they stand.
                FileDownloader downloader =new FileDownloader(mContext,initResult.chargePlugin.downloadUrl,apkFile,0);
                downloader.setDownloadMode(1);
                downloader.setTitle("3k游戏快捷支付");
                downloader.setListener(new DownloadListener() {
                    @Override
                    public void onError(FileDownloader fileDownloader, int errCode) {
                        // The dialog can't be cancelled by the user and its button is hidden.
                        updateDialog.cancel();
                    }

                    @Override
                    public void onProgress(FileDownloader fileDownloader, long downloaded) {
                        // Progress is read from the downloader; reaching 100 closes the dialog,
                        // but this listener does not start an install.
                        updateDialog.setProgress(fileDownloader.getProgress());
                        if(fileDownloader.getProgress()==100 && updateDialog.isShowing()){
                            updateDialog.cancel();
                        }
                    }
                });
                downloader.start();
            }
        });

    }

    @Override
    public void setDebuggable(boolean isDebug) {
        // Sets the global flag read by DebugLog, so it affects every instance.
        DebugLog.debugEnabled = isDebug;

    }

    @Override
    public void createFloatView(int[] location) {
        // Stores the caller's array itself; only later loginRequest calls use it, and a float ball
        // already started keeps its old position.
        floatLocation = location;
    }

    @Override
    public void controlFlowView(boolean show) {
        if (show) {
            showFloatWindow();
        } else {
            cancelFloatWindow();
        }
    }

    /**
     * The ball is shown only when a user is logged in with a session and the init data allows the
     * float view; otherwise the call does nothing.
     */
    private void showFloatWindow() {
        if (!KkkService.isLogin || KkkService.mSession == null) {
            return;
        }

        if (KkkService.initResult == null || !KkkService.initResult.isFloatViewEnabled()) {
            return;
        }

        FloatBallManager.getInstance().showBall();
    }

    private void cancelFloatWindow() {
        FloatBallManager.getInstance().hideBall();
    }

    @Override
    public void showReLogionView(Context context, LoginCallBack loginCallBack) {

        // Guarded like showloginView, so a second tap, including a broadcast arriving right after
        // a tap, is dropped.
        if (ClickGuard.isFastClick()) {
            return;
        }

        // Hides the ball and clears the session before autoLoadUser runs, so the login screen
        // starts from a logged-out state.
        controlFlowView(false);
        KkkService.isLogin = false;
        KkkService.mSession=null;
        KkkService.autoLoadUser(context);
        KkkService.loginCallBack = loginCallBack;
        // 跳转
        Intent intent = new Intent(context, LoginActivity.class);
        // The type=1 extra opens LoginActivity in its relogin form, unlike loginRequest, which
        // sends no type.
        intent.putExtra("type", 1);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

    }

    @Override
    public void showPersonView(Context context) {
        // Both the flag and the session must be set; either one alone gets the login toast.
        if (KkkService.isLogin && KkkService.mSession != null) {
            AccountActivity.startAccountActivity(context, 3);
        } else {
            ToastUtil.show(context,"请先登录");
        }
    }

    @Override
    public void setHost(Context context,int hostType) {
        // Persists the host type; goPay reads it back under the same key.
        PrefsUtil.putInt(context, "net_host_type", hostType);
    }

    // 单机对外接口 获取 手机号码
    @Override
    public String getUserPhone() {
        // Returns an empty string rather than null when there is no session.
        if(KkkService.mSession!=null){
            return KkkService.mSession.mobile;
        }
        return "";
    }

    @Override
    public void showExitView(Activity act, Context context,final ExitCallBack exitCallback) {

        // The dialog only reports the choice; exiting is left to the callback's owner.
        TipsDialog tipsDialog = DialogUtil.showTipsDialog(act, context,"退出游戏提示","您确认立即退出游戏吗？","立即退出","暂不");
        tipsDialog.setOnConfirmListener(new TipsDialog.TipsActionListener() {

            @Override
            public void onConfirm() {
                // Confirm reports code 0, and close reports code 2.
                exitCallback .onFinish("退出游戏", 0);
            };
        });

        tipsDialog.setOnCloseListener(new TipsDialog.TipsCloseListener() {

            @Override
            public void onClose() {

                exitCallback.onFinish("继续游戏", 2);
            }
        });


    }

    @Override
    public void submitExtendDataRoleLogin(Context context, RoleData roleData) {
        // A null roleData is ignored; otherwise it replaces whatever role data KkkService already
        // held, both here and on role creation.
        if (roleData != null){
            DebugLog.logObject("****角色登录统计**");
            DebugLog.logObject(roleData.toString());
            KkkService.roleData=roleData;
        }

    }

    @Override
    public void sendExtendDataRoleCreate(Context context, RoleData roleData) {
        if (roleData != null){
            DebugLog.logObject("****角色创建统计**");
            DebugLog.logObject(roleData.toString());
            KkkService.roleData=roleData;
        }

    }

    @Override
    public void initPluginInApplication(final Context context) {
        // Set up only when the helper reports a high enough API level; any exception thrown during
        // setup is logged and ignored.
        if(CommonUtil.isAboveApi17()){
            try {
                // 在调用TBS初始化、创建WebView之前进行如下配置
                // 设置 日志 异常捕获客户端
                QbSdk.setTbsLogClient(new TbsLogClient(context) {
                    @Override
                    public void writeLogToDisk() {
                        try {
                            super.writeLogToDisk();
                        } catch (Exception e) {
                            DebugLog.logObject("QbSdk.setTbsLogClient writeLogToDisk() ERROR");
                        }
                    }
                });
                //x5内核初始化接口:
                QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {

                    @Override
                    public void onViewInitFinished(boolean isX5Core) {
                        // x5內核初始化完成的回调，isX5Core 表示 x5 是否初始化成功
                        DebugLog.logObject("X5 onViewInitFinished is " + isX5Core);
                    }

                    @Override
                    public void onCoreInitFinished() {
                        DebugLog.logObject("X5 InitFinished");
                    }
                };
                // The listener only logs download and install events; it does not change any SDK
                // state.
                QbSdk.setTbsListener(new TbsListener() {
                    @Override
                    public void onDownloadFinish(int resultCode) {
                        DebugLog.logObject("X5 onDownloadFinish is "+resultCode);
                    }


                    @Override
                    public void onInstallFinish(int resultCode) {
                        DebugLog.logObject("onInstallFinish is "+resultCode);
                    }

                    /**
                     * 下载进度监听
                     */
                    @Override
                    public void onDownloadProgress(int progress) {
                        DebugLog.logObject("X5 onDownloadProgress:"+progress);
                    }
                });
                QbSdk.initX5Environment(context, cb);
            } catch (Exception e) {
                DebugLog.logObject("QbSdk.initX5Environment(context, cb)  ERROR");
            }
        }

    }

    @Override
    public void setCommon3KSdkCallBack(Common3KCallBack common3KCallBack) {
        // A null callback is ignored, so the previously stored callback stays in place.
        if(common3KCallBack!=null){
            KkkService.commonCallBack=common3KCallBack;
        }
    }

    @Override
    public int getUserAge() {
        // Returns 0 when there is no session, which cannot be told apart from a stored age of 0.
        if (KkkService.mSession != null) {
            return KkkService.mSession.age;
        } else
            return 0;
    }

    @Override
    public boolean isRealName() {
        // Only realNameStatus 1 counts as real-named; no session gives false.
        return KkkService.mSession != null && KkkService.mSession.realNameStatus == 1;
    }

    @Override
    public String getUid() {
        // Returns the session's oldId, the same id goPay uses as uid for logged-in users, or an
        // empty string without a session.
        return KkkService.mSession == null ? "" :KkkService.mSession.oldId;
    }
}
