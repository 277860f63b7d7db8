/*
 * Stacks a hidden header TextView above a ListView and watches touches before the list sees them.
 * A drag that starts with the list at its top and ends more than 60dp lower fires the listener.
 * The header then stays visible until onRefreshComplete is called. Touches are always forwarded to
 * super, so the list still scrolls normally.
 */
package cn.draritro.sdk.pull.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.draritro.sdk.util.DensityUtil;

/**
 * 列表在顶部时下拉并松开, 触发加载更多; 加载结束后调用 onRefreshComplete
 */
public class XCPullToLoadMoreListView extends LinearLayout {

	private TextView header;
	private ListView listView;
	private OnRefreshListener refreshListener;
	private float startY;
	private boolean pulling;
	private boolean refreshing;

	public interface OnRefreshListener {
		void onPullDownLoadMore();
	}

	public XCPullToLoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		header.setPadding(0, DensityUtil.dip2px(context, 10), 0, DensityUtil.dip2px(context, 10));
		header.setVisibility(GONE);
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		listView = new ListView(context);
		addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public ListView getListView() {
		return listView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.refreshListener = listener;
	}

	public void onRefreshComplete() {
		refreshing = false;
		header.setVisibility(GONE);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Computed before the switch from the previous startY; only MOVE and UP use it. With
		// density 2, 60dp is 120px, so a finger moving from y=100 to y=250 (150px) counts as far.
		boolean pulledFar = ev.getY() - startY > DensityUtil.dip2px(getContext(), 60);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = ev.getY();
			// A pull can only begin at finger-down and not while a load is running, so a second
			// pull cannot fire the listener again before onRefreshComplete.
			pulling = !refreshing && isListAtTop();
			break;
		case MotionEvent.ACTION_MOVE:
			if (pulling) {
				header.setText(pulledFar ? "松开加载更多" : "下拉加载更多");
				header.setVisibility(VISIBLE);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (pulling && pulledFar) {
				refreshing = true;
				header.setText("正在加载...");
				if (refreshListener != null) {
					refreshListener.onPullDownLoadMore();
				}
			} else if (!refreshing) {
				header.setVisibility(GONE);
			}
			pulling = false;
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	private boolean isListAtTop() {
		View first = listView.getChildAt(0);
		// An empty list counts as being at the top.
		return first == null || (listView.getFirstVisiblePosition() == 0 && first.getTop() >= listView.getPaddingTop());
	}
}
