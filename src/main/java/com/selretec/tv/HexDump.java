/*
 * Formats the first length bytes of an array as zero-padded hex with a 0x prefix and logs them as
 * a single info line together with the count.
 */
package com.selretec.tv;

class HexDump {

    static String toHexByte(int val) {
        // The %2s left-pads a one-digit hex string with a space, which replace turns into '0': 10
        // gives "a", then "0x a", then "0x0a".
        return String.format("0x%2s", Integer.toHexString(val)).replace(' ', '0');
    }

    static void dump(byte[] data, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            int val = data[i] & 0xFF;
            sb.append(toHexByte(val));
            sb.append(" ");
        }
        Logger.logInfo("Debug ", "size = " + length + "  HEX = " + sb.toString());
    }
}
