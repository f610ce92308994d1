/*
 * Checks LocationObj.getDateandTime(): a Time of 0 gives null, and otherwise the HHMMSS and DDMMYY
 * numbers become date and time strings without leading zeros.
 */
package com.brirador.ghmcgis2.location_interface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LocationObjTest {

	@Test
	public void dateAndTimeAsText() {
		LocationObj.Time = 0;
		assertNull(LocationObj.getDateandTime());
		LocationObj.Time = 93005;
		LocationObj.Date = 150324;
		assertEquals(Arrays.asList("15-3-2024", "9:30:05"), LocationObj.getDateandTime());
	}

}
