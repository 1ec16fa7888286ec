/*
 * Holds one raw advertisement (address, RSSI, payload) and turns it into a MovinScanResult. The
 * beacon identifier is read from fixed offsets, and a distance is estimated from RSSI and the
 * advertised power. When bytes after the base advertisement are non-zero and the header matches,
 * extra device details are read from the scan response that follows. Returns null for payloads
 * shorter than 30 bytes or with a non-negative advertised power.
 */
package com.dalrovex.scanner;

import com.dalrovex.maps.BeaconIdentifier;
import com.dalrovex.utils.TimingProvider;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.UUID;

class RawBeaconPacket {
    private static Logger logger = LoggerFactory.getLogger(RawBeaconPacket.class);

    private BeaconIdentifier identifier = null;
    public String address;
    public int rssi;
    public byte[] payload;

    public RawBeaconPacket(String address, int rssi, byte[] payload) {
        this.address = address;
        this.rssi = rssi;
        this.payload = payload;
    }

    public final MovinScanResult parseScanResult() {
        // Bytes 0 to 29 must all be present, since the identifier and the power byte are read from
        // them.
        if (payload.length < 30) {
            logger.warn("Bad scanResponse size.");
            return null;
        }

        // A signed byte, compared with RSSI to estimate distance.
        byte advertisedPower = payload[29];
        final int RSSI = rssi;

        if (advertisedPower >= 0) {
            // Only negative advertised power values are accepted
            return null;
        }

        // parse BeaconIdentifier
        ByteBuffer buffer = ByteBuffer.wrap(payload);
        // ByteBuffer reads big-endian by default: the UUID comes from bytes 9 to 24, major from 25
        // to 26 and minor from 27 to 28. The mask makes these unsigned, so a raw short of -1
        // becomes 65535.
        long mostSignificantBits = buffer.getLong(9);
        long leastSignificantBits = buffer.getLong(17);
        UUID proximityUuid = new UUID(mostSignificantBits, leastSignificantBits);
        int major = buffer.getShort(25) & 0xffff;
        int minor = buffer.getShort(27) & 0xffff;

        BeaconIdentifier identifier = new BeaconIdentifier(proximityUuid, major, minor);

        // parse distance
        double distance;
        int txPower = advertisedPower;
        // An RSSI of 0 is treated as having no reading, so the distance is -1.
        if (RSSI == 0) {
            distance = -1.0f;
        } else {
            // Both values are negative, so the ratio is positive. RSSI -30 with power -60 gives
            // 0.5 and a distance of 0.5^10, about 0.00098. RSSI -59 with power -59 gives 1.0,
            // which takes the second formula: 0.89976 + 0.111, about 1.011.
            double ratio = RSSI * 1.0 / txPower;

            if (ratio < 1.0) {
                distance = (float) Math.pow(ratio, 10);
            } else {
                distance = (float) (0.89976 * Math.pow(ratio, 7.7095) + 0.111);
            }
        }
        // Taken from TimingProvider so it can be compared with the times BeaconScanner uses in its
        // quality check.
        long timestamp = TimingProvider.getInstance().getTime();

        MovinScanResult result = new MovinScanResult(identifier, rssi, advertisedPower, distance, timestamp);

        boolean hasScanResponse = false;
        // Any non-zero byte after the base 30 bytes counts as a scan response.
        for (int i = 30; i < payload.length; i++) {
            if (payload[i] != 0) {
                hasScanResponse = true;
                break;
            }
        }

        if (hasScanResponse) {
            try {
                byte[] manufacturerIdentifier = new byte[4];

                manufacturerIdentifier[0] = payload[5];
                manufacturerIdentifier[1] = payload[6];
                manufacturerIdentifier[2] = payload[7];
                manufacturerIdentifier[3] = payload[8];

                // Check that it is a kontakt beacon according to the manufacturer header
                if (manufacturerIdentifier[0] == 0x4c && manufacturerIdentifier[1] == 0x00 && manufacturerIdentifier[2] == 0x02 && manufacturerIdentifier[3] == 0x15) {
                    // The offset byte is signed. For example, a value of 2 gives a base of 32, so
                    // the code is read from bytes 40 to 43, the firmware from 44 to 45 and the
                    // battery level from 46.
                    int scanResponseAdvertisementOffset = payload[30]; // the extra offset from base length

                    int fullScanResponseOffset = 29 + 1 + scanResponseAdvertisementOffset; // 29 = base advertisement length, +1 to skip manufacturer identifier offset

                    String beaconCode = String.format("%s%s%s%s",
                            (char)payload[fullScanResponseOffset + 8],
                            (char)payload[fullScanResponseOffset + 9],
                            (char)payload[fullScanResponseOffset + 10],
                            (char)payload[fullScanResponseOffset + 11]);

                    String firmwareVersion = String.format(Locale.ENGLISH, "%d.%d",
                            payload[fullScanResponseOffset + 12],
                            payload[fullScanResponseOffset + 13]);

                    byte batteryLevel = payload[fullScanResponseOffset + 14];

                    result.manufacturerData = true;
                    result.batteryLevel = batteryLevel;
                    result.beaconCode = beaconCode;
                    result.firmwareVersion = firmwareVersion;
                    result.manufacturer = "kontakt";
                }
            } catch (Exception e) {
                logger.verbose("Error in parsing beacon information: {} for beacon: {}", e, result.getBeaconIdentifier());
            }
        }

        return result;
    }
}
