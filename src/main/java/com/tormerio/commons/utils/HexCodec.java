/*
 * encode writes two lower-case hex digits per byte, with negative bytes as unsigned, e.g. {-1, 10}
 * gives "ff0a". decode reads the pairs back.
 */
package com.tormerio.commons.utils;

/**
 * Lower-case hex text for bytes and back.
 */
public final class HexCodec {
    private HexCodec() {
    }

    public static String encode(byte[] data) {
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static byte[] decode(String hex) {
        // An odd-length string loses its last digit, because length / 2 rounds down. A pair that
        // is not hex throws NumberFormatException.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }
}
