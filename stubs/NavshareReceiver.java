package com.brirador.ghmcgis2;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.brirador.ghmcgis2.location_interface.bluetooth.GaganBluetooth;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the NAVSHARE Bluetooth GPS receiver, a device: pairs a device of that name with
 * Robolectric's Bluetooth adapter, replays the NMEA lines of a file in a loop with short pauses
 * through Robolectric's Bluetooth socket, and prints what the app writes to it.
 */
public class NavshareReceiver {

	private final List<String> lines;
	private final BluetoothSocket socket;

	public NavshareReceiver(String nmeaFile) throws IOException {
		lines = Files.readAllLines(Paths.get(nmeaFile));
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName("NAVSHARE");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
		// Robolectric hands every caller the same socket, so this is the one the app connects.
		socket = device.createRfcommSocketToServiceRecord(UUID.fromString(GaganBluetooth.SPP_UUID));
	}

	public void start() {
		Thread sender = new Thread(() -> {
			OutputStream toApp = shadowOf(socket).getInputStreamFeeder();
			try {
				while (true) {
					for (String line : lines) {
						toApp.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
						toApp.flush();
						Thread.sleep(100);
					}
				}
			} catch (IOException | InterruptedException e) {
				System.out.println("NAVSHARE: link closed (" + e.getMessage() + ")");
			}
		}, "navshare-sender");
		Thread listener = new Thread(() -> {
			InputStream fromApp = shadowOf(socket).getOutputStreamSink();
			byte[] buffer = new byte[256];
			try {
				for (int n; (n = fromApp.read(buffer)) > 0; )
					System.out.println("NAVSHARE received: " + new String(buffer, 0, n, StandardCharsets.US_ASCII));
			} catch (IOException e) {
				System.out.println("NAVSHARE: app side closed (" + e.getMessage() + ")");
			}
		}, "navshare-listener");
		sender.setDaemon(true);
		listener.setDaemon(true);
		sender.start();
		listener.start();
	}

}
