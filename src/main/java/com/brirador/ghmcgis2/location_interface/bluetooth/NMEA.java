/*
 * Turns NMEA sentence lines into updates of one GPSPosition that lives as long as the parser. Each
 * call adds only the fields its sentence carries, so the returned object holds the latest value of
 * everything seen. parse() strips the "$" and checksum, splits on commas and picks a handler by
 * sentence ID from a lookup table. GSV fills a satellite map keyed by PRN, GSA marks its used
 * entries and publishes the map on the position, and ACNSO records acknowledgement flags for
 * GaganBluetooth.
 */
package com.brirador.ghmcgis2.location_interface.bluetooth;

import android.util.Log;

import com.brirador.ghmcgis2.location_interface.GPSPosition;
import com.brirador.ghmcgis2.satellite.Satellite;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NMEA {
    /**
     * Keyed by PRN. GSV replaces entries with fresh Satellite objects, so a usedInFix flag set by
     * GSA is lost once the satellite is listed again, and entries are never removed.
     */
    Map<Integer, Satellite> satellites = new ConcurrentHashMap<Integer, Satellite>();

    public NMEA() {
        position = new GPSPosition();
        // The table is static while the handlers are inner-class instances. Each new NMEA
        // therefore replaces the entries, and all instances then use handlers bound to the newest
        // instance's satellites map.
        sentenceParsers.put("GPGGA", new GPGGA()); //similar to rmc
        sentenceParsers.put("GPGLL", new GPGLL());
        sentenceParsers.put("GPRMC", new GPRMC());
        sentenceParsers.put("GPRMZ", new GPRMZ());
        sentenceParsers.put("GPVTG", new GPVTG());
        sentenceParsers.put("GPGSV", new GPGSV());
        sentenceParsers.put("GPGSA", new GPGSA());
        sentenceParsers.put("ACNSO", new ACNSO());
    }

    GPSPosition position;

    private static final Map<String, SentenceParser> sentenceParsers
            = new HashMap<String, SentenceParser>();


    /**
     * Input is ddmm.mmmm: the first two characters are degrees and the rest are minutes.
     * "1724.5678" gives 17 + 24.5678 / 60 = 17.40946, and an "S" hemisphere negates it. An empty
     * field throws, which parse() catches.
     */
    static double Latitude2Decimal(String nmeaLatitude, String NS) {
        double med = Double.parseDouble(nmeaLatitude.substring(2)) / 60;
        med += Double.parseDouble(nmeaLatitude.substring(0, 2));
        if (NS.startsWith("S"))
            med = -med;
        return med;
    }

    /**
     * Works like latitude but with three degree digits: "07829.1234" gives 78 + 29.1234 / 60 =
     * 78.48539, negated for "W".
     */
    static double Longitude2Decimal(String nmeaLon, String WE) {
        double med = Double.parseDouble(nmeaLon.substring(3)) / 60;
        med += Double.parseDouble(nmeaLon.substring(0, 3));
        if (WE.startsWith("W"))
            med = -med;
        return med;
    }


    /**
     * Lines without "$" and unknown IDs leave position unchanged. The "*hh" checksum is cut off
     * unchecked and trailing empty fields are kept. A parser that indexes past a truncated line
     * throws; the exception is caught, fields set before it stay, and updatefix() still runs. A
     * parser returning false skips updatefix().
     */
    public GPSPosition parse(String sentence) {
        if (sentence.startsWith("$")) {

            // "$GPGLL,1724.5678,N,07829.1234,E,...*6A" becomes tokens "GPGLL", "1724.5678", "N",
            // "07829.1234", "E" and so on.
            String[] tokens = sentence.substring(1).split("\\*")[0].split(",", -1);
            String sentenceID = tokens[0];
            try {
                if (sentenceParsers.containsKey(sentenceID)) {
                    SentenceParser parser = sentenceParsers.get(sentenceID);

                    Log.d("BLUTOOTHROFL", sentenceID);
                    Log.d("BLUTOOTHROFL", sentence);

                    if (!parser.parse(tokens, position))
                        return position;
                }
            } catch (Exception e) // thrown by parser if NMEA is truncated
            {
                e.printStackTrace();
            }
            position.updatefix();
        }
        return position;
    }


    /**
     * Each handler gets tokens with the sentence ID at index 0 and writes into the shared
     * position; returning false tells parse() to skip updatefix().
     */
    interface SentenceParser {
        boolean parse(String[] tokens, GPSPosition position);
    }

    class GPVTG implements SentenceParser {

        public boolean parse(String[] tokens, GPSPosition position) {
            //getDir
            Log.d("BLUETOOTHLOLOL", "GPVTG");
            // Reads field 3. An empty field throws NumberFormatException, which parse() catches.
            position.dir = Float.parseFloat(tokens[3]);
            return true;
        }
    }


// GPS position message parsers

    class GPGGA implements SentenceParser {

        /**
         * Overwrites time, lat, lon, quality, satellite count, HDOP and altitude but never status,
         * so validity still comes only from RMC. Fields are read in order, so a failure partway
         * through keeps the ones already set.
         */
        public boolean parse(String[] tokens, GPSPosition position) {
            Log.d("BLUETOOTHLOLOL", "GPGGA");

            position.time = Float.parseFloat(tokens[1]);
            position.lat = Latitude2Decimal(tokens[2], tokens[3]);
            position.lon = Longitude2Decimal(tokens[4], tokens[5]);
            position.quality = Integer.parseInt(tokens[6]);
            position.NumFix = Integer.parseInt(tokens[7]);
            position.HDOP = Float.parseFloat(tokens[8]);
            // Geoid separation and age of info is ignored
            position.altitude = Float.parseFloat(tokens[9]);

            Log.d("BLUETOOTHLOLOL", "Sat lat " + String.valueOf(Latitude2Decimal(tokens[2], tokens[3])));
            Log.d("BLUETOOTHLOLOL", "Sat long " + String.valueOf(Longitude2Decimal(tokens[4], tokens[5])));
            Log.d("BLUETOOTHLOLOL", "Sat in use" + tokens[7]);
            Log.d("BLUETOOTHLOLOL", "HDOP" + tokens[8]);
            return true;
        }

    }


    class GPGLL implements SentenceParser {

        /**
         * Updates position and time only; fields after the time are not read.
         */
        public boolean parse(String[] tokens, GPSPosition position) {
            Log.d("BLUETOOTHLOLOL", "GPGLL");
            position.lat = Latitude2Decimal(tokens[1], tokens[2]);
            position.lon = Longitude2Decimal(tokens[3], tokens[4]);
            position.time = Float.parseFloat(tokens[5]);

            return true;
        }

    }


    class GPRMC implements SentenceParser {

        public boolean parse(String[] tokens, GPSPosition position) {
            Log.d("BLUETOOTHLOLOL", "GPRMC");
            // Status "V" marks the position invalid and returns false, so lat, lon and time keep
            // their earlier values. A mode other than "A" or "D", or none before NMEA 2.3, leaves
            // differential as it was.
            if (tokens[2].equals("V")) {
                position.status = false;
                return false; // no need to parse rest of them
            } else if (tokens.length > 12 && tokens[12].equals("A")) {
                position.differential = false;
            } else if (tokens.length > 12 && tokens[12].equals("D")) {
                position.differential = true;
            }
            // status is set before the numeric fields are parsed, so a throw on a later empty
            // field leaves status true with some fields from the previous fix.
            position.status = true;
            position.time = Float.parseFloat(tokens[1]);
            position.lat = Latitude2Decimal(tokens[3], tokens[4]);
            position.lon = Longitude2Decimal(tokens[5], tokens[6]);
            position.velocity = Float.parseFloat(tokens[7]);
            // The date stays ddmmyy as a number: "310124" becomes 310124, and "050224" loses its
            // leading zero as 50224.
            position.date = Long.parseLong(tokens[9]);
            //direction
            position.dir = Float.parseFloat(tokens[8]);
            return true;
        }

    }


    class GPRMZ implements SentenceParser {

        public boolean parse(String[] tokens, GPSPosition position) {
            Log.d("BLUETOOTHLOLOL", "GPRMZ");
            // Field 1 is taken as the altitude, replacing any value from GGA.
            position.altitude = Float.parseFloat(tokens[1]);
            return true;
        }

    }


    class GPGSA implements SentenceParser {
        public boolean parse(String[] tokens, GPSPosition position) {
            Log.d("BLUETOOTHLOLOL", "GPGSA");
            int satliteIndex;
            // Fields 3 to 14 are the twelve satellite-ID slots; an empty slot is skipped. The flag
            // is set on the Satellite object stored by the latest GSV for that PRN; a PRN that no
            // GSV has listed yet is skipped.
            for (int n = 3; n <= 14; ++n) {
                // Parse the field if it's not empty
                if (!tokens[n].equals(""))
                    satliteIndex = Integer.parseInt(tokens[n]);
                else satliteIndex = 0;

                if (satliteIndex != 0 && satellites.containsKey(satliteIndex)) {
                    Satellite sat = satellites.get(satliteIndex);
                    Log.d("Used ", Integer.toString(sat.pnr));
                    sat.usedInFix = true;
                }
            }

            // The map itself is assigned, not a copy, so later GSV and GSA sentences change what
            // the position and LocationObj already hold.
            position.satellites = satellites;
            // gpvtg_flag is true after a GSA and false after a GSV, so it shows which of the two
            // came last.
            position.gpvtg_flag = true;
            Log.d("Updatedd Nmea ", Integer.toString(position.satellites.size()));
            position.PDOP = Float.parseFloat(tokens[15]);
            Log.d("BLUETOOTHLOLOL", "GSA PDOP" + tokens[15]);

            position.HDOP = Float.parseFloat(tokens[16]);
            Log.d("BLUETOOTHLOLOL", "GSA HDOP" + tokens[16]);
            position.VDOP = Float.parseFloat(tokens[17]);
            Log.d("BLUETOOTHLOLOL", "GSA VDOP" + tokens[17]);

            return true;
        }

    }

    /**
     * Reads up to four satellites of four fields each, starting at field 4, and stores each under
     * its PRN. On the last message it stops after satellitesInView % 4 entries. With 10 in view
     * over 3 messages, the third message holds 2, so it returns after block 2. When the count is a
     * multiple of 4 the remainder is 0, no block matches and all four are read.
     */
    class GPGSV implements SentenceParser {
        public boolean parse(String[] tokens, GPSPosition position) {

            position.gpvtg_flag = false;
            Log.d("BLUETOOTHLOLOL", "GPGSV");

            int messageNumber = Integer.parseInt(tokens[2]);
            int messageCount = Integer.parseInt(tokens[1]);
            int satellitesInView = Integer.parseInt(tokens[3]), block = 0;
            for (int i = 4; i <= 19; i += 4) {
                block += 1;
                Log.d("BLUETOOTHLOLOL", "Counter " + block);
                Log.d("BLUETOOTHLOLOL", "i value " + i);
                int pnr = Integer.parseInt(tokens[i]);
                Satellite s = new Satellite(pnr);
                // An empty elevation or azimuth throws here, ending the sentence with the
                // satellites already stored kept.
                s.Elevation = Integer.parseInt(tokens[i + 1]);
                Log.d("BLUETOOTHLOLOL", Integer.toString(s.pnr) + " Elevation " + Integer.toString(s.Elevation));
                s.Azimuth = Integer.parseInt(tokens[i + 2]);
                Log.d("BLUETOOTHLOLOL", Integer.toString(s.pnr) + " Azimuth " + Integer.toString(s.Azimuth));
                String snr = tokens[i + 3];
                // An empty SNR is stored as 0 instead of throwing.
                if (!snr.equals(""))
                    s.snr = Integer.parseInt(snr);
                else
                    s.snr = 0;
                Log.d("BLUETOOTHLOLOL", Integer.toString(s.pnr) + " snr " + Integer.toString(s.snr));
                satellites.put(pnr, s);

                if (block == satellitesInView % 4 && messageNumber == messageCount) {//The last in the block
                    Log.d("BLUETOOTHLOLOL", "End of GPGSV");
                    return true;
                }
            }


            Log.d("BLUETOOTHLOLOL", "HM Length " + satellites.size());
            return true;
        }

    }

    /**
     * The first character of field 1 is the elevation acknowledgement and the second the
     * signal-strength one. 'a' sets true, 'n' sets false, and any other character keeps the old
     * value. Setting GaganBluetooth.BTAckFlag makes updateLocation copy these flags into
     * LocationObj. A field shorter than two characters throws after sat_ack is set, and parse()
     * catches it.
     */
    class ACNSO implements SentenceParser {
        public boolean parse(String[] tokens, GPSPosition position) {

            Log.d("SETTINGS", "");
            String gb_ack = tokens[1];
            Log.d("ACKNO", "NMEA ack token " + gb_ack);

            char[] return_ack = gb_ack.toCharArray();
            GaganBluetooth.BTAckFlag = true;
            position.sat_ack = true;
            if (return_ack[0] == 'a') {
                position.elevation_ack = true;
            } else if (return_ack[0] == 'n') {
                position.elevation_ack = false;
            }
            Log.d("SETTINGS", String.valueOf(position.elevation_ack));

            if (return_ack[1] == 'a') {
                position.signal_strength_ack = true;
            } else if (return_ack[1] == 'n') {
                position.signal_strength_ack = false;
            }
            Log.d("SETTINGS", String.valueOf(position.signal_strength_ack));

            return true;
        }
    }
}
