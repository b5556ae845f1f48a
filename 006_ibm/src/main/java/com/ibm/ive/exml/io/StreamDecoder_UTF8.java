package com.ibm.ive.exml.io;

import java.io.IOException;

/**
 * Functionality of translating between the standard Unicode UTF-8 encoding and
 * bytes.
 */
public class StreamDecoder_UTF8 extends StreamDecoder {

    // One pending character.
    byte lastByte2, lastByte3;

    /**
     * Set when the low surrogate of a four-byte sequence is still owed. lastByte2 and lastByte3
     * hold the third and fourth bytes it is built from.
     */
    boolean readOneMoreChar = false;

    public StreamDecoder_UTF8(SimpleBufferedInputStream in) {
        super(in, UTF8_Encoding);
    }

    public int read() throws IOException {
        // Check the one pending character.
        if (readOneMoreChar) {
            // Low surrogate: 0xDC00 plus the low four bits of byte 3 and the low six bits of byte
            // 4.
            int result = 0xDC00 + ((lastByte2 & 0x0F) << 6)
                    + (lastByte3 & 0x3F);
            readOneMoreChar = false;
            return result;
        }

        byte firstByte = (byte) stream.read();
        // firstByte contains -1 if input stream ends
        if (firstByte == -1) {
            return -1;
        }
        // Bytes 0x00-0x7F are the char itself. Larger byte values are negative as a Java byte.
        if (firstByte >= 0) {
            return (char) firstByte;
        }
        // Load the second byte
        byte secondByte = (byte) stream.read();
        if (secondByte == -1) {
            throw new IOException("Malformed UTF-8 character: 0x"
                    + Integer.toHexString(firstByte));
        }

        // Two byte Character representation
        if ((firstByte & 0xE0) == 0xC0) {
            // Example: C3 A9 gives (0x03 << 6) + 0x29 = U+00E9. Only the low six bits of the
            // second byte are used.
            return (int) ((firstByte & 0x1F) << 6) + (secondByte & 0x3F);
        }

        // Load the third byte of the character
        byte thirdByte = (byte) stream.read();
        if (thirdByte == -1) {
            throw new IOException("Malformed UTF-8 character: 0x"
                    + Integer.toHexString(firstByte) + " 0x"
                    + Integer.toHexString(secondByte));
        }

        // Three byte Character representation
        if ((firstByte & 0xF0) == 0xE0) {
            return ((firstByte & 0x0F) << 12) + ((secondByte & 0x3F) << 6)
                    + (thirdByte & 0x3F);
        }

        // load the forth byte of the character
        byte fourthByte = (byte) stream.read();
        if (fourthByte == -1) {
            throw new IOException("Malformed UTF-8 character: 0x"
                    + Integer.toHexString(firstByte) + " 0x"
                    + Integer.toHexString(secondByte) + " 0x"
                    + Integer.toHexString(thirdByte));
        }

        // Four byte character representation -> multi char
        int u = ((firstByte & 0x07) << 2) + ((secondByte >> 4) & 0x03) - 1;
        int w = ((secondByte & 0x0F) << 2) + ((thirdByte >> 4) & 0x03);
        lastByte2 = thirdByte;
        lastByte3 = fourthByte;
        readOneMoreChar = true; // evaluate 2nd char in next read
        // Returns the high surrogate now. The next call builds the low one from lastByte2 and
        // lastByte3.
        return 0xD800 + (u << 6) + w;
    }

    public int read(char[] outChar, int off, int len) throws IOException {
        if (len <= 0)
            return len;
        int outpos = off;
        int end = off + len;
        byte firstByte, secondByte;

        // first check the second character from previous read
        if (readOneMoreChar) {
            // A low surrogate left over from the previous call is written first.
            outChar[outpos++] = (char) (0xDC00 + ((lastByte2 & 0x0F) << 6) + (lastByte3 & 0x3F));
            readOneMoreChar = false;
        }

        while (outpos < end) {
            firstByte = (byte) stream.read();
            if (firstByte == -1) { // end of inputstream
                return (outpos - off == 0) ? -1 : outpos - off;
            }
            if (firstByte >= 0) { // this is 1 byte char
                outChar[outpos++] = (char) firstByte;
                continue;
            }

            secondByte = (byte) stream.read();
            if (secondByte == -1) {
                throw new IOException("Malformed UTF-8 character: 0x"
                        + Integer.toHexString(firstByte));
            }

            // Two byte character representation
            if ((firstByte & 0xE0) == 0xC0) {
                outChar[outpos++] = (char) (((firstByte & 0x1F) << 6) + (secondByte & 0x3F));
                continue;
            }

            byte thirdByte = (byte) stream.read();
            if (thirdByte == -1) {
                throw new IOException("Malformed UTF-8 character: 0x"
                        + Integer.toHexString(firstByte) + " 0x"
                        + Integer.toHexString(secondByte));
            }

            // Three byte Character representation
            if ((firstByte & 0xF0) == 0xE0) {
                outChar[outpos++] = (char) (((firstByte & 0x0F) << 12)
                        + ((secondByte & 0x3F) << 6) + (thirdByte & 0x3F));
                continue;
            }

            // else it is a four byte character, convert it to multi char
            byte fourthByte = (byte) stream.read();
            if (fourthByte == -1) {
                throw new IOException("Malformed UTF-8 character: 0x"
                        + Integer.toHexString(firstByte) + " 0x"
                        + Integer.toHexString(secondByte) + " 0x"
                        + Integer.toHexString(thirdByte));
            }
            // Example: F0 9F 98 80 gives u = 0 + 1 - 1 = 0 and w = (0x0F << 2) + 1 = 0x3D, so the
            // high surrogate is 0xD83D. The low surrogate is 0xDC00 + (0x08 << 6) + 0 = 0xDE00.
            // The - 1 removes the 0x10000 offset.
            int u = ((firstByte & 0x07) << 2) + ((secondByte >> 4) & 0x03) - 1;
            int w = ((secondByte & 0x0F) << 2) + ((thirdByte >> 4) & 0x03);
            outChar[outpos++] = (char) (0xD800 + (u << 6) + w);

            // check whether space is still available
            if (outpos < end) {
                // output second char of multi char
                outChar[outpos++] = (char) (0xDC00 + ((thirdByte & 0x0F) << 6) + (fourthByte & 0x3F));
                continue;
            }
            // save 2nd char of multi char in next read function
            lastByte2 = thirdByte;
            lastByte3 = fourthByte;
            // No room is left, so the low surrogate is carried over and the next read emits it
            // first.
            readOneMoreChar = true;
        }
        // Every exit except end of stream fills the array, so len is the count.
        return len;
    }

    /**
     * Pushes the two bytes of the owed low surrogate back into the shared stream, so the next
     * decoder still sees them.
     */
    public void restore() {
        if (readOneMoreChar) {
            stream.unread(new byte[] { lastByte2, lastByte3 }, 2);
            readOneMoreChar = false;
        }
    }

}
