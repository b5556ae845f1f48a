package com.ibm.ive.exml.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * Reader that guesses the encoding from the first four bytes. setEncoding can later switch
 * decoders, for example once an XML declaration names one.
 */
public class XmlInputStreamReader extends Reader {

    SimpleBufferedInputStream in;

    Reader decoder;

    public XmlInputStreamReader(InputStream in) throws IOException {
        this(in, null);
    }

    public XmlInputStreamReader(InputStream in, String encoding)
            throws IOException {
        this.in = new SimpleBufferedInputStream(in);
        decoder = createFirstDecoder(encoding);
    }

    Reader createFirstDecoder(String encoding) {
        if (encoding == null) {
            byte[] preBP = new byte[4];
            int bytesRead = -1;
            try {
                bytesRead = in.read(preBP, 0, 4);
            } catch (IOException e) {
            } // do nothing
            // A failed read counts as empty input, and UTF-8 is used.
            if (bytesRead == -1) { // no bytes read
                encoding = StreamDecoder.UTF8_Encoding;
            } else if (bytesRead < 4) { // fewer than four bytes available
                // encoding stays null here, so createDecoder falls back to UTF-8.
                in.unread(preBP, bytesRead);
            } else { // handle byte order mark
                int byte1 = (int) (preBP[0] & 0xFF);
                int byte2 = (int) (preBP[1] & 0xFF);
                int byte3 = (int) (preBP[2] & 0xFF);
                int byte4 = (int) (preBP[3] & 0xFF);

                // The bytes are pushed back before deciding. A byte order mark is then skipped
                // below.
                in.unread(preBP, 4); // re-read the bytes again

                int bom = 0; // the length of the byte order mark, skipped below
                if (byte1 == 0xFE && byte2 == 0xFF) {
                    encoding = StreamDecoder.UTF16BE_Encoding;
                    bom = 2;
                } else if (byte1 == 0xFF && byte2 == 0xFE) {
                    encoding = StreamDecoder.UTF16LE_Encoding;
                    bom = 2;
                } else if (byte1 == 0xEF && byte2 == 0xBB && byte3 == 0xBF) {
                    encoding = StreamDecoder.UTF8_Encoding;
                    bom = 3;
                } else if (byte1 == 0x00 && byte2 == 0x3C && byte3 == 0x00
                        && byte4 == 0x3F) {
                    // No byte order mark, but the first two chars are "<?" in UTF-16BE.
                    encoding = StreamDecoder.UTF16BE_Encoding;
                } else if (byte1 == 0x3C && byte2 == 0x00 && byte3 == 0x3F
                        && byte4 == 0x00) {
                    // No byte order mark, but the first two chars are "<?" in UTF-16LE.
                    encoding = StreamDecoder.UTF16LE_Encoding;
                } else {
                    // normal stream, ASCII, UTF8, or other - init with UTF8
                    // (setEncoding can change it later)
                    encoding = StreamDecoder.UTF8_Encoding;
                }
                try {
                    in.skip(bom); // move filepointer past the byte order mark
                } catch (IOException e) {
                }
            }
        }
        return createDecoder(encoding);
    }

    Reader createDecoder(String encoding) {
        // Upper-casing lets "utf-8" match the constants. Any other name is treated as an IANA name
        // and mapped to a Java name.
        encoding = (encoding == null ? StreamDecoder.UTF8_Encoding : encoding
                .toUpperCase());

        if (encoding.equals(StreamDecoder.UTF8_Encoding))
            return new StreamDecoder_UTF8(in);
        if (encoding.equals(StreamDecoder.ASCII_Encoding))
            return new StreamDecoder_ASCII(in);
        if (encoding.equals(StreamDecoder.ISO8859_1_Encoding))
            return new StreamDecoder_ISO8859_1(in);
        if (encoding.equals(StreamDecoder.UTF16BE_Encoding))
            return new StreamDecoder_UTF16BE(in);
        if (encoding.equals(StreamDecoder.UTF16LE_Encoding))
            return new StreamDecoder_UTF16LE(in);

        try {
            return (encoding == null) ? new InputStreamReader(in)
                    : new InputStreamReader(in, IanaJavaMap
                            .getIana2Java(encoding));
        } catch (UnsupportedEncodingException e) {
            // An unsupported name falls back to the platform default charset.
            return new InputStreamReader(in);
        }
    }

    /**
     * Only a StreamDecoder is replaced, and only when the name differs and does not name its
     * family ("UTF-16" keeps a UTF-16LE decoder). restore runs first so that undelivered bytes go
     * back into the shared stream.
     */
    public void setEncoding(String encoding) {
        if (decoder == null || !(decoder instanceof StreamDecoder))
            return;
        StreamDecoder decoder0 = (StreamDecoder) decoder;
        if (!decoder0.getEncoding().startsWith(encoding.toUpperCase())) {
            if (!decoder0.supportNewEncoding())
                return; // Stream decoder does not support new encodings
            decoder0.restore();
            decoder = createDecoder(encoding);
        }
    }

    public int read() throws IOException {
        return decoder.read();
    }

    public int read(char[] cbuf, int off, int len) throws IOException {
        return decoder.read(cbuf, off, len);
    }

    public void close() throws IOException {
        // Closing the decoder also closes the shared stream.
        if (decoder != null)
            decoder.close();
        else
            in.close();
    }

    InputStream getInputStream() {
        return in;
    }

}
