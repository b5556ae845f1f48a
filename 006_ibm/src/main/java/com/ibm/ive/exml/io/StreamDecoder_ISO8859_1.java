/*
 * Decodes bytes as ISO 8859-1, so each byte gives the char of the same value.
 */
package com.ibm.ive.exml.io;

import java.io.IOException;

public class StreamDecoder_ISO8859_1 extends StreamDecoder {

    public StreamDecoder_ISO8859_1(SimpleBufferedInputStream in) {
        super(in, ISO8859_1_Encoding);
    }

    public int read() throws IOException {
        return stream.read();
    }

    public int read(char[] cbuf, int off, int len) throws IOException {
        byte[] cbuf0 = new byte[len];
        int count = stream.read(cbuf0, 0, len);
        for (int i = 0, index2 = off; i < count; i++)
            cbuf[index2++] = (char) (cbuf0[i] & 0xFF);
        return count;
    }
}
