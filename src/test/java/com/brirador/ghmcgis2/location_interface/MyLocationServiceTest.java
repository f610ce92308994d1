/*
 * Starts MyLocationService through startApp() under three Bluetooth setups and polls
 * LocationObj.GaganStatus with await(), because the service writes the status from its background
 * loop.
 */
package com.brirador.ghmcgis2.location_interface;

import static com.brirador.ghmcgis2.MainActivityTest.await;
import static com.brirador.ghmcgis2.MainActivityTest.startApp;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.brirador.ghmcgis2.NavshareReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MyLocationServiceTest {

	private ServiceController<MyLocationService> service;

	@Before
	public void clearStatus() {
		// GaganStatus is static and outlives each test, so it is cleared first, or a value left by
		// another test could satisfy an await.
		LocationObj.GaganStatus = "";
	}

	@After
	public void stopService() {
		// A test may already have destroyed the service and set the field to null.
		if (service != null)
			service.destroy();
	}

	@Test
	public void bluetoothOnWithoutNavshareAsksToPair() throws Exception {
		// The only bonded device has no NAVSHARE name, so it must not be taken for the receiver.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// The only bonded device has no name yet.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(
				Collections.singleton(ShadowBluetoothDevice.newInstance("00:11:22:33:44:66")));
		service = startApp();
		await(() -> LocationObj.GaganStatus.equals("Please pair with GAGAN (NAVSHARE)"));
	}

	@Test
	public void pairedNavshareGoesFromStartingToActiveWithItsToast() throws Exception {
		// NavshareReceiver pairs the device and loops the file's lines through the socket from its
		// own threads, so it is ready before the service looks for the receiver.
		new NavshareReceiver().replay("stubs/navshare.nmea");
		service = startApp();
		// Two awaits check the order of the statuses: Starting Gagan has to appear before Gagan
		// Active.
		await(() -> LocationObj.GaganStatus.equals("Starting Gagan"));
		await(() -> LocationObj.GaganStatus.equals("Gagan Active"));
		await(() -> "Gagan Active Mode On".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void destroyEndsThePollingLoop() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		service = startApp();
		await(() -> LocationObj.GaganStatus.equals("Bluetooth Disabled"));
		service.destroy();
		service = null;
		// Cleared after destroy so that any later write from a loop that is still turning would
		// show up.
		LocationObj.GaganStatus = "";
		// Longer than the loop's sleep with Bluetooth off: a loop still turning would write again.
		Thread.sleep(6000);
		assertEquals("", LocationObj.GaganStatus);
	}

}
