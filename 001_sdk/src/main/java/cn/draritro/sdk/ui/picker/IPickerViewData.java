/*
 * Items that implement this supply their own wheel label to the pickers instead of String.valueOf.
 */
package cn.draritro.sdk.ui.picker;

/**
 * 选择器中显示的文字
 */
public interface IPickerViewData {
	String getPickerViewText();
}
