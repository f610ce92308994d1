package com.brirador.ghmcgis2;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.brirador.ghmcgis2.location_interface.bluetooth.GaganBluetooth;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the NAVSHARE Bluetooth GPS receiver, a device: pairs a device of that name with
 * Robolectric's Bluetooth adapter and talks through Robolectric's Bluetooth socket. replay() sends
 * the NMEA lines of a file in a loop with short pauses and prints what the app writes to it.
 */
public class NavshareReceiver {

	private final BluetoothSocket socket;

	public NavshareReceiver() throws IOException {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName("NAVSHARE");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
		// Robolectric hands every caller the same socket, so this is the one the app connects.
		socket = device.createRfcommSocketToServiceRecord(UUID.fromString(GaganBluetooth.SPP_UUID));
	}

	public void send(String line) throws IOException {
		shadowOf(socket).getInputStreamFeeder().write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
		shadowOf(socket).getInputStreamFeeder().flush();
	}

	/**
	 * Waits for the app to write, and returns what it wrote.
	 */
	public String received() throws IOException {
		byte[] buffer = new byte[256];
		int n = shadowOf(socket).getOutputStreamSink().read(buffer);
		return n < 0 ? null : new String(buffer, 0, n, StandardCharsets.US_ASCII);
	}

	/**
	 * The receiver switches off: the app reads the end of the stream.
	 */
	public void disconnect() throws IOException {
		shadowOf(socket).getInputStreamFeeder().close();
	}

	public void replay(String nmeaFile) throws IOException {
		List<String> lines = Files.readAllLines(Paths.get(nmeaFile));
		Thread sender = new Thread(() -> {
			try {
				while (true) {
					for (String line : lines) {
						send(line);
						Thread.sleep(100);
					}
				}
			} catch (IOException | InterruptedException e) {
				System.out.println("NAVSHARE: link closed (" + e.getMessage() + ")");
			}
		}, "navshare-sender");
		Thread listener = new Thread(() -> {
			try {
				for (String message; (message = received()) != null; )
					System.out.println("NAVSHARE received: " + message);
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
