/*
 * Gathers app, device, display, locale and network facts into static fields, mostly through one
 * call to init(Context), and serves them through static getters. Most getters just return the
 * stored value, so before init they return the field initializers, zero or null. getNetworkInfo(),
 * getWifiState(), init_ua and setInstallKey read the stored Context on each call, so they need
 * init to have run first. init also creates a new session UUID and loads or creates the install
 * key kept through GspLocalSetting. The device UUID is a name-based UUID derived from the model,
 * serial and IMEI fields.
 */
package com.obdenix.dc;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.http.conn.util.InetAddressUtils;

public class GspMetaInfo {
	/**
	 * Twelve zeros, the same length as a MAC address once its colons are stripped. getMacAddress
	 * returns it when the Wi-Fi permission is missing or no address is reported.
	 */
	static final String defaultMacAddress = "000000000000";
	private static final String LOG_TAG = GspMetaInfo.class.getName();
	private static Context context;
	/**
	 * Set by init from a READ_PHONE_STATE permission check against this package.
	 */
	private static boolean phoneStatePermitted;
	private static String packageName = "";
	private static String filesDir = "";
	private static String crashLogDir = "";
	private static String apkVersion = "";
	private static int apkVersionCode = 0;
	private static String macAddress;
	private static String deviceModel = android.os.Build.MODEL;
	private static String deviceName = android.os.Build.DEVICE;
	private static String machineType = android.os.Build.MODEL;
	private static String osVersion = android.os.Build.VERSION.RELEASE;
	private static int sdk = Build.VERSION.SDK_INT;
	private static boolean jailbreak = false;
	private static String serialNumber;
	private static String ipAddress;
	private static String sdCardRoot;
	private static String phoneNum;
	private static String imei;
	private static String simCountry;
	private static String netOperatorName;
	private static String netOperatorNum;
	private static String iccid;
	private static String imsi;

	private static float densityIndependentPixel;
	private static int dotsPerInch;
	private static int resolutionWidth;
	private static int resolutionHeight;
	private static String resolution;
	private static String deviceSerialNumber;
	private static String androidId;
	private static int simNetworkType;
	private static int simPhoneType;

	private static String cpuAbi;
	private static String uuid;
	private static String ua = "";
	private static String sessionUuid;
	private static boolean androidEmulator = false;
	private static String installKey;
	/**
	 * Whole hours, because integer division truncates toward zero. A raw offset of 28,800,000 ms
	 * gives 8, and -12,600,000 ms gives -3, so any half-hour part is lost.
	 */
	private static int timeZone = TimeZone.getDefault().getRawOffset() / (1000 * 60 * 60);
	private static String language = Locale.getDefault().getLanguage();
	private static String country = Locale.getDefault().getCountry();

	/**
	 * Screen density from init_defaultDotsPerInch. Zero means it could not be read, and
	 * init_clientSize then returns an empty string.
	 */
	private static int defaultDotsPerInch;
	private static String clientsize;
	
	public static String getSdCardRoot() {
		return sdCardRoot;
	}

	public static String getIpAddress() {
		return ipAddress;
	}

	public static String getPhoneNum() {
		return phoneNum;
	}

	public static String getImei() {
		return imei;
	}

	public static String getSimCountry() {
		return simCountry;
	}

	public static String getNetOperatorName() {
		return netOperatorName;
	}

	public static String getNetOperatorNum() {
		return netOperatorNum;
	}

	public static String getIccid() {
		return iccid;
	}

	public static String getImsi() {
		return imsi;
	}

	public static String getFilesDir() {
		return filesDir;
	}

	public static String getCrashLogDir() {
		return crashLogDir;
	}

	public static String getPackageName() {
		return packageName;
	}

	public static String getApkVersion() {
		return apkVersion;
	}

	public static int getApkVersionCode() {
		return apkVersionCode;
	}

	public static String getMacAddress() {
		return macAddress;
	}

	public static String getLanguage() {
		return language;
	}

	public static String getCountry() {
		return country;
	}

	public static int getTimeZone() {
		return timeZone;
	}

	public static String getOsVersion() {
		return osVersion;
	}

	public static String getDeviceName() {
		return deviceName;
	}

	public static String getMachineType() {
		return machineType;
	}

	public static boolean isJailbreak() {
		return jailbreak;
	}

	public static String getDeviceModel() {
		return deviceModel;
	}

	/**
	 * Reads the live connection through the Context stored by init instead of a cached field.
	 */
	public static int getNetworkInfo() {
		return getNetworkInfo(context);
	}

	public static float getDensityIndependentPixel() {
		return densityIndependentPixel;
	}

	public static int getDotsPerInch() {
		return dotsPerInch;
	}

	public static String getResolution() {
		return resolution;
	}

	public static int getResolutionHeight() {
		return resolutionHeight;
	}

	public static int getResolutionWidth() {
		return resolutionWidth;
	}

	public static String getDeviceSerialNumber() {
		return deviceSerialNumber;
	}

	public static String getUdid() {
		return androidId;
	}

	public static int getSdk() {
		return sdk;
	}

	public static int getSimNetworkType() {
		return simNetworkType;
	}

	public static int getSimPhoneType() {
		return simPhoneType;
	}

	public static String getCpuAbi() {
		return cpuAbi;
	}

	public static String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * A null ABI, as before init, counts as not armeabi-v7a rather than throwing.
	 */
	public static boolean isCpuArmv7a() {
		return cpuAbi == null ? false : cpuAbi.equals("armeabi-v7a");
	}

	/**
	 * 每次app启动，都用新的sessionUuid
	 */
	public static String getSessionUuid() {
		return sessionUuid;
	}

	public static boolean isAndroidEmulator() {
		return androidEmulator;


	}

	/**
	 * 只生成一次并保存在本地的installKey
	 */
	public static String getInstallKey() {
		return installKey;
	}

	/**
	 * Updates the in-memory key first, so it changes even if persisting it throws; that exception
	 * is only printed.
	 */
	public static void setInstallKey(String installkey) {
		try {
			installKey = installkey;
			//保存installKey到本地
			GspLocalSetting.getInstance().setStringValueByKeyWithEngineSameCacheFile(context, installKey);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Refreshes only locale and time zone, without a Context, using the same hour truncation as
	 * the field initializer.
	 */
	public static void initLanguageFirst() {

		language = Locale.getDefault().getLanguage();
		country = Locale.getDefault().getCountry();
		timeZone = TimeZone.getDefault().getRawOffset() / (1000 * 60 * 60);
	}

	/**
	 * Order matters. apkVersion must be set before crashLogDir, which embeds it.
	 * deviceSerialNumber and imei must be set before getUUID reads them. metric must be read
	 * before init_defaultDotsPerInch. defaultDotsPerInch and resolution must be set before
	 * init_clientSize. context must be stored first because init_ua uses the static field.
	 */
	public static void init(Context context) {
		GspMetaInfo.context = context;
		// Stores the phone-state permission result; no other code in this class reads it.
		phoneStatePermitted = context
				.getPackageManager()
				.checkPermission(Manifest.permission.READ_PHONE_STATE,
						context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
		GspMetaInfo.packageName = context.getPackageName();
		GspMetaInfo.apkVersion = getApkVersionName(context);
		GspMetaInfo.apkVersionCode = getApkVersionCode(context);
		GspMetaInfo.macAddress = getMacAddress(context);

		language = Locale.getDefault().getLanguage();
		country = Locale.getDefault().getCountry();
		timeZone = TimeZone.getDefault().getRawOffset() / (1000 * 60 * 60);
		// Only a NullPointerException from getFilesDir is caught. On that path filesDir and
		// crashLogDir keep their earlier values, "" on a first run.
		try {
			GspMetaInfo.filesDir = context.getFilesDir().getAbsolutePath();
			GspMetaInfo.crashLogDir = filesDir + "/crashlog-"
					+ GspMetaInfo.apkVersion;
		} catch (NullPointerException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}
		// Runs a shell command, so init blocks until isRoot finishes.
		GspMetaInfo.jailbreak = isRoot();
		serialNumber = android.os.Build.SERIAL;
		ipAddress = getLocalIpAddress();
		sdCardRoot = getExternalStorageDirectory();
		densityIndependentPixel = getDensityIndependentPixel(context);
		dotsPerInch = getDotsPerInch(context);
		deviceSerialNumber = getDeviceSerialNumber(context);
		androidId = getAndroidId(context);
		cpuAbi = android.os.Build.CPU_ABI;
		uuid = GspMetaInfo.getUUID(context);
		final DisplayMetrics metric = context.getResources().getDisplayMetrics();
		GspMetaInfo.resolutionHeight = metric.heightPixels;
		GspMetaInfo.resolutionWidth = metric.widthPixels;
		// Puts the longer side first so the string does not depend on orientation. For example,
		// 1080 wide and 1920 high gives "1920*1080", and so does 1920 wide and 1080 high.
		if (GspMetaInfo.resolutionHeight >= GspMetaInfo.resolutionWidth) {
			GspMetaInfo.resolution = GspMetaInfo.resolutionHeight + "*"
					+ GspMetaInfo.resolutionWidth;
		} else if (GspMetaInfo.resolutionHeight < GspMetaInfo.resolutionWidth) {
			GspMetaInfo.resolution = GspMetaInfo.resolutionWidth + "*"
					+ GspMetaInfo.resolutionHeight;
		}
		// A new random value on every init call, unlike installKey.
		sessionUuid = UUID.randomUUID().toString();
		//saveInstall
		installKey = GspLocalSetting.getInstance().getStringValueByKeyWithEngineSameCacheFile(context);
		// Only a missing or empty stored key is replaced, so an existing key is kept across
		// launches.
		if (installKey == null || "".equals(installKey) ) {
			installKey = UUID.randomUUID().toString();
			GspLocalSetting.getInstance().setStringValueByKeyWithEngineSameCacheFile(context, installKey);
		}
		// Binds a local port, so the result depends on what else holds that port on the device.
		androidEmulator = checkAndroidEmulator();
		defaultDotsPerInch = init_defaultDotsPerInch(context, metric);
		clientsize = init_clientSize();
		ua = init_ua();
	}

	/**
	 * For an Activity, the default display's metrics are written into the passed-in metric object,
	 * which init already read for resolution. Any failure leaves the result at 0.
	 */
	private static int init_defaultDotsPerInch(Context context, final DisplayMetrics metric) {
		int value = 0;
		try {
			if (context instanceof Activity) {
				Activity activity = (Activity) context;
				activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
				value = metric.densityDpi;
			} else {
				DisplayMetrics dm = context.getResources().getDisplayMetrics();
				value = dm.densityDpi;
			}
		} catch (Exception e) {

		}
		return value;
	}

	/**
	 * Gives the diagonal in inches to one decimal place. Example: 1080x1920 at 480 dpi gives 2.25
	 * and 4.0 inches, 5.0625 + 16 = 21.0625, whose square root is about 4.589, rounded half-up to
	 * "4.6".
	 */
	public static String init_clientSize() {
		String size = "";
		// Returns early so a density of zero is never used as a divisor.
		if (defaultDotsPerInch == 0) {
			return "";
		}
		try {
			double widthInches = (double) resolutionWidth
					/ defaultDotsPerInch;
			double heightInches = (double) resolutionHeight
					/ defaultDotsPerInch;
			
			double rst = Math.pow(widthInches, 2) + Math.pow(heightInches, 2);

			double d = new BigDecimal(Math.sqrt(rst)).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
			size = d + "";
		} catch (Exception e) {

		}
		return size;
	}

	public static boolean isRoot() {
		boolean result = false;

		// The %s is filled with the first directory where an su file exists. If none exists the
		// command is never run and the result is false.
		String command = "ls -l /%s/su";
		boolean needCheck = false;

		// 检查系统中是否存在su
		File su = new File("/system/bin/su");
		if (su.exists()) {
			needCheck = true;
			command = String.format(command, "system/bin");
		} else {
			su = new File("/system/xbin/su");
			if (su.exists()) {
				needCheck = true;
				command = String.format(command, "system/xbin");
			} else {
				su = new File("/data/bin/su");
				if (su.exists()) {
					needCheck = true;
					command = String.format(command, "data/bin");
				}
			}
		}

		// 检查命令的返回值，如果权限包括s则为root
		if (needCheck) {
			Runtime runtime = Runtime.getRuntime();
			InputStream in = null;
			BufferedReader reader = null;
			Process proc = null;
			try {
				proc = runtime.exec(command);
				in = proc.getInputStream();
				reader = new BufferedReader(new InputStreamReader(in));
				String line;
				while ((line = reader.readLine()) != null) {
					// Inspects the permission column of ls -l output, for example "-rwsr-xr-x",
					// whose first four characters contain 's'. Any line with an 's' there marks
					// the device as rooted; lines of four characters or fewer are skipped.
					if (line.length() > 4
							&& line.substring(0, 4).contains("s")) {
						result = true;
					}
				}
			} catch (Exception e) {
			} finally {
				try {
					if (in != null) {
						in.close();
					}
					if (reader != null) {
						reader.close();
					}
					if (proc != null) {
						proc.destroy();
					}
				} catch (Exception ex) {

				}
			}
		}

		return result;
	}

	/**
	 * Tries to bind every local interface on the port stored in debugPort. A successful bind means
	 * not an emulator. Any exception, including a port already in use or a denied socket, is
	 * reported as an emulator.
	 */
	public static boolean checkAndroidEmulator() {
		try (ServerSocket s = new ServerSocket()) {
			int debugPort = 5555;
			s.setReuseAddress(true);
			SocketAddress localAddr = new InetSocketAddress(debugPort);
			// try-with-resources closes the socket right after binding, so the port is released on
			// both outcomes.
			s.bind(localAddr);
			return false;
		} catch (Exception e) {
			return true;
		}
	}

	public static String getMacAddress(Context context) {
		PackageManager pm = context.getPackageManager();
		String mac = defaultMacAddress;
		int permission = pm.checkPermission(Manifest.permission.ACCESS_WIFI_STATE,
				context.getPackageName());
		if (permission == PackageManager.PERMISSION_GRANTED) {
			WifiManager wifi = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			// Strips colons and upper-cases, so "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF". A
			// missing connection info or address falls back to the default.
			mac = info == null || info.getMacAddress() == null ? defaultMacAddress
					: info.getMacAddress().replaceAll(":", "").toUpperCase();
			return mac;
		} else {
			return mac;
		}
	}

	/**
	 * Returns 0 on any failure, including a missing package.
	 */
	public static int getApkVersionCode(Context context) {
		// 获取packagemanager的实例
		int versionCode = 0;

		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);
			versionCode = packInfo.versionCode;
		} catch (Exception e) {
		}
		return versionCode;
	}

	/**
	 * Returns null on failure. init then stores null in apkVersion, and crashLogDir ends in
	 * "crashlog-null".
	 */
	public static String getApkVersionName(Context context) {
		// 获取packagemanager的实例
		String version = null;

		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);
			version = packInfo.versionName;
		} catch (Exception e) {
		}
		return version;
	}

	public static int getIcon(Context context) {
		return context.getApplicationInfo().icon;
	}

	/**
	 * Only NameNotFoundException is caught, which returns null; other exceptions propagate.
	 */
	public static String getAppName(Context context) {
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);
			return packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the ConnectivityManager type constant of the active network only when it is
	 * connected, otherwise -1.
	 */
	public static int getNetworkInfo(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = connectivityManager.getActiveNetworkInfo();
		if (net != null && net.isConnected())
			return net.getType();
		return -1;
	}

	/**
	 * Returns the first non-loopback IPv4 address in interface enumeration order, or null when
	 * there is none or enumeration throws.
	 */
	public static String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					// IPv6 addresses are skipped by the IPv4 text check below, so a device with
					// only IPv6 gets null.
					if (!inetAddress.isLoopbackAddress()) {
						if (InetAddressUtils.isIPv4Address(inetAddress
								.getHostAddress())) {
							return inetAddress.getHostAddress();
						}
					}
				}
			}
		} catch (IOException ex) {
		}
		return null;
	}

	/**
	 * 由机型、序列号和imei拼接后计算出的设备uuid
	 */
	private static String getUUID(Context context) {
		// Empty, "0" and "unknown" in any case are treated as no serial. A real serial is prefixed
		// with the model, for example "Pixel" and "ABC123" give "Pixel.ABC123".
		String sn = deviceSerialNumber;
		if (sn == null || "".equals(sn) || "0".equals(sn) || "unknown".equals(sn.toLowerCase())) {
			sn = "";
		} else {
			if (deviceModel != null) {
				sn = deviceModel + "." + sn;
			}
		}
		String im = imei;
    	if( im == null || "".equals(im) || "0".equals(im) || "000000000000000".equals(im) || "unknown".equals(im.toLowerCase())){
    		im = "";
    	}else{
    		// The IMEI gets the model prefix only when there is no usable serial, so the model
    		// appears once in the combined string.
    		if( "".equals(sn) ){
    			if( deviceModel != null ){
    				im = deviceModel + "." + im;
    			}
    		}
    	}
    	// With a serial and an IMEI this is "Model.serialIMEI". With only an IMEI it is
    	// "Model.IMEI".
    	sn = sn + im;
		String uuid = "00000000-0000-0000-0000-000000000000";
		// With neither identifier, every device gets the same all-zero UUID string.
		if ("".equals(sn)) {
			return uuid;
		}
		try {
			MessageDigest m = MessageDigest.getInstance("MD5");
			m.update(sn.getBytes("UTF-8"));
			byte[] s = m.digest();
			// The MD5 digest of the combined string is passed to nameUUIDFromBytes, which hashes
			// those 16 bytes again into a version-3 UUID, then upper-cased. If hashing throws, the
			// all-zero value is kept.
			uuid = UUID.nameUUIDFromBytes(s).toString().toUpperCase();
		} catch (Exception e) {

		}
		return uuid;
	}

	public static String getUuid() {
		return uuid;
	}

	/**
	 * Returns null unless external storage is in the mounted state.
	 */
	public static String getExternalStorageDirectory()
    {
        String resDir = null;
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED))
            resDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        return resDir;
    }

	public static float getDensityIndependentPixel(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	public static int getDotsPerInch(Context context) {
		return context.getResources().getDisplayMetrics().densityDpi;
	}

	/**
	 * Reads the ro.serialno system property by reflection on SystemProperties. Any reflection
	 * failure leaves "" as the result.
	 */
	public static String getDeviceSerialNumber(Context context) {
		String serialnum = "";
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class);
			serialnum = (String) (get.invoke(c, "ro.serialno"));
		} catch (Exception e) {

		}
    	return serialnum;
    }

	/**
	 * Reads "android_id" through Settings.System, and getUdid returns this value.
	 */
	private static String getAndroidId(Context context) {
		return Settings.System.getString(context.getContentResolver(), "android_id");
	}
	/**
	 * 获取当前北京时间 格式为  yyyyMMddHHmmss
	 */
	public static String getBeijingTimeStr() {

		// Calendar months start at 0, hence the +1 below. Locale.CHINA fixes the digit formatting,
		// and the time zone is set explicitly to GMT+8 regardless of the device setting.
		Calendar c = Calendar.getInstance();
		c.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		return String.format(Locale.CHINA, "%04d%02d%02d%02d%02d%02d",
				c.get(Calendar.YEAR),
				c.get(Calendar.MONTH) + 1,
				c.get(Calendar.DATE),
				c.get(Calendar.HOUR_OF_DAY),
				c.get(Calendar.MINUTE),
				c.get(Calendar.SECOND));
	}
	
	/**
	 * Checks only the Wi-Fi network type: 1 if it is connected, 0 otherwise, even when another
	 * network is active.
	 */
	public static int getWifiState() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (net != null && net.isConnected()){
			return 1;//wifi连接
		}else{
			return 0;//wifi未连接或已断开
		}
	}
	public static String init_ua() {
		String useragent = "";
		try {
			// Creates a WebView only to read its default user agent and then destroys it. Any
			// exception, for example from creating a WebView off a thread that allows it, yields
			// "".
			WebView webView = new WebView(context);
			webView.layout(0, 0, 0, 0);
			WebSettings webSettings = webView.getSettings();
			useragent = webSettings.getUserAgentString();
			webView.destroy();
		} catch (Exception e) {

		}
		return useragent;
	}

	public static String getUa() {
		return ua;
	}

	public static String getClientsize() {
			return clientsize;
	}
	
}
