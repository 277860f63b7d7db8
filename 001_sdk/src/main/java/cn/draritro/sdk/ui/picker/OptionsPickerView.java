/*
 * Shows a dialog with two NumberPicker wheels and a confirm button, for picking from a first-level
 * list and a second-level list that depends on it. setPicker stores both lists and fills the
 * wheels through fill. Turning the first wheel refills the second from the matching sublist, and
 * setSelectOptions does the same for a chosen position. Confirming dismisses the dialog and
 * reports both wheel positions to the listener, with 0 for the third.
 */
package cn.draritro.sdk.ui.picker;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.ArrayList;

/**
 * 两级联动的滚轮选择器(如省、市), 第二级可以为空
 */
public class OptionsPickerView<T> {

	private Dialog dialog;
	private NumberPicker picker1;
	private NumberPicker picker2;
	private ArrayList<T> items1 = new ArrayList<T>();
	/**
	 * Indexed by first-level position: items2.get(i) holds the choices under items1.get(i). A
	 * position past the end of items2 yields a second wheel with one blank label.
	 */
	private ArrayList<ArrayList<T>> items2 = new ArrayList<ArrayList<T>>();
	private OnOptionsSelectListener optionsSelectListener;

	public interface OnOptionsSelectListener {
		/**
		 * options3 is never filled by this class; the confirm button passes 0.
		 */
		void onOptionsSelect(int options1, int option2, int options3);
	}

	public OptionsPickerView(Context context) {
		dialog = new Dialog(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout wheels = new LinearLayout(context);
		wheels.setGravity(Gravity.CENTER);
		picker1 = new NumberPicker(context);
		picker2 = new NumberPicker(context);
		wheels.addView(picker1);
		wheels.addView(picker2);
		picker1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// Moving the first wheel resets the second to position 0 with the new sublist.
				fill(picker2, newVal < items2.size() ? items2.get(newVal) : null);
			}
		});
		layout.addView(wheels);
		Button confirm = new Button(context);
		confirm.setText("确定");
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// With no first-level items nothing is reported, because the wheels then hold only
				// a blank placeholder.
				if (optionsSelectListener != null && !items1.isEmpty()) {
					optionsSelectListener.onOptionsSelect(picker1.getValue(), picker2.getValue(), 0);
				}
			}
		});
		layout.addView(confirm);
		dialog.setContentView(layout);
	}

	public void setTitle(String title) {
		dialog.setTitle(title);
	}

	public void setOnoptionsSelectListener(OnOptionsSelectListener listener) {
		this.optionsSelectListener = listener;
	}

	/**
	 * @param linkage 第二级跟随第一级的选择变化
	 */
	public void setPicker(ArrayList<T> options1Items, ArrayList<ArrayList<T>> options2Items, boolean linkage) {
		items1 = options1Items;
		items2 = options2Items;
		fill(picker1, items1);
		fill(picker2, items2.isEmpty() ? null : items2.get(0));
	}

	public void setCyclic(boolean cyclic1, boolean cyclic2, boolean cyclic3) {
		picker1.setWrapSelectorWheel(cyclic1);
		picker2.setWrapSelectorWheel(cyclic2);
	}

	public void setSelectOptions(int option1, int option2, int option3) {
		// setValue does not fire the change listener, so the second wheel is refilled here by hand
		// before option2 is checked against its new maximum. For example, with sublists of sizes 3
		// and 5, (1, 4) selects the fifth entry of the second sublist.
		if (option1 <= picker1.getMaxValue()) {
			picker1.setValue(option1);
			fill(picker2, option1 < items2.size() ? items2.get(option1) : null);
		}
		if (option2 <= picker2.getMaxValue()) {
			picker2.setValue(option2);
		}
	}

	private void fill(NumberPicker picker, ArrayList<T> items) {
		// An empty or null list still gets one blank label, so the range stays 0..0 instead of
		// getting a negative maximum, which setMaxValue rejects.
		String[] labels = new String[items == null || items.isEmpty() ? 1 : items.size()];
		labels[0] = "";
		for (int i = 0; items != null && i < items.size(); i++) {
			T item = items.get(i);
			labels[i] = item instanceof IPickerViewData ? ((IPickerViewData) item).getPickerViewText() : String.valueOf(item);
		}
		// The old labels are cleared before the range changes so that the picker never indexes a
		// previous, shorter label array; afterwards the wheel restarts at 0.
		picker.setDisplayedValues(null);
		picker.setMinValue(0);
		picker.setMaxValue(labels.length - 1);
		picker.setDisplayedValues(labels);
		picker.setValue(0);
	}

	public void show() {
		dialog.show();
	}

	public boolean isShowing() {
		return dialog.isShowing();
	}

	public void dismiss() {
		dialog.dismiss();
	}
}
