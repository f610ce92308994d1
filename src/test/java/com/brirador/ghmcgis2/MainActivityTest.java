/*
 * Checks that MainActivity starts MyLocationService, shows LocationObj's fields and stops the
 * service when destroyed. It also holds startApp() and await(), which the other Robolectric tests
 * import to start the app and to wait on background threads.
 */
package com.brirador.ghmcgis2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.brirador.ghmcgis2.location_interface.LocationObj;
import com.brirador.ghmcgis2.location_interface.MyLocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Starts the app as the launcher does: MainActivity, then the service it asked for.
	 */
	public static ServiceController<MyLocationService> startApp() {
		Robolectric.buildActivity(MainActivity.class).setup();
		// Robolectric records the intent passed to startService() without running it, so the
		// service is built from the next started intent and driven by hand through create() and
		// one start command.
		return Robolectric.buildService(MyLocationService.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
	}

	/**
	 * Waits up to 15 seconds for the service's or the reader's thread to bring the condition about.
	 */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		// 300 checks 50 ms apart make the 15 seconds, and the final assert fails the test when the
		// condition never came true.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void startsTheServiceShowsEachFixAndStopsTheService() {
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(MyLocationService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedService().getComponent().getClassName());

		LocationObj.GaganStatus = "Gagan Active";
		LocationObj.Method = "GAGAN_ACTIVE";
		LocationObj.Latitude = 17.5;
		LocationObj.Longitude = 78.25;
		LocationObj.Time = 93005;
		LocationObj.Date = 150324;
		// The lines are joined with newlines, and the formatted values 93005 and 150324 show
		// without leading zeros, as 9:30:05 and 15-3-2024.
		MainActivity.onLocationChanged();
		assertEquals("Gagan Active\nGAGAN_ACTIVE\n17.5, 78.25\n15-3-2024 9:30:05",
				((TextView) screen.get().findViewById(R.id.location_text)).getText().toString());

		// The screen goes through pause and stop before destroy, as in a real lifecycle, and
		// destroying it must stop the service it started.
		screen.pause().stop().destroy();
		assertEquals(MyLocationService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
				.getNextStoppedService().getComponent().getClassName());
	}

}
