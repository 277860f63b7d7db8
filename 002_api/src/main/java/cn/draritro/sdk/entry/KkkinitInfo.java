/*
 * Mutable holder the game passes to SdkCenterManger.init. The example sets only fromId and gameId,
 * so the ball position stays at 0,0 and landS stays false.
 */
package cn.draritro.sdk.entry;

/**
 * 初始化参数: 渠道id, 游戏id, 悬浮球初始位置, 是否横屏
 */
public class KkkinitInfo {
	private String fromId;
	private String gameId;
	/**
	 * No range check: any int is stored as given.
	 */
	private int xLocation;
	private int yLocation;
	private boolean landS;

	public String getFromId() {
		return fromId;
	}

	public void setFromId(String fromId) {
		this.fromId = fromId;
	}

	public String getGameId() {
		return gameId;
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}

	public int getxLocation() {
		return xLocation;
	}

	public void setxLocation(int xLocation) {
		this.xLocation = xLocation;
	}

	public int getyLocation() {
		return yLocation;
	}

	public void setyLocation(int yLocation) {
		this.yLocation = yLocation;
	}

	public boolean isLandS() {
		return landS;
	}

	public void setLandS(boolean landS) {
		this.landS = landS;
	}
}
