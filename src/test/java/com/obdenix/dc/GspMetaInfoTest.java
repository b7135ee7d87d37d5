/*
 * Checks, in a landscape configuration, that GspMetaInfo.init keeps an existing install key across
 * calls and adopts one set through setInstallKey. It also checks that the resolution reads
 * width*height with the larger side first.
 */
package com.obdenix.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.DisplayMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class GspMetaInfoTest {

	@Test
	@Config(qualifiers = "land")
	public void installKeyKeptAndResolutionLargerSideFirst() {
		Context context = RuntimeEnvironment.getApplication();
		GspMetaInfo.init(context);
		String installKey = GspMetaInfo.getInstallKey();
		assertFalse(installKey.isEmpty());
		GspMetaInfo.init(context);
		assertEquals(installKey, GspMetaInfo.getInstallKey());
		// A key set before init survives it, so the next init keeps it instead of generating
		// another.
		GspMetaInfo.setInstallKey("saved-key");
		GspMetaInfo.init(context);
		assertEquals("saved-key", GspMetaInfo.getInstallKey());

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		assertTrue(metrics.widthPixels > metrics.heightPixels);
		assertEquals(metrics.widthPixels + "*" + metrics.heightPixels, GspMetaInfo.getResolution());
	}
}
