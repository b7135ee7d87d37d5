/*
 * Checks that dcStart, with the engine library loaded and HTTP proxied to a local LogServer, sends
 * a new-user record and then an active-user record to the log host chosen by node. It also checks
 * that a later start with another node switches hosts. await polls the server's batches, flattened
 * in arrival order, until enough records arrive or two post intervals pass.
 */
package com.obdenix.dc;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.obdenix.dc.stubs.LogServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DcStartTest {

	/** Waits (bounded) until the stand-in holds the given number of records, and gives them in order. */
	private static List<JSONObject> await(LogServer server, int count) throws Exception {
		// The deadline bounds the wait, so a record that never arrives makes the count assertion
		// fail instead of hanging the run.
		long deadline = System.currentTimeMillis() + 2 * Config.POST_INTERVAL;
		List<JSONObject> records = new ArrayList<JSONObject>();
		while (records.size() < count && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
			// The list is rebuilt from every batch on each pass, because getBatches returns a copy
			// taken at call time.
			records.clear();
			for (LogServer.Batch batch : server.getBatches()) {
				for (int i = 0; i < batch.records.length(); i++) {
					records.add(batch.records.getJSONObject(i));
				}
			}
		}
		return records;
	}

	@Test
	public void startSendsNewAndActiveUserToTheNodeServer() throws Exception {
		System.loadLibrary("gameengine");
		LogServer server = new LogServer(0);
		try {
			HttpUtils.setProxy("127.0.0.1", server.getPort());
			Context context = RuntimeEnvironment.getApplication();
			GspMetaInfo.init(context);
			DcAgent.getInstance().dcStart(context, "game-key", "store", "CN", "ads", true);

			List<JSONObject> records = await(server, 2);
			assertEquals(2, records.size());
			assertEquals("1", records.get(0).getString("_ac_type"));
			assertEquals("2", records.get(1).getString("_ac_type"));
			assertEquals("store", records.get(1).getString("platform"));
			// The active-user record from dcStart carries sex U and the platform passed to
			// dcStart.
			assertEquals("U", records.get(1).getString("sex"));
			for (LogServer.Batch batch : server.getBatches()) {
				// Node CN goes to log-cn.dc.example, and the proxy keeps that name in the Host
				// header.
				assertEquals("log-cn.dc.example", batch.host);
				assertEquals("game-key", batch.uniqueKey);
			}

			// The third record goes to log-us.dc.example, so node XX routes to that host.
			DcAgent.getInstance().dcStart(context, "game-key", "store", "XX", "ads", false);
			// await stops once three records are present, so exactly one record comes from this
			// second start.
			assertEquals(3, await(server, 3).size());
			List<LogServer.Batch> batches = server.getBatches();
			assertEquals("log-us.dc.example", batches.get(batches.size() - 1).host);
		} finally {
			HttpUtils.setProxy("", 0);
			server.stop();
		}
	}
}
