/*
 * Builds a panel that shows the phone's own model and a list of other devices that have logged in.
 * init inflates the layout, picks an iPhone or Android icon for the current model and then starts
 * LoadLoginDeviceData. That task fetches JSON from ServerApi off the main thread, turns it into
 * MyDevice rows with parseJson, and on the main thread adds one inflated row per device to layout.
 * If there are no devices, it hides the "more" section instead. The task reads the inflater,
 * drawables and views that init stores in fields, so those fields must be set before the task
 * starts.
 */
package cn.draritro.sdk.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.draritro.sdk.api.ServerApi;
import cn.draritro.sdk.util.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginDeviceView extends RelativeLayout {

    /**
     * Loaded once in init and shared by the current-device icon and every list row.
     */
    private Drawable appleDrawable;
    private Drawable androidDrawable;
    TextView currentDeviceView;
	/**
	 * Kept as a field so onPostExecute can inflate one row per device later.
	 */
	LayoutInflater layoutInflater;
	private LinearLayout layout;
	int color =0x0;
	
	private LinearLayout llMore;

	public LoginDeviceView(Context context) {
		super(context);
		init(context);
	}

	public LoginDeviceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LoginDeviceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * Every resource is looked up by name within the app's own package, so the host app's
	 * resources must define these layout, id and drawable names.
	 */
	private void init(Context context) {
		layoutInflater = LayoutInflater.from(getContext());
		layoutInflater.inflate(
				getResources().getIdentifier("kkk_login_device", "layout", getContext().getPackageName()),
				this);
        currentDeviceView=(TextView)findViewById(getResources().getIdentifier("kkk_current_device", "id", getContext().getPackageName()));
        layout=(LinearLayout)findViewById(getResources().getIdentifier("kkk_parent", "id", getContext().getPackageName()));
        llMore=(LinearLayout)findViewById(getResources().getIdentifier("kkk_ll_more", "id", getContext().getPackageName()));
        appleDrawable=context.getResources().getDrawable(getResources().getIdentifier("kkk_login_device_iphone", "drawable", getContext().getPackageName()));
        androidDrawable=context.getResources().getDrawable(getResources().getIdentifier("kkk_login_device_android", "drawable", getContext().getPackageName()));

        ImageView deviceIconView=(ImageView)findViewById(getResources().getIdentifier("kkk_drvice_icon", "id", getContext().getPackageName()));
        String deviceModel= DeviceInfo.getDeviceModel();
        if (isAppleDevice(deviceModel))
        {
            deviceIconView.setImageDrawable(appleDrawable);
        }else{
            deviceIconView.setImageDrawable(androidDrawable);
        }
        currentDeviceView.setText(deviceModel);
        // Started last, after every field that onPostExecute reads has been assigned.
        new LoadLoginDeviceData().execute();
	}
	class LoadLoginDeviceData extends AsyncTask<Void, Void, List<MyDevice>> {

		@Override
		protected List<MyDevice> doInBackground(Void... params) {
			// Runs on a background thread; a null or malformed response becomes a null list in
			// parseJson.
			String login_devices_json=ServerApi.getInstance(getContext()).getLoginDevices();
			return parseJson(login_devices_json);
		}

		@Override
		protected void onPostExecute(List<MyDevice> myDevices) {
			// A null result (no response or a parse failure) and an empty array are treated the
			// same: the "more" block and its divider line are hidden and no rows are added.
			if (myDevices==null||myDevices.isEmpty()){
				llMore.setVisibility(GONE);
				findViewById(getResources().getIdentifier("kkk_line_more", "id", getContext().getPackageName())).setVisibility(GONE);
				return;
			}
            for (int i=0;i<myDevices.size();i++)
            {
                // Each device gets a freshly inflated row with no parent; it is attached only when
                // added to layout below.
                View view=layoutInflater.inflate(getResources().getIdentifier("kkk_login_device_item", "layout", LoginDeviceView.this.getContext().getPackageName()), null);
                TextView deviceNameView=(TextView)view.findViewById(getResources().getIdentifier("kkk_hint_device", "id", LoginDeviceView.this.getContext().getPackageName()));
                TextView timeView=(TextView)view.findViewById(getResources().getIdentifier("kkk_hint_time", "id", LoginDeviceView.this.getContext().getPackageName()));
                ImageView iconView=(ImageView)view.findViewById(getResources().getIdentifier("kkk_icon", "id", LoginDeviceView.this.getContext().getPackageName()));
                deviceNameView.setText(myDevices.get(i).name);
                timeView.setText(myDevices.get(i).time);

                // Uses the same name check as the current device, so "iPhone 8" gets the Apple
                // icon and "Pixel 3" the Android one.
                if (isAppleDevice(myDevices.get(i).name))
                {
                    iconView.setImageDrawable(appleDrawable);
                }else{
                    iconView.setImageDrawable(androidDrawable);
                }

                layout.addView(view);
			}
		}

	}
	
	/**
	 * A plain holder for one JSON entry, filled only by parseJson.
	 */
	class MyDevice {
		String name;
		String time;
	}

	/**
	 * Returns null for null input. "[]" gives an empty list. If the input is not a JSON array, or
	 * any entry lacks a string "name" or "time", the catch replaces even the partly built list
	 * with null, so one bad entry drops all devices.
	 */
	public List<MyDevice> parseJson(String json) {
		if (json == null) {
			return null;
		}
		List<MyDevice> list = null;
		try {
			list = new ArrayList<MyDevice>();
			JSONArray jsonArray = new JSONArray(json);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				MyDevice myDevice = new MyDevice();
				myDevice.name = jsonObject.getString("name");
				myDevice.time = jsonObject.getString("time");
				list.add(myDevice);
			}
		} catch (Exception e) {
			list = null;
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * A case-sensitive substring test for just two spellings: "iPhone X" and "my iphone" match,
	 * but "IPHONE" does not.
	 */
	private boolean isAppleDevice(String deviceName) {

		if (deviceName.contains("iphone") || deviceName.contains("iPhone")) {
			return true;
		}
		
		return false;
	}

}
