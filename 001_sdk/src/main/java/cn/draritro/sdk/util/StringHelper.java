/*
 * Static string helpers: one keeps every third character up to sixteen characters, one reverses a
 * string, and one masks the middle of an account name. The first two catch any exception, such as
 * one from a null input, print its stack trace and return null.
 */
package cn.draritro.sdk.util;

public class StringHelper {

	public static String sample(String s) {
		try {
			String retValue = new String();
			int Counter;
			// Takes indices 0, 3, 6 and so on. For a 60-character input, the sixteenth character
			// comes from index 45, so the loop breaks at index 48.
			for (Counter = 0; Counter <= s.length() - 1; Counter += 3) {
				if (retValue.length() < 16) {
					retValue += String.valueOf(s.charAt(Counter));
				} else {
					break;
				}
			}
			return retValue;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String reverse(String s) {
		try {
			String retValue = new String();
			int Counter;
			for (Counter = 0; Counter < s.length(); ++Counter) {
				// Reads from the end, so for "abc" Counter 0 takes index 2 and the result is
				// "cba".
				retValue += String.valueOf(s.charAt(s.length() - 1 - Counter));
			}
			return retValue;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 隐藏用户名
	 */
	public static String maskAccount(String Account) {
		String tempAccount = new String(Account);
		String handleStr = tempAccount.split("@")[0];
		// "@" and what follows it, or nothing for a name without one
		String tailStr = tempAccount.substring(handleStr.length());
		String l = handleStr.substring(0, Math.min(2, handleStr.length()));
		String r = handleStr.substring(Math.max(0, handleStr.length() - 2), handleStr.length());
		DebugLog.logObject("account " + handleStr + " l " + l + " r " + r);
		if (handleStr.length() > 4)
			tempAccount = l + "******" + r + tailStr;
		return tempAccount;
	}
}
