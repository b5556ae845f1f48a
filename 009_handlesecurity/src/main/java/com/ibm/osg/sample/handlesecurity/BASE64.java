package com.ibm.osg.sample.handlesecurity;

/**
 * BASE64 provides utilities to encode and decode binary data using the Base64
 * algorithm.
 */
public class BASE64 {

    /**
     * The map used to encode binary data into Base64 encoded data.
     */
    private static byte[] encodeMap = {(byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E',
            (byte) 'F', (byte) 'G', (byte) 'H', (byte) 'I', (byte) 'J', (byte) 'K', (byte) 'L',
            (byte) 'M', (byte) 'N', (byte) 'O', (byte) 'P', (byte) 'Q', (byte) 'R', (byte) 'S',
            (byte) 'T', (byte) 'U', (byte) 'V', (byte) 'W', (byte) 'X', (byte) 'Y', (byte) 'Z',
            (byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f', (byte) 'g',
            (byte) 'h', (byte) 'i', (byte) 'j', (byte) 'k', (byte) 'l', (byte) 'm', (byte) 'n',
            (byte) 'o', (byte) 'p', (byte) 'q', (byte) 'r', (byte) 's', (byte) 't', (byte) 'u',
            (byte) 'v', (byte) 'w', (byte) 'x', (byte) 'y', (byte) 'z', (byte) '0', (byte) '1',
            (byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7', (byte) '8',
            (byte) '9', (byte) '+', (byte) '/'};

    /**
     * The map used to decode Base64 encoded data into binary data.
     */
    private static byte[] decodeMap = new byte[128];
    static {
        // Only the 64 alphabet characters get an entry here; every other slot of the 128 keeps the
        // array default of 0.
        for (int i = 0; i < encodeMap.length; i++) {
            decodeMap[encodeMap[i]] = (byte) i;
        }
    }

    /**
     * Prevent the instantiation of this class.
     */
    private BASE64() {
    }

    /**
     * Decodes Base64 encoded data into binary data. The input array is
     * overwritten during decoding.
     * 
     * @param input Base64 encoded data to decode.
     * @return the decoded binary data.
     */
    public static byte[] decode(final byte[] input) {
        if (input == null) {
            return null;
        }

        // Empty input passes this check and decodes to an empty array.
        if (input.length % 4 != 0) {
            throw new IllegalArgumentException("Base64 data length is not a multiple of 4");
        }

        int length = input.length;
        // Trailing '=' characters are counted from the end. The loop stops at index 0, so
        // all-padding input cannot underflow.
        while (length > 0 && input[length - 1] == '=') {
            length--;
        }

        // A 4-character group can carry at most two '=' characters.
        if (input.length - length > 2) {
            throw new IllegalArgumentException("Base64 data has too much padding");
        }

        // Each group of 4 characters gives 3 bytes, which is one byte fewer than its characters.
        // Example: 8 characters with one '=' gives 7 - 2 = 5 bytes.
        byte[] output = new byte[length - (input.length / 4)];
        for (int i = 0; i < input.length; i++) {
            // Java bytes are signed, so non-ASCII input is negative and must be rejected before it
            // is used as an index.
            if (input[i] < 0 || input[i] >= decodeMap.length
                    || (i < length && decodeMap[input[i]] == 0 && input[i] != 'A')) {
                throw new IllegalArgumentException("Base64 data contains an invalid character");
            }
            // The caller's array is overwritten in place with 6-bit values.
            input[i] = decodeMap[input[i]];
        }

        int i = 0;
        int j;
        // This loop handles only complete 3-byte groups; `i` advances 4 characters per group.
        for (j = 0; j < output.length - 2; j += 3) {
            output[j] = (byte) (((input[i] << 2) & 0xff) | ((input[i + 1] >>> 4) & 0x03));
            output[j + 1] = (byte) (((input[i + 1] << 4) & 0xff) | ((input[i + 2] >>> 2) & 0x0f));
            output[j + 2] = (byte) (((input[i + 2] << 6) & 0xff) | (input[i + 3] & 0x3f));
            i += 4;
        }

        // This writes the first byte of a final group that lost one or two characters to padding.
        if (j < output.length) {
            output[j] = (byte) (((input[i] << 2) & 0xff) | ((input[i + 1] >>> 4) & 0x03));
        }

        // A second leftover byte exists only when exactly one '=' was stripped.
        if (++j < output.length) {
            output[j] = (byte) (((input[i + 1] << 4) & 0xff) | ((input[i + 2] >>> 2) & 0x0f));
        }

        return output;
    }

    /**
     * Decode a Base64 encoded string.
     * 
     * @param input Base64 encoded string to decode.
     * @return the decoded string.
     */
    public static String decode(final String input) {
        if (input == null) {
            return null;
        }

        // This uses the platform default charset. The temporary array absorbs the in-place
        // overwrite.
        byte[] bytes = input.getBytes();
        return new String(BASE64.decode(bytes));
    }

    /**
     * Encode the array of bytes. The result is the Base64 encoded data.
     * 
     * @param input the array of bytes to encode.
     * @return the Base64 encoded data.
     */
    public static byte[] encode(final byte[] input) {
        if (input == null) {
            return null;
        }

        // Every started group of 3 bytes gives 4 characters, so 4 bytes give 8.
        byte[] output = new byte[((input.length + 2) / 3) * 4];
        int i = 0;
        int j = 0;
        // The loop runs only while three whole bytes remain.
        while (i < input.length - 2) {
            // The shift promotes negative bytes with sign extension; the masks keep only the
            // intended bits.
            output[j++] = encodeMap[(input[i] >>> 2) & 0x3f];
            output[j++] = encodeMap[((input[i + 1] >>> 4) & 0x0f) | ((input[i] << 4) & 0x3f)];
            output[j++] = encodeMap[((input[i + 2] >>> 6) & 0x03) | ((input[i + 1] << 2) & 0x3f)];
            output[j++] = encodeMap[input[i + 2] & 0x3f];
            i += 3;
        }

        // With 2 bytes left the output is 3 characters plus one '='. With 1 byte left it is 2
        // characters plus two '='.
        if (i < input.length) {
            output[j++] = encodeMap[(input[i] >>> 2) & 0x3f];
            if (i < input.length - 1) {
                output[j++] = encodeMap[((input[i + 1] >>> 4) & 0x0f) | ((input[i] << 4) & 0x3f)];
                output[j++] = encodeMap[(input[i + 1] << 2) & 0x3f];
            } else {
                output[j++] = encodeMap[(input[i] << 4) & 0x3f];
            }
        }

        // Pad
        while (j < output.length) {
            output[j++] = (byte) '=';
        }

        return output;
    }

    /**
     * Encode the string. The result is a Base64 encoded string.
     * 
     * @param input the string to encode.
     * @return the Base64 encoded string.
     */
    public static String encode(final String input) {
        if (input == null) {
            return null;
        }

        // This uses the platform default charset, which must match the one decode uses.
        byte[] bytes = input.getBytes();
        return new String(BASE64.encode(bytes));
    }

}
