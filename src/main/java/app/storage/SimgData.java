package app.storage;

import android.util.Base64;

import java.util.Arrays;

/**
 * Reads the photo held in a .simg file: a JPEG or PNG file as it is, or the same file as Base64
 * text.
 */
public class SimgData {
    /** The first len bytes as they are. */
    public static byte[] raw(byte[] data, int len) {
        // A copy, so later writes to data don't reach it; a len past data.length pads with zero
        // bytes.
        return Arrays.copyOf(data, len);
    }

    /** The first len bytes decoded as Base64 text. */
    public static byte[] decodeBase64(byte[] data, int len) {
        // Text that isn't valid Base64 throws IllegalArgumentException.
        return Base64.decode(data, 0, len, Base64.DEFAULT);
    }
}
