/*
 * Shows a gift page. On construction it inflates its layout and starts a background request for
 * the gift list, then fills either a no-data stub or rows of game gifts and other gifts. Tapping a
 * row fills one shared detail view from that gift and pushes it onto the owning AccountActivity's
 * view stack. The detail button either opens the gift's tutorial page or starts a background
 * claim, whose JSON answer is shown in a reused code dialog with a copy-to-clipboard action. The
 * receiving flag allows only one claim at a time, and setActivity must be called before any row or
 * button is tapped.
 */
package cn.draritro.sdk.ui.accountview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.draritro.sdk.AccountActivity;
import cn.draritro.sdk.WebviewPageActivity;
import cn.draritro.sdk.api.ServerApi;
import cn.draritro.sdk.entry.GiftInfo;
import cn.draritro.sdk.ui.BaseAccountView;
import cn.draritro.sdk.ui.GiftDialog;
import cn.draritro.sdk.util.DebugLog;
import cn.draritro.sdk.util.ToastUtil;

import org.json.JSONObject;

public class GiftPageView extends BaseAccountView {

	/**
	 * Kept from initView and reused by showGifts to inflate each row.
	 */
	LayoutInflater inflater;

	public View rootView;

	/**
	 * Holds the object last passed to showGifts; its gameGifts and otherGifts lists supply the
	 * rows.
	 */
	GiftInfo giftInfo = null;// 游戏礼包集合

	public LinearLayout gameGiftLayout; // 游戏礼包布局

	public LinearLayout otherGiftLayout; // 其他礼包布局

	public LinearLayout otherGiftContentLayout; // 其他礼包具体内容布局

	private LoadGiftsTask loadTask;

	AccountActivity activity;

	private GiftDialog giftDialog;

	/**
	 * Built once by buildDetailView and reused for every gift, so the child views, drawables and
	 * colors below are cached along with it.
	 */
	public View detailView; // 礼包详情页面

	ViewStub viewStub;

	public Button getGiftButton;

	private TextView giftNameView, giftNumberView, giftContentView, giftMoneyView, exchangeContentView, exchangeTimeView;

	private TextView giftStateView, leftTimeView;

	private Drawable stateOnDrawable, stateOffDrawable, buttonDrawable, buttonOffDrawable;

	private int stateOnColor, stateOffColor;

	/**
	 * True from the moment a claim task starts until its onPostExecute finishes. It is shared by
	 * every gift, so while it is set a claim on any gift is refused.
	 */
	boolean receiving;

	public GiftPageView(Context context) {
		super(context);
		initView(context);

	}

	public GiftPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public GiftPageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	/**
	 * All three constructors route here. The layout is looked up by name at runtime and attached
	 * directly to this view, and the list load starts at once, so rows are added asynchronously
	 * after construction.
	 */
	private void initView(Context context) {
		inflater = LayoutInflater.from(context);
		this.rootView = inflater.inflate(getResources().getIdentifier("kkk_gifts", "layout", context.getPackageName()), this);
		loadGiftList();
	}

	/**
	 * A ViewStub can be inflated only once and is replaced in the hierarchy. This method and
	 * showGifts therefore rely on running at most once per view, which the single load started in
	 * initView provides.
	 */
	private void showNoData(Context context) {
		viewStub = (ViewStub) findViewById(getResources().getIdentifier("viewstub_no_data", "id", context.getPackageName()));
		viewStub.inflate();
	}

	private void showGifts(Context context, GiftInfo info) {
		this.giftInfo = info;
		viewStub = (ViewStub) findViewById(getResources().getIdentifier("viewstub_data", "id", context.getPackageName()));
		viewStub.inflate();

		gameGiftLayout = (LinearLayout) rootView.findViewById(getResources().getIdentifier("kkk_ll_game_gift", "id", context.getPackageName()));
		otherGiftLayout = (LinearLayout) rootView.findViewById(getResources().getIdentifier("kkk_ll_other_gift", "id", context.getPackageName()));// 其他礼包布局
		otherGiftContentLayout = (LinearLayout) rootView.findViewById(getResources().getIdentifier("kkk_ll_other_gift_content", "id", context.getPackageName()));// 其他礼包具体内容布局

		// The null check sits in the loop condition, so a null gameGifts list simply adds no rows.
		for (int i = 0; this.giftInfo.gameGifts != null && i < this.giftInfo.gameGifts.size(); i++) {
			GiftInfo gift = this.giftInfo.gameGifts.get(i);
			View subGiftItem = inflater.inflate(getResources().getIdentifier("kkk_gifts_game_item", "layout", context.getPackageName()), null);
			subGiftItem.setOnClickListener(new ItemClickListener(gift));

			TextView giftNameView = (TextView) subGiftItem.findViewById(getResources().getIdentifier("kkk_gift_name", "id", context.getPackageName()));
			TextView giftDetailView = (TextView) subGiftItem.findViewById(getResources().getIdentifier("kkk_gift_detail", "id", context.getPackageName()));
			TextView nextView = (TextView) subGiftItem.findViewById(getResources().getIdentifier("kkk_tv_next", "id", context.getPackageName()));

			giftNameView.setText(gift.name);
			// Descriptions longer than 12 characters are cut to their first 11 plus an ellipsis.
			// For example, a 15-character text becomes 11 characters followed by "...", 14 in all.
			// A text of exactly 12 characters stays whole.
			String detail = new String(gift.content);
			if (detail.length() > 12) {
				detail = detail.substring(0, 11);
				detail += "...";
			}

			giftDetailView.setText(detail);

			// Game rows show the remaining count in this text slot. The other-gift rows below
			// leave it unset and show an arrow image instead.
			nextView.setText("剩余" + gift.remainCount + "个");

			gameGiftLayout.addView(subGiftItem);
			// 最后一个分割线不显示

			if (i == this.giftInfo.gameGifts.size() - 1) {
				// Only the last game row loses its divider. The line is made transparent rather
				// than hidden, so it still takes up its space.
				subGiftItem.findViewById(getResources().getIdentifier("kkk_line", "id", context.getPackageName())).setBackgroundColor(Color.TRANSPARENT);
			}

		}

		// An absent or empty other list hides the whole other-gift section.
		if (this.giftInfo.otherGifts == null || this.giftInfo.otherGifts.isEmpty()) {
			otherGiftLayout.setVisibility(View.GONE);
		} else {
			for (int j = 0; j < this.giftInfo.otherGifts.size(); j++) {
				GiftInfo otherGift = this.giftInfo.otherGifts.get(j);
				View otherItem = inflater.inflate(getResources().getIdentifier("kkk_gifts_game_item", "layout", context.getPackageName()), null);
				otherItem.setOnClickListener(new ItemClickListener(otherGift));

				TextView otherNameView = (TextView) otherItem.findViewById(getResources().getIdentifier("kkk_gift_name", "id", context.getPackageName()));
				TextView otherDetailView = (TextView) otherItem.findViewById(getResources().getIdentifier("kkk_gift_detail", "id", context.getPackageName()));
				ImageView otherNextView = (ImageView) otherItem.findViewById(getResources().getIdentifier("kkk_iv_next", "id", context.getPackageName()));
				otherNextView.setVisibility(View.VISIBLE);

				otherNameView.setText(otherGift.name);

				String otherDetail = new String(otherGift.content);
				if (otherDetail.length() > 12) {
					otherDetail = otherDetail.substring(0, 11);
					otherDetail += "...";
				}
				otherDetailView.setText(otherDetail);
				otherGiftContentLayout.addView(otherItem);

				// 第6个的分割线消失
				if (j == 5) {
					// Only the sixth other row (index 5) loses its divider. Rows after it keep
					// theirs, and when there are fewer than six rows no divider is cleared.
					otherItem.findViewById(getResources().getIdentifier("kkk_line", "id", context.getPackageName())).setBackgroundColor(Color.TRANSPARENT);
				}
			}

		}
	}

	/**
	 * Fills the shared detail view for one gift and returns it. The first call inflates the layout
	 * and caches every child view, drawable and color. Later calls only rewrite them, so every
	 * text is reset and each branch below sets both the visible and the hidden states, clearing
	 * whatever the previous gift left behind.
	 */
	public View buildDetailView(GiftInfo info) {
		if (detailView == null) {
			detailView = LayoutInflater.from(getContext()).inflate(getResources().getIdentifier("kkk_gifts_detail", "layout", getContext().getPackageName()), null);

			getGiftButton = (Button) detailView.findViewById(getResources().getIdentifier("kkk_btn_get_gift", "id", getContext().getPackageName()));

			// 礼包名字的id 控件

			giftNameView = (TextView) detailView.findViewById(getResources().getIdentifier("kkk_gift_name", "id", getContext().getPackageName()));
			leftTimeView = (TextView) detailView.findViewById(getResources().getIdentifier("kkk_beleft_time", "id", getContext().getPackageName()));
			giftNumberView = (TextView) detailView.findViewById(getResources().getIdentifier("kkk_gift_number", "id", getContext().getPackageName()));
			giftContentView = (TextView) detailView.findViewById(getResources().getIdentifier("kkk_hint_gift_content", "id", getContext().getPackageName()));
			giftMoneyView = (TextView) detailView.findViewById(getResources().getIdentifier("kkk_hint_gift_content_money", "id", getContext().getPackageName()));
			exchangeContentView = (TextView) detailView.findViewById(getResources().getIdentifier("kkk_hint_gift_duihuan_content", "id", getContext().getPackageName()));
			exchangeTimeView = (TextView) detailView.findViewById(getResources().getIdentifier("kkk_hint_gift_duihuan_time", "id", getContext().getPackageName()));
			giftStateView = (TextView) detailView.findViewById(getResources().getIdentifier("kkk_gift_state", "id", getContext().getPackageName()));

			stateOnDrawable = getContext().getResources().getDrawable(getResources().getIdentifier("kkk_gift_game_detail_state", "drawable", getContext().getPackageName()));
			stateOffDrawable = getContext().getResources().getDrawable(getResources().getIdentifier("kkk_gift_game_detail_state_off", "drawable", getContext().getPackageName()));
			buttonDrawable = getContext().getResources().getDrawable(getResources().getIdentifier("kkk_base_btn_selector", "drawable", getContext().getPackageName()));
			buttonOffDrawable = getContext().getResources().getDrawable(getResources().getIdentifier("kkk_gift_game_detail_button_off", "drawable", getContext().getPackageName()));
			stateOnColor = getContext().getResources().getColor(getResources().getIdentifier("kkk_gonelue_nav", "color", getContext().getPackageName()));
			stateOffColor = getContext().getResources().getColor(getResources().getIdentifier("kkk_gift_state_off", "color", getContext().getPackageName()));

		}

		giftNameView.setText(info.name);
		leftTimeView.setText(info.startTime + "至" + info.endTime);
		giftNumberView.setText("剩余数量：" + info.remainCount);
		giftContentView.setText(info.content);
		giftMoneyView.setText(info.value + "元");
		exchangeContentView.setText(info.exchangeContent);
		exchangeTimeView.setText(info.endTime);

		// A gift with a tutorial URL has no state badge and no exchange section, so those rows and
		// their dividers are hidden.
		if (!TextUtils.isEmpty(info.tutorialUrl)) {
			giftStateView.setVisibility(View.GONE);

			// 兑换内容 消失
			detailView.findViewById(getResources().getIdentifier("kkk_rl_gift_duihuan", "id", getContext().getPackageName())).setVisibility(View.GONE);
			detailView.findViewById(getResources().getIdentifier("kkk_line6", "id", getContext().getPackageName())).setVisibility(View.GONE);
			// 结束时间分割线 消失
			detailView.findViewById(getResources().getIdentifier("kkk_line5", "id", getContext().getPackageName())).setVisibility(View.GONE);

		} else {
			giftStateView.setVisibility(View.VISIBLE);
			// 兑换内容重现
			detailView.findViewById(getResources().getIdentifier("kkk_rl_gift_duihuan", "id", getContext().getPackageName())).setVisibility(View.VISIBLE);
			detailView.findViewById(getResources().getIdentifier("kkk_line6", "id", getContext().getPackageName())).setVisibility(View.VISIBLE);
			// 有结束时间 分割线重现
			detailView.findViewById(getResources().getIdentifier("kkk_line5", "id", getContext().getPackageName())).setVisibility(View.VISIBLE);
		}

		// 显示跳转教程
		if (!TextUtils.isEmpty(info.tutorialUrl)) {
			getGiftButton.setText("领取社区礼包教程");

			getGiftButton.setBackgroundDrawable(buttonDrawable);
			getGiftButton.setTextColor(Color.WHITE);
			getGiftButton.setEnabled(true);

		} else {
			// Either no stock left or a status of 0 counts as ended, and the button is disabled.
			// For example, remainCount 3 with status 0 is still shown as finished.
			if (info.remainCount <= 0 || info.status == 0) {
				// 礼包发放完了
				giftStateView.setText("礼包发放结束");
				giftStateView.setTextColor(stateOffColor);
				giftStateView.setBackgroundDrawable(stateOffDrawable);
				getGiftButton.setText("抱歉，您来晚了，礼包已发完");
				getGiftButton.setBackgroundDrawable(buttonOffDrawable);
				getGiftButton.setTextColor(Color.WHITE);
				getGiftButton.setEnabled(false);
			} else {
				giftStateView.setText("目前可领取");
				giftStateView.setTextColor(stateOnColor);
				giftStateView.setBackgroundDrawable(stateOnDrawable);
				getGiftButton.setText("一键领取礼包");
				getGiftButton.setBackgroundDrawable(buttonDrawable);
				getGiftButton.setTextColor(Color.WHITE);
				getGiftButton.setEnabled(true);
			}
		}

		// 绑定监听器 传入的是礼包的全部信息 ；
		getGiftButton.setOnClickListener(new GetGiftClickListener(info));
		// A new listener is set on every call, replacing the one for the previously shown gift.
		return detailView;
	}

	class GetGiftClickListener implements OnClickListener {

		GiftInfo gift = null;

		public GetGiftClickListener(GiftInfo gift) {
			this.gift = gift;
		}

		@Override
		public void onClick(View v) {
			// Tutorial gifts open their URL in WebviewPageActivity instead of claiming, with the
			// new-task flag set on the intent.
			if (!TextUtils.isEmpty(gift.tutorialUrl)) {
				Intent intent = new Intent(activity, WebviewPageActivity.class);
				intent.putExtra("webview_url", gift.tutorialUrl);
				intent.putExtra("flag", 1);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
			} else {
				// 这里 异步获取 领取码
				if (receiving) {
					ToastUtil.show(activity, "礼包在领取中...");
					DebugLog.logObject("礼包在领取中。。。");
				} else {
					// Set before the task starts so that a quick second tap is refused. It is
					// cleared in GiftCodeTask's finally block.
					receiving = true;
					new GiftCodeTask().execute(gift);
				}

			}
		}

	}

	public void showCopyCodeDialog(String code) {
		showCodeDialog(code, "领取成功", "以下是您的礼包码", "复制礼包码");
	}

	/**
	 * Creates the dialog on first use and afterwards only replaces its code, title and text. A
	 * null closeText leaves the close label from the previous call in place.
	 */
	public void showCodeDialog(final String giftCode, String title, String content, String closeText) {
		if (giftDialog == null) {
			giftDialog = new GiftDialog(getContext());
			giftDialog.setCopyCodeClick(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// 获得 礼包码
					String code = giftDialog.giftCodeView.getText().toString();
					// The code is read from the dialog at click time, so one listener serves every
					// later code. The failure dialog passes an empty code, so in that case this
					// button only closes the dialog.
					if (TextUtils.isEmpty(code)) {

						if (giftDialog != null && giftDialog.isShowing()) {
							giftDialog.dismiss();
						}

						return;
					}
					// 复制到剪切板
					ClipboardManager cmb = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
					cmb.setText(code);

					ToastUtil.show(getContext(), "复制内容：" + code);
					if (giftDialog != null && giftDialog.isShowing()) {
						giftDialog.dismiss();
					}
				}
			});
		}
		giftDialog.setCode(giftCode);
		giftDialog.setTitle(title);
		giftDialog.setContent(content);
		if (closeText != null) {
			giftDialog.setCloseText(closeText);
		}
		giftDialog.show();
	}

	class GiftCodeTask extends AsyncTask<GiftInfo, Void, String> {

		@Override
		protected String doInBackground(GiftInfo... gift) {
			// Runs the claim request off the main thread for the first gift passed, and hands the
			// raw answer string to onPostExecute.
			return ServerApi.getInstance(getContext()).receivePackage(gift[0].id);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// The outer code field decides success. Only for code 0 is the payload unwrapped
				// with parseResponse and read for status and gift code. Status 0 means a first
				// claim; any other status means a repeat claim, which still shows the existing
				// code.
				final JSONObject json = new JSONObject(result);
				final int code = json.getInt("code");
				if (code == 0) {
					JSONObject info = new JSONObject(ServerApi.getInstance(getContext()).parseResponse(result));
					int status = info.getInt("status");
					if (status == 0) {
						// 领取成功
						showCopyCodeDialog(info.getString("code"));
					} else {
						// 重复领取
						showCodeDialog(info.getString("code"), "您已经领取过该礼包", "礼包每人只能领取一个哦\n以下是您的礼包码", "复制礼包码");
					}
				} else {
					// 领取失败
					showCodeDialog("", "礼包领取失败", "当前领取礼包人数比较多\n建议您稍后再试一次", "我知道了");
				}
			} catch (Exception e) {
				// No answer (null) or one that can't be read.
				ToastUtil.show(getContext(), "礼包领取失败");
			} finally {
				// Runs on every path, including a failed parse, so claiming is possible again
				// after any answer.
				receiving = false;
			}
		}
	}

	/**
	 * 礼包条目监听
	 * 
	 */
	class ItemClickListener implements OnClickListener {

		GiftInfo gift = null;

		public ItemClickListener(GiftInfo gift) {
			this.gift = gift;
		}

		@Override
		public void onClick(View v) {
			// The detail view is filled for this gift before being pushed onto the activity's
			// stack, and hideBottom is then called on the activity.
			activity.pushView2Stack(buildDetailView(gift));
			activity.hideBottom();
		}

	}

	/**
	 * 获取礼包
	 * 
	 */

	class LoadGiftsTask extends AsyncTask<Void, Void, GiftInfo> {

		@Override
		protected GiftInfo doInBackground(Void... params) {
			// GiftInfo.parse turns the raw list answer into one object whose gameGifts and
			// otherGifts lists drive showGifts.
			return GiftInfo.parse(ServerApi.getInstance(getContext()).getPackages());
		}

		@Override
		protected void onPostExecute(GiftInfo result) {
			// A null result, or one in which both lists are null or empty, shows the no-data stub.
			// One non-empty list is enough to show gifts.
			if (result == null) {
				showNoData(getContext());
			} else {
				boolean noGameGifts = false; // 是否为空
				boolean noOtherGifts = false;
				if (result.gameGifts == null || result.gameGifts.size() == 0)
					noGameGifts = true;

				if (result.otherGifts == null || result.otherGifts.size() == 0)
					noOtherGifts = true;
				if (noGameGifts && noOtherGifts) {

					showNoData(getContext());
				} else {
					showGifts(getContext(), result);
				}
			}
		}
	}

	@Override
	public void setActivity(AccountActivity activity) {
		// Both click listeners need this activity, because they start activities and push views
		// through it.
		this.activity = activity;
	}

	private void loadGiftList() {
		// Called only from initView, so each page makes a single list request.
		loadTask = new LoadGiftsTask();
		loadTask.execute();
	}

}
