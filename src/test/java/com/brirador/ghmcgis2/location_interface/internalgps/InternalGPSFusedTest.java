/*
 * Checks that the fused client can be built, stopped and torn down, and that a fused fix is
 * written to LocationObj as an INTERNALGPS fix in IST.
 */
package com.brirador.ghmcgis2.location_interface.internalgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.brirador.ghmcgis2.location_interface.LocationObj;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InternalGPSFusedTest {

	@Test
	public void clientLifecycleAndFixes() {
		InternalGPSFused fused = new InternalGPSFused(RuntimeEnvironment.getApplication());
		fused.createGoogleApiClient();
		assertTrue(fused.isGoogleClientEnabled());
		// This call comes before any connection is made, so stopLocationUpdates() has to skip the
		// removal rather than fail.
		fused.stopLocationUpdates();
		fused.destroyGoogleApiClient();
		assertFalse(fused.isGoogleClientEnabled());

		LocationObj.Method = "";
		Location fix = new Location("fused");
		fix.setLatitude(17.385);
		fix.setLongitude(78.4867);
		fix.setTime(1710484205000L); // 2024-03-15 06:30:05 UTC, 12:00:05 in IST
		// The listener is called directly, because writing a fix does not depend on the client,
		// which is already gone. 06:30:05 UTC becomes 120005 in IST.
		fused.onLocationChanged(fix);
		assertEquals("INTERNALGPS", LocationObj.Method);
		assertEquals(17.385, LocationObj.Latitude, 0);
		assertEquals(120005, LocationObj.Time);
		assertEquals(150324, LocationObj.Date);
	}

}
