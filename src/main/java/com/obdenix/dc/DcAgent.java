/*
 * Public entry point for recording game analytics events. dcStart stores the game key, channel and
 * server URL in Config, starts two daemon threads, and logs a new-user and an active-user event.
 * Each event method fills a map of event fields. dc adds the common device and game fields, the
 * optional attach fields and the user id, and send turns the map into a JSON record, pushes it
 * onto DataQueue and notifies msgEvent. The send thread waits on msgEvent for up to POST_INTERVAL,
 * so a new record wakes it early, and then posts through DataSender. The persistence thread writes
 * the queue to file every PERSISTENT_INTERVAL.
 */
package com.obdenix.dc;

import android.content.Context;
import android.util.Log;

import com.happyelements.gsp.android.utils.NetworkUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DC agent 接入API类（Android 平台），提供数据收集的接口方法 </br>
 * Tips:在所有接口方法中，除特殊情况外，参数均不能为null
 */
public class DcAgent {
	/**
	 * 游戏版本更新类型</br>
	 * START: 开始更新</br>
	 * END: 结束更新</br>
	 */
	public enum GameUpdateCategory {
		START, END
	}
	/**
	 * 获取实例
	 * @return
	 */
	public static DcAgent getInstance() {
		// Returns the single instance created when the class loads.
		return instance;
	}

	/**
	 * 用户活动类型</br>
	 * FIRST_OPEN: 首次打开</br>
	 * MARKET: 市场</br>
	 */
	public enum UserActiveCategory {
		FIRST_OPEN, MARKET
	}

	/**
	 * 性别枚举类型</br>
	 * MALE: 男性</br>
	 * FEMALE: 女性</br>
	 * UNKNOWN: 未知</br>
	 */
	public enum UserSex {
		MALE, FEMALE, UNKNOWN;
	}
	/**
	 * 开始DC收集</br> 游戏启动时调用，以启动持久化及发送日志线程
	 * 
	 * @param context
	 * @param uniqueKey
	 *            游戏识别码
	 * @param platform
	 *            运营渠道名称
	 * @param dcServerNode
	 *            服务器类型</br> 国内发布:CN</br> 国外发布:US</br> 台湾发布:TW</br>
	 *            QA环境1:QA1</br> QA环境2:QA2</br> 生产环境:不用填</br>
	 * @param user_src
	 *            用户来源
	 * @param isNewUser
	 *            是否是新用户</br> (true:新用户,false:活跃用户)
	 */
	public void dcStart(final Context context, String uniqueKey, String platform, String dcServerNode, String user_src, boolean isNewUser) {
		Config.setUniqueKey(uniqueKey);
		Config.setPlatform(platform);
		// Node names match regardless of case; any unlisted value, including an empty one, gets
		// the same URL as US. A null dcServerNode throws NullPointerException.
		String dcUrl = "";
		if (dcServerNode.equalsIgnoreCase("US")) {
			dcUrl = "http://log-us.dc.example/restapi.php";
		} else if (dcServerNode.equalsIgnoreCase("QQ")) {
			dcUrl = "http://log-qq.dc.example/restapi.php";
		} else if (dcServerNode.equalsIgnoreCase("CN")) {
			dcUrl = "http://log-cn.dc.example/restapi.php";
		} else if (dcServerNode.equalsIgnoreCase("TW")) {
			dcUrl = "http://log-tw.dc.example/restapi.php";
		} else if (dcServerNode.equalsIgnoreCase("QA1")) {
			dcUrl = "http://qa1.dc.example/restapi.php";
		} else if (dcServerNode.equalsIgnoreCase("QA2")) {
			dcUrl = "http://203.0.113.73/restapi.php";
		} else {
			dcUrl = "http://log-us.dc.example/restapi.php";
		}
		Config.setURL(dcUrl);
		// Because the thread fields are static, a later dcStart call reuses the running threads
		// but still updates Config and logs its events again.
		if (sendThread == null) {
			sendThread = new Thread(new Runnable() {
				public void run() {
					while (true) {
						try {
							// wait needs the monitor of msgEvent. It returns after POST_INTERVAL
							// or when send calls notify, and any exception is ignored so the loop
							// goes on.
							synchronized (msgEvent) {
								msgEvent.wait(Config.POST_INTERVAL);
							}
						} catch (Exception ex) {
						}
						if(context != null) {
							// Polls once per second until connected, so while offline the thread
							// blocks here instead of posting.
							try {
								// 检查联网状态
								while (!NetworkUtils.isConnect(context)) {
									Thread.sleep(1000);
								}
							} catch (Exception e) {
							}
							DataSender.sendDataToServer(context);
						}
					}
				}
			});
			// Daemon threads do not keep the process alive.
			sendThread.setDaemon(true);
			sendThread.start();
		}

		if (persistentThread == null) {
			persistentThread = new Thread(new Runnable() {
				public void run() {
					while (true) {
						try {
							// flushToFile writes only if push or delSendData changed the queue
							// since the last write.
							Thread.sleep(Config.PERSISTENT_INTERVAL);
							DataQueue.getInstance(context).flushToFile();
						} catch (Exception ex) {
							Log.e("persistentThread", "持久化数据失败:"+ex.toString());
						}
					}
				}
			});
			persistentThread.setDaemon(true);
			persistentThread.start();
		}

		// A null attach string means the event carries no partition, server or role fields.
		if(isNewUser){
			dcNewUserStr_1(context, user_src, null);
		}
		// After the optional new-user event, an active-user event is recorded on every start with
		// age 0, sex code 2 (unknown) and level 0.
		Log.i("persistentThread", "persistentThread started!");

		// 活跃用户
		dcActiveUser_2(context, user_src, 0, 2, 0, null);
	}

	/**
	 * 数据类型：用户标识初始化 类型id：11 记录用户的来源渠道。
	 * 此条日志整个游戏周期只发送一次。
	 * @param context
	 * @param uaCategory
	 * @param src
	 * @param attachParam
	 */
	public static void dcUserActivate_11(Context context,
			UserActiveCategory uaCategory, String src,AttachParameter attachParam) {
		// A non-empty stored value marks this event as already recorded; the flag is written after
		// dc, so every later call returns here.
		String dc_user_activate_11_str = GspLocalSetting.getInstance().getStringValueByKey(context, GspLocalSetting.KEY.dc_user_activate_11);
		if(!dc_user_activate_11_str.equals("")){
			// 已经发过数据
			return;
		}
		Map<String, String> otherParams = new HashMap<String, String>();
		// 不能为空
		String category = "";
		// Any other category, including null, leaves category empty.
		if (uaCategory == UserActiveCategory.FIRST_OPEN) {
			category = "first_open";
		} else if (uaCategory == UserActiveCategory.MARKET) {
			category = "market";
		}
		otherParams.put("category", category);
		otherParams.put("install_key", GspMetaInfo.getInstallKey());
		// 可以为空
		if (uaCategory == UserActiveCategory.MARKET) {
			// src is added only for MARKET.
			otherParams.put("src", src);
		}
		otherParams.put("lang", GspMetaInfo.getLanguage() + "_"
				+ GspMetaInfo.getCountry());

		otherParams.put("mac", GspMetaInfo.getMacAddress());
		otherParams.put("equipment", getEquipment());
		otherParams.put("serial_number", GspMetaInfo.getSerialNumber());
		otherParams.put("android_id", GspMetaInfo.getUdid());
		otherParams.put("simulator", GspMetaInfo.isAndroidEmulator()?"1":"0");
		dc(context, "11", otherParams, attachParam);
		GspLocalSetting.getInstance().setStringValueByKey(context, GspLocalSetting.KEY.dc_user_activate_11, "true");
	}
	
	/**
	 * Integer form for callers that do not use the enum: 0 is FIRST_OPEN, 1 is MARKET, and any
	 * other value is logged and dropped. Malformed attach JSON also drops the event, while a null
	 * or empty string sends it without attach fields.
	 */
	public static void dcUserActivate_11(Context context, int ua_category, String src, String attach_param){
		UserActiveCategory category = null;
		if(ua_category == 0){
			category = UserActiveCategory.FIRST_OPEN;
		}else if(ua_category == 1){
			category = UserActiveCategory.MARKET;
		}else{
			Log.e("dcUserActivate_11", "uaCategory="+ua_category+",undefine.");
			return;
		}
		AttachParameter ap = null;
		try {
			ap = AttachParameter.objectFromJson(attach_param);
		} catch (JSONException e) {
			Log.e("GspDcAgent", e.toString());
			return;
		}
		dcUserActivate_11(context, category, src, ap);
	}

	/**
	 * 数据类型：新用户账号建立 类型ID：1 记录新创建的用户信息。
	 * @param context
	 * @param user_src
	 * @param att_param
	 */
	public static void dcNewUserStr_1(Context context, String user_src, String att_param) {
		// A parse error drops the event; a null or empty string gives no attach fields.
		AttachParameter ap = null;
		try {
			ap = AttachParameter.objectFromJson(att_param);
		} catch (JSONException e) {
			Log.e("GspDcAgent", e.toString());
			return;
		}
		dcNewUser_1(context, user_src, ap);
	}
	
	/**
	 * Builds the fields for type "1", and dc then adds the common fields.
	 */
	public static void dcNewUser_1(Context context, String user_src, AttachParameter attachParam) {
		Map<String, String> otherParams = new HashMap<String, String>();
		// 开始写入字段
		otherParams.put("lang", GspMetaInfo.getLanguage() + "_"
				+ GspMetaInfo.getCountry());
		otherParams.put("src", user_src);
		otherParams.put("install_key", GspMetaInfo.getInstallKey());
		otherParams.put("mac", GspMetaInfo.getMacAddress());
		otherParams.put("clientpixel", GspMetaInfo.getResolution());
		otherParams.put("clientsize", GspMetaInfo.getClientsize());
		otherParams.put("equipment", getEquipment());
		otherParams.put("networktype",
				NetworkUtils.getNetworkType(context));
		otherParams.put("serial_number", GspMetaInfo.getSerialNumber());
		otherParams.put("android_id", GspMetaInfo.getUdid());
		dc(context, "1", otherParams, attachParam);
	}

	/**
	 * 数据类型：活跃用户 类型ID：2 反应活跃用户的信息。
	 * @param context
	 * @param user_src
	 * @param user_age
	 * @param user_sex
	 *            0:男性, 1:女性, 2:未知
	 * @param level
	 * @param att_param
	 */
	public static void dcActiveUser_2(Context context, String user_src, int user_age, int user_sex, int level, String att_param) {
		// Sex codes map 0 to MALE, 1 to FEMALE and 2 to UNKNOWN; any other code, and any malformed
		// attach JSON, drops the event with only a log line.
		UserSex us = null;
		if(user_sex == 0){
			us = UserSex.MALE;
		}else if(user_sex == 1){
			us = UserSex.FEMALE;
		}else if(user_sex == 2){
			us = UserSex.UNKNOWN;
		}else{
			Log.e("dcActiveUser_2", "user_sex="+user_sex+",undefine.");
			return;
		}
		AttachParameter ap = null;
		try {
			ap = AttachParameter.objectFromJson(att_param);
		} catch (JSONException e) {
			Log.e("GspDcAgent", e.toString());
			return;
		}
		dcActiveUser_2(context, user_src, user_age, us, level, ap);
	}
	
	public static void dcActiveUser_2(Context context, String user_src, int user_age, UserSex user_sex, int level, AttachParameter attachParam) {
		Map<String, String> otherParams = new HashMap<String, String>();
		// 不能为空
		otherParams.put("install_key", GspMetaInfo.getInstallKey());
		otherParams.put("lang", GspMetaInfo.getLanguage() + "_"
				+ GspMetaInfo.getCountry());
		// 可以为空
		otherParams.put("src", user_src);
		otherParams.put("age", String.valueOf(user_age));
		// A null sex leaves the field as an empty string.
		String sex = "";
		if(user_sex == UserSex.MALE){
			sex = "M";
		}else if(user_sex == UserSex.FEMALE){
			sex = "F";
		}else if(user_sex == UserSex.UNKNOWN){
			sex = "U";
		}
		otherParams.put("sex", sex);
		otherParams.put("mac", GspMetaInfo.getMacAddress());
		otherParams.put("clientpixel", GspMetaInfo.getResolution());
		otherParams.put("clientsize", GspMetaInfo.getClientsize());
		otherParams.put("networktype",
				NetworkUtils.getNetworkType(context));
		otherParams.put("serial_number", GspMetaInfo.getSerialNumber());
		otherParams.put("android_id", GspMetaInfo.getUdid());
		otherParams.put("simulator", GspMetaInfo.isAndroidEmulator()?"1":"0");
		
		// Age and level are stored as decimal strings, so 0 becomes "0".
		otherParams.put("level", String.valueOf(level));
		
		dc(context, "2", otherParams, attachParam);
	}

	/**
	 * Adds the fields shared by all events to the caller's map, which it changes in place, and
	 * passes the map to send. A later put replaces an earlier one, so common fields override any
	 * field of the same name from the event method.
	 */
	public static void dc(Context context, String _ac_type,
			Map<String, String> otherParams, AttachParameter attachParam) {
		// check uniqueKey
		String uniqueKey = Config.getUniqueKey();
		// Events are dropped until dcStart or setUniqueKey supplies a key.
		if (uniqueKey.equals("")) {
			return;
		}

		// 公共字段
		otherParams.put("time", GspMetaInfo.getBeijingTimeStr());
		String time_zone = Integer.toString(GspMetaInfo.getTimeZone());
		otherParams.put("time_zone", time_zone);
		otherParams.put("location",
				GspMetaInfo.getCountry());
		otherParams.put("gameversion",
				String.valueOf(GspMetaInfo.getApkVersionName(context)));
		otherParams.put("udid",
				GspMetaInfo.getUdid());
		otherParams.put("clienttype",
				GspMetaInfo.getDeviceModel());
		otherParams.put("clientversion",
				GspMetaInfo.getOsVersion());
		otherParams.put("platform", Config.getPlatform());
		otherParams.put("dcsdkver", Config.DCVER);
		handleParams(otherParams, attachParam);

		// A fixed id is sent when no game user id is available.
		String userName = GspMetaHive.getInstance().getGameUserId();
		if(userName == null) {
			userName = "123456";
		}
		otherParams.put("_user_id", userName);
		// These two are put last, so no caller or attach field can overwrite the event type or the
		// user id.
		otherParams.put("_ac_type", _ac_type);
		send(context, otherParams);
	}
	private static void send(Context context, Map<String, String> dcInfo) {
		// A null context or map drops the record without a log line.
		if (context == null || dcInfo == null) {
			return;
		}
		JSONObject json = new JSONObject();
		Iterator<String> iterator = dcInfo.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			String value = dcInfo.get(key);
			try {
				// A failing put only prints the stack trace, and that key is left out.
				json.put(key, value);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// 记录到队列
		DataQueue.getInstance(context).push(json.toString());
		// 通知发送
		synchronized (msgEvent) {
			// Wakes the waiting send thread early instead of letting it wait the full
			// POST_INTERVAL; a notify with no waiter has no effect.
			msgEvent.notify();
		}
	}

	/**
	 * Copies each non-null attach field, and a null attachParam adds nothing.
	 */
	private static void handleParams(final Map<String, String> dcInfo, AttachParameter attachParam){
		if(attachParam != null) {
			if(attachParam.getPartition() != null) {
				dcInfo.put("partition", attachParam.getPartition());
			}
			if(attachParam.getServer() != null) {
				dcInfo.put("server", attachParam.getServer());
			}
			if(attachParam.getRole_id() != null) {
				dcInfo.put("role_id", attachParam.getRole_id());
			}
		}
	}
	
	/**
	 * Fills the equipment field with "crack" or "nocrack" from the jailbreak check.
	 */
	private static String getEquipment() {
		if (GspMetaInfo.isJailbreak()) {
			return "crack";
		}
		return "nocrack";
	}

	/**
	 * Created at class load, so getInstance never returns null.
	 */
	private static DcAgent instance = new DcAgent();
	/**
	 * Shared monitor that send uses to wake the send thread.
	 */
	private static Object msgEvent = new Object();
	/**
	 * Null until dcStart creates the thread; the check there keeps a later call from starting
	 * another.
	 */
	private static Thread persistentThread = null;
	private static Thread sendThread = null;
	private DcAgent() {
	}
}
