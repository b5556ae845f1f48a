/*
 * Base for the byte-to-char decoders that share one SimpleBufferedInputStream; each subclass
 * supplies the bulk read and the name it reports through getEncoding.
 */
package com.ibm.ive.exml.io;

import java.io.IOException;
import java.io.Reader;

abstract class StreamDecoder extends Reader {

    protected SimpleBufferedInputStream stream;

    String encoding;

    final static String UTF8_Encoding = "UTF-8";

    final static String UTF16BE_Encoding = "UTF-16BE";

    final static String UTF16LE_Encoding = "UTF-16LE";

    final static String ASCII_Encoding = "ASCII";

    final static String ISO8859_1_Encoding = "ISO8859_1";

    /**
     * Constructs a new StreamDecoder.
     * 
     * @param in
     *            The input stream
     * @param enc
     *            The encoding name
     */
    protected StreamDecoder(SimpleBufferedInputStream in, String enc) {
        this.stream = in;
        encoding = enc;
    }

    public void close() throws IOException {
        stream.close();
    }

    public int read() throws IOException {
        char[] b = new char[1];
        // The single-char read goes through the bulk read, so a subclass needs only that method;
        // -1 marks the end of input.
        if (read(b, 0, 1) != -1)
            return b[0];
        else
            return -1; // EOF
    }

    public abstract int read(char[] cbuf, int off, int len) throws IOException;

    public boolean supportNewEncoding() {
        return true;
    }

    /**
     * Hook for decoders that hold bytes not yet delivered as chars; the base holds none, so it
     * does nothing.
     */
    public void restore() {
    };

    public String getEncoding() {
        return encoding;
    }
}
