/*
 * Builds the floating ball's panel view from a layout resource, using the ad and entry list in
 * KkkService.initResult. The ad image and each entry icon come from a cache file when it decodes,
 * and are downloaded through KkkApiClient otherwise. Up to eight entries are laid out in rows of
 * four. Each tap dismisses the ball through FloatBallManager, bumps a click counter in
 * preferences, and opens an account page or a web page. Two red dots, for entry types "1" and "4",
 * keep their state in fields and in per-user preferences, and the click handlers read that state.
 */
package cn.draritro.sdk.ui.floatview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.draritro.sdk.AccountActivity;
import cn.draritro.sdk.KkkService;
import cn.draritro.sdk.WebviewPageActivity;
import cn.draritro.sdk.api.KkkApiClient;
import cn.draritro.sdk.entry.AdInfo;
import cn.draritro.sdk.entry.EntryItem;
import cn.draritro.sdk.util.BitmapLoader;
import cn.draritro.sdk.util.CommonUtil;
import cn.draritro.sdk.util.DebugLog;
import cn.draritro.sdk.util.DensityUtil;
import cn.draritro.sdk.util.PrefsUtil;
import cn.draritro.sdk.util.ResourceUtil;
import cn.draritro.sdk.util.SdCardUtil;

import java.io.File;
import java.util.List;

/**
 * 浮球界面
 */
public class FloatBallView {
	private Context mContext;
	private LinearLayout mContainer;
	/**
	 * These stay null unless an entry of type "1" or "4" is bound, and then the dot setters do
	 * nothing; with several entries of one type, the last one bound wins.
	 */
	private ImageView mTweetRedDotImg;
	private ImageView mPackageRedDotImg;

	public View mRootView;
	/**
	 * These mirror the dots' visibility and change only through the setters below. The click
	 * handlers use them to pick a log key and to decide whether to refresh the ball.
	 */
	private boolean showTweetDot, showPackageDot;
	
	/**
	 * initViews runs at once, so initResult must already be loaded for the ad and entries to
	 * appear.
	 */
	public FloatBallView(Context context) {
		mContext = context;
		mRootView = LayoutInflater.from(mContext).inflate(
				ResourceUtil.getResourceId(context, "layout", "kkk_float_view"), null);
		initViews();
	}

	private void initViews() {
		mRootView.findViewById(
				ResourceUtil.getResourceId(mContext, "id", "kkk_float_view_close"))
				.setVisibility(View.GONE);
		mRootView.findViewById(
				ResourceUtil.getResourceId(mContext, "id", "kkk_float_view_hide"))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						FloatBallManager.getInstance().dismissBall();
					}
				});
        // Without an init result, only the close and hide controls are set up.
        if (KkkService.initResult == null){
            return;
        }
		// 广告图显示区域
		final AdInfo adInfo = KkkService.initResult.getAdInfo();
		if (adInfo != null) {
			ImageView imgView = (ImageView) mRootView
					.findViewById(ResourceUtil.getResourceId(mContext, "id",
							"kkk_float_view_ad"));
			imgView.setVisibility(View.VISIBLE);

			// The ad uses cache index 0, while entries pass their 1-based position.
			File file = SdCardUtil.getCacheFile(0,
					adInfo.getImageUrl());
			Bitmap adImgBmp = CommonUtil.loadBitmap(mContext, file);
			// If the cached file does not decode, the URL is loaded straight into the view; a
			// failure is only printed, leaving the image unset.
			if (adImgBmp != null) {
				imgView.setImageDrawable(BitmapLoader.bitmapToDrawable(mContext, adImgBmp));
			} else {
				try {
					KkkApiClient
							.getInstance(mContext).loadImage(
									adInfo.getImageUrl(), imgView);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			imgView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 广告点击日志
					int count = PrefsUtil.getInt(mContext, "log_9_" + 0);
					// This is a read-increment-write counter under the key "log_9_0".
					count++;
					PrefsUtil.putInt(mContext, "log_9_" + 0, count);
					FloatBallManager.getInstance().dismissBall();
					Intent intent = new Intent(mContext,
							WebviewPageActivity.class);
					intent.putExtra("flag", 1);
					intent.putExtra("webview_url", adInfo.getLinkUrl());
					// The new-task flag lets a context that is not an Activity start the page.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
				}
			});
		}
		addItems();
	}
	
	/**
	 * 添加功能按钮
	 */
	private void addItems() {
        if (KkkService.initResult == null){
            return;
        }
		// A null or empty list adds no rows.
		final List<EntryItem> list = KkkService.initResult.getEntryList();
		if (list == null || list.size() == 0) {
			return;
		}
		
		mContainer = (LinearLayout) mRootView.findViewById(ResourceUtil.getResourceId(
				mContext, "id", "kkk_float_view_container"));
		LinearLayout layout = new LinearLayout(mContext);
		
		// 最多显示8个功能，每行4个
		final int lineMax = 4;
		final int showMax = 8;
		
		// first is min(size, 4). For example, 6 entries put items 1–4 in row one.
		int first = lineMax;
		if (list.size() > lineMax) {
			first = lineMax;
		} else {
			first = list.size();
		}
		for (int i = 1; i <= first; i++) {
			LinearLayout view = (LinearLayout) LayoutInflater.from(
					mRootView.getContext()).inflate(
					ResourceUtil.getResourceId(mContext, "layout", "kkk_float_view_item"),
					null);
			// Every item except the last in a row gets a 21dp right margin.
			if (i != first) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params.rightMargin = DensityUtil.dip2px(mContext, 21);
				view.setLayoutParams(params);
			}
			bindItem(list, layout, i, view);
		}
		
		mContainer.addView(layout);
		// A single row gets a 10dp bottom margin. With two rows, only the second row gets top and
		// bottom margins.
		if (list.size() <= lineMax) {
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.bottomMargin = DensityUtil.dip2px(mContext, 10);
			layout.setLayoutParams(layoutParams);
		} else {
			int second = 0;
			// second is min(size, 8). With 6 entries, items 5–6 fill row two; with 10, items 9 and
			// 10 are never shown.
			if (list.size() > showMax) {
				second = showMax;
			} else {
				second = list.size();
			}
			layout = new LinearLayout(mContext);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			
			layoutParams.topMargin = DensityUtil.dip2px(mContext, 10);
			layoutParams.bottomMargin = DensityUtil.dip2px(mContext, 10);
			layout.setLayoutParams(layoutParams);
			
			for (int i = lineMax + 1; i <= second; i++) {
				LinearLayout view = (LinearLayout) LayoutInflater.from(
						mRootView.getContext()).inflate(
						ResourceUtil.getResourceId(mContext, "layout",
								"kkk_float_view_item"), null);
				if (i != second) {
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					params.rightMargin = DensityUtil.dip2px(mContext, 21);
					view.setLayoutParams(params);
				}
				bindItem(list, layout, i, view);
			}
			mContainer.addView(layout);
		}
	}
	
	/**
	 * @param list 功能信息
	 * @param parent 父布局
	 * @param index 当前位置
	 * @param itemView 子视图
	 * 
	 */
	private void bindItem(final List<EntryItem> list, LinearLayout parent, final int index,
			LinearLayout itemView) {
		// index is 1-based; it picks list[index - 1] and also serves as the cache slot and log-key
		// number.
		LinearLayout item = (LinearLayout) itemView.findViewById(ResourceUtil
				.getResourceId(mContext, "id", "kkk_float_view_item_layout"));
		ImageView img = (ImageView) itemView.findViewById(ResourceUtil.getResourceId(
				mContext, "id", "kkk_float_view_item_img"));
		TextView title = (TextView) itemView.findViewById(ResourceUtil.getResourceId(
				mContext, "id", "kkk_float_view_item_title"));
		final EntryItem entryItem = list.get(index - 1);
		final String entryType = entryItem.getType();
		// Type "1" and "4" items hand their dot view to the matching field so the setters can
		// toggle it.
		if("1".equals(entryType)) {
			// 如果是个人中心-推文
			mTweetRedDotImg = (ImageView) itemView.findViewById(ResourceUtil.getResourceId(
					mContext, "id", "kkk_float_view_item_dot"));
		} else if("4".equals(entryType)) {
			// 如果是个人中心-礼包
			mPackageRedDotImg = (ImageView) itemView.findViewById(ResourceUtil.getResourceId(
					mContext, "id", "kkk_float_view_item_dot"));
		}
		
		File file = SdCardUtil.getCacheFile(index, entryItem.getImageUrl());
		File clickFile = SdCardUtil.getCacheFile(index, entryItem.getClickImageUrl());
		Bitmap bitmap = CommonUtil.loadBitmap(mContext, file);
		Bitmap clickBitmap = CommonUtil.loadBitmap(mContext, clickFile);
		// A pressed-state drawable is built only when both cached images decode; otherwise both
		// URLs go to loadImagePair.
		if (bitmap != null && clickBitmap != null) {
			img.setImageDrawable(CommonUtil.buildButtonDrawable(mContext,
					bitmap, clickBitmap));
		} else {
			KkkApiClient
					.getInstance(mContext).loadImagePair(
							entryItem.getImageUrl(), entryItem.getClickImageUrl(), img);
		}
		title.setText(entryItem.getTitle());
		item.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The ball is dismissed before any page opens.
				FloatBallManager.getInstance().dismissBall();

				if ("1".equals(entryType)) {
					// 个人中心的tweet统计
					int count = PrefsUtil.getInt(mContext, "log_" + index + "_" + (showTweetDot ? 1 : 0));
					count++;
					PrefsUtil.putInt(mContext,"log_" + index + "_" + (showTweetDot ? 1 : 0), count);

                    // Tapping clears and persists the dot; refreshBall, which reaches the ball's
                    // hideDot, runs only when the other dot is already off.
                    if (showTweetDot){
                        setTweetDotVisible(false);
                        if(!showPackageDot){
                            FloatBallManager.getInstance().refreshBall();
                        }
                    }
					AccountActivity.startAccountActivity(mContext, 0);
					// Returning skips the shared counter at the end, so type "1" and "4" taps are
					// counted once.
					return;
				} else if("2".equals(entryType)) {
					// Types "2" and "3" open the account page with arguments 3 and 2, then fall
					// through to the shared counter.
					AccountActivity.startAccountActivity(mContext, 3);
				} else if ("3".equals(entryType)) {
					AccountActivity.startAccountActivity(mContext, 2);
				} else if("4".equals(entryType)) {
					// 如果是个人中心-礼包
					int count = PrefsUtil.getInt(mContext, "log_" + index + "_" + (showPackageDot ? 1 : 0));
					count++;
					PrefsUtil.putInt(mContext,"log_" + index + "_" + (showPackageDot ? 1 : 0), count);

					if(showPackageDot){
                        setPackageDotVisible(false);
                        if(!showTweetDot){
                            FloatBallManager.getInstance().refreshBall();
                        }
                    }
					AccountActivity.startAccountActivity(mContext, 1);
					return;
				} else {
					// 打开网页
					Intent intent = new Intent(mContext,
							WebviewPageActivity.class);
					intent.putExtra("flag", 1);
					intent.putExtra("webview_url", entryItem.getLinkUrl());
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
				}
				
				// This is the shared counter for types "2", "3" and web entries, under
				// "log_<index>_0".
				int count = PrefsUtil.getInt(mContext,"log_" + index + "_" + 0);
				count++;
				PrefsUtil.putInt(mContext,"log_" + index + "_" + 0, count);
			}
		});

		parent.addView(itemView);
	}

    /**
     * show redDot
     */
    public void updateRedDots(boolean showTweet, boolean showPackage) {
        DebugLog
                .logObject("display red dot , showTweetDot:" + showTweet
                        + ",showPackageDot:" + showPackage);

        // This can only turn dots on; a false argument leaves the current state, so hiding goes
        // through the setters.
        if (showTweet) {
            setTweetDotVisible(showTweet);
        }

        if (showPackage) {
            setPackageDotVisible(showPackage);
        }
    }

    /**
     * 设置个人中心的tweet小红点状态
     *
     * @param visible 是否显示
     */
    public void setTweetDotVisible(boolean visible) {
        // The key is scoped per user: "<userName>_tweet_show" with a session, or just "tweet_show"
        // without one.
        String userPrefix = "";
        if(KkkService.mSession != null) {
            userPrefix = KkkService.mSession.userName + "_";
        }
        if (visible) {
            // With no dot view, neither the flag nor the preference changes.
            if (null != mTweetRedDotImg) {
                showTweetDot = true;
                mTweetRedDotImg.setVisibility(View.VISIBLE);
                PrefsUtil.putBoolean(mContext, userPrefix + "tweet_show", true);
            }
        } else {
            if (null != mTweetRedDotImg) {
                showTweetDot = false;
                // INVISIBLE keeps the dot's layout space, so the item does not shift.
                mTweetRedDotImg.setVisibility(View.INVISIBLE);
                PrefsUtil.putBoolean(mContext, userPrefix + "tweet_show", false);
            }
        }
    }

    /**
     * 设置个人中心的礼包小红点状态
     *
     * @param visible 是否显示
     */
    public void setPackageDotVisible(boolean visible) {
        // Same rules as the tweet dot, under the "package_show" key.
        String userPrefix = "";
        if(KkkService.mSession != null) {
            userPrefix = KkkService.mSession.userName + "_";
        }
        if (visible) {
            if (null != mPackageRedDotImg) {
                showPackageDot = true;
                mPackageRedDotImg.setVisibility(View.VISIBLE);
                PrefsUtil
                        .putBoolean(mContext, userPrefix + "package_show", true);
            }
        } else {
            if (null != mPackageRedDotImg) {
                showPackageDot = false;
                mPackageRedDotImg.setVisibility(View.INVISIBLE);
                PrefsUtil
                        .putBoolean(mContext, userPrefix + "package_show", false);
            }
        }
    }
}
