/*
 * Lists HotEntry items as cards. An entry with a non-empty getSubEntries gets a group card with a
 * cover and a row per sub-entry; any other entry gets a simple card. Each list row is a bare
 * vertical LinearLayout whose content is cleared and inflated afresh on every getView, so only the
 * outer container is reused. Images load through KkkApiClient, and taps on a card or sub-row go
 * through ItemClickListener or SubItemClickListener to the single OnHotspotClickListener, which
 * may be null.
 */
package cn.draritro.sdk.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.draritro.sdk.api.KkkApiClient;
import cn.draritro.sdk.entry.HotEntry;

import java.util.List;

public class HotspotListAdapter extends BaseAdapter {

    List<HotEntry> entries;
    Context context;
    LayoutInflater inflater;
    /**
     * Optional; while it is null, taps on cards and sub-rows do nothing.
     */
    OnHotspotClickListener listener;

    public void setListener(OnHotspotClickListener listener) {
        this.listener = listener;
    }

    public HotspotListAdapter(Context context, List<HotEntry> entries) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.entries = entries;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        HotEntry entry = entries.get(position);
        if (convertView == null) {
            holder = new ViewHolder();
            // The reused part is only this empty vertical layout; the holder has no fields and is
            // stored just so recycled rows can be recognised.
            convertView = new LinearLayout(context);
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            ((LinearLayout)convertView).setOrientation(LinearLayout.VERTICAL);
            convertView.setTag(holder);
        }  else {
            holder = (ViewHolder) convertView.getTag();
        }
        ((LinearLayout)convertView).removeAllViews();
        // Null and empty sub-entry lists both lead to the simple card.
        if (entry.getSubEntries() != null && entry.getSubEntries().size() > 0) {
            addGroupItem(convertView, entry);
        } else {
            addSimpleItem(convertView, entry);
        }
        return convertView;
    }

    /**
     * Inflates "kkk_hotspot_item_new", fills date, title, content and tweet date, loads the cover,
     * and makes only the content area clickable.
     */
    private void addSimpleItem(View rootView, HotEntry entry) {
        View view = inflater.inflate(context.getResources().getIdentifier("kkk_hotspot_item_new", "layout", context.getPackageName()), null);
        TextView tvDate = (TextView) view.findViewById(context.getResources().getIdentifier("kkk_tv_date", "id", context.getPackageName()));
        TextView tvTitle = (TextView) view.findViewById(context.getResources().getIdentifier("kkk_tv_title", "id", context.getPackageName()));
        TextView tvContent = (TextView) view.findViewById(context.getResources().getIdentifier("kkk_tv_content", "id", context.getPackageName()));
        TextView tvTweetDate= (TextView) view.findViewById(context.getResources().getIdentifier("kkk_tv_tweetDate", "id", context.getPackageName()));
        ImageView ivImage = (ImageView) view.findViewById(context.getResources().getIdentifier("kkk_iv_cover", "id", context.getPackageName()));
        LinearLayout llContainer = (LinearLayout) view.findViewById(context.getResources().getIdentifier("kkk_ll_container", "id", context.getPackageName()));
        LinearLayout llContent = (LinearLayout) view.findViewById(context.getResources().getIdentifier("kkk_ll_content", "id", context.getPackageName()));
        tvDate.setText(entry.getDate());
        tvTitle.setText(entry.getTitle());
        tvContent.setText(entry.getContent());
        tvTweetDate.setText(entry.getTweetDate());
        // Image failures are swallowed silently, so a bad URL leaves the cover empty without
        // breaking the row.
        try {
            KkkApiClient.getInstance(context).loadImage(entry.getImageUrl(), ivImage);
        } catch (Exception e) {
        }
        llContent.setOnClickListener(new ItemClickListener(entry));
        ((LinearLayout)rootView).addView(view);
    }

    /**
     * Group card: the cover reports the entry itself, and each sub-entry gets a divider plus its
     * own clickable row in llContainer.
     */
    private void addGroupItem(View rootView, HotEntry entry) {
        View view = inflater.inflate(context.getResources().getIdentifier("kkk_hotspot_item", "layout", context.getPackageName()), null);
        TextView tvDate = (TextView) view.findViewById(context.getResources().getIdentifier("kkk_tv_date", "id", context.getPackageName()));
        TextView tvTitle = (TextView) view.findViewById(context.getResources().getIdentifier("kkk_tv_title", "id", context.getPackageName()));
        ImageView ivImage = (ImageView) view.findViewById(context.getResources().getIdentifier("kkk_iv_cover", "id", context.getPackageName()));
        LinearLayout llContainer = (LinearLayout) view.findViewById(context.getResources().getIdentifier("kkk_ll_container", "id", context.getPackageName()));
        RelativeLayout rlCover = (RelativeLayout) view.findViewById(context.getResources().getIdentifier("kkk_rl_cover", "id", context.getPackageName()));
        tvDate.setText(entry.getDate());
        tvTitle.setText(entry.getTitle());
        try {
            KkkApiClient.getInstance(context).loadImage(entry.getImageUrl(), ivImage);
        } catch (Exception e) {
        }
        rlCover.setOnClickListener(new ItemClickListener(entry));
        llContainer.removeAllViews();
        if (entry.getSubEntries() != null) {
            for (int i=0; i < entry.getSubEntries().size(); i++) {
                HotEntry subEntry = entry.getSubEntries().get(i);
                // 添加分割线.
                View line = new View(context);
                LinearLayout.LayoutParams lineParams =
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,1);
                line.setLayoutParams(lineParams);
                line.setBackgroundColor(context.getResources().getColor(context.getResources().getIdentifier("kkk_line", "color", context.getPackageName())));
                llContainer.addView(line);

                View subView = inflater.inflate(context.getResources().getIdentifier("kkk_hotspot_item_subitem", "layout", context.getPackageName()), null);
                TextView tvSubTitle = (TextView) subView.findViewById(context.getResources().getIdentifier("kkk_tv_sub_title", "id", context.getPackageName()));
                ImageView ivSubIcon = (ImageView) subView.findViewById(context.getResources().getIdentifier("kkk_iv_sub_icon", "id", context.getPackageName()));
                LinearLayout llSub = (LinearLayout) subView.findViewById(context.getResources().getIdentifier("kkk_ll_sub", "id", context.getPackageName()));
                tvSubTitle.setText(subEntry.getTitle());
                llSub.setOnClickListener(new SubItemClickListener(subEntry));
                // A failed sub-icon load is printed, but the loop still goes on to add the
                // remaining sub-rows.
                try {
                    KkkApiClient.getInstance(context).loadImage(subEntry.getImageUrl(), ivSubIcon);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                llContainer.addView(subView);
            }
        }
        ((LinearLayout)rootView).addView(view);
    }

    /**
     * onItemClick reports a tap on a simple card's content or a group card's cover; onSubItemClick
     * reports a tap on one sub-entry row.
     */
    public static interface OnHotspotClickListener {
        public void onItemClick(HotEntry entry);
        public void onSubItemClick(HotEntry entry);
    }

    class ViewHolder {

    }

    /**
     * Each listener keeps the entry it was built for. Rows are rebuilt on every getView, so a
     * recycled row always gets new listeners for its current entry.
     */
    class ItemClickListener implements View.OnClickListener {
        HotEntry entry;
        public ItemClickListener(HotEntry entry) {
            this.entry = entry;
        }

        @Override
        public void onClick(View v) {
            // The listener field is read at click time, so setListener still takes effect for rows
            // that were built before it was called.
            if (listener != null) {
                listener.onItemClick(entry);
            }
        }
    }

    class SubItemClickListener implements View.OnClickListener {
        HotEntry entry;
        public SubItemClickListener(HotEntry entry) {
            this.entry = entry;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onSubItemClick(entry);
            }
        }
    }
}
