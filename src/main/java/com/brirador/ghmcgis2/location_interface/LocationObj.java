/*
 * Acts as one app-wide store of the current location. Every field is static, so all readers share
 * the last values written, whether those values were written directly to the fields or read
 * through the getters. Besides position, accuracy and DOP it keeps the active method name, a GAGAN
 * status text and a satellite map. getDateandTime turns the packed Date and Time numbers into
 * display strings.
 */
package com.brirador.ghmcgis2.location_interface;

import android.util.Log;

import com.brirador.ghmcgis2.satellite.Satellite;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocationObj {

	public static boolean sat_ack = false;
	public static boolean elevation_ack = false;
	public static boolean signal_strength_ack = false;
	
	
	

	public static Date date;

	public static float HDOP=0;
	public static float VDOP=0;
	public static float PDOP=0;
	public static int numFix=0;
	public static double Latitude;
	public static double Longitude;
	public static float Accuracy;
	public static float Altitude;
	public static long Time;
	public static long Date;
	/**
	 * This starting value keeps LastUpdate + 1000 below the current clock, so a freshness check
	 * sees no recent fix until one is written.
	 */
	public static long LastUpdate = -4001;
	public static String Method = "";
	public static String GaganStatus = "";
	public static float Velocity;
	
	public static String from_gps = "";
	public static boolean gpvtg_flag =false;
	
	public static Map<Integer,Satellite> satellites = new ConcurrentHashMap<Integer, Satellite>();
	
	public static float getHDOP() {
		return HDOP;
	}
	
	public static float getVDOP() {
		return VDOP;
	}
	
	public static float getPDOP() {
		return PDOP;
	}
	
	public static Map<Integer,Satellite> getSatellites() {
		return satellites;
	}

	public static double getLatitude() {
		return Latitude;
	}

	public static double getLongitude() {
		return Longitude;
	}

	public static float getAltitude() {
		return Altitude;
	}

	public static float getAccuracy() {
		return Accuracy;
	}

	public static long getTime() {
		return Time;
	}

	public static long getDate() {
		return Date;
	}

	public static long getLastUpdate() {
		return LastUpdate;
	}

	public static String getMethod() {
		return Method;
	}

	public static String getGaganStatus() {
		return GaganStatus;
	}

	/**
	 * Returns null while Time is 0. Time is read as hhmmss: 93005 gives 93005/10000 = 9,
	 * (93005/100)%100 = 30 and 93005%100 = 5, which is padded to "9:30:05"; hours stay unpadded.
	 * Date is split the same way into three two-digit groups, and the last group is prefixed with
	 * "20".
	 */
	public static ArrayList<String> getDateandTime() {
		
		
		ArrayList<String> temp = null;
		if (Time != 0) 
		{
			temp = new ArrayList<String>();
			long tempDate = getDate();
			String dateVal = tempDate / 10000 + "-" + (tempDate / 100) % 100
					+ "-20" + (tempDate % 100);
			long tempTime = getTime();
			String timeVal = tempTime / 10000 + ":";
			if ((tempTime / 100) % 100 < 10)
				timeVal += "0";
			timeVal += (tempTime / 100) % 100 + ":";
			if (tempTime % 100 < 10)
				timeVal += "0";
			timeVal += tempTime % 100;
			temp.add(dateVal);
			temp.add(timeVal);
			Log.d("DATEANDTIME", "" + temp);
		}
		return temp;
	}

}
