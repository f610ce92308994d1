/*
 * Feeds the shared LocationObj from either a Bluetooth GAGAN receiver or the phone's own GPS,
 * switching between them in a polling loop. onCreate checks Play Services once and builds the
 * three sources. onHandleIntent then runs ChooseLocationMethod's loop on the IntentService worker
 * thread until onDestroy clears mstatus. Each pass reads BTobj.mState and writes a status text. It
 * starts phone GPS when the receiver gives no usable fix and stops it when it does, shows a toast
 * when the source changes, then sleeps.
 */
package com.brirador.ghmcgis2.location_interface;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.brirador.ghmcgis2.location_interface.bluetooth.GaganBluetooth;
import com.brirador.ghmcgis2.location_interface.internalgps.GPSTracker;
import com.brirador.ghmcgis2.location_interface.internalgps.InternalGPSFused;

public class MyLocationService extends IntentService {

	GaganBluetooth BTobj;
	InternalGPSFused GPSobj;
	GPSTracker GPSobjLM;
	ChooseLocationMethod myThread;
	boolean mstatus;
	boolean playServicesAvaillable;
	
	/**
	 * Set to 1 while GPSTracker updates are counted as running; only the path without Play
	 * Services reads it.
	 */
	protected int runningLocationScan;

	public MyLocationService() {
		super("myLocationService-thread");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		Log.d("SERVICE", "ON HANDLE INTENT");
		// mstatus must be true before start(), because the loop exits as soon as it reads false.
		myThread = new ChooseLocationMethod();
		mstatus = true;
		myThread.start();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		int status = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getBaseContext());
		if (status == ConnectionResult.SUCCESS) {
			playServicesAvaillable = true;
		} else {
			playServicesAvaillable = false;
		}

		BTobj = new GaganBluetooth(this);
		GPSobj = new InternalGPSFused(this);
		GPSobjLM = new GPSTracker(this);
		if (GPSobjLM.isGPSEnabled)
			runningLocationScan = 1;
		else
			runningLocationScan = 0;
		Log.d("SERVICE", "ONCREATE");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("GAGAN_status", "on destroy");
		// mstatus is cleared before the interrupt so that, once the sleep is broken, the loop's
		// next check ends it.
		mstatus = false;
		myThread.interrupt();
		Log.d("GAGAN_status", "on destroy 2");
		stopGPSUpdates();
		BTobj.stop();
	}

	/**
	 * These constants mirror BTobj.mState values in rising order, and the loop depends on that
	 * order through its <= comparisons.
	 */
	public class ChooseLocationMethod extends Thread {
		private int sleepTime;

		public final int STATE_NOT_PAIRED = -1;
		public final int STATE_NONE = 0; // we're doing nothing
		public final int STATE_LISTEN = 1; // now listening for incoming
											// connections
		public final int STATE_CONNECTING = 2; // now initiating an outgoing
												// connection
		public final int STATE_CONNECTED = 3; // now connected to a remote device
		public final int STATE_COMMUNICATING_VOID = 4;
		public final int STATE_COMMUNICATING_ACTIVE = 5;
		public final int STATE_COMMUNICATING_ACTIVE_DIFFERENTIAL = 6;
		public int typeFlag;

		// Runs the polling loop on the calling thread rather than a new one
		@Override
		public void start() {

			// A value of -1 means no source has been announced by toast yet.
			typeFlag = -1;
			while (mstatus) {
				sleepTime = 5000;

				Log.d("STATE_OF_GAGAN", "STATE_" + BTobj.mState);
				Log.d("STATE_OF_GAGAN 2 ", Integer.toString(runningLocationScan));
				if (BTobj.initBluetooth()) {
					sleepTime = 4000;
					// Covers NOT_PAIRED through CONNECTED; LISTEN and CONNECTING only update the
					// status text and wait for a later pass.
					if (BTobj.mState <= STATE_CONNECTED) {
						setGaganStatus("Searching for Gagan");
						if (BTobj.mState == STATE_NONE) {

							BTobj.startBTGAGAN();
							Log.d("GAGAN_status", "Inactive 1");
							// If the state is still NONE after startBTGAGAN, no connection began,
							// so phone GPS covers the gap and the next try comes after 4500 ms.
							if (BTobj.mState == STATE_NONE) {
								setGaganStatus("Gagan Inactive");
								Log.d("GAGAN_status", "Inactive 2");
								sleepTime = 4500;
								if (mstatus) {
									startGPSUpdates();
								}
							}

						} else if (BTobj.mState == STATE_CONNECTED) {

							setGaganStatus("Starting Gagan");
							sleepTime = 1500;
							BTobj.playConnection();

						} else if (BTobj.mState == STATE_NOT_PAIRED) {
							setGaganStatus("Please pair with GAGAN (NAVSHARE)");
							startGPSUpdates();
							sleepTime = 8000;

						}
					} else
				{
						// Handles states above CONNECTED. VOID means linked without a fix, so
						// phone GPS runs; ACTIVE and DIFFERENTIAL stop it.
						if (BTobj.mState == STATE_COMMUNICATING_VOID) {

							setGaganStatus("Gagan No Signal");
							Log.d("GAGAN_status", "state void");
							startGPSUpdates();

						} else {
							if (BTobj.mState == STATE_COMMUNICATING_ACTIVE) {
								setGaganStatus("Gagan Active");
								Log.d("GAGAN_status", "state active");
								stopGPSUpdates();

							}else if (BTobj.mState == STATE_COMMUNICATING_ACTIVE_DIFFERENTIAL) {
								setGaganStatus("Gagan Differential");
								Log.d("GAGAN_status", "differential");
								stopGPSUpdates();

							}
							sleepTime = 5000;
							// Resetting the counter lets a later fallback start GPSTracker again.
							runningLocationScan = 0;
						}
					}
				} else {
					setGaganStatus("Bluetooth Disabled");
					// An existing INTERNALGPS label is kept; any other method is replaced with
					// BTDISABLED.
					if (!LocationObj.getMethod().equals("INTERNALGPS"))
						LocationObj.Method = "BTDISABLED";
					
					Log.d("NO BT", "ONLY GPS");
					startGPSUpdates();
				}
				// A fix older than 1000 ms counts as no signal and clears typeFlag, so the next
				// fresh fix is announced again even if the state is unchanged.
				if ((LocationObj.getLastUpdate() + 1000) < System
						.currentTimeMillis()) {
					if (typeFlag != -1) {
						Log.d("TOASTING", "NO SIGNAL");
					}
					
					typeFlag = -1;
				} else {
					// Toasts only when the state differs from the last one announced. typeFlag 5
					// with mState 5 shows nothing, while any state up to 4, NOT_PAIRED included,
					// announces internal GPS.
					if (typeFlag != BTobj.mState) {
						Log.d("TOASTING", "CHANGING TYPE FLAG");					

						if (BTobj.mState == STATE_COMMUNICATING_ACTIVE) {
							Log.d("TOASTING", "Gagan Active Mode On");					
							
							Toast.makeText(getApplicationContext(),
									"Gagan Active Mode On", Toast.LENGTH_SHORT)
							.show();
						} else if (BTobj.mState == STATE_COMMUNICATING_ACTIVE_DIFFERENTIAL) {
							Log.d("TOASTING", "Gagan DIFFERENTIAL Mode On");					
							
							Toast.makeText(getApplicationContext(),
									"Gagan DIFFERENTIAL Mode On", Toast.LENGTH_SHORT)
							.show();
						} else if (BTobj.mState <= STATE_COMMUNICATING_VOID) {
							Log.d("TOASTING", "Internal GPS Mode On");					

							Toast.makeText(getApplicationContext(),
									"Internal GPS Mode On", Toast.LENGTH_SHORT)
							.show();
						}
						typeFlag = BTobj.mState;
					}
				}
				// An interrupt from onDestroy ends the sleep early; the exception is printed and
				// the while check then sees mstatus false.
				try {
					sleep(sleepTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Only stores the text in LocationObj.GaganStatus.
	 */
	private void setGaganStatus(String status) {

		LocationObj.GaganStatus = status;

	}


	/**
	 * With Play Services, the fused client is created only if it is not already enabled. Otherwise
	 * the tracker starts only when runningLocationScan is 0, and is marked running only if GPS is
	 * enabled, so a disabled provider is retried on the next pass. Nothing is started once onDestroy
	 * has cleared mstatus; both methods hold the service's lock, so a pass cannot start updates
	 * after onDestroy's stop.
	 */
	private synchronized void startGPSUpdates() {
		Log.d("PLAY SERVICES", "PLAY SERVICES: " + playServicesAvaillable);
		if (!mstatus)
			return;
		if (playServicesAvaillable) {
			if (!GPSobj.isGoogleClientEnabled()) {
				GPSobj.createGoogleApiClient();
				Log.d("GAGAN_status", "Start gps updates");

			}
		} else {
			if (runningLocationScan == 0) {
				Log.d("GAGAN_status", "Start gps updates 2");
				GPSobjLM.getGPSLocationUpdates();

			}
			if (GPSobjLM.isGPSEnabled)
				runningLocationScan = 1;
		}
	}

	/**
	 * Releases whichever backend startGPSUpdates would use. The fused client is released only if
	 * it is enabled. GPSTracker is stopped only while runningLocationScan is nonzero, and the
	 * counter is then reset, so repeat calls do nothing.
	 */
	public synchronized void stopGPSUpdates() {
		if (playServicesAvaillable) {
			Log.d("GAGAN_status", "Stop gps updates 5");
			if (GPSobj.isGoogleClientEnabled()) {
				Log.d("GAGAN_status", "Stop gps updates 1");
				GPSobj.stopLocationUpdates();
				GPSobj.destroyGoogleApiClient();
			}
		} else {
			if (runningLocationScan != 0) {
				GPSobjLM.stopUsingGPS();
				runningLocationScan = 0;
				Log.d("GAGAN_status", "Stop gps updates 2");
			}
		}

	}

}
