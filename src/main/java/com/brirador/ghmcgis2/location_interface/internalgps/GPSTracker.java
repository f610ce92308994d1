package com.brirador.ghmcgis2.location_interface.internalgps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.brirador.ghmcgis2.MainActivity;
import com.brirador.ghmcgis2.location_interface.LocationObj;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The phone's own GPS through Android's LocationManager, for devices without Play services.
 */
public class GPSTracker implements LocationListener {

	private final LocationManager locationManager;
	public boolean isGPSEnabled = false;

	/**
	 * Starts updates at once when the GPS provider is enabled.
	 */
	public GPSTracker(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		getGPSLocationUpdates();
	}

	/**
	 * Called from the service's worker thread, whose looper never runs while its polling loop
	 * turns, so the updates are delivered on the main looper.
	 */
	public void getGPSLocationUpdates() {
		isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (isGPSEnabled)
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this,
					Looper.getMainLooper());
	}

	public void stopUsingGPS() {
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		writeFix(location);
	}

	/**
	 * Writes a fix of the phone's GPS into LocationObj, time and date in IST as HHMMSS and DDMMYY
	 * like GaganBluetooth's; InternalGPSFused writes its fixes through here too.
	 */
	static void writeFix(Location location) {
		SimpleDateFormat ist = new SimpleDateFormat("HHmmss ddMMyy", Locale.US);
		ist.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
		String[] timeAndDate = ist.format(new Date(location.getTime())).split(" ");

		LocationObj.Latitude = location.getLatitude();
		LocationObj.Longitude = location.getLongitude();
		LocationObj.Accuracy = location.getAccuracy();
		LocationObj.Altitude = (float) location.getAltitude();
		LocationObj.Velocity = location.getSpeed();
		LocationObj.Time = Long.parseLong(timeAndDate[0]);
		LocationObj.Date = Long.parseLong(timeAndDate[1]);
		LocationObj.Method = "INTERNALGPS";
		LocationObj.LastUpdate = System.currentTimeMillis();
		MainActivity.onLocationChanged();
	}

}
