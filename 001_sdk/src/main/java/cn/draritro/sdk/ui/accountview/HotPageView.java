/*
 * Shows a single feed of hot entries in a pull-to-load-more list, fetched page by page from
 * ServerApi.getTweets on an AsyncTask. The page field is shared by fetchItems and showItems, and
 * the refreshing flag decides whether a result is appended at the end or inserted at the top. The
 * handler closes the pull indicator after a pull. Taps open the entry URL through the activity
 * given to setActivity.
 */
package cn.draritro.sdk.ui.accountview;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.draritro.sdk.AccountActivity;
import cn.draritro.sdk.WebviewPageActivity;
import cn.draritro.sdk.account.HotspotListAdapter;
import cn.draritro.sdk.api.ServerApi;
import cn.draritro.sdk.entry.HotEntry;
import cn.draritro.sdk.pull.listview.XCPullToLoadMoreListView;
import cn.draritro.sdk.ui.BaseAccountView;
import cn.draritro.sdk.util.DebugLog;
import cn.draritro.sdk.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 热点页面
 */

public class HotPageView extends BaseAccountView {

	public View rootView;

	XCPullToLoadMoreListView pullList;
	ListView listView;

	private HotspotListAdapter adapter;
	/**
	 * Backing list shared with the adapter. New pages are added here and then the adapter is
	 * notified.
	 */
	private List<HotEntry> items = new ArrayList<HotEntry>();

	private HotLoadTask loadTask;
	/**
	 * Page to request next; it goes up by one only after a page was shown, so a failed or empty load
	 * asks the same page again.
	 */
	private int page = 1;
	/**
	 * Decides where the next result goes: false appends at the end, true inserts at the top and
	 * finishes through the handler.
	 */
	private boolean refreshing;
	AccountActivity activity;
	Context context;

	/** 当没有数据时候的提示 */
	private TextView emptyHint;

	public HotPageView(Context context) {
		super(context);
		initView(context);
	}

	public HotPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public HotPageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		this.context = context;
		rootView = LayoutInflater.from(context).inflate(
				getResources().getIdentifier("kkk_hotspot", "layout",
						context.getPackageName()), this);

		pullList = (XCPullToLoadMoreListView) rootView
				.findViewById(getResources().getIdentifier("kkk_list", "id",
						context.getPackageName()));

		if (emptyHint == null) {
			emptyHint = (TextView) rootView.findViewById(getResources()
					.getIdentifier("kkk_hint1", "id",
							this.context.getPackageName()));
		}

		// Prepare listview
		listView = pullList.getListView();

		adapter = new HotspotListAdapter(getContext(), items);
		// Both a whole item and its sub-item open the entry's URL in WebviewPageActivity. This
		// uses the activity from setActivity, which must be set before any tap.
		adapter.setListener(new HotspotListAdapter.OnHotspotClickListener() {

			@Override
			public void onItemClick(HotEntry item) {
				Intent intent = new Intent(activity, WebviewPageActivity.class);
				intent.putExtra("webview_url", item.getUrl());
				intent.putExtra("flag", 1);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
			}

			@Override
			public void onSubItemClick(HotEntry item) {
				Intent intent = new Intent(activity, WebviewPageActivity.class);
				intent.putExtra("webview_url", item.getUrl());
				intent.putExtra("flag", 1);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
			}
		});

		listView.setAdapter(adapter);
		// Scrolls to the last row. The list is still empty at this point, so it stays at the top.
		listView.setSelection(adapter.getCount());

		pullList.setOnRefreshListener(new XCPullToLoadMoreListView.OnRefreshListener() {

			@Override
			public void onPullDownLoadMore() {
				// Once set, this flag is never cleared, so every load after the first pull inserts
				// its page at the top.
				refreshing = true;
				loadPage();
			}

		});

		// The first load appends its page and scrolls to the end instead of going through the
		// handler.
		refreshing = false;
		loadPage();
	}

	private void loadPage() {
		loadTask = new HotLoadTask();
		loadTask.execute();
	}

	/**
	 * Created while the view is built, so it runs on that thread's looper. Message 0 refreshes the
	 * list and closes the pull indicator; message 1 only closes it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				adapter.notifyDataSetChanged();
				pullList.onRefreshComplete();
			} else if (msg.what == 1) {
				pullList.onRefreshComplete();
			}
		}
	};

	@Override
	public void setActivity(AccountActivity activity) {
		this.activity = activity;
	}

	class HotLoadTask extends AsyncTask<Void, Void, List<HotEntry>> {

		@Override
		protected List<HotEntry> doInBackground(Void... params) {
			return fetchItems(params);
		}

		protected List<HotEntry> fetchItems(Void... params) {
			ServerApi api = ServerApi.getInstance(getContext());
			String json = api.getTweets(page);
			return HotEntry.parseEntries(json);
		}

		@Override
		protected void onPostExecute(List<HotEntry> result) {
			showItems(result);
		}

		/**
		 * Example: if page is 3 and the result is empty, the toast shows and page stays 3, so the
		 * next pull asks for page 3 again; on page 1 no toast is shown. While refreshing, items
		 * [a, b] plus news [c, d] give [c, d, a, b], and page goes from 3 to 4.
		 */
		protected void showItems(List<HotEntry> news) {
			if (news == null || news.size() == 0) {
				if (page != 1) {
					DebugLog.logObject("已经是最后一页了");
					ToastUtil.show(getContext(), "已经是最后一页了");
				}
				handler.sendEmptyMessage(1);
			} else {
				if (refreshing) {
					items.addAll(0, news);
				} else {
					items.addAll(news);
				}
				if (refreshing) {
					handler.sendEmptyMessage(0);
				} else {
					adapter.notifyDataSetChanged();
					listView.setSelection(adapter.getCount());
				}
				page++;
			}
			// The hint follows the whole list, not the last result, so it stays hidden once
			// anything has loaded.
			if (items == null || items.size() == 0) {
				emptyHint.setVisibility(View.VISIBLE);
			} else {
				emptyHint.setVisibility(View.GONE);
			}
		}
	}

}
