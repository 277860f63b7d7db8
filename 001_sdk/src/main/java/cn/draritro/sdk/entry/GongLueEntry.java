/*
 * Parses a decrypted JSON array into guide entries, one per element; missing string keys become
 * empty strings.
 */
package cn.draritro.sdk.entry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 攻略
 */
public class GongLueEntry {
	public String title;
	public String readCount;
	public String time;
	public String content;
	public String userName;
	public String avatarUrl;
	public String[] imageUrls;
	public String url;

	/**
	 * @param json 解密后的攻略数组
	 * @return 无法解析时为 null
	 */
	public static List<GongLueEntry> parseEntries(String json) {
		try {
			JSONArray array = new JSONArray(json);
			List<GongLueEntry> list = new ArrayList<GongLueEntry>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				GongLueEntry entry = new GongLueEntry();
				entry.title = obj.optString("title");
				entry.readCount = obj.optString("read_count");
				entry.time = obj.optString("time");
				entry.content = obj.optString("content");
				entry.userName = obj.optString("user_name");
				entry.avatarUrl = obj.optString("avatar_url");
				entry.url = obj.optString("url");
				// An entry without an images array gets a zero-length array, never null, so
				// callers can loop over imageUrls directly.
				JSONArray images = obj.optJSONArray("images");
				entry.imageUrls = new String[images == null ? 0 : images.length()];
				for (int j = 0; j < entry.imageUrls.length; j++) {
					entry.imageUrls[j] = images.getString(j);
				}
				list.add(entry);
			}
			return list;
		} catch (Exception e) {
			// Any malformed element fails the whole parse, so callers get null instead of a
			// partial list.
			return null;
		}
	}
}
