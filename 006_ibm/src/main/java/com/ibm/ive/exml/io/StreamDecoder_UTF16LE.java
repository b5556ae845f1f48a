/*
 * Reads two bytes per requested char from the shared stream and joins each pair low byte first.
 */
package com.ibm.ive.exml.io;

import java.io.IOException;

/**
 * Functionality of translating between the standard Unicode UTF-16LE encoding
 * and bytes.
 */
public class StreamDecoder_UTF16LE extends StreamDecoder {

    public StreamDecoder_UTF16LE(SimpleBufferedInputStream in) {
        super(in, UTF16LE_Encoding);
    }

    public int read(char[] cbuf, int off, int len) throws IOException {
        // A zero or negative len is returned unchanged without reading anything.
        if (len <= 0)
            return len;
        int index2 = off;
        byte[] cbuf0 = new byte[len * 2];

        int count = stream.read(cbuf0, 0, len * 2);
        if (count == -1)
            return -1;
        int i;
        for (i = 0; i < count - 1;) {
            byte firstByte = cbuf0[i++];
            byte secondByte = cbuf0[i++];
            // The second byte is the high half, so bytes 0x41 0x00 give 'A' (0x0041).
            char c = (char) ((0xFF & secondByte) << 8 | (0xFF & firstByte));
            cbuf[index2++] = c;
        }
        // This is reached with one byte left over when the stream returned an odd count, and that
        // byte is reported as malformed.
        if (i != count)
            throw new IOException("Malformed UTF-16LE character: 0x"
                    + Integer.toHexString(cbuf0[count - 1]));
        return index2 - off;

    }
}
