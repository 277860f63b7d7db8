/*
 * Turns click counters stored through PrefsUtil into compact report strings, and resets them. The
 * counters use keys log_<i>_<z> for a 10 by 2 grid, log2_1 to log2_8, and four log_account_* keys.
 * Each build method reads its keys, joins the non-zero entries with '|', and drops the trailing
 * separator; the matching clear method writes those keys back to zero. Menu labels come from the
 * entry list in KkkService.initResult, and a first report caches the titles under menu_<j>.
 */
package cn.draritro.sdk.util;

import android.content.Context;
import android.text.TextUtils;

import cn.draritro.sdk.KkkService;

public class LogCounter {
	/**
	 * Rows 0 and 9 have fixed labels, and rows 1 to 8 take the title of entry i-1. On a first
	 * report a cached menu_<i> title is preferred over the live list; otherwise the live list is
	 * used. A row with no label source is left out.
	 */
	public static String buildLogReport(Boolean firstReport, Context context) {
		StringBuilder sb = new StringBuilder();
		// 菜单的日志上报
		for (int i = 0; i < 10; i++) {
			for (int z = 0; z < 2; z++) {
				int count = PrefsUtil.getInt(context, "log_" + i + "_" + z);
				if (count != 0) {
					if (i == 0){
						sb.append("浮标" + "-" + i + "-" + z + ":" + count + "|");
					}else if(i==9){
						sb.append("广告" + "-" + i + "-" + z + ":" + count + "|");
					}else if(firstReport){
						String menu = PrefsUtil.getString(context, "menu_" + i);
						if(!TextUtils.isEmpty(menu)){
							// For log_3_1 = 5 with the cached title "Help", this appends
							// "Help-3-1:5|".
							sb.append(menu + "-" +i + "-" + z + ":" + count + "|");
						}else{
							// The check i<=size guards the get(i-1) call below, so rows beyond the
							// entry list are skipped even when their count is non-zero.
							if(KkkService.initResult!=null&&KkkService.initResult.getEntryList()!=null&&i<=KkkService.initResult.getEntryList().size())
							sb.append(KkkService.initResult.getEntryList().get(i-1).getTitle()+ "-" +i + "-" + z + ":" + count + "|");
						}
					}else{
						if(KkkService.initResult!=null&&KkkService.initResult.getEntryList()!=null&&i<=KkkService.initResult.getEntryList().size())
						sb.append(KkkService.initResult.getEntryList().get(i-1).getTitle()+ "-" +i + "-" + z + ":" + count + "|");
					}
				}
			}
		}
		
		// The cache is written after the loop, so this first report reads titles saved by an
		// earlier run, and the next report sees the current ones.
		if(firstReport&&KkkService.initResult!=null&&KkkService.initResult.getEntryList()!=null){
			for(int j=1;j<KkkService.initResult.getEntryList().size()+1;j++){
				PrefsUtil.putString(context, "menu_"+j, KkkService.initResult.getEntryList().get(j-1).getTitle());
			}
		}
		
		if (sb.length() > 0) {
			// Removes the trailing '|'; an empty builder stays empty.
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}

	public static void clearLogCounters(Context context) {
		for (int i = 0; i < 10; i++) {
			for (int z = 0; z < 2; z++) {
				PrefsUtil.putInt(context, "log_" + i + "_" + z, 0);
			}
		}
	}

	public static String buildLog2Report(Context context) {
		StringBuilder sb = new StringBuilder();
		// Output is "index:count" pairs; e.g. count 2 at key 1 and count 4 at key 5 give
		// "1:2|5:4".
		for (int i = 1; i < 9; i++) {
			int count = PrefsUtil.getInt(context, "log2_" + i);
			if (count != 0) {
				sb.append(i + ":" + count + "|");
			}
		}
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}

	public static void clearLog2Counters(Context context) {
		for (int i = 1; i < 9; i++) {
			PrefsUtil.putInt(context, "log2_" + i, 0);
		}
	}
	
	public static String getMenuLog(Context context) {
		StringBuilder sb = new StringBuilder();
		int count = PrefsUtil.getInt(context, "log_account_hot");
		if (count > 0) {
			sb.append("热点:" + count + "|");
		}
		count = PrefsUtil.getInt(context, "log_account_gift");
		if (count > 0) {
			sb.append("礼包:" + count + "|");
		}
		count = PrefsUtil.getInt(context, "log_account_gonglue");
		if (count > 0) {
			sb.append("攻略:" + count + "|");
		}
		count = PrefsUtil.getInt(context, "log_account_my");
		if (count > 0) {
			// This last entry has no trailing '|', so the check below strips one only when the
			// account counter is zero.
			sb.append("账号:" + count);
		}
		if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '|') {
			sb.deleteCharAt(sb.length() - 1);
		}
		DebugLog.logObjectWithTag("getMenuLog:" + sb.toString(),"sendLog");
		return sb.toString();
	}

	public static void clearMenuLogCounters(Context context) {
		PrefsUtil.putInt(context, "log_account_hot", 0);
		PrefsUtil.putInt(context, "log_account_gift", 0);
		PrefsUtil.putInt(context, "log_account_gonglue", 0);
		PrefsUtil.putInt(context, "log_account_my", 0);
	}

	public static void recordAccountClick(Context context, int index) {
		String key = null;
		// Only indexes 0 to 3 map to a counter key. The count is read, incremented and written
		// back, and commit() makes the write synchronous.
		switch (index) {
		case 0:
			key = "log_account_hot";
			break;
		case 1:
			key = "log_account_gift";
			break;
		case 2:
			key = "log_account_gonglue";
			break;
		case 3:
			key = "log_account_my";
			break;
		}
		int count = PrefsUtil.getInt(context, key);
		count++;
		PrefsUtil.putInt(context, key, count);
		DebugLog.logObjectWithTag(key + ":" + count,"sendLog");
	}
}
