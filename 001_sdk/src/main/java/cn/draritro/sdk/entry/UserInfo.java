/*
 * Stores one saved account: the name and password come from the constructor, and the phone, the
 * phone-registration flag and a times value are set afterwards.
 */
package cn.draritro.sdk.entry;

/**
 * 本地保存的账号
 */
public class UserInfo {
	private String userName;
	private String password;
	private String phone;
	private boolean phoneReg;
	private long times;

	public UserInfo(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public boolean isPhoneReg() {
		return phoneReg;
	}

	public void setPhoneReg(boolean phoneReg) {
		this.phoneReg = phoneReg;
	}

	public long getTimes() {
		return times;
	}

	public void setTimes(long times) {
		this.times = times;
	}

	/**
	 * 手机注册的账号以手机号显示(登录框填入的也是手机号)
	 */
	public boolean hasNickname() {
		// True only for phone-registered accounts with a non-empty phone. getNickname returns that
		// phone even when this is false, and the phone may then be null.
		return phoneReg && phone != null && phone.length() > 0;
	}

	public String getNickname() {
		return phone;
	}
}
