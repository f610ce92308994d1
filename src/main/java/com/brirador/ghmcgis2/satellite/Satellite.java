package com.brirador.ghmcgis2.satellite;

/**
 * One satellite in view, as NMEA's GSV sentences list it; GSA marks the ones used in the fix.
 */
public class Satellite {

	public int pnr;
	public int Elevation;
	public int Azimuth;
	public int snr;
	public boolean usedInFix = false;

	public Satellite(int pnr) {
		this.pnr = pnr;
	}

}
