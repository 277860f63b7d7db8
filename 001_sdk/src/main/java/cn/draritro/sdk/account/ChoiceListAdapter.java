/*
 * Backs a single-choice list: each row shows one string and a radio button, and only the row whose
 * position equals selectedIndex is checked. Rows are inflated from "kkk_dialog_list_item", whose
 * ids are resolved by name at runtime, and reused through a ViewHolder stored as the view's tag.
 */
package cn.draritro.sdk.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

public class ChoiceListAdapter extends BaseAdapter {

    private List<String> items;
    private LayoutInflater inflater;
    private Context context;

    public ChoiceListAdapter(Context context, List<String> items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A new row is inflated and its children cached in the holder once; recycled rows take the
        // holder back from the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(context.getResources().getIdentifier("kkk_dialog_list_item", "layout", context.getPackageName()), null);
            holder.textView = (TextView) convertView.findViewById(context.getResources().getIdentifier("textview", "id", context.getPackageName()));
            holder.radioButton = (RadioButton) convertView.findViewById(context.getResources().getIdentifier("rb", "id", context.getPackageName()));
            convertView.setTag(holder);
        }  else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.textView.setText(items.get(position));
        // The checked state is set on every bind, both ways, because a recycled row still carries
        // the previous row's state.
        if (selectedIndex == position) {
            holder.radioButton.setChecked(true);
        } else {
            holder.radioButton.setChecked(false);
        }
        return convertView;
    }

    class ViewHolder {
        TextView textView;
        RadioButton radioButton;
    }

    /**
     * -1 leaves every row unchecked. A new index shows only after the rows are rebound, for
     * example by notifyDataSetChanged.
     */
    int selectedIndex = -1;
    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }
}
