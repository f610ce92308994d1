/*
 * Starts the app with Bluetooth off and the phone's GPS provider enabled. It then checks that a
 * simulated fix reaches LocationObj through GPSTracker, with its time and date turned into IST
 * numbers.
 */
package com.brirador.ghmcgis2.location_interface.internalgps;

import static com.brirador.ghmcgis2.MainActivityTest.await;
import static com.brirador.ghmcgis2.MainActivityTest.startApp;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.brirador.ghmcgis2.location_interface.LocationObj;
import com.brirador.ghmcgis2.location_interface.MyLocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class GPSTrackerTest {

	@Test
	public void bluetoothOffFallsBackToThePhonesGps() throws Exception {
		// LocationObj's fields are static and other tests leave values in them, so they are
		// cleared first.
		LocationObj.GaganStatus = "";
		LocationObj.Method = "";
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// Without an enabled provider, GPSTracker requests no updates and the simulated fix would
		// be lost.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ServiceController<MyLocationService> service = startApp();
		await(() -> LocationObj.GaganStatus.equals("Bluetooth Disabled"));
		assertEquals("BTDISABLED", LocationObj.Method);

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(17.385);
		fix.setLongitude(78.4867);
		fix.setAltitude(545);
		fix.setTime(1709236805000L); // 2024-02-29 20:00:05 UTC, 01:30:05 on 1 March in IST
		// GPSTracker's updates are delivered on the main looper, so the fix only arrives once the
		// test idles that looper.
		shadowOf(locationManager).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("INTERNALGPS", LocationObj.Method);
		assertEquals(17.385, LocationObj.Latitude, 0);
		assertEquals(78.4867, LocationObj.Longitude, 0);
		assertEquals(545, LocationObj.Altitude, 0);
		// 20:00:05 UTC plus 5:30 is 01:30:05 on the next day, so the HHMMSS value 013005 parses as
		// 13005 and the DDMMYY date as 10324.
		assertEquals(13005, LocationObj.Time);
		assertEquals(10324, LocationObj.Date);
		service.destroy();
	}

}
