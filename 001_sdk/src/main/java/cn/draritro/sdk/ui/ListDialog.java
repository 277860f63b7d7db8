/*
 * Lists strings in a dialog through ChoiceListAdapter, with one choice highlighted. setData must
 * come first, because it creates the adapter that notifyDataSetChanged and setSelectPosition use;
 * item clicks reach the caller through setOnItemClickListener.
 */
package cn.draritro.sdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.draritro.sdk.account.ChoiceListAdapter;

import java.util.ArrayList;
import java.util.List;

public class ListDialog extends Dialog {
	private Context mContext;
	private ListView listView;// 列表
	private ChoiceListAdapter adapter;
	private List<String> datas = null;

	public ListDialog(Context context) {
		super(context, context.getResources().getIdentifier("kkk_gift_dialog", "style", context.getPackageName()));
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		int containerId = context.getResources().getIdentifier("kkk_dialog_list", "layout", context.getPackageName());
		setContentView(containerId);
		listView = (ListView) findViewById(context.getResources().getIdentifier("listview", "id", getContext().getPackageName()));
	}

	/**
	 * Shows the caller's list itself, so its later changes appear after notifyDataSetChanged.
	 */
	public void setData(List<String> list) {
		// A null list becomes an empty one, so the adapter never receives null; each call builds a
		// new adapter.
		datas = list != null ? list : new ArrayList<String>();
		adapter = new ChoiceListAdapter(mContext, datas);
		listView.setAdapter(adapter);
	}
	
	public void notifyDataSetChanged() {
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 设置每一列的点击事件
	 */
	public void setOnItemClickListener(
			AdapterView.OnItemClickListener onItemClickListener) {
		listView.setOnItemClickListener(onItemClickListener);
	}
	
	/**
	 * Stays -1 until setSelectPosition is called.
	 */
	private int selectPosition = -1;
	
	public void setSelectPosition(int p) {
		// Requires setData first, since adapter is used here without a check; the index goes to
		// the adapter and the list is then redrawn.
		selectPosition = p;
		adapter.setSelectedIndex(selectPosition);
		adapter.notifyDataSetChanged();

	}

}
