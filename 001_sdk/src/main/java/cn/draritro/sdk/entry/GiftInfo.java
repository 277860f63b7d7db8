/*
 * Parses decrypted gift JSON into a holder whose two lists hold one GiftInfo per gift. The same
 * class serves as both holder and item, so items leave the list fields null and the holder leaves
 * the item fields unset.
 */
package cn.draritro.sdk.entry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 礼包. parse 得到的对象只持有两个礼包列表, 列表中的每项是一个礼包
 */
public class GiftInfo {
	public List<GiftInfo> gameGifts;
	public List<GiftInfo> otherGifts;

	public String id;
	public String name;
	public String content;
	public String startTime;
	public String endTime;
	public String value;
	public String exchangeContent;
	public String tutorialUrl;
	public int remainCount;
	/** 0 已结束 */
	public int status;

	/**
	 * @param json 解密后的 {game:[...], other:[...]}
	 * @return 无法解析时为 null
	 */
	public static GiftInfo parse(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			GiftInfo info = new GiftInfo();
			info.gameGifts = parseList(obj.optJSONArray("game"));
			info.otherGifts = parseList(obj.optJSONArray("other"));
			return info;
		} catch (Exception e) {
			return null;
		}
	}

	private static List<GiftInfo> parseList(JSONArray array) throws JSONException {
		List<GiftInfo> list = new ArrayList<GiftInfo>();
		// A missing array gives an empty list, not null. An element that is not an object throws
		// JSONException, which parse turns into a null result.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			GiftInfo gift = new GiftInfo();
			gift.id = obj.optString("id");
			gift.name = obj.optString("name");
			gift.content = obj.optString("content");
			gift.startTime = obj.optString("start_time");
			gift.endTime = obj.optString("end_time");
			gift.value = obj.optString("value");
			gift.exchangeContent = obj.optString("exchange_content");
			gift.tutorialUrl = obj.optString("tutorial_url");
			gift.remainCount = obj.optInt("remain_count");
			// optInt gives 0 for a missing status, which reads as ended.
			gift.status = obj.optInt("status");
			list.add(gift);
		}
		return list;
	}
}
