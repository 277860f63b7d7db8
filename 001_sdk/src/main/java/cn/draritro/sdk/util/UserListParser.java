/*
 * Turns saved-accounts JSON, an object whose "list" array holds account objects, into a UserList
 * of UserInfo entries.
 */
package cn.draritro.sdk.util;

import android.text.TextUtils;

import cn.draritro.sdk.entry.UserInfo;
import cn.draritro.sdk.entry.UserList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserListParser {

	public static UserList parseUserList(String s) {
		UserList retValue = null;
		try {
			// Null or empty input returns null without parsing, and so does a missing "list" key.
			// A failure inside the loop returns the UserList created at the line below without
			// setUserList ever being called.
			if (!TextUtils.isEmpty(s) && s.length() > 0) {
				JSONArray accounts = new JSONObject(s).getJSONArray("list");
				retValue = new UserList();
				ArrayList<UserInfo> userArrayList = new ArrayList<UserInfo>();

				for (int i = 0; i < accounts.length(); i++) {
					JSONObject account = accounts.getJSONObject(i);
					UserInfo user = new UserInfo(account.getString("userName"), account.getString("userPassword"));
					// times, isPhoneReg and phone are optional, and when absent the UserInfo keeps
					// what its constructor set.
					if (account.has("times"))
						user.setTimes(account.getLong("times"));
					if (account.has("isPhoneReg"))
						user.setPhoneReg(account.getBoolean("isPhoneReg"));
					if (account.has("phone"))
						user.setPhone(account.getString("phone"));
					userArrayList.add(user);
				}
				retValue.setUserList(userArrayList);
			}
		} catch (Exception e) {
		    e.printStackTrace();
		}
		return retValue;
	}
}
