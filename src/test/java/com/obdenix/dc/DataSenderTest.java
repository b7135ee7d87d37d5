/*
 * Robolectric tests of DataSender.sendDataToServer against a local LogServer, with Config pointed
 * at it and a fresh DataQueue in each test. They check that records are split into POSTs of at
 * most ten and that long payloads go deflated. They also check that the unique key travels with
 * each batch and that records stay queued while offline or when the server is gone.
 */
package com.obdenix.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obdenix.dc.stubs.LogServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataSenderTest {
	private Context context;
	private LogServer server;
	private DataQueue queue;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = new LogServer(0);
		Config.setUniqueKey("game-key");
		// The server answers on every path, so restapi.php only gives the URL its shape.
		Config.setURL("http://127.0.0.1:" + server.getPort() + "/restapi.php");
		TestQueue.reset();
		queue = DataQueue.getInstance(context);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void shortBatchesGoAsPlainFormsOfTenAtMost() throws Exception {
		for (int i = 0; i < 12; i++) {
			queue.push("{\"n\":" + i + "}");
		}
		DataSender.sendDataToServer(context);

		List<LogServer.Batch> batches = server.getBatches();
		// Twelve records go out as 10 and then 2 in push order, so record n=11 is the second
		// record of the last batch.
		assertEquals(2, batches.size());
		assertEquals(10, batches.get(0).records.length());
		assertEquals(2, batches.get(1).records.length());
		assertFalse(batches.get(0).deflated);
		assertEquals("game-key", batches.get(0).uniqueKey);
		assertEquals(11, batches.get(1).records.getJSONObject(1).getInt("n"));
		assertFalse(queue.hasData());
	}

	@Test
	public void longBatchGoesDeflated() throws Exception {
		// Config.MIN_DEFLATE_LENGTH x characters push the payload past the deflate threshold, and
		// the space, =, & and Chinese text check that the value survives deflate, Base64 and URL
		// encoding.
		String note = "x".repeat(Config.MIN_DEFLATE_LENGTH) + " a=b & 玩家";
		queue.push(new JSONObject().put("note", note).toString());
		DataSender.sendDataToServer(context);

		LogServer.Batch batch = server.getBatches().get(0);
		assertTrue(batch.deflated);
		assertEquals("game-key", batch.uniqueKey);
		assertEquals(note, batch.records.getJSONObject(0).getString("note"));
		assertFalse(queue.hasData());
	}

	@Test
	public void recordsStayWhileOfflineOrWithoutServer() throws Exception {
		queue.push("{\"n\":1}");
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = manager.getActiveNetworkInfo();
		// A null active network means no connection, so no POST is made.
		shadowOf(manager).setActiveNetworkInfo(null);
		DataSender.sendDataToServer(context);
		assertEquals(0, server.getBatches().size());
		assertTrue(queue.hasData());

		shadowOf(manager).setActiveNetworkInfo(online);
		// With the server stopped the POST fails, and the records must stay queued for a later
		// attempt.
		server.stop();
		DataSender.sendDataToServer(context);
		assertTrue(queue.hasData());
	}
}
