/*
 * Robolectric tests of the records DcAgent queues, read back through TestQueue.records as the JSON
 * array the next POST would carry. Each test starts with initialized device info, no game user id,
 * a set unique key and platform, and an empty queue. The tests pin the event code in _ac_type, the
 * accepted category and sex codes, and the device and common fields a record carries. They also
 * pin the cases where nothing is queued: an unknown code, invalid attach JSON, or an empty unique
 * key.
 */
package com.obdenix.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DcAgentTest {
	private Context context;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		GspMetaInfo.init(context);
		// The hive is a process-wide singleton, so a user id set by one test would leak into the
		// next without this reset.
		GspMetaHive.getInstance().setGameUserId(null);
		Config.setUniqueKey("game-key");
		Config.setPlatform("store");
		// Clearing the queue singleton makes each test see only the records it queued itself.
		TestQueue.reset();
	}

	private String lang() {
		// Builds the expected lang value, language and country joined by an underscore, for
		// example zh_CN.
		return GspMetaInfo.getLanguage() + "_" + GspMetaInfo.getCountry();
	}

	@Test
	public void userActivateFirstOpenGoesOutOncePerInstall() throws Exception {
		// Category 7 is not a known code, so nothing is queued.
		DcAgent.dcUserActivate_11(context, 7, "ads", null);
		assertEquals(0, TestQueue.records(context).length());

		// These two first-open calls leave a single record, so first open goes out only once per
		// install.
		DcAgent.dcUserActivate_11(context, 0, "ads", null);
		DcAgent.dcUserActivate_11(context, DcAgent.UserActiveCategory.FIRST_OPEN, "ads", null);
		JSONArray records = TestQueue.records(context);
		assertEquals(1, records.length());
		JSONObject record = records.getJSONObject(0);
		assertEquals("11", record.getString("_ac_type"));
		assertEquals("first_open", record.getString("category"));
		assertEquals(GspMetaInfo.getInstallKey(), record.getString("install_key"));
		assertEquals(lang(), record.getString("lang"));
		// A first_open record leaves out src, unlike the market record in the next test.
		assertFalse(record.has("src"));
	}

	@Test
	public void userActivateMarketKeepsSrcAndBadAttachQueuesNothing() throws Exception {
		// Category 1 is market, and invalid attach JSON drops the whole event instead of sending
		// it without the attach fields.
		DcAgent.dcUserActivate_11(context, 1, "ads", "{not json");
		assertEquals(0, TestQueue.records(context).length());

		DcAgent.dcUserActivate_11(context, 1, "ads", null);
		JSONObject record = TestQueue.records(context).getJSONObject(0);
		assertEquals("market", record.getString("category"));
		assertEquals("ads", record.getString("src"));
	}

	@Test
	public void newUserCarriesDeviceFields() throws Exception {
		DcAgent.dcNewUserStr_1(context, "ads", null);
		JSONObject record = TestQueue.records(context).getJSONObject(0);
		assertEquals("1", record.getString("_ac_type"));
		assertEquals("ads", record.getString("src"));
		assertEquals(lang(), record.getString("lang"));
		assertEquals(GspMetaInfo.getInstallKey(), record.getString("install_key"));
		assertEquals(GspMetaInfo.defaultMacAddress, record.getString("mac"));
		assertEquals(GspMetaInfo.getResolution(), record.getString("clientpixel"));
		assertEquals(GspMetaInfo.getClientsize(), record.getString("clientsize"));
		// Without a wifi network the type is reported as mobile.
		assertEquals("nocrack", record.getString("equipment"));
		assertEquals("mobile", record.getString("networktype"));
		assertEquals(Build.SERIAL, record.getString("serial_number"));
	}

	@Test
	public void networkTypeFollowsTheConnection() throws Exception {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected wifi network makes the record's networktype wifi.
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		DcAgent.dcNewUserStr_1(context, "ads", null);
		// With no active network the record is still queued, with an empty networktype.
		shadowOf(manager).setActiveNetworkInfo(null);
		DcAgent.dcNewUserStr_1(context, "ads", null);
		JSONArray records = TestQueue.records(context);
		assertEquals("wifi", records.getJSONObject(0).getString("networktype"));
		assertEquals("", records.getJSONObject(1).getString("networktype"));
	}

	@Test
	public void activeUserSexCodes() throws Exception {
		// Sex code 3 is outside the accepted codes, so nothing is queued.
		DcAgent.dcActiveUser_2(context, "ads", 20, 3, 5, null);
		assertEquals(0, TestQueue.records(context).length());

		DcAgent.dcActiveUser_2(context, "ads", 20, 0, 5, null);
		DcAgent.dcActiveUser_2(context, "ads", 20, 1, 5, null);
		// The codes map 0 to M, 1 to F and UNKNOWN to U, in the order checked below.
		DcAgent.dcActiveUser_2(context, "ads", 20, DcAgent.UserSex.UNKNOWN, 5, null);
		JSONArray records = TestQueue.records(context);
		assertEquals(3, records.length());
		String[] sexes = { "M", "F", "U" };
		for (int i = 0; i < sexes.length; i++) {
			JSONObject record = records.getJSONObject(i);
			assertEquals("2", record.getString("_ac_type"));
			assertEquals(sexes[i], record.getString("sex"));
			assertEquals("20", record.getString("age"));
			assertEquals("5", record.getString("level"));
		}
	}

	@Test
	public void dcAddsCommonFieldsAttachAndUserId() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("item", "sword");
		// dc takes an already parsed AttachParameter, whose partition, server and role_id end up
		// in the record next to the params map.
		DcAgent.dc(context, "99", params, AttachParameter.objectFromJson(
				"{\"partition\":\"p1\",\"server\":\"s1\",\"role_id\":\"r1\"}"));
		GspMetaHive.getInstance().setGameUserId("player-7");
		DcAgent.dcActiveUser_2(context, "ads", 20, 0, 5, "{\"partition\":\"p2\",\"server\":\"s2\",\"role_id\":\"r2\"}");

		JSONArray records = TestQueue.records(context);
		JSONObject first = records.getJSONObject(0);
		assertEquals("sword", first.getString("item"));
		assertEquals("99", first.getString("_ac_type"));
		// With no game user id set, the record carries 123456 in _user_id.
		assertEquals("123456", first.getString("_user_id"));
		assertEquals("p1", first.getString("partition"));
		assertEquals("s1", first.getString("server"));
		assertEquals("r1", first.getString("role_id"));
		// Only the length of time is checked, since its value depends on the clock.
		assertEquals(14, first.getString("time").length());
		assertEquals(String.valueOf(GspMetaInfo.getTimeZone()), first.getString("time_zone"));
		assertEquals(GspMetaInfo.getCountry(), first.getString("location"));
		assertEquals(String.valueOf(GspMetaInfo.getApkVersionName(context)), first.getString("gameversion"));
		assertEquals(Build.MODEL, first.getString("clienttype"));
		assertEquals(Build.VERSION.RELEASE, first.getString("clientversion"));
		assertEquals("store", first.getString("platform"));
		assertEquals(Config.DCVER, first.getString("dcsdkver"));

		JSONObject second = records.getJSONObject(1);
		// The id set between the two calls appears only in the second record, so it is read when
		// each record is built.
		assertEquals("player-7", second.getString("_user_id"));
		assertEquals("p2", second.getString("partition"));
	}

	@Test
	public void nothingQueuedWithoutUniqueKeyOrWithBadAttach() throws Exception {
		// Attach JSON without server and role_id is rejected, so this active-user event is
		// dropped.
		DcAgent.dcActiveUser_2(context, "ads", 20, 0, 5, "{\"partition\":\"p1\"}");
		// An empty unique key stops both the new-user event and the plain dc event that follow.
		Config.setUniqueKey("");
		DcAgent.dcNewUserStr_1(context, "ads", null);
		DcAgent.dc(context, "99", new HashMap<String, String>(), null);
		assertEquals(0, TestQueue.records(context).length());
	}

	@Test
	public void attachParameterFromJson() throws Exception {
		// objectFromJson gives null for null or empty text, but throws JSONException when role_id
		// is missing.
		assertNull(AttachParameter.objectFromJson(null));
		assertNull(AttachParameter.objectFromJson(""));
		try {
			AttachParameter.objectFromJson("{\"partition\":\"p1\",\"server\":\"s1\"}");
			fail("role_id is missing");
		} catch (JSONException expected) {
		}
	}
}
