package com.obdenix.dc;

import android.content.Context;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;

/** DataQueue lives for the process, as on a device; each test starts it afresh over its own app. */
final class TestQueue {
	static void reset() throws Exception {
		// Clears the private static field by reflection, so renaming that field breaks every test.
		Field instance = DataQueue.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** The records that the next POST would carry. */
	static JSONArray records(Context context) throws JSONException {
		// getSendData joins records with commas, so the added brackets make a JSON array.
		return new JSONArray("[" + DataQueue.getInstance(context).getSendData() + "]");
	}
}
