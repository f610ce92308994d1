/*
 * Feeds single NMEA sentences to one NMEA parser and checks the GPSPosition it returns. parse()
 * has to return the same position object every time, because the tests read later updates through
 * the reference returned first. Satellites listed by GSV sentences gather in the parser's
 * satellites map, which the position shares.
 */
package com.brirador.ghmcgis2.location_interface.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brirador.ghmcgis2.location_interface.GPSPosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NMEATest {

	private final NMEA nmea = new NMEA();

	@Test
	public void positionSentences() {
		// W makes the longitude negative, and GGA quality 2 counts as a fixed position.
		GPSPosition p = nmea.parse("$GPGGA,063000.00,1723.4567,N,07829.1234,W,2,09,0.9,545.4,M,-73.2,M,,");
		assertEquals(63000, p.time, 0);
		assertEquals(17.390945, p.lat, 1e-6);
		assertEquals(-78.48539, p.lon, 1e-6);
		assertEquals(2, p.quality);
		assertEquals(9, p.NumFix);
		assertEquals(0.9f, p.HDOP, 0);
		assertEquals(545.4f, p.altitude, 0);
		assertTrue(p.fixed);

		// A checksum follows the mode field.
		nmea.parse("$GPRMC,063001.00,A,1800.0000,S,07800.0000,E,0.4,45.0,150324,,,D*70");
		// The checksum after D must not hide the D mode, which marks the fix differential, and S
		// makes the latitude negative.
		assertTrue(p.status);
		assertTrue(p.differential);
		assertEquals(-18, p.lat, 1e-9);
		assertEquals(63001, p.time, 0);
		assertEquals(150324, p.date);
		assertEquals(0.4f, p.velocity, 0);
		assertEquals(45, p.dir, 0);

		// Status V leaves the position unread, so the latitude stays at the earlier -18.
		nmea.parse("$GPRMC,063002.00,V,1900.0000,N,07900.0000,E,0.4,45.0,150324,,,A");
		assertFalse(p.status);
		assertEquals(-18, p.lat, 1e-9);

		// Before NMEA 2.3, RMC has no mode field: the fix is still read.
		nmea.parse("$GPRMC,063003.00,A,2000.0000,N,07900.0000,E,0.4,45.0,150324,003.1,W*76");
		assertTrue(p.status);
		assertTrue(p.differential);
		// A latitude of 20 shows that the position was taken even though the line ends at the
		// magnetic variation fields.
		assertEquals(20, p.lat, 1e-9);

		// VTG's magnetic course, 49.0, replaces RMC's direction, not the true course 50.5.
		nmea.parse("$GPVTG,50.5,T,49.0,M,0.4,N,0.7,K,A");
		assertEquals(49.0f, p.dir, 0);
		// RMZ sets the altitude, so 600.5 replaces GGA's 545.4.
		nmea.parse("$GPRMZ,600.5,f,3");
		assertEquals(600.5f, p.altitude, 0);
	}

	@Test
	public void gllSetsThePosition() {
		GPSPosition p = nmea.parse("$GPGLL,1723.4567,N,07829.1234,E,061530.00,A");
		assertEquals(17.390945, p.lat, 1e-6);
		assertEquals(78.48539, p.lon, 1e-6);
		assertEquals(61530, p.time, 0);
	}

	@Test
	public void gsvStoresEverySatelliteAndGsaMarksThoseInTheFix() {
		nmea.parse("$GPGSV,3,1,10,02,45,120,42,05,30,045,38,07,60,300,45,09,15,200,30");
		nmea.parse("$GPGSV,3,2,10,13,70,010,47,15,25,250,35,20,40,090,40,28,10,330,25");
		// The last satellite is not tracked, so its SNR is the empty last field.
		GPSPosition p = nmea.parse("$GPGSV,3,3,10,127,50,100,39,30,55,180,*48");
		// gpvtg_flag is still false after the GSV sentences and must be true once GSA has been
		// parsed.
		assertFalse(p.gpvtg_flag);
		// PRN 31 is used before any GSV has listed it.
		nmea.parse("$GPGSA,A,3,02,05,127,31,,,,,,,,,1.6,0.9,1.3*0F");

		// The position exposes the parser's own map, so satellites from later GSV sentences show
		// up without another parse.
		assertSame(nmea.satellites, p.satellites);
		// The ten entries are the ones the three GSV sentences list, so PRN 31, which only GSA
		// names, is not added to the map.
		assertEquals(10, p.satellites.size());
		assertEquals(50, p.satellites.get(127).Elevation);
		assertEquals(100, p.satellites.get(127).Azimuth);
		assertEquals(39, p.satellites.get(127).snr);
		// An empty SNR field, for a satellite not tracked, reads as 0.
		assertEquals(0, p.satellites.get(30).snr);
		assertTrue(p.satellites.get(127).usedInFix);
		assertFalse(p.satellites.get(30).usedInFix);
		assertTrue(p.gpvtg_flag);
		// The three numbers after GSA's twelve PRN slots are read as PDOP, HDOP and VDOP in that
		// order.
		assertEquals(1.6f, p.PDOP, 0);
		assertEquals(0.9f, p.HDOP, 0);
		assertEquals(1.3f, p.VDOP, 0);
	}

	@Test
	public void acnsoSetsTheAcks() {
		GaganBluetooth.BTAckFlag = false;
		// The reply na must raise GaganBluetooth's static BTAckFlag and leave sat_ack and
		// signal_strength_ack true and elevation_ack false.
		GPSPosition p = nmea.parse("$ACNSO,na");
		assertTrue(GaganBluetooth.BTAckFlag);
		assertTrue(p.sat_ack);
		assertFalse(p.elevation_ack);
		assertTrue(p.signal_strength_ack);
	}

	@Test
	public void truncatedLineKeepsWhatWasSetBeforeIt() {
		nmea.parse("$GPGGA,063000.00,1723.4567,N,07829.1234,E,2,09,0.9,545.4,M,-73.2,M,,");
		// The line is cut after the latitude value, before its hemisphere. Time is still updated,
		// but the earlier latitude, quality and fix stay as they were.
		GPSPosition p = nmea.parse("$GPGGA,070000.00,1800.0000");
		assertEquals(70000, p.time, 0);
		assertEquals(17.390945, p.lat, 1e-6);
		assertEquals(2, p.quality);
		assertTrue(p.fixed);
	}

}
