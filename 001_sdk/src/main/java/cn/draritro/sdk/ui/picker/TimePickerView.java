/*
 * Shows a dialog with year, month and day NumberPickers and a confirm button that reports the
 * chosen date. Year and month changes, whether made by the user or through setTime, call
 * updateDayRange so that the day wheel's maximum matches the month's length. Confirming dismisses
 * the dialog and builds a Date from the three wheels.
 */
package cn.draritro.sdk.ui.picker;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.Date;

/**
 * 年月日滚轮选择器
 */
public class TimePickerView {

	public enum Type {
		YEAR_MONTH_DAY
	}

	private Dialog dialog;
	private NumberPicker yearPicker;
	private NumberPicker monthPicker;
	private NumberPicker dayPicker;
	private OnTimeSelectListener timeSelectListener;

	public interface OnTimeSelectListener {
		void onTimeSelect(Date date);
	}

	public TimePickerView(Context context, Type type) {
		dialog = new Dialog(context);
		dialog.setTitle("选择日期");
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout wheels = new LinearLayout(context);
		wheels.setGravity(Gravity.CENTER);
		// The ranges are fixed: years 1900 to 2100, months 1 to 12 as the user sees them, and days
		// up to 31 until updateDayRange narrows them.
		yearPicker = addPicker(context, wheels, 1900, 2100);
		monthPicker = addPicker(context, wheels, 1, 12);
		dayPicker = addPicker(context, wheels, 1, 31);
		// Only year and month change the number of days, so the day wheel gets no listener.
		NumberPicker.OnValueChangeListener fixDays = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				updateDayRange();
			}
		};
		yearPicker.setOnValueChangedListener(fixDays);
		monthPicker.setOnValueChangedListener(fixDays);
		layout.addView(wheels);
		Button confirm = new Button(context);
		confirm.setText("确定");
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (timeSelectListener != null) {
					Calendar calendar = Calendar.getInstance();
					// clear() zeroes the time fields, so the result is midnight in the default
					// time zone. The month wheel counts from 1, while Calendar months count from
					// 0.
					calendar.clear();
					calendar.set(yearPicker.getValue(), monthPicker.getValue() - 1, dayPicker.getValue());
					timeSelectListener.onTimeSelect(calendar.getTime());
				}
			}
		});
		layout.addView(confirm);
		dialog.setContentView(layout);
	}

	private NumberPicker addPicker(Context context, LinearLayout parent, int min, int max) {
		NumberPicker picker = new NumberPicker(context);
		picker.setMinValue(min);
		picker.setMaxValue(max);
		parent.addView(picker);
		return picker;
	}

	private void updateDayRange() {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(yearPicker.getValue(), monthPicker.getValue() - 1, 1);
		// NumberPicker lowers the current value when the maximum drops below it. For example, 31
		// January moved to February 2023 becomes day 28, or day 29 in 2024.
		dayPicker.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
	}

	public void setTime(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		yearPicker.setValue(calendar.get(Calendar.YEAR));
		monthPicker.setValue(calendar.get(Calendar.MONTH) + 1);
		// The day range is updated before the day is set because setValue neither fires the
		// listeners nor goes past the current maximum. Without this, the 31st could be clipped or
		// wrapped to a shorter month left over from earlier.
		updateDayRange();
		dayPicker.setValue(calendar.get(Calendar.DAY_OF_MONTH));
	}

	public void setCyclic(boolean cyclic) {
		yearPicker.setWrapSelectorWheel(cyclic);
		monthPicker.setWrapSelectorWheel(cyclic);
		dayPicker.setWrapSelectorWheel(cyclic);
	}

	public void setCancelable(boolean cancelable) {
		dialog.setCancelable(cancelable);
	}

	public void setOnTimeSelectListener(OnTimeSelectListener listener) {
		this.timeSelectListener = listener;
	}

	public void show() {
		dialog.show();
	}
}
