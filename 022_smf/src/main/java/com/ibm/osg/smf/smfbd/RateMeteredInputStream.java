/*
 * Wraps an input stream and prints progress dots to standard output as bytes are read, then prints
 * a byte count and a transfer rate when the stream is closed. All three read methods record the
 * times of the first and last reads and pass the number of bytes read to bytesRead, which turns it
 * into dots. A call-depth counter makes sure bytes are counted once when one read method calls
 * another on the same object. The rate uses the time between the first and last reads, not the
 * time the stream was open.
 */
package com.ibm.osg.smf.smfbd;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class RateMeteredInputStream extends FilterInputStream {

    /**
     * Lets close print its report only once, even if it is called again.
     */
    protected boolean isClosed;

    protected String label;

    protected long timeOfFirstRead;

    protected long timeOfLastRead;

    /**
     * Total bytes read so far; close reports it.
     */
    protected long count;

    protected int bytesPerDot;

    protected int dotsPerLine;

    protected int dotsOnLine;

    /**
     * Bytes left over that did not yet add up to a full dot; they carry over into the next call.
     */
    protected int residue;

    /**
     * Depth of nested read calls on this object; only the outermost call counts bytes.
     */
    private int callLevel;

    protected static final int BYTES_PER_DOT = 1024;

    protected static final int DOTS_PER_LINE = 32;

    public RateMeteredInputStream(InputStream inputStream) {
        super(inputStream);
        initialize(BYTES_PER_DOT, DOTS_PER_LINE, ""); //$NON-NLS-1$
    }

    public RateMeteredInputStream(InputStream inputStream, String label) {
        super(inputStream);
        initialize(BYTES_PER_DOT, DOTS_PER_LINE, label);
    }

    public RateMeteredInputStream(InputStream inputStream, String label, int bytesPerDot,
            int dotsPerLine) {
        super(inputStream);
        initialize(bytesPerDot, dotsPerLine, label);
    }

    /**
     * With 1024 bytes per dot and a residue of 1000, reading 100 bytes gives a total of 1100, so
     * one dot is printed and the residue becomes 76.
     */
    protected void bytesRead(int count) {
        int total = count + residue;
        int dots = total / bytesPerDot;
        residue = total % bytesPerDot;
        this.count += count;
        while (dots-- > 0) {
            System.out.print("."); //$NON-NLS-1$
            // After each dotsPerLine dots, a newline starts a fresh line.
            if (++dotsOnLine % dotsPerLine == 0) {
                System.out.println();
                dotsOnLine = 0;
            }
        }
    }

    public void close() throws IOException {
        if (!isClosed) {
            isClosed = true;
            // Ends any partial line of dots so the summary starts on its own line.
            System.out.println(); // Newline in case lines are being dotted out
            long time = timeOfLastRead - timeOfFirstRead;
            // A time of zero, such as a single read or no reads at all, would divide by zero, so
            // only the count is printed.
            if (time > 0) {
                // Milliseconds are turned into seconds. For example, 2048 bytes over 500 ms gives
                // 2048 / 0.5 = 4096 bytes per second.
                int bytesPerSecond = (int) (((float) count) / (((float) time) / 1000.0));
                System.out.println(Msg.formatter.getString("RaterMeteredInputStream.bytes_in_ms", //$NON-NLS-1$
                        new Object[] {label, new Long(count), new Long(time), new Integer(bytesPerSecond)}));
            } else {
                System.out.println(Msg.formatter.getString("RateMeteredInputStream.bytes", //$NON-NLS-1$
                        label, new Long(count)));
            }
        }
        super.close();
    }

    /**
     * Resets every counter, so the stream starts with no bytes counted and no time recorded.
     */
    protected void initialize(int bytesPerDot, int dotsPerLine, String label) {
        count = 0;
        residue = 0;
        timeOfFirstRead = 0;
        timeOfLastRead = 0;
        callLevel = 0;
        dotsOnLine = 0;
        isClosed = false;
        this.dotsPerLine = dotsPerLine;
        this.bytesPerDot = bytesPerDot;
        this.label = label;
    }

    public int read(byte[] byteArray, int off, int len) throws IOException {
        // Zero means no read has happened yet, so only the first read sets the start time.
        if (timeOfFirstRead == 0) {
            timeOfFirstRead = new Date().getTime();
        }
        callLevel++;
        int read;
        try {
            read = super.read(byteArray, off, len);
            // A result of -1 (end of stream) or 0 adds nothing. The callLevel test skips counting
            // when this call is nested inside another read on this object.
            if (read > 0 && callLevel == 1) {
                bytesRead(read);
            }
        } finally {
            callLevel--;
        }
        timeOfLastRead = new Date().getTime();
        return read;
    }

    public int read(byte[] buffer) throws IOException {
        if (timeOfFirstRead == 0) {
            timeOfFirstRead = new Date().getTime();
        }
        callLevel++;
        int read;
        try {
            // FilterInputStream.read(byte[]) calls read(byte[], int, int), which is overridden
            // here. That inner call runs at callLevel 2 and does not count, so the bytes are
            // counted only once, at this level.
            read = super.read(buffer);
            if (read > 0 && callLevel == 1) {
                bytesRead(read);
            }
        } finally {
            callLevel--;
        }
        timeOfLastRead = new Date().getTime();
        return read;
    }

    public int read() throws IOException {
        if (timeOfFirstRead == 0) {
            timeOfFirstRead = new Date().getTime();
        }
        callLevel++;
        int read;
        try {
            read = super.read();
            // Any value from 0 to 255 is a real byte, so the test is >= 0 and only -1 (end of
            // stream) is skipped.
            if (read >= 0 && callLevel == 1) {
                bytesRead(1);
            }
        } finally {
            callLevel--;
        }
        timeOfLastRead = new Date().getTime();
        return read;
    }
}
