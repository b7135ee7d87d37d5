/*
 * Runs a start-up the way a game would. It loads the gameengine native library, routes HTTP
 * through HttpUtils' proxy to a local LogServer, starts DcAgent and records an activation and an
 * active-user event. It then waits up to two post intervals for the queue to drain and prints
 * every batch the server received.
 */
package com.obdenix.dc;

import android.content.Context;

import com.obdenix.dc.stubs.LogServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A game's part, run on Robolectric: mvn -B test -Dtest=DcAgentExample. It posts its records to
 * the log-server stand-in through the proxy and prints what the stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class DcAgentExample {

	@Test
	public void run() throws Exception {
		// setProxy calls into the engine's native code, so the library has to be loaded before it.
		System.loadLibrary("gameengine");
		LogServer server = new LogServer(0);
		// With the proxy set, requests for the real log host reach the local server, which records
		// the Host header each one named.
		HttpUtils.setProxy("127.0.0.1", server.getPort());

		Context context = RuntimeEnvironment.getApplication();
		GspMetaInfo.init(context);
		GspMetaHive.getInstance().setGameUserId("player-42");
		DcAgent.getInstance().dcStart(context, "example-game", "store", "CN", "ads", true);
		String attach = "{\"partition\":\"1\",\"server\":\"s1\",\"role_id\":\"hero\"}";
		DcAgent.dcUserActivate_11(context, 1, "ads", attach);
		DcAgent.dcActiveUser_2(context, "ads", 25, 1, 7, attach);

		DataQueue queue = DataQueue.getInstance(context);
		// Records are posted on a timer, so two Config.POST_INTERVAL periods give at least one
		// send time to happen.
		long deadline = System.currentTimeMillis() + 2 * Config.POST_INTERVAL;
		while (queue.hasData() && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		List<LogServer.Batch> batches = server.getBatches();
		for (LogServer.Batch batch : batches) {
			System.out.println("host " + batch.host + ", key " + batch.uniqueKey + ", "
					+ batch.records.length() + " records" + (batch.deflated ? " (gz)" : ""));
			for (int i = 0; i < batch.records.length(); i++) {
				System.out.println("  " + batch.records.getJSONObject(i));
			}
		}
		System.out.println(queue.hasData() ? "records still queued" : "queue empty");
		// Clearing the proxy keeps later tests in the same process from sending to a server that
		// is about to stop.
		HttpUtils.setProxy("", 0);
		server.stop();
	}
}
