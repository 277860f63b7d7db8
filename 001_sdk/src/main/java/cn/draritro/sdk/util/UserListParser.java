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
			if (!TextUtils.isEmpty(s) && s.length() > 0) {
				JSONArray arrayPlayer = new JSONObject(s).getJSONArray("list");
				retValue = new UserList();
				ArrayList<UserInfo> userArrayList = new ArrayList<UserInfo>();

				for (int i = 0; i < arrayPlayer.length(); i++) {
					JSONObject assetPlayerDetail = arrayPlayer.getJSONObject(i);
					String userNameTemp = assetPlayerDetail.getString("userName");
					String passwordTemp = assetPlayerDetail.getString("userPassword");
					UserInfo userInfoTemp = new UserInfo(userNameTemp, passwordTemp);
					if (assetPlayerDetail.has("times"))
						userInfoTemp.setTimes(assetPlayerDetail.getLong("times"));
					if (assetPlayerDetail.has("isPhoneReg"))
						userInfoTemp.setPhoneReg(assetPlayerDetail.getBoolean("isPhoneReg"));
					if (assetPlayerDetail.has("phone"))
						userInfoTemp.setPhone(assetPlayerDetail.getString("phone"));
					userArrayList.add(userInfoTemp);
				}
				retValue.setUserList(userArrayList);
			}
		} catch (Exception e) {
		    e.printStackTrace();
		}
		return retValue;
	}
}
