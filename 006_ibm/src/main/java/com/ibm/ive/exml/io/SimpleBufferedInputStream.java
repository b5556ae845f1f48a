/*
 * Buffers an InputStream in a byte array and lets callers push bytes back, which the decoders use
 * to re-read the first bytes and undelivered bytes. buf holds bytesAvailable valid bytes, and pos
 * is the next one to hand out; fillByteBuffer refills from index 0 and resets pos. Reads serve
 * buffered bytes before touching the wrapped stream, and a bulk read stops early once the wrapped
 * stream reports nothing available.
 */
package com.ibm.ive.exml.io;

import java.io.IOException;
import java.io.InputStream;

public class SimpleBufferedInputStream extends InputStream {

    InputStream in;

    byte[] buf;

    int bytesAvailable, pos;

    final static int DefaultBufferSize = 2048;

    public SimpleBufferedInputStream(InputStream in) throws IOException {
        this.in = in;
        pos = 0;
        buf = new byte[DefaultBufferSize];
        // The buffer is filled eagerly, so construction already blocks on the first read of the
        // wrapped stream.
        fillByteBuffer();
    }

    public int read() throws IOException {
        if (pos < bytesAvailable) {
            return buf[pos++] & 0xFF;
        }
        if (fillByteBuffer() != -1) {
            return buf[pos++] & 0xFF;
        }
        return -1;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (off < 0 || off > b.length || len < 0 || len > b.length - off) {
            throw new ArrayIndexOutOfBoundsException();
        }
        if (len == 0)
            return 0;
        int readBytes = 0;
        int left = len;
        if (pos < bytesAvailable) {
            int avail = (bytesAvailable - pos >= len) ? len : bytesAvailable
                    - pos;
            System.arraycopy(buf, pos, b, off, avail);
            pos += avail;
            readBytes += avail;
            // Returns a short count instead of blocking when the buffer has run out and the
            // wrapped stream reports no ready bytes.
            if (readBytes == len || in.available() == 0) {
                return readBytes;
            }
            off += avail;
            left -= avail;
        }

        for (;;) {
            int readSize;
            // A request of at least a buffer's size goes straight into the caller's array, with no
            // copy through buf.
            if (left >= buf.length) {
                readSize = in.read(b, off, left);
                if (readSize == -1) {
                    // Returns -1 only if nothing was delivered in this call, otherwise the count
                    // so far; for example, len 10 with left 4 gives 6.
                    return (left == len) ? -1 : len - left;
                }
            } else {
                if (fillByteBuffer() == -1) {
                    return (left == len) ? -1 : len - left;
                }
                readSize = (bytesAvailable - pos >= left) ? left
                        : bytesAvailable - pos;
                System.arraycopy(buf, pos, b, off, readSize);
                pos += readSize;
            }
            left -= readSize;
            if (left == 0)
                return len; // we already read len bytes
            if (in.available() == 0)
                return (len - left);
            off += readSize;
        }
    }

    public void unread(byte[] b, int len) {
        // When the pushed-back bytes fit before pos, pos only moves back, on the understanding
        // that they are the bytes just read from buf.
        if (pos >= len) {
            pos -= len;
            return;
        }
        // Otherwise the last pos bytes of b still sit in buf[0..pos), so only the first delta
        // bytes are prepended. For example, pos 1 and len 2 give delta 1: b[0] followed by the old
        // buffer from index 0, and the buffer keeps its larger size for later fills.
        int delta = len - pos;
        byte[] preserveBuf = new byte[buf.length + delta];
        System.arraycopy(b, 0, preserveBuf, 0, delta);
        System.arraycopy(buf, 0, preserveBuf, delta, buf.length);
        buf = preserveBuf;
        // the prepended bytes are read first
        pos = 0;
        bytesAvailable += delta;
    }

    int fillByteBuffer() throws IOException {
        int bytesRead = in.read(buf, 0, buf.length);
        bytesAvailable = (bytesRead == -1) ? 0 : bytesRead;
        pos = 0;
        return bytesRead;
    }

    public void close() throws IOException {
        if (in != null)
            in.close();
        buf = null;
    }

    public int available() throws IOException {
        return bytesAvailable - pos + in.available();
    }

    public synchronized long skip(long n) throws IOException {
        if (n < 1)
            return 0;
        if (bytesAvailable - pos >= n) {
            pos += n;
            return n;
        }
        long avail = bytesAvailable - pos;
        pos = bytesAvailable;

        // The buffered remainder counts as skipped first; the wrapped stream then skips the rest,
        // which may come to fewer bytes.
        return avail + in.skip(n - avail);
    }
}
