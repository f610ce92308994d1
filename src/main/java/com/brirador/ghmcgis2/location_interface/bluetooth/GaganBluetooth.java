/*
 * Finds the first bonded Bluetooth device whose name contains "NAVSHARE" and opens an RFCOMM
 * socket to it with the serial port profile UUID. Once playConnection() is called, a background
 * thread reads ASCII NMEA lines from that socket. Every line goes to a single NMEA parser whose
 * GPSPosition gathers fields across sentences. After each line, updateLocation() either marks the
 * state void or copies that position into the static LocationObj fields, with UTC shifted by
 * +5:30, and calls MainActivity.onLocationChanged(). Callers run initBluetooth(), then
 * startBTGAGAN(), then playConnection(), and stop() ends it all.
 */
package com.brirador.ghmcgis2.location_interface.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.brirador.ghmcgis2.MainActivity;
import com.brirador.ghmcgis2.location_interface.GPSPosition;
import com.brirador.ghmcgis2.location_interface.LocationObj;
import com.brirador.ghmcgis2.location_interface.MyLocationService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

/**
 * Connects over the serial port profile to a paired "NAVSHARE" GPS receiver, reads its NMEA sentences
 * line by line and copies the parsed position into LocationObj.
 */

public class GaganBluetooth {

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Static, so it is shared by every GaganBluetooth instance; connectToDevice, connected,
     * stopConnection and stop cancel whatever reader thread it holds, even one another instance
     * started.
     */
    private static ConnectedThread mConnectedThread;
    /**
     * Socket created by the ConnectThread constructor; playConnection() hands it to the reader
     * thread, and ConnectThread.cancel() closes it.
     */
    private BluetoothSocket mmSocket;
    private ConnectThread mConnectThread;
    private BluetoothDevice mmDevice;
    /**
     * Well-known Serial Port Profile service UUID used to open the RFCOMM channel.
     */
    public final static String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
    public final int STATE_NOT_PAIRED = -1;
    public final int STATE_NONE = 0;
    public final int STATE_LISTEN = 1;
    public final int STATE_CONNECTING = 2;
    public final int STATE_CONNECTED = 3;
    public final int STATE_COMMUNICATING_VOID = 4;
    public final int STATE_COMMUNICATING_ACTIVE = 5;
    public final int STATE_COMMUNICATING_ACTIVE_DIFFERENTIAL = 6;
    /**
     * Holds a STATE_ code. NOT_PAIRED means no bonded name contains NAVSHARE, and CONNECTING
     * covers setup. CONNECTED follows a successful connect, and VOID, ACTIVE or
     * ACTIVE_DIFFERENTIAL follow each parsed line. NONE follows a failed connect, a cancel, end of
     * stream or a read error.
     */
    public int mState;
    /**
     * One parser for the whole connection; its GPSPosition keeps values from earlier sentences,
     * and those are what updateLocation copies out.
     */
    NMEA nmea;
    final MyLocationService myLocationService;


    //satellite settings sent to the device while BTWriteFlag is set
    public static boolean BTWriteFlag = false;
    /**
     * Set true by the NMEA ACNSO handler and not reset in this class; while true, updateLocation
     * also copies the three acknowledgement flags into LocationObj.
     */
    public static boolean BTAckFlag = false;
    /**
     * Appended to the $ACNSI command with elevation first, so these defaults produce
     * "$ACNSI,10,12".
     */
    public static String signal_strength = "12";
    public static String sat_elevation = "10";

    /**
     * Loop condition of the reader thread; startBTGAGAN() sets it true and stop() sets it false.
     * It is checked only between lines, so a blocked readLine() ends only when the socket is
     * closed.
     */
    boolean nmea_receive;

    /**
     * Does no Bluetooth work; the adapter is fetched later by initBluetooth().
     */
    public GaganBluetooth(MyLocationService myLocationService) {
        mState = STATE_NONE;
        setState(STATE_NONE);
        Log.d("GaganService", "Constructor");
        nmea = new NMEA();
        this.myLocationService = myLocationService;
    }

    private void setState(int state) {
        mState = state;
    }

    /**
     * Fetches the default adapter once and caches it. Returns false when there is no adapter or it
     * is switched off, and true only when it is enabled. It must run before startBTGAGAN(),
     * because isBluetoothEnabled() is false while the adapter is still null.
     */
    public boolean initBluetooth() {

        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    public boolean isBluetoothEnabled() {
        if (mBluetoothAdapter == null)
            return false;
        return mBluetoothAdapter.isEnabled();
    }


    /**
     * Sets nmea_receive so a later reader thread will loop, then scans bonded devices in set order
     * and connects to the first whose name contains "NAVSHARE". With Bluetooth off the state stays
     * STATE_CONNECTING; with no match it becomes STATE_NOT_PAIRED. Because the connect runs
     * inline, this returns only after the attempt ends.
     */
    public void startBTGAGAN() {
        nmea_receive = true;
        setState(STATE_CONNECTING);
        Log.d("GaganService", "Onstart startBTGAGAN");
        if (isBluetoothEnabled()) {
            Log.d("GaganService", "bluetoothenabled");

            boolean flag = false;
            BluetoothDevice device;
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (Iterator<BluetoothDevice> it = pairedDevices.iterator(); it.hasNext(); ) {
                    device = it.next();
                    // A bonded device's name can be null until it is known.
                    Log.d("GaganService", String.valueOf(device.getName()));
                    if (device.getName() != null && device.getName().contains("NAVSHARE")) {
                        Log.d("BT", "FOUND2 NAVSHARE");
                        connectToDevice(device); //we found the GPS, so use this device
                        flag = true;
                        break;
                    }
                }
            }
            if (!flag)
                setState(STATE_NOT_PAIRED);
        }

    }

    /**
     * Cancels any existing reader thread, which closes its socket, then builds a ConnectThread.
     * run() is called directly rather than start(), so the blocking connect happens on the
     * caller's thread while this lock is held.
     */
    private synchronized void connectToDevice(BluetoothDevice device) {
        setState(STATE_CONNECTING);
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        mConnectThread = new ConnectThread(device);//create a new connectThread and connect to the paired device
        mConnectThread.run();
    }


    /**
     * Called after a successful connect. ConnectThread.run() nulls mConnectThread first, so the
     * first branch is skipped and the just-connected socket stays open. An existing reader is
     * still cancelled, and reading does not begin until playConnection().
     */
    private synchronized void connected() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }

        setState(STATE_CONNECTED);
        Log.d("GaganService", "State connected");

    }

    /**
     * Starts the reader on the socket last stored by ConnectThread, so it belongs after
     * connected() has set STATE_CONNECTED. nmea_receive must already be true, or the read loop
     * exits at once.
     */
    public synchronized void playConnection() {
        mConnectedThread = new ConnectedThread(mmSocket);
        mConnectedThread.start();
    }

    /**
     * Closes the reader's socket and drops the thread, but unlike stop() it leaves nmea_receive
     * and any ConnectThread as they are.
     */
    public synchronized void stopConnection() {
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    /**
     * Clears nmea_receive first so the reader loop starts no further read. Then it closes the
     * socket through both cancel() methods, which act on the same socket; closing it is what
     * unblocks a pending readLine().
     */
    public synchronized void stop() {

        nmea_receive = false;
        //cancel any thread currently attempting to make a connection
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        //cancel any thread currently running a connection
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        if (mBluetoothAdapter != null)
            mBluetoothAdapter.cancelDiscovery();
    }

    /**
     * Performs the connection attempt. It writes the outer mmDevice and mmSocket fields rather
     * than its own, so the socket outlives this thread and playConnection() reuses it.
     */
    private class ConnectThread extends Thread {

        public ConnectThread(BluetoothDevice device) {
            //use a temporary object that is later assigned to mmSocket
            BluetoothSocket tmp = null;
            mmDevice = device;

            Log.d("Gagan Service", String.valueOf(device));
            try {
                // An IOException leaves tmp null, and run() turns that into STATE_NONE without
                // connecting.
                tmp = device.createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID));
            } catch (IOException e) {
                e.printStackTrace();
            }
            mmSocket = tmp;
        }


        public void run() {
            // Cancel discovery before connecting
            setName("ConnectThread");
            Log.d("BT", "FOUND NAVSHARE");
            // An ongoing discovery scan slows an RFCOMM connect, so it is cancelled first.
            mBluetoothAdapter.cancelDiscovery();
            // The constructor leaves mmSocket null when the socket could not be created.
            if (mmSocket == null) {
                setState(STATE_NONE);
                return;
            }
            try {
                // Blocks until the connect succeeds or fails; on failure the socket is closed, the
                // state is reset and connected() is not reached.
                mmSocket.connect();
            } catch (IOException connectException) {
                //unable to connect
                setState(STATE_NONE);
                try {
                    mmSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Log.d("GaganService", "Run 1");
                return;
            }

            //reset thread after usage
            synchronized (this.getContextClassLoader()) {
                // Cleared before connected() so that connected() does not call cancel() on this
                // thread, which would close the socket that just connected.
                mConnectThread = null;
            }

            // STATE_NONE lasts only a moment here; connected() sets STATE_CONNECTED right after.
            setState(STATE_NONE);
            Log.d("GaganService", "Run 2");
            connected();
            Log.d("GaganService", "Run 3");

        }


        /**
         * Closes the outer mmSocket, which is also the socket any running reader uses. The state
         * is reset even when mmSocket was null.
         */
        public void cancel() {
            try {
                if (mmSocket != null)
                    mmSocket.close();
                setState(STATE_NONE);
                Log.d("GaganService", "cancel");
            } catch (IOException e) {
                Log.e("PrinterService", "close() of connect socket failed", e);
            }
        }


    }

    /**
     * Background reader bound to one socket. run() reads lines until nmea_receive is false, the
     * stream ends or a read fails, and write() sends settings on the same socket.
     */
    private class ConnectedThread extends Thread {

        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;
        BufferedReader reader;

        /**
         * If getting the streams throws, both stay null and the state is not changed here.
         */
        public ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.e("Printer Service", "temp sockets not created", e);
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;

        }

        /**
         * Called after every line, including lines the parser ignored, so LocationObj is rewritten
         * each time from the accumulated GPSPosition. A position whose status is false only sets
         * STATE_COMMUNICATING_VOID and leaves LocationObj as it was.
         */
        public void updateLocation(GPSPosition position) {

            //no valid fix in the last sentence
            if (!position.status) {
                setState(STATE_COMMUNICATING_VOID);
                return;
            }

            //else update location as per received info
            else {
                String method;
                // differential comes from the RMC mode field and keeps its previous value when the
                // mode is neither A nor D.
                if (position.differential) {
                    setState(STATE_COMMUNICATING_ACTIVE_DIFFERENTIAL);
                    method = "GAGAN_DIFFERENTIAL";
                } else {
                    setState(STATE_COMMUNICATING_ACTIVE);
                    method = "GAGAN_ACTIVE";
                }

                Log.d("CONN", "INSIDE SENDBROADCAST GAGAN");

                Log.d("GAGAN", "PARSED POSITION: " + position.toString());

                LocationObj.Latitude = position.lat;
                LocationObj.Longitude = position.lon;
                MainActivity.onLocationChanged();

                //convert the UTC time (hhmmss) to IST (+5:30)
                long secs = (long) position.time % 100;
                // time is hhmmss stored as a float, so the long cast drops fractional seconds.
                // Take 183512: secs 12, mins 35, hrs 18. Adding 30 gives mins 65, so hrs becomes
                // 19 and mins 5. Adding 5 gives hrs 24, which wraps to 0 with nextday set, so Time
                // is 512.
                long mins = ((long) position.time / 100) % 100;
                long hrs = ((long) position.time / 10000) % 100;
                mins += 30;

                if (mins > 59) {
                    hrs++;
                    mins -= 60;
                }

                hrs += 5;

                boolean nextday = false;
                if (hrs > 23) {
                    nextday = true;
                    hrs -= 24;
                }

                // Without a day change, the UTC date is copied as it is.
                if (!nextday) {
                    LocationObj.Date = position.date;
                } else {
                    //date is ddmmyy
                    int yy = ((int) position.date % 100);
                    // The date is ddmmyy. Take 310124: yy 24, mm 1, dd 31. dd becomes 32, which is
                    // over January's 31, so dd is 1 and mm is 2, giving Date 10224.
                    int mm = ((int) position.date / 100) % 100;
                    int dd = ((int) position.date / 10000) % 100;

                    dd++;
                    int numdays = 30;
                    switch (mm) {
                        case 1:
                        case 3:
                        case 5:
                        case 7:
                        case 8:
                        case 10:
                        case 12:
                            numdays = 31;
                            break;
                        case 2:
                            // With a two-digit year, yy % 100 is 0 only for 00, which also passes
                            // yy % 400, so February has 29 days whenever yy is divisible by 4.
                            if (yy % 4 == 0) {
                                if (yy % 100 == 0) {
                                    if (yy % 400 == 0)
                                        numdays = 29;
                                    else
                                        numdays = 28;
                                } else
                                    numdays = 29;
                            } else
                                numdays = 28;
                            break;
                        default:
                            break;
                    }
                    if (dd > numdays) { //implies new month
                        dd = 1;
                        mm++;
                        if (mm > 12) { //implies new year
                            mm = 1;
                            yy++;
                        }
                    }
                    // Rebuilt as ddmmyy. From 311223, dd goes to 1 and mm to 13, which wraps to mm
                    // 1 and yy 24, giving 10124.
                    LocationObj.Date = dd * 10000 + mm * 100 + yy;
                }

                // The result is hhmmss in local time, with the seconds unchanged.
                LocationObj.Time = hrs * 10000 + mins * 100 + secs;

                LocationObj.Velocity = position.velocity;

                LocationObj.Altitude = position.altitude;

                LocationObj.Method = method;
                // Wall-clock time of this copy, not the fix time.
                LocationObj.LastUpdate = System.currentTimeMillis();

                if (BTAckFlag) {
                    LocationObj.sat_ack = position.sat_ack;
                    Log.d("GB", "Loc obj sat ack " + LocationObj.sat_ack);
                    LocationObj.elevation_ack = position.elevation_ack;
                    Log.d("GB", "Loc obj ele ack " + LocationObj.elevation_ack);
                    LocationObj.signal_strength_ack = position.signal_strength_ack;
                    Log.d("GB", "Loc obj sig thread " + LocationObj.signal_strength_ack);
                }
                // The parser's own satellite map, assigned by reference once a GSA sentence has
                // been parsed, so later GSV and GSA sentences change what LocationObj holds.
                LocationObj.satellites = position.satellites;
                Log.d("Satellites ", "" + LocationObj.satellites.size());
                LocationObj.numFix = position.NumFix;
                LocationObj.HDOP = position.HDOP;
                LocationObj.PDOP = position.PDOP;
                LocationObj.VDOP = position.VDOP;
                LocationObj.gpvtg_flag = position.gpvtg_flag;
                LocationObj.from_gps = position.from_gps;
            }
        }


        public void run() {


            try {
                // NMEA sentences are ASCII lines, so each readLine() yields one sentence.
                reader = new BufferedReader(new InputStreamReader(mmInStream, "US-ASCII"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Log.d("GAGAN", "GETTING INFO");

            //set state as waiting for response..
            setState(STATE_COMMUNICATING_VOID);

            //read sentences until stopped
            while (nmea_receive) {
                try {
                    Log.d("GAGAN", "IN GET LOOP");

                    Log.d("SETTINGS", "gb submit flag " + BTWriteFlag);


                    // The settings go out before each blocking read, so a flag raised while
                    // waiting is sent only after the next line arrives.
                    if (BTWriteFlag) {
                        //send the satellite settings to the device
                        String set_sat = "$ACNSI,";
                        set_sat = set_sat + sat_elevation + "," + signal_strength;
                        Log.d("SETTINGS", "gb strength and elevation " + set_sat);

                        write(set_sat.getBytes());
                    }

                    String sentence = reader.readLine();
                    Log.d("GAGAN", "WRITE MESSAGE: " + sentence);
                    // readLine() returns null at end of stream.
                    if (sentence == null) {
                        //end of stream, the device has disconnected
                        setState(STATE_NONE);
                        break;
                    }

                    // parse() always returns the same GPSPosition, so updateLocation sees every
                    // field that earlier sentences set.
                    updateLocation(nmea.parse(sentence));


                } catch (IOException e) {
                    // A read error, including the one raised by closing the socket from cancel()
                    // or stop(), ends the thread with STATE_NONE.
                    setState(STATE_NONE);
                    Log.d("GaganService", "Exception");
                    break;

                }
            }

        }


        /**
         * BTWriteFlag is cleared only after a successful write. If the write throws, the flag
         * stays set and the reader sends the command again before its next read.
         */
        public void write(byte[] bytes) {
            try {
                mmOutStream.write(bytes);
                //make write flag as false
                BTWriteFlag = false;
            } catch (IOException e) {

            }
        }


        /**
         * Closes this thread's socket, which is the same object as the outer mmSocket it was built
         * from.
         */
        public void cancel() {
            try {
                mmSocket.close();
                setState(STATE_NONE);
                Log.d("GaganService", "cancel 2");
            } catch (IOException e) {
                Log.e("PrinterService", "close() of connect socket failed", e);
            }
        }

    }


}
