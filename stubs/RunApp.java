package com.brirador.ghmcgis2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.brirador.ghmcgis2.location_interface.MyLocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/**
 * Starts the app in Robolectric, the Android host, as a user would: launches MainActivity, runs
 * the service it asked for and prints the screen's text every second, then closes the screen.
 * By default the NAVSHARE receiver's stand-in replays stubs/navshare.nmea (-Dnmea=FILE for
 * another); with -Dgps=LAT,LON Bluetooth is off and the phone's GPS reports that fix.
 * Run it with: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions);
		String gps = System.getProperty("gps", "");
		String[] latLon = gps.split(",");
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		if (gps.isEmpty()) {
			new NavshareReceiver().replay(System.getProperty("nmea", "stubs/navshare.nmea"));
		} else {
			shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
			shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		}

		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		ServiceController<MyLocationService> service = Robolectric.buildService(MyLocationService.class,
				shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		TextView text = screen.get().findViewById(R.id.location_text);
		for (int second = 1; second <= 12; second++) {
			Thread.sleep(1000);
			if (!gps.isEmpty()) {
				Location fix = new Location(LocationManager.GPS_PROVIDER);
				fix.setLatitude(Double.parseDouble(latLon[0]));
				fix.setLongitude(Double.parseDouble(latLon[1]));
				fix.setTime(System.currentTimeMillis());
				fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
				shadowOf(locationManager).simulateLocation(fix);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			System.out.println("--- screen after " + second + " s ---\n" + text.getText());
		}
		screen.pause().stop().destroy();
		if (shadowOf(app).getNextStoppedService() != null)
			service.destroy();
		System.out.println("--- screen closed, service stopped ---");
	}

}
