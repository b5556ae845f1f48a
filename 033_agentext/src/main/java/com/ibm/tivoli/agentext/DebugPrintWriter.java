/*
 * Collects written characters in a fixed 5000-char in-memory buffer that toString returns, while
 * flush and close discard them.
 */
package com.ibm.tivoli.agentext;

import java.io.IOException;
import java.io.Writer;

class DebugPrintWriter extends Writer {
    private static int bufferLength = 5000;
    private char[] buffer = new char[bufferLength];
    private int bufferPosition = 0;

    public String toString() {
        return new String(buffer, 0, bufferPosition);
    }

    public void write(char[] cbuf, int off, int len) throws IOException {
        // The strict less-than caps stored text at 4999 chars, and a write that would exceed it
        // throws and copies nothing.
        if (bufferPosition + len < bufferLength) {
            System.arraycopy(cbuf, off, buffer, bufferPosition, len);
            bufferPosition += len;
        } else {
            throw new IOException("Attempt to overflow Tracebuffer");
        }
    }

    public void flush() throws IOException {
        // Resetting the position alone empties toString's result.
        bufferPosition = 0;
        buffer[0] = '\0';
    }

    public void close() throws IOException {
        flush();
    }
}
