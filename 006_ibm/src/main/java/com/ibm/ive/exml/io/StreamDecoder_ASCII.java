/*
 * Decodes bytes as 7-bit ASCII and turns each byte above 0x7F into U+FFFD.
 */
package com.ibm.ive.exml.io;

import java.io.IOException;

public class StreamDecoder_ASCII extends StreamDecoder {

    public StreamDecoder_ASCII(SimpleBufferedInputStream in) {
        super(in, ASCII_Encoding);
    }

    public void close() throws IOException {
        stream.close();
    }

    public int read() throws IOException {
        int c = stream.read();
        return (c <= 0x7F) ? c : 0xFFFD;
    }

    public int read(char[] cbuf, int off, int len) throws IOException {
        byte[] cbuf0 = new byte[len];
        int count = stream.read(cbuf0, 0, len);
        for (int i = 0, index2 = off; i < count; i++, index2++) {
            // A byte of 0x80 or more sign-extends to a char of 0xFF80 or more, which fails the
            // test and becomes U+FFFD; a count of -1 skips the loop and is returned unchanged.
            char c = (char) cbuf0[i];
            cbuf[index2] = (c <= 0x7F) ? c : '\uFFFD';
        }
        return count;
    }
}
