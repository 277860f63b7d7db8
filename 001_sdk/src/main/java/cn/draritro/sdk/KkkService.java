/*
 * Holds the SDK's process-wide state in static fields (init result, current session, orientation
 * flag, callbacks) and the background jobs that read it. The callback form of getInitData asks the
 * server for init data. On success it marks the SDK initialised, downloads float-ball images,
 * shows the init notice on the main thread, restores the last user and caches the raw response in
 * storage. The two-argument getInitData rebuilds the same state from that cached response when
 * nothing is loaded in memory. Two daemon timers poll red-dot status and send usage logs, and
 * onDestroy cancels both.
 */
package cn.draritro.sdk;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import cn.draritro.sdk.api.ApiCallback;
import cn.draritro.sdk.api.Common3KCallBack;
import cn.draritro.sdk.api.InitCallBack;
import cn.draritro.sdk.api.KkkApiClient;
import cn.draritro.sdk.api.LoginCallBack;
import cn.draritro.sdk.api.RedDotCallBack;
import cn.draritro.sdk.database.SessionStore;
import cn.draritro.sdk.download.FileDownloader;
import cn.draritro.sdk.entry.InitResult;
import cn.draritro.sdk.entry.InitNotice;
import cn.draritro.sdk.entry.RoleData;
import cn.draritro.sdk.entry.Session;
import cn.draritro.sdk.entry.UserInfo;
import cn.draritro.sdk.ui.TipsDialog;
import cn.draritro.sdk.ui.floatview.FloatBallManager;
import cn.draritro.sdk.util.DebugLog;
import cn.draritro.sdk.util.DialogUtil;
import cn.draritro.sdk.util.SdCardUtil;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class KkkService extends Service {

	public KkkService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so this service can be started but not bound.
		return null;
	}

	/**
	 * Becomes true only after a response with code 0 has been parsed, by either getInitData
	 * overload.
	 */
	public static boolean isInit = false;
	public static InitResult initResult;
	/**
	 * Read by LoginActivity to choose landscape or portrait orientation.
	 */
	public static boolean isLand;
	public static LoginCallBack loginCallBack;
	public static boolean isLogin = false;
	public static RoleData roleData;
	/**
	 * Current or restored user session; null means no user is known, which makes redDotUpdate do
	 * nothing.
	 */
	public static Session mSession = null;

	/**
	 * Restores a session only when none is in memory. It tries the SessionStore database first,
	 * then falls back to user info read from storage. In the fallback, the rebuilt session is
	 * written back to the database, so the next restore finds it there. An existing session is
	 * left as it is and only logged.
	 */
	public static void autoLoadUser(Context context) {
		SessionStore sessionStore = SessionStore.getInstance(context);
		if (KkkService.mSession == null) {

			KkkService.mSession = sessionStore.getSession();
			if (KkkService.mSession != null) {

				// The phone-registration flag is taken from stored user info with the same user
				// name; here it can only be set to true, never cleared.
				UserInfo userInfo = SdCardUtil.loadUserInfo(context,
						mSession.userName);
				if (userInfo != null && userInfo.isPhoneReg()) {
					mSession.isPhoneReg = true;
				}
			} else { // 数据库读不到再从sd卡读
				UserInfo userInfo = SdCardUtil.loadUserInfoFromStorage(context);
				if (userInfo != null) {
					KkkService.mSession = new Session();
					KkkService.mSession.userName = userInfo.getUserName();
					KkkService.mSession.password = userInfo.getPassword();
					KkkService.mSession.isPhoneReg = userInfo.isPhoneReg();
					KkkService.mSession.mobile = userInfo.getPhone();
					sessionStore.saveSession(KkkService.mSession); // 添加到数据库中
				}
			}
		}else{
			DebugLog.logObject("init no user");
		}
		
	}

	/**
	 * With showResult true, the callback reports 0 or 1 once the response arrives. With it false,
	 * success is reported immediately after the request is issued, and a later failure is neither
	 * reported nor logged.
	 */
	protected static void getInitData(final Activity activity, boolean showResult, final Context context, String fromId, String gameId, final InitCallBack callback) {
		KkkApiClient.getInstance(context).init(fromId, gameId, new ApiCallback() {

			@Override
			public void onResult(String body) {
				initResult = InitResult.parse(body);
				// Code 0 means success; a null parse result counts as a failure.
				if (initResult != null && initResult.getCode() == 0) {
					isInit = true;
					if (showResult) {
						callback.callback(0, "初始化成功");
					}
					downloadFloatImages(context);
					// The notice opens dialogs, so it is posted to the main looper instead of
					// running on the thread that delivers onResult.
					new Handler(Looper.getMainLooper()).post(new Runnable() {

						@Override
						public void run() {
							showInitNotice(activity, context, initResult.getNotice());
						}
					});
					autoLoadUser(context);
					
					
					// This cached body is what the two-argument getInitData re-parses when
					// initResult is still null.
					SdCardUtil.saveInitData(context, body);
				} else {
					if (showResult) {
						DebugLog.logObject(initResult == null ? "网络异常, 初始化失败" : "初始化失败, " + initResult.getMessage());
						callback.callback(1, "初始化失败");
					}
				}
			}
		});
		if(!showResult){
			callback.callback(0, "初始化成功");
		}
	}

	/**
	 * Entries use cache slots starting at 1, and slot 0 holds the ad background image. For a list
	 * of two entries, slots 1 and 2 each get a normal and a selected image. Any cache file that
	 * already exists is skipped rather than downloaded again.
	 */
	protected static void downloadFloatImages(Context context) {

		if (initResult != null && initResult.getEntryList() != null) {

			for (int i = 1; i <= initResult.getEntryList().size(); i++) {

				String normal_url = initResult.getEntryList().get(i - 1).getImageUrl();
				String select_url = initResult.getEntryList().get(i - 1).getClickImageUrl();

				// 下载常态图标
				File cacheFile = SdCardUtil.getCacheFile(i, normal_url);
				if (cacheFile != null && !cacheFile.exists()) {
					FileDownloader fileDownloader = new FileDownloader(context,
							normal_url, cacheFile, 0);
					fileDownloader.start();
				}

				// 下载选中图标
				cacheFile = SdCardUtil.getCacheFile(i, select_url);
				if (cacheFile != null && !cacheFile.exists()) {
					FileDownloader fileDownloader = new FileDownloader(context,
							select_url, cacheFile, 0);
					fileDownloader.start();
				}

			}
		}
		// 下载图标背景图片
		if (initResult.getAdInfo() == null) {
			return;
		}
		// The background image is only fetched when ad info is present.
		String fBg_url = initResult.getAdInfo().getImageUrl();
		File cacheFile = SdCardUtil.getCacheFile(0, fBg_url);
		if (cacheFile != null && !cacheFile.exists()) {
			FileDownloader fileDownloader = new FileDownloader(context,
					fBg_url, cacheFile, 0);
			fileDownloader.start();
		}
	}

	/**
	 * Returns the in-memory result if there is one. Otherwise it parses the body saved by the
	 * callback overload and, if its code is 0, repeats the same success steps (images, notice,
	 * user restore) on the caller's thread. It returns null when no usable cached data exists. The
	 * class-level lock keeps two callers from rebuilding at once.
	 */
	public static synchronized InitResult getInitData(Activity activity,Context context) {
		if (initResult == null) {
			String body = SdCardUtil.readInitData(context);
			initResult = InitResult.parse(body);
			if (initResult != null && initResult.getCode() == 0) {
				isInit = true;
				downloadFloatImages(context);
				showInitNotice(activity, context, initResult.getNotice());
				autoLoadUser(context);
				return initResult;
			} else {
				return null;
			}

		}
		return initResult;
	}

	/**
	 * Logs a display event (first argument 0), then picks the HTML content for the current
	 * orientation. Non-empty HTML is shown as an HTML notice. Otherwise a plain tips dialog is
	 * shown, whose button text depends on whether a detail URL exists.
	 */
	private static void showInitNotice(Activity activity, final Context context, final InitNotice notice) {
		if (notice == null) {
			return;
		}
		KkkApiClient.getInstance(context).sendNoticeLog(0, notice.getNoticeId(), 0);
		String htmlContent;
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) { // 判断是否是竖屏
			htmlContent = notice.getPortraitContent();
		} else {
			htmlContent = notice.getLandscapeContent();
		}
		if (!TextUtils.isEmpty(htmlContent)) { // 自定义公告内容

			DialogUtil.showHtmlNotice(activity, context, htmlContent, notice.getDetailUrl(), notice.getTitle());
		} else { // 默认公告内容
			String cancelText = "";
			final boolean hasDetail;
			if (!TextUtils.isEmpty(notice.getDetailUrl())) { // 有公告详情
				hasDetail = true;
				cancelText = "查看详情";
			} else {
				hasDetail = false;
				cancelText = "好的, 我知道了";
			}
			DialogUtil.showTipsDialog(activity, context, notice.getTitle(), notice.getContent(), cancelText)
					.setOnConfirmListener(new TipsDialog.TipsActionListener() {
						@Override
						public void onConfirm() { // 查看详情点击回调
							// A tap sends event 1 and opens the detail URL. Open type "1" uses the
							// system ACTION_VIEW handler; any other value uses
							// WebviewPageActivity. Without a detail URL, the tap logs and opens
							// nothing.
							if (hasDetail) {
								KkkApiClient.getInstance(context).sendNoticeLog(1, notice.getNoticeId(), 0);
								if ("1".equals(notice.getOpenType())) {
									context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(notice.getDetailUrl())));
								} else {
									Intent intent = new Intent(context, WebviewPageActivity.class);
									intent.putExtra("webview_url", notice.getDetailUrl());
									intent.putExtra("flag", 1);
									context.startActivity(intent);
								}

							}
						}
					});
		}
	}

	public static Common3KCallBack commonCallBack;
	@Override
	public void onCreate() {
		super.onCreate();
		
	}
	
	@Override
	public void onDestroy() {
		// Passing false leaves the foreground notification in place while dropping foreground
		// state.
		stopForeground(false);
		DebugLog.logObject("KKKService onDestroy");
		stopRedDotTask();
		stopLoggerTask();
		super.onDestroy();
	}

	private static Timer redDotTimer;

	/**
	 * Only one timer exists at a time; calls while it runs are ignored. The task runs at once,
	 * then every 600000 ms (10 minutes), on a daemon thread.
	 */
	public static void startRedDotTask(Context context) {
		if (redDotTimer == null) {
			RedDotTask redDotTask = new RedDotTask(context);// 新建一个任务
			redDotTimer = new Timer(true);
			redDotTimer.schedule(redDotTask, 0, 600000);
		}
	}

	/**
	 * Clearing the static field lets a later startRedDotTask create a new timer.
	 */
	public void stopRedDotTask() {
		if (redDotTimer != null) {
			redDotTimer.cancel();
			redDotTimer = null;
		}
	}

	private static class RedDotTask extends TimerTask {
		private Context context;

		public RedDotTask(Context context) {
			this.context = context;
		}

		@Override
		public void run() {
			redDotUpdate(context);
		}
	}

	public static void redDotUpdate(Context context) {
		if (KkkService.mSession == null) {
			return;
		}
		KkkApiClient.getInstance(context).fetchRedDotUpdate(context,
				new RedDotCallBack() {

					@Override
					public void onRedDotResult(boolean lottery, boolean welfare) {
						if (lottery || welfare) {
							DebugLog.logObject("检测到红点需要更新");
							FloatBallManager.getInstance().showRedDots(lottery, welfare);
						} else {
							DebugLog.logObject("红点无需更新");
						}
					}
				});
	}

	private static Timer loggerTimer;

	public static void startLoggerTask(Context context) {
		if (loggerTimer == null) {
			LoggerTask loggerTask = new LoggerTask(context);// 新建一个任务
			loggerTimer = new Timer(true);
			// 3 * 60 * 1000 = 180000 ms, so logs are sent immediately and then every three
			// minutes.
			loggerTimer.schedule(loggerTask, 0, 3 * 60 * 1000);
		}
	}

	public void stopLoggerTask() {
		if (loggerTimer != null) {
			loggerTimer.cancel();
			loggerTimer = null;
		}
	}

	private static class LoggerTask extends TimerTask {
		private Context context;

		public LoggerTask(Context context) {
			this.context = context;
		}

		/**
		 * Each tick sends three logs in a fixed order: buoy, registration step, menu.
		 */
		@Override
		public void run() {
			KkkApiClient.getInstance(context).sendBuoyLog();
			KkkApiClient.getInstance(context).sendRegStepLog();
			KkkApiClient.getInstance(context).sendMenuLog();
		}
	}
}
