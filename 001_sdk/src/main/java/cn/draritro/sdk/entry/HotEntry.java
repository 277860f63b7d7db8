/*
 * Parses a decrypted JSON array of tweets into entries. It recurses into each element's sub array,
 * so the entries form a tree of any depth.
 */
package cn.draritro.sdk.entry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 热点推文, 可带一组子推文
 */
public class HotEntry {
	private String date;
	private String title;
	private String content;
	private String tweetDate;
	private String imageUrl;
	private String url;
	private List<HotEntry> subEntries;

	/**
	 * @param json 解密后的推文数组
	 * @return 无法解析时为 null
	 */
	public static List<HotEntry> parseEntries(String json) {
		try {
			return parseArray(new JSONArray(json));
		} catch (Exception e) {
			// A malformed element at any depth, including inside a sub array, discards the whole
			// result.
			return null;
		}
	}

	private static List<HotEntry> parseArray(JSONArray array) throws JSONException {
		List<HotEntry> list = new ArrayList<HotEntry>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			HotEntry entry = new HotEntry();
			entry.date = obj.optString("date");
			entry.title = obj.optString("title");
			entry.content = obj.optString("content");
			entry.tweetDate = obj.optString("tweet_date");
			entry.imageUrl = obj.optString("image_url");
			entry.url = obj.optString("url");
			JSONArray sub = obj.optJSONArray("sub");
			// An entry without a sub array keeps subEntries null, not an empty list, so callers of
			// getSubEntries must check for null. An empty sub array gives an empty list.
			if (sub != null) {
				entry.subEntries = parseArray(sub);
			}
			list.add(entry);
		}
		return list;
	}

	public List<HotEntry> getSubEntries() {
		return subEntries;
	}

	public String getDate() {
		return date;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getTweetDate() {
		return tweetDate;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getUrl() {
		return url;
	}
}
