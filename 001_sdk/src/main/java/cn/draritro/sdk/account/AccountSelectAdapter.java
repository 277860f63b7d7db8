/*
 * Feeds saved UserInfo accounts into a list view, one row per account and never more than four
 * rows. Each row shows the nickname when the account has one, otherwise the user name, and the
 * first row also gets a fixed label appended. Pressing a row's clear button deletes that account
 * from the UserStore file on external storage and from the shared list, then redraws the list.
 */
package cn.draritro.sdk.account;

import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.draritro.sdk.entry.UserInfo;
import cn.draritro.sdk.util.ResourceUtil;
import cn.draritro.sdk.util.UserStore;

import java.io.File;
import java.util.List;

public class AccountSelectAdapter extends BaseAdapter{
	private Context context = null;
	/**
	 * Held by reference and shrunk in place when a row is cleared, so the caller's list loses the
	 * entry as well.
	 */
	private List<UserInfo> accounts = null;
	
	public AccountSelectAdapter(Context context, List<UserInfo> accounts){
		this.context = context;
		this.accounts = accounts;
	}
	// Shows at most four saved accounts
	@Override
	public int getCount() {
		if(accounts == null){
			return 0;
		}
		if(accounts.size() > 4)
			return 4;
		return accounts.size();
	}

	@Override
	public Object getItem(int position) {
		return accounts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		 ViewHolder viewHolder = null;
		 final UserInfo user = accounts.get(position);
	     // Rows are inflated once and then recycled; the ViewHolder kept as the view's tag spares
	     // repeated findViewById lookups.
	     if (view== null) {
	    	 view = LayoutInflater.from(context).inflate(ResourceUtil.getResourceId(context, "layout","kkk_login_select_item"),null);
	       viewHolder = new ViewHolder();
	       viewHolder.clearButton = (ImageView)view.findViewById(ResourceUtil.getResourceId(context,"id","kkk_login_select_account_clear"));
	       viewHolder.nameView = (TextView)view.findViewById(ResourceUtil.getResourceId(context,"id", "kkk_login_select_account_username"));
	       view.setTag(viewHolder);
	     }else {
	    	 viewHolder = (ViewHolder) view.getTag();
	     }
	     
	     String name = "";
	     if(user.hasNickname()){
	    	 name = user.getNickname();
	     }else{
	    	 name = user.getUserName();
	     }
	     
	     // Position 0 is simply the first list entry, so the order the caller supplies decides
	     // which account carries the label.
	     if(position == 0){
		     viewHolder.nameView.setText(name + " (经常登录)");
	     }else{
	    	 viewHolder.nameView.setText(name);
	     }
	     
	     
	     viewHolder.clearButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The path is rebuilt on each click as external storage root, package name and
					// a fixed file name, e.g. <root>/<package>/kkk_user_info.properties.
					String path = Environment.getExternalStorageDirectory() +File.separator+ context.getPackageName() + File.separator + "kkk_user_info.properties";
					UserStore.getInstance(path).removeUser(accounts.get(position), context);
					// The store is updated before the list. On redraw getCount is read again: with
					// five saved accounts, deleting one leaves four, so the former fifth entry
					// moves into view.
					accounts.remove(position);
					notifyDataSetChanged();
				}
			});
		return view;
	}
	class ViewHolder{
		TextView nameView;
		ImageView clearButton;
		
	}
}
