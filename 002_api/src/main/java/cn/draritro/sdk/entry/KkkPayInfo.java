/*
 * Plain mutable holder for one charge request: the game fills in the amount, role, server and
 * callback fields, then hands the object to showChargeView, as ExampleGameActivity.payInfo does.
 * Fields keep Java defaults (0, false, null) until set, and no setter checks its input. The
 * example sets neither uid, timesTamp, sin, clientSecret nor isOnlyPay.
 */
package cn.draritro.sdk.entry;

/**
 * 充值参数, amount 单位为元
 */
public class KkkPayInfo {
	/**
	 * An int, so only whole yuan can be asked for; the example charges 6.
	 */
	private int amount;
	private boolean isOnlyPay;
	private String roleId;
	private String roleName;
	private String serverId;
	private String serverName;
	private String callbackInfo;
	private String callbackURL;
	private String clientSecret;
	private String sin;
	private String timesTamp;
	private String uid;

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	/**
	 * Named getIsOnlyPay, not the bean-style isOnlyPay, so callers must use this exact name.
	 */
	public boolean getIsOnlyPay() {
		return isOnlyPay;
	}

	public void setIsOnlyPay(boolean isOnlyPay) {
		this.isOnlyPay = isOnlyPay;
	}

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getCallbackInfo() {
		return callbackInfo;
	}

	public void setCallbackInfo(String callbackInfo) {
		this.callbackInfo = callbackInfo;
	}

	public String getCallbackURL() {
		return callbackURL;
	}

	public void setCallbackURL(String callbackURL) {
		this.callbackURL = callbackURL;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getSin() {
		return sin;
	}

	public void setSin(String sin) {
		this.sin = sin;
	}

	public String getTimesTamp() {
		return timesTamp;
	}

	public void setTimesTamp(String timesTamp) {
		this.timesTamp = timesTamp;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
}
