/*
 * Wraps one byte array and runs it through the JDK's standard Base64 encoder or decoder afresh on
 * each call.
 */
package cool.taomu.crypto;

/**
 * Base64 of a byte array: encode gives the standard Base64 bytes of data, decode the bytes that
 * data encodes.
 */
public class Base64 {
    private final byte[] data;

    public Base64(final byte[] data) {
        this.data = data;
    }

    public byte[] encode() {
        return java.util.Base64.getEncoder().encode(this.data);
    }

    public byte[] decode() {
        // Throws IllegalArgumentException when data is not valid Base64.
        return java.util.Base64.getDecoder().decode(this.data);
    }
}
