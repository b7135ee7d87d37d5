/*
 * Process-wide settings: fixed limits and timings used by the queue, the sender and the agent
 * threads, plus the server URL, game key and channel name that dcStart sets before any event is
 * recorded.
 */
package com.obdenix.dc;

public class Config {
	public static final String DC_FILENAME = "dc_log";// 数据文件名称
	/**
	 * Counted in chars: getSendData stops adding records to a batch once the joined text reaches
	 * this length.
	 */
	public static final int LIMITED_POST_LENGTH = 40960;// 一次post数据大小限制
	/**
	 * A request whose parameter text is longer than this many characters is deflated and
	 * Base64-encoded.
	 */
	public static final int MIN_DEFLATE_LENGTH = 320;// 压缩最小值
	public static final int POST_INTERVAL = 20000; 			//(单位:毫秒)
	public static final int PERSISTENT_INTERVAL = 5000;      //(单位:毫秒)
	public static final int FIRST_DELAY = 3000; 			//(单位:毫秒)
	public static final String CHAR_SET = "UTF-8";
	public static final String DCVER = "1.0.0";
	/**
	 * This is 2,097,152 bytes; push drops the oldest records while the buffered total is at or
	 * above it.
	 */
	public static final int MAX_DATA_LENGTH = 2*1024*1024;   // 允许存放的最大数据量
	private static String m_url = "";
	/**
	 * Stays empty until dcStart runs, and DcAgent.dc discards every event while it is empty.
	 */
	private static String m_uniqueKey = "";
	private static String m_platform = "";

	// 获取渠道名称
	public static String getPlatform() {
		return m_platform;
	}
	// 设置渠道名称
	public static void setPlatform(String platform) {
		m_platform = platform;
	}

	// 设置日志服务器的url
	public static void setURL(String url) {
		m_url = url;
	}

	// 获取日志服务器的url
	public static String getURL() {
		return m_url;
	}
	
	// 设置游戏识别码
	public static void setUniqueKey(String uniqueKey) {
		m_uniqueKey = uniqueKey;
	}

	// 获取游戏识别码
	public static String getUniqueKey() {
		return m_uniqueKey;
	}

}
