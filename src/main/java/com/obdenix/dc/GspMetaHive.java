/*
 * Holds the game's current player id in one process-wide instance, null until the game sets it.
 */
package com.obdenix.dc;

/**
 * 游戏运行时信息，游戏确定玩家后设置其用户id
 */
public class GspMetaHive {
	private static GspMetaHive instance = new GspMetaHive();
	private String gameUserId = null;

	public static GspMetaHive getInstance() {
		return instance;
	}

	// 游戏未设置时为null
	public String getGameUserId() {
		return gameUserId;
	}

	public void setGameUserId(String gameUserId) {
		this.gameUserId = gameUserId;
	}
}
