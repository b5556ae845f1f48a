/*
 * Decodes UTF-16BE by joining each pair of bytes, high byte first, into one char.
 */
package com.ibm.ive.exml.io;

import java.io.IOException;

public class StreamDecoder_UTF16BE extends StreamDecoder {
    public StreamDecoder_UTF16BE(SimpleBufferedInputStream in) {
        super(in, UTF16BE_Encoding);
    }

    public int read(char[] cbuf, int off, int len) throws IOException {
        if (len <= 0)
            return len;
        int index2 = off;
        // Asks for two bytes per requested char, so the output never holds more than len chars.
        byte[] cbuf0 = new byte[len * 2];

        int count = stream.read(cbuf0, 0, len * 2);
        if (count == -1)
            return -1;
        int i;
        for (i = 0; i < count - 1;) {
            char c = (char) (((0xFF & cbuf0[i++]) << 8)
                    | (0xFF & cbuf0[i++]));
            cbuf[index2++] = c;
        }

        // An odd byte count leaves one byte unpaired, and that byte is reported as malformed.
        if (i != count)
            throw new IOException("Malformed UTF-16BE character: 0x"
                    + Integer.toHexString(cbuf0[count - 1]));
        return index2 - off;
    }
}
