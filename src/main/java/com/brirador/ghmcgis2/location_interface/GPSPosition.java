/*
 * Holds one position reading as public mutable fields, plus a concurrent map of Satellite objects
 * keyed by integer. updatefix derives the fixed flag from quality.
 */
package com.brirador.ghmcgis2.location_interface;

import com.brirador.ghmcgis2.satellite.Satellite;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GPSPosition {

	public float time = 0;
	public long date = 0;
	public double lat = 0;
	public double lon = 0;
	public boolean fixed = false;
	public boolean status = false;
	public boolean differential = false;
	public int quality = 0;
	public float dir = 0;
	public float altitude = 0;
	public float velocity = 0;
	public boolean sat_ack = false;
	public boolean elevation_ack = false;
	public boolean signal_strength_ack = false;
	public float HDOP=0;
	public float PDOP=0;
	public float VDOP=0;
	public int NumFix=0;
	
	public String from_gps = "";
	public boolean gpvtg_flag =false;
	
	/**
	 * A concurrent map lets readers iterate while other threads add or replace satellites.
	 */
	public Map<Integer,Satellite> satellites = new ConcurrentHashMap<Integer, Satellite>();



	/**
	 * fixed follows quality alone: 0 or any negative value clears it, and 1 or more sets it.
	 */
	public void updatefix() {
		if (quality > 0)
			fixed = true;
		else
			fixed = false;
	}

	public String toString() {
		return String.format(("LAT" + lat + " LON " + lon) + time + quality
				+ dir + altitude + velocity);
	}

}
