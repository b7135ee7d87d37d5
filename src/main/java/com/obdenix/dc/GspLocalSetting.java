/*
 * Keeps small string settings in two private SharedPreferences files through one shared instance.
 * Values named by KEY go to gsp_local_setting, and the install key goes to gsp_engine_cache, a
 * file shared with the engine. Missing entries read as the empty string.
 */
package com.obdenix.dc;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地设置，保存在应用的SharedPreferences中，游戏重启后仍然保留
 */
public class GspLocalSetting {
	public enum KEY {
		/**
		 * The constant's name() is the stored preference key, so renaming the constant loses
		 * values saved under the old name.
		 */
		dc_user_activate_11
	}

	private static final String SETTING_FILE = "gsp_local_setting";
	// 与引擎共用的缓存文件，保存installKey
	private static final String ENGINE_CACHE_FILE = "gsp_engine_cache";
	private static final String INSTALL_KEY = "install_key";
	private static GspLocalSetting instance = new GspLocalSetting();

	public static GspLocalSetting getInstance() {
		return instance;
	}

	// 未设置过的key返回""
	public String getStringValueByKey(Context context, KEY key) {
		return getPreferences(context, SETTING_FILE).getString(key.name(), "");
	}

	public void setStringValueByKey(Context context, KEY key, String value) {
		// commit writes synchronously, so the value is on disk by the time this returns.
		getPreferences(context, SETTING_FILE).edit().putString(key.name(), value).commit();
	}

	public String getStringValueByKeyWithEngineSameCacheFile(Context context) {
		// Takes no key and always reads the install_key entry of the engine's file.
		return getPreferences(context, ENGINE_CACHE_FILE).getString(INSTALL_KEY, "");
	}

	public void setStringValueByKeyWithEngineSameCacheFile(Context context, String value) {
		getPreferences(context, ENGINE_CACHE_FILE).edit().putString(INSTALL_KEY, value).commit();
	}

	private static SharedPreferences getPreferences(Context context, String file) {
		return context.getSharedPreferences(file, Context.MODE_PRIVATE);
	}
}
