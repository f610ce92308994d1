/*
 * Feeds fixes from Play services' fused location provider into LocationObj.
 * createGoogleApiClient() builds and connects a client, and once onConnected() runs, high-accuracy
 * updates are requested every 1000 ms. Each fix then passes through GPSTracker.writeFix(), so this
 * source and GPSTracker fill LocationObj the same way. stopLocationUpdates() and
 * destroyGoogleApiClient() both dereference googleApiClient, so they may only follow
 * createGoogleApiClient(), since the field is null before it and after destroyGoogleApiClient().
 */
package com.brirador.ghmcgis2.location_interface.internalgps;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

/**
 * The phone's own GPS through Play services' fused location provider.
 */
public class InternalGPSFused implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener {

	private final Context context;
	/**
	 * Null until createGoogleApiClient() and again after destroyGoogleApiClient().
	 */
	private GoogleApiClient googleApiClient;

	public InternalGPSFused(Context context) {
		this.context = context;
	}

	/**
	 * Builds the client and connects; updates are requested once it is connected.
	 */
	public void createGoogleApiClient() {
		// This object is registered as both the connection and the failure listener, so
		// onConnected() or onConnectionFailed() runs for this client.
		googleApiClient = new GoogleApiClient.Builder(context)
				.addApi(LocationServices.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
		googleApiClient.connect();
	}

	public boolean isGoogleClientEnabled() {
		return googleApiClient != null;
	}

	/**
	 * The removal is skipped unless the client is connected, because updates are only requested
	 * from onConnected().
	 */
	public void stopLocationUpdates() {
		if (googleApiClient.isConnected())
			LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
	}

	public void destroyGoogleApiClient() {
		googleApiClient.disconnect();
		googleApiClient = null;
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// 1000 is the update interval in milliseconds, the same interval GPSTracker asks of
		// LocationManager.
		LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000)
				.build();
		LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, request, this);
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.d("FUSED", "connection suspended " + cause);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// A failure is only logged and no updates are requested, so LocationObj keeps whatever
		// values it last held.
		Log.d("FUSED", "connection failed " + result);
	}

	@Override
	public void onLocationChanged(Location location) {
		GPSTracker.writeFix(location);
	}

}
