/*
 * Lists GongLueEntry items with title, read count, time, content, a possibly shortened user name,
 * a circular avatar and up to three images. Views from "kkk_gonglue_item" are resolved by name and
 * cached in a ViewHolder on first inflate. Every bind sets all text fields, the avatar and the
 * visibility of all three image views, so a recycled row has those reset for its new entry.
 */
package cn.draritro.sdk.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.draritro.sdk.api.ImageLoader;
import cn.draritro.sdk.api.KkkApiClient;
import cn.draritro.sdk.entry.GongLueEntry;

import java.util.List;

public class StrategyListAdapter extends BaseAdapter {

    List<GongLueEntry> entries;
    LayoutInflater inflater;
    Context context;
    public StrategyListAdapter(Context context, List<GongLueEntry> entries) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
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

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        GongLueEntry entry = entries.get(position);
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(context.getResources().getIdentifier("kkk_gonglue_item", "layout", context.getPackageName()), null);
            holder.titleView = (TextView) convertView.findViewById(context.getResources().getIdentifier("kkk_title", "id", context.getPackageName()));
            holder.readerView = (TextView) convertView.findViewById(context.getResources().getIdentifier("kkk_reader", "id", context.getPackageName()));
            holder.timeView = (TextView) convertView.findViewById(context.getResources().getIdentifier("kkk_time", "id", context.getPackageName()));
            holder.contentView = (TextView) convertView.findViewById(context.getResources().getIdentifier("kkk_content", "id", context.getPackageName()));
            holder.userNameView = (TextView) convertView.findViewById(context.getResources().getIdentifier("kkk_user_name", "id", context.getPackageName()));
            holder.image1View = (ImageView) convertView.findViewById(context.getResources().getIdentifier("kkk_images_1", "id", context.getPackageName()));
            holder.image2View = (ImageView) convertView.findViewById(context.getResources().getIdentifier("kkk_images_2", "id", context.getPackageName()));
            holder.image3View = (ImageView) convertView.findViewById(context.getResources().getIdentifier("kkk_images_3", "id", context.getPackageName()));
            holder.avatarView = (ImageView) convertView.findViewById(context.getResources().getIdentifier("kkk_user_avart", "id", context.getPackageName()));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.titleView.setText(entry.title);
        holder.readerView.setText(entry.readCount);
        holder.timeView.setText(entry.time);
        holder.contentView.setText(entry.content);
        // Names longer than seven characters become the first six plus "...": an 8-character name
        // shows as 9 characters, while an exactly 7-character name is shown whole.
        if (entry.userName.length() > 7) {
            String shortName = entry.userName.substring(0, 6);
            shortName += "...";
            holder.userNameView.setText(shortName);
        } else {
            holder.userNameView.setText(entry.userName);
        }

        // The avatar goes through ImageLoader.displayCircle to be drawn round; the content images
        // go through KkkApiClient instead.
        ImageLoader.displayCircle(context, entry.avatarUrl, holder.avatarView);
        bindImages(entry, holder.image1View, holder.image2View, holder.image3View);
        return convertView;
    }

    /**
     * Visibility follows the URL count: one shows the first view, two show the first two, three or
     * more show all three, and a null or empty array hides all three.
     */
    @SuppressWarnings("deprecation")
	private void bindImages(GongLueEntry entry, ImageView image1View, ImageView image2View,
            ImageView image3View) {
        if (entry.imageUrls != null && entry.imageUrls.length > 0) {
            switch (entry.imageUrls.length) {
                case 1:
                    image1View.setVisibility(View.VISIBLE);
                    image2View.setVisibility(View.GONE);
                    image3View.setVisibility(View.GONE);
                    break;
                case 2:
                    image1View.setVisibility(View.VISIBLE);
                    image2View.setVisibility(View.VISIBLE);
                    image3View.setVisibility(View.GONE);
                    break;
                case 3:
                // Case 3 falls into default, so four or more URLs also show all three views.
                default:
                    image1View.setVisibility(View.VISIBLE);
                    image2View.setVisibility(View.VISIBLE);
                    image3View.setVisibility(View.VISIBLE);
                    break;
            }
            // Each URL loads into the view matching its index; indexes above 2 hit default and are
            // skipped, so only the first three URLs load.
            for (int i=0; i < entry.imageUrls.length; i++) {
                switch (i) {
                    case 0:
                        KkkApiClient.getInstance(context).loadImage(entry.imageUrls[i], image1View);
                        break;
                    case 1:
                        KkkApiClient.getInstance(context).loadImage(entry.imageUrls[i], image2View);
                        break;
                    case 2:
                        KkkApiClient.getInstance(context).loadImage(entry.imageUrls[i], image3View);
                        break;
                    default:
                        break;
                }
            }
        } else {
            image1View.setVisibility(View.GONE);
            image2View.setVisibility(View.GONE);
            image3View.setVisibility(View.GONE);
        }
    }

    /**
     * Caches the looked-up views so getIdentifier and findViewById run only once for each inflated
     * row.
     */
    class ViewHolder {
        TextView titleView;
        TextView readerView;
        TextView timeView;
        TextView contentView;
        TextView userNameView;
        ImageView image1View;
        ImageView image2View;
        ImageView image3View;
        ImageView avatarView;
    }
}
