package com.brirador.ghmcgis2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.brirador.ghmcgis2.location_interface.LocationObj;
import com.brirador.ghmcgis2.location_interface.MyLocationService;

import java.util.ArrayList;

/**
 * The app's screen: starts MyLocationService and shows the current fix from LocationObj.
 */
public class MainActivity extends Activity {

	/**
	 * The open screen, or null while none is; onLocationChanged() is static and refreshes it.
	 */
	private static MainActivity screen;
	private TextView locationText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		locationText = findViewById(R.id.location_text);
		screen = this;
		startService(new Intent(this, MyLocationService.class));
		onLocationChanged();
	}

	@Override
	protected void onDestroy() {
		screen = null;
		stopService(new Intent(this, MyLocationService.class));
		super.onDestroy();
	}

	/**
	 * Called from the Bluetooth reader thread and the GPS callbacks after each new fix; the text
	 * is set on the UI thread.
	 */
	public static void onLocationChanged() {
		final MainActivity activity = screen;
		if (activity == null)
			return;
		activity.runOnUiThread(() -> {
			ArrayList<String> dateAndTime = LocationObj.getDateandTime();
			activity.locationText.setText(LocationObj.GaganStatus + "\n" + LocationObj.Method
					+ "\n" + LocationObj.Latitude + ", " + LocationObj.Longitude + "\n"
					+ (dateAndTime == null ? "" : dateAndTime.get(0) + " " + dateAndTime.get(1)));
		});
	}

}
