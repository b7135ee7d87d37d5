/*
 * Reports whether the device is connected, and how, from the network type that
 * GspMetaInfo.getNetworkInfo returns, where -1 means no connection.
 */
package com.happyelements.gsp.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;

import com.obdenix.dc.GspMetaInfo;

public class NetworkUtils {

	// 是否有已连接的网络
	public static boolean isConnect(Context context) {
		return GspMetaInfo.getNetworkInfo(context) != -1;
	}

	// 网络类型：wifi, mobile，未连接时为""
	public static String getNetworkType(Context context) {
		int type = GspMetaInfo.getNetworkInfo(context);
		if (type == -1) {
			return "";
		}
		// Any connected type other than TYPE_WIFI, not only cellular ones, is reported as mobile.
		return type == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
	}
}
