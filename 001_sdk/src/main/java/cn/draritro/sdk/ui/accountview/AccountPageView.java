/*
 * Builds the account page inside AccountActivity: a header with the user's name and ID, an
 * optional scrolling notice banner, and a vertical menu built from a fixed list of MenuItem
 * entries. Construction runs initView, which resolves every layout, id, drawable and color by name
 * through getIdentifier, fills menuItems, adds one row plus dividers per item, and then calls
 * refreshView so the phone and email rows match the current user. Row taps go through
 * ItemClickListener keyed by itemId, and the notice banner routes through the open* methods. Most
 * of these set the activity title, hide its bottom bar and push a cached subview onto the
 * activity's view stack; the others start WebviewPageActivity or another activity.
 */
package cn.draritro.sdk.ui.accountview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.draritro.sdk.AccountActivity;
import cn.draritro.sdk.KkkService;
import cn.draritro.sdk.WebviewPageActivity;
import cn.draritro.sdk.ui.AlwaysMarqueeTextView;
import cn.draritro.sdk.ui.BaseAccountView;
import cn.draritro.sdk.ui.BaseHintDialog;
import cn.draritro.sdk.ui.BindEmailView;
import cn.draritro.sdk.ui.BindPhoneView;
import cn.draritro.sdk.ui.LoginDeviceView;
import cn.draritro.sdk.ui.NoticeView;
import cn.draritro.sdk.ui.PasswordAmendView;
import cn.draritro.sdk.ui.RechargeLimitView;
import cn.draritro.sdk.ui.UserInfoUpdateView;
import cn.draritro.sdk.util.PrefsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的账号信息页
 *
 */
public class AccountPageView extends BaseAccountView implements OnClickListener {
	/**
	 * Set first in initView; its user field supplies every name, ID, mobile, email and limit check
	 * on this page.
	 */
	private AccountActivity activity;
	private LinearLayout itemLayout;
	/**
	 * Filled by initMenuItems and left null when the activity has no user; refreshView rewrites
	 * titles in this list, so the titles are live state rather than constants.
	 */
	List<MenuItem> menuItems = null;
	/**
	 * Maps itemId to the row's name TextView so refreshView can relabel a row directly; both
	 * header items use itemId -1, so the later "设置" row replaces the "账号安全" entry.
	 */
	private Map<Integer, TextView> itemTextViews = new HashMap<Integer, TextView>();

	private LinearLayout noticeLayout;
	private AlwaysMarqueeTextView noticeText;
	private ImageView noticeClose;
	
	private TextView userInfoButton;
	public UserInfoUpdateView userInfoUpdateView;
	public RechargeLimitView rechargeLimitView;
	private PasswordAmendView passwordAmendView;// 修改密码页面
	private BindPhoneView bindPhoneView;// 绑定手机
	public BindEmailView bindEmailView;// 绑定邮箱页面
	/**
	 * Set to true on every row tap and never cleared in this class.
	 */
	public boolean itemClicked;
	/**
	 * Becomes true the first time getBindEmailView builds the email subview.
	 */
	public boolean emailCreated;
	private NoticeView noticeView;// 通知页面
	private LoginDeviceView loginDeviceView;// 登录设备页面
	/**
	 * Holds the latest switch-account dialog; both button listeners read this field to dismiss it.
	 */
	private BaseHintDialog switchDialog;
	
	public AccountPageView(Context context) {
		super(context);
		initView(context);
	}

	public AccountPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public AccountPageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	/**
	 * Order matters: activity must be set before the header reads activity.user, menuItems must
	 * exist before the row loop, and refreshView runs last because it needs itemTextViews filled
	 * by that loop.
	 */
	private void initView(Context context) {
		activity = getAccountActivity();
		// Inflating with this as the root attaches the layout to this view, so the findViewById
		// calls below search it.
		LayoutInflater.from(context).inflate(getResources()
				.getIdentifier("kkk_account_page", "layout",
						context.getPackageName()), this);
		itemLayout = (LinearLayout) findViewById(getResources().getIdentifier(
				"kkk_item_layout", "id", context.getPackageName()));
		noticeLayout = (LinearLayout) findViewById(getResources().getIdentifier(
				"rl_notice", "id", context.getPackageName()));
		noticeText = (AlwaysMarqueeTextView) findViewById(getResources().getIdentifier(
				"tv_notice", "id", context.getPackageName()));
		noticeClose = (ImageView) findViewById(getResources().getIdentifier(
				"iv_notice_close", "id", context.getPackageName()));
		userInfoButton = (TextView) findViewById(getResources().getIdentifier(
				"kkk_user_info_update", "id", context.getPackageName()));
		TextView kkkAccount = (TextView) findViewById(getResources().getIdentifier(
				"kkk_tv_3k_account", "id", context.getPackageName()));
		TextView kkkId = (TextView) findViewById(getResources().getIdentifier(
				"kkk_tv_3k_id", "id", context.getPackageName()));
		userInfoButton.setOnClickListener(this);
		kkkAccount.setText("3k账号:" + activity.user.getUserName());
		kkkId.setText("ID:" + activity.user.getUserId() + "");

		// 设置notice
		initNotice();
		initMenuItems();
		// Each item adds a row and a 1-pixel divider; "切换账号" and "登录设备" also add a 41-pixel band
		// plus another divider to split the menu into groups. For 11 items that gives 11 rows, 11
		// dividers and two band-and-divider pairs, 26 children in total.
		for (int i = 0; i < menuItems.size(); i++) {
			MenuItem item = menuItems.get(i);
			// Inflated without a parent; the row gets its layout params only when it is added to
			// itemLayout below.
			View itemView = LayoutInflater.from(context).inflate(getResources()
					.getIdentifier("kkk_account_page_item", "layout",
							context.getPackageName()), null);
			TextView itemName = (TextView) itemView.findViewById(getResources()
					.getIdentifier("kkk_tv_item_name", "id", context.getPackageName()));
			ImageView icon = (ImageView) itemView.findViewById(getResources()
					.getIdentifier("kkk_icon", "id", context.getPackageName()));
			ImageView goto_button = (ImageView) itemView.findViewById(getResources()
					.getIdentifier("kkk_imageView5", "id", context.getPackageName()));

			// Only a non-empty iconName sets an image; null or an empty name leaves the row
			// layout's default icon.
			if (item.iconName != null && !item.iconName.equals("")) {
				icon.setImageResource(getResources().getIdentifier(item.iconName,
						"drawable", context.getPackageName()));
			}
			itemTextViews.put(item.itemId, itemName);
			itemName.setText(item.title);
			itemView.setTag(i);
			itemView.setOnClickListener(new ItemClickListener(item.itemId));
			// Applies to the two header items. They lose the arrow, the click listener set just
			// above, and the row background, so they read as section titles.
			if (!item.clickable) {
				goto_button.setVisibility(View.GONE);
				itemView.setOnClickListener(null);
				itemView.setBackgroundColor(Color.TRANSPARENT);
			}
			if (item.iconName == null) {
				itemName.setTextSize(14.5f);
			} else {
				itemName.setTextSize(14.5f);
			}
			// The two header titles are matched by text, so renaming them in initMenuItems drops
			// the bold style.
			if (item.title.equals("账号安全") || item.title.equals("设置")) {
				itemName.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			}
			itemLayout.addView(itemView);

			// Resolved once for each item; the same color is reused for the extra divider in the
			// grouping branch below.
			int line_color = getContext().getResources().getColor(
					getResources().getIdentifier("kkk_line", "color",
							getContext().getPackageName()));
			View divider = new View(context);
			divider.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, 1));
			divider.setBackgroundColor(line_color);
			itemLayout.addView(divider);

			// 充值限额状态为0时隐藏充值限额
			if (item.title.equals("充值限额") && activity.user.getChargeLimitViewCfg() == 0) {
				// Both the row and its divider are hidden so no stray line remains; the item stays
				// in menuItems and itemTextViews.
				itemView.setVisibility(View.GONE);
				divider.setVisibility(View.GONE);
			}
			// Matched by title, so these two items close a group with a background-colored band.
			if (item.title.equals("切换账号") || item.title.equals("登录设备")) {
				int divider_color = getContext().getResources().getColor(
						getResources().getIdentifier("kkk_bg_color",
								"color", getContext().getPackageName()));
				View seperater = new View(context);
				seperater.setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, 41));
				seperater.setBackgroundColor(divider_color);
				itemLayout.addView(seperater);
				divider = new View(context);
				divider.setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, 1));
				divider.setBackgroundColor(line_color);
				itemLayout.addView(divider);
			}
		}
		refreshView();
	}

	/**
	 * Shows the banner only when the init result has a notice and PrefsUtil reports it as shown
	 * for this user ID. Closing it stores false for that ID, so later builds of this page take the
	 * else branch for that user while the stored flag stays false.
	 */
	private void initNotice() {
		if (KkkService.initResult.notice != null && PrefsUtil.isNoticeShown(activity, activity.user.getUserId())) {
			noticeLayout.setVisibility(View.VISIBLE);
			noticeText.setText(KkkService.initResult.noticeContent);
			noticeText.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A null target does nothing. Type 1 maps keywords to SDK pages ("hot",
					// "package" and "gonglue" switch activity pages 0, 1 and 2), and unknown
					// keywords do nothing. Type 2 treats the target as a URL: open mode 0 loads it
					// in WebviewPageActivity with flag 1, and any other mode hands it to
					// ACTION_VIEW.
					if (KkkService.initResult.noticeTarget == null) return;
					if (KkkService.initResult.noticeType == 0) {
					} else if (KkkService.initResult.noticeType == 1) {
						if (KkkService.initResult.noticeTarget.equals("editpass")) {
							openPasswordAmend();
						} else if (KkkService.initResult.noticeTarget.equals("bindphone")) {
							openBindPhone();
						} else if (KkkService.initResult.noticeTarget.equals("bindemail")) {
							openBindEmail();
						} else if (KkkService.initResult.noticeTarget.equals("realname")) {
							openRealNameWebview(null);
						} else if (KkkService.initResult.noticeTarget.equals("custom")) {
							openCustomWebview();
						} else if (KkkService.initResult.noticeTarget.equals("chargelimit")) {
							openRechargeLimit();
						} else if (KkkService.initResult.noticeTarget.equals("hot")) {
							activity.changePage(0);
						} else if (KkkService.initResult.noticeTarget.equals("package")) {
							activity.changePage(1);
						} else if (KkkService.initResult.noticeTarget.equals("gonglue")) {
							activity.changePage(2);
						}
					} else if (KkkService.initResult.noticeType == 2) {
						if (KkkService.initResult.noticeOpenMode == 0) {
							Intent intent = new Intent(activity
									, WebviewPageActivity.class);
							intent.putExtra("webview_url",
									KkkService.initResult.noticeTarget);
							intent.putExtra("flag", 1);
							// Lets the webview activity start in its own task.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							activity.startActivity(intent);
						} else {
							Intent it =new Intent();  
							it.setAction(Intent.ACTION_VIEW);
							it.setData(Uri.parse(KkkService.initResult.noticeTarget));  
							activity.startActivity(it);
						}
					}
				}
			});
			
			noticeClose.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					noticeLayout.setVisibility(View.GONE);
					// The flag is stored per user ID, so closing the banner affects only the
					// current account.
					PrefsUtil.setNoticeShown(activity, activity.user.getUserId(), false);
				}
			});
		} else {
			noticeLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Swaps the phone and email rows between bind and unbind wording; TextUtils.isEmpty treats
	 * null and "" alike. Each loop matches only the wording it replaces, so repeated calls are
	 * harmless. Example: the email is empty and the row reads "解绑邮箱", so it becomes "绑定邮箱"; a row
	 * already reading "绑定邮箱" is left alone.
	 */
	@Override
	public void refreshView() {
		// refresh手机邮箱菜单
		if (TextUtils.isEmpty(activity.user.getMobile())) {
			for (int i = 0; i < menuItems.size(); i++) {
				if (menuItems.get(i).title.equals("解绑手机")) {
					menuItems.get(i).title = "绑定手机";
					// The title is changed in both the model and the TextView, so the next call
					// compares against the new wording.
					itemTextViews.get(menuItems.get(i).itemId).setText(menuItems.get(i).title);
				}
			}
		} else {
			for (int i = 0; i < menuItems.size(); i++) {
				if (menuItems.get(i).title.equals("绑定手机")) {
					menuItems.get(i).title = "解绑手机";
					itemTextViews.get(menuItems.get(i).itemId).setText(menuItems.get(i).title);
				}
			}
		}
		if (TextUtils.isEmpty(activity.user.getEmail())) {
			for (int i = 0; i < menuItems.size(); i++) {
				if (menuItems.get(i).title.equals("解绑邮箱")) {
					menuItems.get(i).title = "绑定邮箱";
					itemTextViews.get(menuItems.get(i).itemId).setText(menuItems.get(i).title);
				}
			}
		} else {
			for (int i = 0; i < menuItems.size(); i++) {
				if (menuItems.get(i).title.equals("绑定邮箱")) {
					menuItems.get(i).title = "解绑邮箱";
					itemTextViews.get(menuItems.get(i).itemId).setText(menuItems.get(i).title);
				}
			}
		}
	}

	/**
	 * Add order is display order. itemId selects the case in ItemClickListener: 0 password, 1
	 * phone, 2 email, 3 real-name, 4 charge limit, 5 notice, 6 customer service, 7 login devices
	 * and 8 switch account. The value -1 marks headers, which match no case.
	 */
	private void initMenuItems() {
		if (activity.user != null) {
			menuItems = new ArrayList<MenuItem>();
			menuItems.add(new MenuItem("联系客服", "kkk_icon_service",
					6, true));
			menuItems.add(new MenuItem("切换账号", "kkk_icon_switch",
					8, true));
			menuItems.add(new MenuItem("账号安全", "kkk_icon_user", -1, false));
			menuItems.add(new MenuItem("修改密码", null,
					0, true));
			menuItems.add(new MenuItem("绑定手机", null, 1, true));
			menuItems.add(new MenuItem("绑定邮箱", null, 2, true));
			menuItems.add(new MenuItem("实名认证", null,
					3, true));
			menuItems.add(new MenuItem("登录设备", null,
					7, true));
			menuItems.add(new MenuItem("设置", "kkk_icon_setting", -1, false));
			menuItems.add(new MenuItem("提醒通知", null,
					5, true));
			menuItems.add(new MenuItem("充值限额", null,
					4, true));
		} else {
			menuItems = null;
		}
	}

	/**
	 * title is mutable because refreshView rewrites it, and initView compares it to choose bold
	 * headers and to hide or separate rows.
	 */
	class MenuItem {
		String title;
		String iconName;
		int itemId;
		boolean clickable;
		public MenuItem(String title, String iconName, int itemId,
				boolean clickable) {
			this.title = title;
			this.iconName = iconName;
			this.itemId = itemId;
			this.clickable = clickable;
		}
	}

	/**
	 * One instance per clickable row, holding that row's itemId from initMenuItems.
	 */
	class ItemClickListener implements OnClickListener {
		int itemId;

		public ItemClickListener(int itemId) {
			this.itemId = itemId;
		}

		@Override
		public void onClick(View v) {
			// 切换账号不隐藏底部栏
			if (itemId != 8) {
				activity.hideBottom();
			}
			// Set before the switch, so it also turns true when a case then does nothing.
			itemClicked = true;
			switch (itemId) {
			case 6:// 联系客服
				// Opens only when there is a session, because openCustomWebview reads
				// mSession.gmUrl. showBottom restores the bar hidden above, since this path leaves
				// for another activity.
				if (KkkService.mSession != null) {
					activity.showBottom();
					openCustomWebview();
				}
				break;
			case 5:// 提醒通知
				activity.setTitle("提醒通知");
				activity.pushView2Stack(getNoticeView());
				break;
			case 1:// 绑定手机
				// The title depends on the mobile number at tap time; the BindPhoneView instance
				// is shared with openBindPhone.
				if (TextUtils.isEmpty(activity.user.getMobile())) {
					activity.setTitle("绑定手机");
				} else {
					activity.setTitle("解绑手机");
				}
				activity.pushView2Stack(getBindPhoneView());
				break;
			case 7:// 登录设备
				activity.setTitle("登录设备");
				activity.pushView2Stack(getLoginDeviceView());
				break;
			case 0:// 修改密码
				activity.setTitle("修改密码");
				activity.pushView2Stack(getPasswordAmendView());
				break;

			case 3:// 实名认证
				// Real-name verification needs a session for realNameUrl, as customer service does.
				// It also leaves for a separate activity, so the bar hidden above is restored.
				if (KkkService.mSession == null) {
					break;
				}
				activity.showBottom();
				Intent intent = new Intent(activity
						, WebviewPageActivity.class);
				intent.putExtra("webview_url", KkkService.mSession.realNameUrl);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
				break;

			case 4:// 充值限额
				activity.setTitle("充值限额");
				activity.pushView2Stack(getRechargeLimitView());
				break;
			case 2:// 绑定邮箱
				activity.setTitle("绑定邮箱");
				activity.pushView2Stack(getBindEmailView());
				break;
			case 8:// 切换账号
				// A new dialog is built on every tap. The first listener only dismisses it. The
				// second also broadcasts the action "cn.draritro.change.user" and finishes
				// AccountActivity.
				switchDialog = new BaseHintDialog(getContext());
		  		switchDialog.setTitle("切换账号提示");
		  		switchDialog.setContent("请确认是否退出当前角色\n使用其他账号登录游戏");
		  		switchDialog.showBottomAction();
		  		switchDialog.setBottomActionClick(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (switchDialog != null && switchDialog.isShowing()) {
							switchDialog.dismiss();
						}
					}
				}, new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (switchDialog != null && switchDialog.isShowing()) {
							switchDialog.dismiss();
						}
						Intent intent = new Intent();
						intent.setAction("cn.draritro.change.user");
						getContext().sendBroadcast(intent);
						activity.finish();
					}
				});
		  		switchDialog.show();
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Reads KkkService.mSession.realNameUrl directly, so a session must exist; the notice path
	 * calls this without the session check that item 3 makes.
	 */
	public void openRealNameWebview(String callback) {
		Intent intent = new Intent(activity, WebviewPageActivity.class);
		intent.putExtra("webview_url", KkkService.mSession.realNameUrl);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}

	/**
	 * Uses the same gate as the hidden row, so a "chargelimit" notice does nothing when the limit
	 * config is 0.
	 */
	public void openRechargeLimit() {
		if (activity.user.getChargeLimitViewCfg() != 0) {
			activity.hideBottom();
			activity.setTitle("充值限额");
			activity.pushView2Stack(getRechargeLimitView());
		}
	}

	/**
	 * Shares the title logic of item 1 but hides the bottom bar after setting the title instead of
	 * before.
	 */
	public void openBindPhone() {
		if (TextUtils.isEmpty(activity.user.getMobile())) {
			activity.setTitle("绑定手机");
		} else {
			activity.setTitle("解绑手机");
		}
		activity.hideBottom();
		activity.pushView2Stack(getBindPhoneView());
	}

	public void openBindEmail() {
		activity.hideBottom();
		activity.setTitle("绑定邮箱");
		activity.pushView2Stack(getBindEmailView());
	}

	public void openPasswordAmend() {
		activity.hideBottom();
		activity.setTitle("修改密码");
		activity.pushView2Stack(getPasswordAmendView());
	}

	/**
	 * Requires a non-null KkkService.mSession for gmUrl; unlike the subview openers, it leaves the
	 * bottom bar unchanged.
	 */
	public void openCustomWebview() {
		Intent intent = new Intent(activity
				, WebviewPageActivity.class);
		intent.putExtra("webview_url", KkkService.mSession.gmUrl);
		intent.putExtra("flag", 1);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}

	/**
	 * userInfoButton is the only view registered with this listener; the other views use
	 * ItemClickListener or anonymous listeners.
	 */
	@Override
	public void onClick(View v) {
		if (v == userInfoButton) {
			activity.setTitle("完善信息");
			activity.pushView2Stack(getUserInfoUpdateView());
			activity.hideBottom();
		}
	}

	/**
	 * The subview getters build each view on first use and return the cached instance afterwards,
	 * so entered form state carries over between visits.
	 */
	private View getPasswordAmendView() {
		if (passwordAmendView == null) {
			passwordAmendView = new PasswordAmendView(getContext());
		}
		return passwordAmendView;
	}

	private View getBindPhoneView() {
		if (bindPhoneView == null) {
			// Unlike the other subviews, this one also receives the AccountActivity.
			bindPhoneView = new BindPhoneView(getContext(), activity);
		}
		return bindPhoneView;
	}

	private View getBindEmailView() {
		if (bindEmailView == null) {
			bindEmailView = new BindEmailView(getContext());
			emailCreated = true;
		}
		return bindEmailView;
	}
	
	private View getNoticeView() {
		if (noticeView == null) {
			noticeView = new NoticeView(getContext());
		}
		return noticeView;
	}

	private View getLoginDeviceView() {
		if (loginDeviceView == null) {
			loginDeviceView = new LoginDeviceView(getContext());
		}
		return loginDeviceView;
	}

	private View getUserInfoUpdateView() {
		if (userInfoUpdateView == null) {
			userInfoUpdateView = new UserInfoUpdateView(getContext());
		}
		return userInfoUpdateView;
	}

	private View getRechargeLimitView() {
		if (rechargeLimitView == null) {
			rechargeLimitView = new RechargeLimitView(getContext());
		}
		// Set on every fetch, including cache hits, whether the view is reached from item 4 or
		// from openRechargeLimit.
		rechargeLimitView.isShowing = true;
		return rechargeLimitView;
	}
}
