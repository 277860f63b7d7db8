/*
 * Plain mutable holder of the logged-in user's fields, with no logic of its own. Until set, the
 * ints and lastLoginTime are 0 and the strings are null.
 */
package cn.draritro.sdk.entry;

/**
 * 当前登录用户的会话信息
 */
public class Session {
	/** 服务器的 user_id */
	public int userId;
	public int money;
	public int autoLogin;
	public int chargeLimit;
	public int realNameStatus;
	public int loginRealNameCfg;
	public int chargeLimitViewCfg;
	public int phoneBindCfg;
	public int phoneBindPromptTimes;
	public int age;
	public String userName;
	public String password;
	public String newPassword;
	/** 返回给游戏的 uid */
	public String oldId;
	public String mobile;
	public String email;
	public String sign;
	public String timestamp;
	public String gmUrl;
	public String realNameUrl;
	public long lastLoginTime;
	public boolean isPhoneReg;
}
