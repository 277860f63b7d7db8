/*
 * Shows strategy entries in three tabs. A ViewPager holds three pages built from one layout, and
 * each page has a ListView filled page by page from ServerApi.getStrategies through an AsyncTask.
 * The three maps are keyed by tab type 1 to 3 and hold each tab's entry list, adapter and empty
 * hint, which the task reads when its result arrives. The pageIndex fields track the page last
 * requested for each tab. Tab clicks and pager swipes both call highlightTab. Tapping an entry
 * opens its URL through the activity passed to setActivity.
 */
package cn.draritro.sdk.ui.accountview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.draritro.sdk.AccountActivity;
import cn.draritro.sdk.WebviewPageActivity;
import cn.draritro.sdk.account.StrategyListAdapter;
import cn.draritro.sdk.api.ServerApi;
import cn.draritro.sdk.entry.GongLueEntry;
import cn.draritro.sdk.ui.BaseAccountView;
import cn.draritro.sdk.util.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 攻略页面
 */
public class GongLuePageView extends BaseAccountView {

	ViewPager pager = null;
	private TextView tabFeatured;
	private TextView tabNewbie;
	private TextView tabAdvanced;
	private View lineFeatured;
	private View lineNewbie;
	private View lineAdvanced;

	View.OnClickListener clickListener;

	AccountActivity activity;

	ArrayList<View> pageViews;

	LayoutInflater inflater;

	/**
	 * Per-tab state keyed by tab type 1 to 3 and filled by setupListView. Each list stored here is
	 * the same object that the tab's adapter displays, so appending to it and notifying the
	 * adapter updates the page.
	 */
	private Map<Integer, StrategyListAdapter> adapters = new HashMap<Integer, StrategyListAdapter>();
	private Map<Integer, List<GongLueEntry>> entryLists = new HashMap<Integer, List<GongLueEntry>>();
	private Map<Integer, View> emptyViews = new HashMap<Integer, View>();

	private GongLueLoadTask loadTask;

	/**
	 * Last page number requested for tab types 1, 2 and 3. Each starts at 1 for the first load,
	 * and the scroll listener raises it before each further request.
	 */
	private int pageIndex1 = 1;
	private int pageIndex2 = 1;
	private int pageIndex3 = 1;

	public GongLuePageView(Context context) {
		super(context);
		initViews(context);
	}

	public GongLuePageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public GongLuePageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	private void initViews(Context context) {
		this.inflater = LayoutInflater.from(context);

		// Inflates the tab layout into this view itself, so the findViewById calls below search
		// it. Layouts, ids and colours are found by name in the host package through
		// getIdentifier.
		inflater.inflate(getResources().getIdentifier("kkk_gonglue", "layout",
				context.getPackageName()), this);

		pager = (ViewPager) findViewById(getResources().getIdentifier(
				"kkk_viewpager", "id", context.getPackageName()));
		tabFeatured = (TextView) findViewById(getResources().getIdentifier(
				"kkk_tv_jinghua", "id", context.getPackageName()));
		tabNewbie = (TextView) findViewById(getResources().getIdentifier(
				"kkk_tv_xinshou", "id", context.getPackageName()));
		tabAdvanced = (TextView) findViewById(getResources().getIdentifier(
				"kkk_tv_jinjie", "id", context.getPackageName()));

		lineFeatured = findViewById(getResources().getIdentifier(
				"kkk_line_jinghua", "id", context.getPackageName()));
		lineNewbie = findViewById(getResources().getIdentifier(
				"kkk_line_xinshou", "id", context.getPackageName()));
		lineAdvanced = findViewById(getResources().getIdentifier(
				"kkk_line_jinjie", "id", context.getPackageName()));

		// Click listeners take the pager position 0 to 2, while the maps, loads and list tags use
		// tab type 1 to 3. Position p shows tab type p + 1.
		tabFeatured.setOnClickListener(new TabClickListener(0));
		tabNewbie.setOnClickListener(new TabClickListener(1));
		tabAdvanced.setOnClickListener(new TabClickListener(2));

		// init pages
		createPages(context);
		// Pages must exist before the adapter is set, because instantiateItem reads pageViews.
		setupPager(context);

		// Gives the first tab the selected look to match the pager's starting page 0.
		highlightTab(0);

		// These loads must come after setupListView, because showEntries looks up the tab's list
		// and adapter in the maps.
		loadPage(context, pageIndex1, 1);
		loadPage(context, pageIndex2, 2);
		loadPage(context, pageIndex3, 3);
	}

	/**
	 * Inflates the same page layout three times, giving one separate instance per tab. Each
	 * instance is wired to its tab type and added in pager order, so index i holds tab type i + 1.
	 */
	private void createPages(Context context) {
		// pages
		View page1 = inflater.inflate(getResources().getIdentifier(
				"kkk_gonglue_page", "layout", context.getPackageName()), null);
		View page2 = inflater.inflate(getResources().getIdentifier(
				"kkk_gonglue_page", "layout", context.getPackageName()), null);
		View page3 = inflater.inflate(getResources().getIdentifier(
				"kkk_gonglue_page", "layout", context.getPackageName()), null);
		setupListView(context, page1, 1);
		setupListView(context, page2, 2);
		setupListView(context, page3, 3);

		DebugLog.logObject("viewContainter add view");
		pageViews = new ArrayList<View>();
		pageViews.add(page1);
		pageViews.add(page2);
		pageViews.add(page3);
	}

	private void setupPager(final Context context) {
		if (pageViews != null) {
			DebugLog.logObject("viewContainter size :" + pageViews.size());
		}
		// The adapter hands out the three prebuilt pages. instantiateItem adds a page view and
		// returns that view as its key, so the identity check in isViewFromObject matches it.
		// destroyItem only detaches the view, so its list and loaded entries remain when it comes
		// back.
		pager.setAdapter(new PagerAdapter() {

			public int getCount() {
				if (pageViews == null) {
					DebugLog.logObject("viewContainter is null");
					createPages(context);
					return 0;
				} else {
					return pageViews.size();
				}
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				((ViewPager) container).removeView(pageViews.get(position));
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				((ViewPager) container).addView(pageViews.get(position));
				return pageViews.get(position);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			public int getItemPosition(Object object) {
				return super.getItemPosition(object);
			}

		});

		// Swiping keeps the tab strip in step with the pager. The position is 0 to 2, as
		// highlightTab expects.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				highlightTab(position);
			}

		});
	}

	/**
	 * Creates the tab's backing list, adapter and empty hint and registers them in the maps under
	 * tabType before any load can report back.
	 */
	private void setupListView(final Context context, View pageView,
			final int tabType) {
		final List<GongLueEntry> entryList = new ArrayList<GongLueEntry>();
		entryLists.put(tabType, entryList);

		TextView emptyView = (TextView) pageView.findViewById(getResources()
				.getIdentifier("kkk_hint1", "id", getContext().getPackageName()));
		emptyViews.put(tabType, emptyView);
		ListView listView = (ListView) pageView.findViewById(getResources()
				.getIdentifier("kkk_gonelue_listview", "id",
						getContext().getPackageName()));

		StrategyListAdapter adapter = new StrategyListAdapter(context,
				entryList);
		adapters.put(tabType, adapter);

		// The tag carries the tab type to the scroll listener, which receives only the
		// AbsListView.
		listView.setTag(tabType);
		listView.setAdapter(adapter);

		// on item click
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Uses the activity from setActivity, so that call must come before an entry can
				// be tapped. The position indexes the same list the adapter shows.
				Intent intent = new Intent(activity, WebviewPageActivity.class);
				intent.putExtra("webview_url", entryList.get(position).url);
				intent.putExtra("flag", 1);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
			}

		});

		// on scroll
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// load the next page of this tab once the list comes to rest with its last item visible
				if (scrollState == SCROLL_STATE_IDLE && view.getCount() > 0
						&& view.getLastVisiblePosition() == view.getCount() - 1) {
					// Example: on tab type 2 after the first load, coming to rest at the end
					// raises pageIndex2 from 1 to 2 and requests page 2 for that tab. Each further
					// stop at the end requests the next number.
					int tabType = (Integer) view.getTag();
					int page = 0;
					switch (tabType) {
					case 1:
						pageIndex1++;
						page = pageIndex1;
						break;
					case 2:
						pageIndex2++;
						page = pageIndex2;
						break;
					case 3:
						pageIndex3++;
						page = pageIndex3;
						break;
					}

					loadPage(context, page, tabType);
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		this.clickListener = listener;
	}

	@Override
	public void setActivity(AccountActivity activity) {
		this.activity = activity;
	}

	/**
	 * Colours the selected tab's text and underline with a colour resource found by name, and
	 * resets the other two to black text and a transparent line. A pos outside 0 to 2 changes
	 * nothing.
	 */
	private void highlightTab(int pos) {
		int highlightColor = getContext()
				.getResources()
				.getColor(
						getResources().getIdentifier("kkk_gonelue_nav",
								"color", getContext().getPackageName()));
		switch (pos) {
		case 0:
			tabFeatured.setTextColor(highlightColor);
			lineFeatured.setBackgroundColor(highlightColor);

			tabNewbie.setTextColor(Color.BLACK);
			lineNewbie.setBackgroundColor(Color.TRANSPARENT);

			tabAdvanced.setTextColor(Color.BLACK);
			lineAdvanced.setBackgroundColor(Color.TRANSPARENT);
			break;
		case 1:
			tabNewbie.setTextColor(highlightColor);
			lineNewbie.setBackgroundColor(highlightColor);

			tabFeatured.setTextColor(Color.BLACK);
			lineFeatured.setBackgroundColor(Color.TRANSPARENT);

			tabAdvanced.setTextColor(Color.BLACK);
			lineAdvanced.setBackgroundColor(Color.TRANSPARENT);
			break;
		case 2:
			tabAdvanced.setTextColor(highlightColor);
			lineAdvanced.setBackgroundColor(highlightColor);

			tabNewbie.setTextColor(Color.BLACK);
			lineNewbie.setBackgroundColor(Color.TRANSPARENT);

			tabFeatured.setTextColor(Color.BLACK);
			lineFeatured.setBackgroundColor(Color.TRANSPARENT);
			break;
		}
	}

	/**
	 * async load usage
	 * 
	 */
	private void loadPage(Context context, int page, int tabType) {
		// Each call starts its own task, and the field refers only to the latest one.
		loadTask = new GongLueLoadTask(context, page, tabType);
		loadTask.execute();
	}

	/**
	 * async loader
	 * 
	 */
	class GongLueLoadTask extends
			AsyncTask<Void, Void, List<GongLueEntry>> {
		/**
		 * Request inputs fixed at construction: the server page, and the tab type 1 to 3 that the
		 * result belongs to.
		 */
		private int pageNum;
		private int tabType;
		private Context context;

		public GongLueLoadTask(Context context, int pageNum, int tabType) {
			this.context = context;
			this.pageNum = pageNum;
			this.tabType = tabType;
		}

		/**
		 * Called from doInBackground on the worker thread. It fetches the JSON for this page and
		 * tab and parses it into entries.
		 */
		protected List<GongLueEntry> fetchEntries(Void... params) {
			ServerApi api = ServerApi.getInstance(context);
			String json = api.getStrategies(pageNum, tabType);
			return GongLueEntry.parseEntries(json);
		}

		/**
		 * Called from onPostExecute on the UI thread. A non-empty result is appended to the tab's
		 * list and hides the hint. A null or empty result shows the hint only if the tab still has
		 * no entries, so an empty later page leaves the loaded entries on screen.
		 */
		protected void showEntries(List<GongLueEntry> entries) {
			if (entries != null && !entries.isEmpty()) {
				entryLists.get(tabType).addAll(entries);
				adapters.get(tabType).notifyDataSetChanged();
				if (emptyViews.containsKey(tabType)) {
					View emptyView = emptyViews.get(tabType);
					if (emptyView != null) {
						emptyView.setVisibility(View.GONE);
					}
				}
			} else {
				if (entryLists.containsKey(tabType)) {
					if (entryLists.get(tabType).size() == 0) {
						if (emptyViews.containsKey(tabType)) {
							View emptyView = emptyViews.get(tabType);
							if (emptyView != null) {
								emptyView.setVisibility(View.VISIBLE);
							}
						}
					} else {
						DebugLog.logObject("分页无数据 不用刷新");
					}
				} else {
					if (emptyViews.containsKey(tabType)) {
						View emptyView = emptyViews.get(tabType);
						if (emptyView != null) {
							emptyView.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		}

		@Override
		protected void onPostExecute(List<GongLueEntry> result) {
			showEntries(result);
		}

		@Override
		protected List<GongLueEntry> doInBackground(Void... params) {
			return fetchEntries(params);
		}

	}

	/**
	 * tab listener
	 * 
	 */
	class TabClickListener implements View.OnClickListener {
		int tabIndex;

		public TabClickListener(int tabIndex) {
			this.tabIndex = tabIndex;
		}

		@Override
		public void onClick(View v) {
			// Highlights at once; selecting the page then shows that tab's list.
			highlightTab(tabIndex);
			pager.setCurrentItem(tabIndex);

			switch (tabIndex) {
			case 0:
				break;
			case 1:
				break;
			case 2:
				break;
			default:
			}

		}
	}

}
