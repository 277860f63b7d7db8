/*
 * Provides a sound/notification on-off toggle. init inflates the layout, reads the stored setting
 * from DeviceInfo and shows the matching icon. A click on the button or on its enclosing layout
 * flips the in-memory state. refreshBindView then updates the icon and writes the new value back
 * through DeviceInfo, so the stored setting follows every change.
 */
package cn.draritro.sdk.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import cn.draritro.sdk.util.DeviceInfo;

public class NoticeView extends RelativeLayout implements View.OnClickListener {

	ImageButton noticeView;
	private Drawable noticeImageOn;
	private Drawable noticeImageOff;
	/**
	 * In-memory copy of the stored setting; read from DeviceInfo only once, in init.
	 */
	boolean state;
	private RelativeLayout rl_notice;

	public NoticeView(Context context) {
		super(context);
		init(context);
	}

	public NoticeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public NoticeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		layoutInflater.inflate(
				getResources().getIdentifier("kkk_hint_notify", "layout", getContext().getPackageName()),
				this);
		noticeView = (ImageButton) findViewById(getResources().getIdentifier("ib_notice", "id", getContext().getPackageName()));
		rl_notice=(RelativeLayout)findViewById(getResources().getIdentifier("rl_notice", "id", getContext().getPackageName()));
		noticeView.setOnClickListener(this);
		// The enclosing layout also listens, so a tap anywhere in it toggles the setting, not only
		// a tap on the button.
		rl_notice.setOnClickListener(this);
		noticeImageOn=context.getResources().getDrawable(getResources().getIdentifier("kkk_voice_on", "drawable", context.getPackageName()));
		noticeImageOff=context.getResources().getDrawable(getResources().getIdentifier("kkk_voice_off", "drawable", context.getPackageName()));
		state=DeviceInfo.isNoticeEnabled(context);
		// This first refresh also writes the value it just read back to storage.
		refreshBindView(state);
	}

	@Override
	public void onClick(View v) {
		// Only these two registered views toggle; any other view passed in is ignored.
		if (v ==noticeView||rl_notice==v)
		{
			if (state)
			{
				state=false;
				refreshBindView(state);
			} else
			{
				state=true;
				refreshBindView(state);
			}
		}
	}

	/**
	 * Both shows the icon and persists the value, so each call, including the one from init, saves
	 * the setting.
	 */
	private  void refreshBindView(boolean enabled){
		if (enabled)
        {
            noticeView.setImageDrawable(noticeImageOn);
            DeviceInfo.setNoticeEnabled(getContext(),true);
        }else
        {
            noticeView.setImageDrawable(noticeImageOff);
            DeviceInfo.setNoticeEnabled(getContext(),false);
        }
	}
}
