/*
 * Holds the saved accounts in a list and serialises it as {"list":[...]}, with userName,
 * userPassword, times, isPhoneReg and phone for each account.
 */
package cn.draritro.sdk.entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 本地保存的账号列表, toJson 的格式即 UserListParser 读取的格式
 */
public class UserList {
	private ArrayList<UserInfo> userList = new ArrayList<UserInfo>();

	/**
	 * Returns the live list, so additions made through it appear in the next toJson.
	 */
	public ArrayList<UserInfo> getUserList() {
		return userList;
	}

	public void setUserList(ArrayList<UserInfo> userList) {
		this.userList = userList;
	}

	public String toJson() {
		JSONArray list = new JSONArray();
		try {
			for (UserInfo user : userList) {
				JSONObject obj = new JSONObject();
				obj.put("userName", user.getUserName());
				obj.put("userPassword", user.getPassword());
				obj.put("times", user.getTimes());
				obj.put("isPhoneReg", user.isPhoneReg());
				// A null phone is skipped, so readers must treat phone as optional.
				if (user.getPhone() != null) {
					obj.put("phone", user.getPhone());
				}
				list.put(obj);
			}
			return new JSONObject().put("list", list).toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
	}
}
