/*
 * Drives GaganBluetooth directly over NavshareReceiver's socket. Each test sends NMEA lines and
 * then waits with await() for the reader thread to update mState and the static fields of
 * LocationObj. The setup runs the same calls, in the same order, that MyLocationService's polling
 * loop makes.
 */
package com.brirador.ghmcgis2.location_interface.bluetooth;

import static com.brirador.ghmcgis2.MainActivityTest.await;
import static org.junit.Assert.assertEquals;

import com.brirador.ghmcgis2.NavshareReceiver;
import com.brirador.ghmcgis2.location_interface.LocationObj;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GaganBluetoothTest {

	private NavshareReceiver receiver;
	private GaganBluetooth gagan;

	/**
	 * Connects as MyLocationService's polling loop does, pass by pass.
	 */
	@Before
	public void connect() throws Exception {
		// Method is static, so it is cleared to stop a value from an earlier test from passing an
		// await.
		LocationObj.Method = "";
		receiver = new NavshareReceiver();
		gagan = new GaganBluetooth(null);
		gagan.initBluetooth();
		gagan.startBTGAGAN();
		// The connection has to be made by startBTGAGAN() itself, before playConnection() runs.
		assertEquals(gagan.STATE_CONNECTED, gagan.mState);
		gagan.playConnection();
	}

	@After
	public void stop() {
		gagan.stop();
	}

	private void sendRmc(String time, String status, String date, String mode) throws Exception {
		// The position fields never change: 1723.4567 N is 17 degrees plus 23.4567 minutes, or
		// 17.390945, and 07829.1234 E is 78.48539. Only the time, status, date and mode fields
		// vary between calls.
		receiver.send("$GPRMC," + time + "," + status + ",1723.4567,N,07829.1234,E,0.4,45.0," + date + ",,," + mode);
	}

	@Test
	public void fixModesAndNoSignal() throws Exception {
		// Mode A is expected to give the active state and D the differential one, while status V
		// gives the void state even with mode A.
		sendRmc("063000.00", "A", "150324", "A");
		await(() -> gagan.mState == gagan.STATE_COMMUNICATING_ACTIVE && LocationObj.Method.equals("GAGAN_ACTIVE"));
		assertEquals(17.390945, LocationObj.Latitude, 1e-6);
		assertEquals(78.48539, LocationObj.Longitude, 1e-6);
		sendRmc("063001.00", "A", "150324", "D");
		await(() -> gagan.mState == gagan.STATE_COMMUNICATING_ACTIVE_DIFFERENTIAL
				&& LocationObj.Method.equals("GAGAN_DIFFERENTIAL"));
		sendRmc("063002.00", "V", "150324", "A");
		await(() -> gagan.mState == gagan.STATE_COMMUNICATING_VOID);
	}

	@Test
	public void utcTurnsIntoIstWithTheNextDayPastMidnight() throws Exception {
		// IST is UTC plus 5:30, so 063000 becomes 120000 on the same date. 183005 becomes 5, just
		// past midnight, so the DDMMYY date moves to the next day. The following cases check that
		// the date rolls across month and year ends and keeps a leap day.
		sendRmc("063000.00", "A", "150324", "A");
		await(() -> LocationObj.Time == 120000 && LocationObj.Date == 150324);
		sendRmc("183005.00", "A", "310324", "A");
		await(() -> LocationObj.Time == 5 && LocationObj.Date == 10424);
		sendRmc("200000.00", "A", "311224", "A");
		await(() -> LocationObj.Time == 13000 && LocationObj.Date == 10125);
		sendRmc("190000.00", "A", "280224", "A");
		await(() -> LocationObj.Time == 3000 && LocationObj.Date == 290224);
		sendRmc("190000.00", "A", "280223", "A");
		await(() -> LocationObj.Time == 3000 && LocationObj.Date == 10323);
	}

	@Test
	public void endOfStreamDropsTheState() throws Exception {
		sendRmc("063000.00", "A", "150324", "A");
		await(() -> gagan.mState == gagan.STATE_COMMUNICATING_ACTIVE);
		// Closing the feeder ends the input stream, which must drop the state to STATE_NONE.
		receiver.disconnect();
		await(() -> gagan.mState == gagan.STATE_NONE);
	}

	@Test
	public void satelliteSettingsReachTheReceiverAndItsAckComesBack() throws Exception {
		// The ack flags start in a known mix, so the later reply can be seen to overwrite each of
		// them.
		GaganBluetooth.BTAckFlag = false;
		LocationObj.sat_ack = false;
		LocationObj.elevation_ack = false;
		LocationObj.signal_strength_ack = true;
		GaganBluetooth.sat_elevation = "15";
		GaganBluetooth.signal_strength = "20";
		// Raising BTWriteFlag asks for the elevation and signal-strength settings to be sent. The
		// test expects the flag to clear once they are written and the receiver to get $ACNSI with
		// both values.
		GaganBluetooth.BTWriteFlag = true;
		sendRmc("063000.00", "A", "150324", "A");
		await(() -> !GaganBluetooth.BTWriteFlag);
		assertEquals("$ACNSI,15,20", receiver.received());

		// The reply an is expected to set sat_ack and elevation_ack and to clear
		// signal_strength_ack.
		receiver.send("$ACNSO,an");
		await(() -> LocationObj.sat_ack && LocationObj.elevation_ack && !LocationObj.signal_strength_ack);
	}

}
