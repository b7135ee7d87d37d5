/*
 * Robolectric tests of how DataQueue persists records and caps its size, each starting from a
 * cleared singleton through TestQueue.reset. The first test checks that records flushed to
 * Config.DC_FILENAME come back after a reset, joined by commas for sending, and that a flush after
 * the file is deleted does not recreate it. The second checks that the oldest record is dropped
 * once the total passes Config.MAX_DATA_LENGTH.
 */
package com.obdenix.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataQueueTest {
	private Context context;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		TestQueue.reset();
	}

	@Test
	public void unsentRecordsAreReadBackAfterRestart() throws Exception {
		DataQueue queue = DataQueue.getInstance(context);
		queue.push("{\"name\":\"玩家\"}");
		queue.push("{\"level\":\"2\"}");
		queue.flushToFile();

		// Clearing the singleton makes the next getInstance reload from the file, as after a
		// restart.
		TestQueue.reset();
		DataQueue again = DataQueue.getInstance(context);
		assertEquals(queue.getQueueSize(), again.getQueueSize());
		assertEquals("{\"name\":\"玩家\"},{\"level\":\"2\"}", again.getSendData());

		File file = new File(context.getFilesDir(), Config.DC_FILENAME);
		assertTrue(file.delete());
		again.flushToFile();
		assertFalse(file.exists());
	}

	@Test
	public void oldestRecordDroppedPastMaxLength() throws Exception {
		DataQueue queue = DataQueue.getInstance(context);
		String half = "x".repeat(Config.MAX_DATA_LENGTH / 2 - 1);
		queue.push("a" + half);
		queue.push("b" + half);
		queue.push("c");
		// With M as MAX_DATA_LENGTH, the a and b records are M/2 bytes each, M together; adding c
		// exceeds M, so a is dropped and M/2 + 1 bytes remain.
		assertEquals(Config.MAX_DATA_LENGTH / 2 + 1, queue.getQueueSize());
		// one POST stops at Config.LIMITED_POST_LENGTH
		assertEquals("b" + half, queue.getSendData());
	}
}
