/*
 * Reads XML text into a one-character lookahead, nextRChar, and offers scan and skip methods.
 * These either copy characters into a growable write buffer or consume them, counting lines and
 * columns in the locator. resetWith must be called first: it picks a Reader from the input source,
 * decoding a byte stream by its declared or guessed encoding, and reads the first character
 * unbuffered. While reading is unbuffered, a byte stream can be rewound to its mark and decoded
 * again after setEncoding reports a different encoding. startReadingFromBuffer then switches, once
 * per reset, to reading blocks of characters. At end of input nextRChar becomes EOF_CHARACTER, and
 * the read after that throws EOFException.
 */
package com.ibm.ive.sax.parser;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import org.xml.sax.InputSource;

public class MicroXmlScanner {

	// reader, oranisation
	private InputStream fStream;
	/**
	 * Source of characters; for a byte stream it wraps fStream and is replaced whenever the stream
	 * is decoded again.
	 */
	private Reader fReader;
	private MicroXmlParser parser;
	private String fEncoding;
	/**
	 * Set by setEncoding and cleared once startReadingFromBuffer has rebuilt the reader.
	 */
	private boolean fEncodingHadChanged;
	
	
  // readers
	private char[] rBuffer;
	/**
	 * Index of nextRChar in rBuffer; -1 means the next read takes rBuffer[0].
	 */
	private int nextRCharIndex;
	/**
	 * Number of valid chars in rBuffer, or -1 once the reader has reported end of stream.
	 */
	private int rCapacity;
	/**
	 * Current lookahead: every scan and skip method tests it first and consumes it through
	 * charReader.readNextChar().
	 */
	private char nextRChar;

	/**
	 * Scanned chars start at index 0; writing may replace this array with a larger one, so callers
	 * fetch it with getWriteBuffer after a scan.
	 */
	private char[] wBuffer;

	private MicroXmlLocator locator;
  private CharReader charReader;
  private boolean readingThroughBuffer;
  
	private CharDecoder charDecoder;
	
	private static final char EOF_CHARACTER = ((char) -1);
	
	
	/**
	 * Size of the wrapping BufferedInputStream and the mark limit; reset is not guaranteed once
	 * more bytes than this were read past the mark.
	 */
	private static int ReadBufferSize = 8192;
	private static int WriteBufferSize = 1024;
	private static final int MIN_READ = 1024; 
	

	abstract class CharReader {
	  abstract void readNextChar() throws IOException;
	}
	
	/**
	 * Walks rBuffer and refills it when used up; fillBuffer sets EOF_CHARACTER at the end, and the
	 * next call throws EOFException because rCapacity is then -1.
	 */
	final class BufferCharReader extends CharReader {
	  void readNextChar() throws IOException {
      nextRCharIndex++;
      if (nextRCharIndex < rCapacity) {
	    nextRChar = rBuffer[nextRCharIndex];
	  } else {
	    fillBuffer(false);
	  }
	}
	}

	/**
	 * Reads one char per call straight from fReader, with no block buffering in this class.
	 */
	final class NoBufferCharReader extends CharReader {
	  void readNextChar() throws IOException {
	  int i = fReader.read();
  	if (i != -1) {
  		nextRChar = (char) i;
  	} else {
  		if (nextRChar != EOF_CHARACTER) {
  			nextRChar = EOF_CHARACTER;
  		} else {
  			throw new EOFException();
  		}
  	}

	}
  }
	
	public MicroXmlScanner(MicroXmlParser parser) {
		this.parser = parser;
	}
		

	/**
	 * A character stream wins over a byte stream; a byte stream without mark support is wrapped so
	 * it can be marked at its start and rewound later by createReader or guessEncoding.
	 */
	protected void resetWith(InputSource inputSource) throws XmlException, IOException {
		fReader = null;
		fStream = null;
		this.rCapacity = 0;

		fEncodingHadChanged = false;
		
		if (inputSource.getCharacterStream() != null) {
			fReader = inputSource.getCharacterStream();
		} else if(inputSource.getByteStream() != null) {
			if (!inputSource.getByteStream().markSupported()) {
				fStream = new BufferedInputStream(inputSource.getByteStream(), ReadBufferSize);
			} else {
				fStream = inputSource.getByteStream(); 
			}
			fStream.mark(ReadBufferSize);
			this.fEncoding = inputSource.getEncoding();

			createReader();
			
		}
		
		if (fReader == null) {
			throw new IOException(MicroXmlParser.NLS.getString("CharacterStream_or_ByteStream_should_be_set_1"));
		}
		
		charReader = new NoBufferCharReader();
		this.rBuffer = null;
		this.nextRCharIndex = -1;
	
		// read first character
			try {
				// An IOException here is swallowed, and nextRChar then keeps its earlier value.
				this.charReader.readNextChar();
			} catch (IOException e) {
			}

		readingThroughBuffer = false;
		this.wBuffer = new char[WriteBufferSize];
		this.locator = new MicroXmlLocator(inputSource.getPublicId(), inputSource.getSystemId());
	} 
	
	void createReader() throws XmlException, IOException {
		InputStreamReader reader;
		
		// fReader is null only on the first call from resetWith; later calls rewind fStream to its
		// start mark so the new reader decodes from the first byte.
		if (fReader != null) {
			// rewind the stream to its mark
			fStream.reset();
		}
		
		// Without an encoding the first bytes tell it, as XmlInputStreamReader reads them. The
		// platform default charset is the fallback for an unsupported name.
		if (fEncoding == null) {
			fEncoding = guessEncoding();
		}
		try {
			reader = new InputStreamReader(fStream, fEncoding);
		} catch (UnsupportedEncodingException e) {
			parser.warning(MicroXmlParser.NLS.getString("WARNING_UNSUPPORTED_ENCODING"), fEncoding);
			reader = new InputStreamReader(fStream);
		}
		fReader = reader;
	} 

	/**
	 * UTF-16 by a byte order mark or by "<?" in two bytes, else UTF-8. A byte order mark is
	 * decoded as U+FEFF, which the parser skips. The stream is rewound to its mark.
	 */
	String guessEncoding() throws IOException {
		byte[] first = new byte[4];
		int length = 0;
		int n;
		while (length < 4 && (n = fStream.read(first, length, 4 - length)) > 0) {
			length += n;
		}
		fStream.reset();
		// Packs the bytes big-endian, e.g. 3C 00 3F 00 gives 0x3C003F00; with fewer than 4 bytes
		// read both tests below fail and UTF-8 is chosen.
		int bytes = ((first[0] & 0xFF) << 24) | ((first[1] & 0xFF) << 16) | ((first[2] & 0xFF) << 8) | (first[3] & 0xFF);
		if (length == 4 && ((bytes >>> 16) == 0xFEFF || bytes == 0x003C003F)) {
			return "UTF-16BE"; //$NON-NLS-1$
		}
		if (length == 4 && ((bytes >>> 16) == 0xFFFE || bytes == 0x3C003F00)) {
			return "UTF-16LE"; //$NON-NLS-1$
		}
		return "UTF-8"; //$NON-NLS-1$
	}

	void startReadingFromBuffer() throws XmlException, IOException {
	  if (readingThroughBuffer) return;
		
		// Rebuilding here is possible only because, until now, reading went through the unbuffered
		// reader.
		if (fEncodingHadChanged) {
			createReader();
			fEncodingHadChanged = false;
		} 
		
		this.charReader = new BufferCharReader(); 
		this.rBuffer = new char[wBuffer.length];
		// fill buffer
			try {
				// fillBuffer(true) leaves nextRChar as it is and sets the index to -1, so the
				// lookahead already held stays current and the next read returns rBuffer[0]; a
				// failed first fill is swallowed.
				this.fillBuffer(true);
			} catch (IOException e) {
			}
		
	  readingThroughBuffer = true;
	}
	
	/** fill the read buffer from the reader.
	 * throws an EOFException if the end of the stream has already been reached before.
	 */
	protected void fillBuffer(boolean startAtZero) throws IOException {
		if (rCapacity == -1) throw new EOFException();
		// rBuffer may have been trimmed to a short earlier read, so it is regrown to MIN_READ
		// before reading again.
		if (rBuffer == null || rBuffer.length < MIN_READ) {
			rBuffer = new char[MIN_READ];
		}
		int nRead = fReader.read(rBuffer);
		
		if (nRead == -1) {
			rCapacity = -1;
			nextRChar = EOF_CHARACTER;
		} else {
			rCapacity = nRead;
			// Trims the array so rBuffer.length equals rCapacity: a 300-char read leaves a
			// 300-char array, which the next fill replaces with a 1024-char one.
			if (rBuffer.length != rCapacity) {
				char[] b = new char[rCapacity];
				System.arraycopy(rBuffer, 0, b, 0, rCapacity);
				rBuffer = b;			
			}
			if (startAtZero) {
				this.nextRCharIndex = -1;
			} else {
			nextRCharIndex = 0;
			nextRChar = rBuffer[nextRCharIndex];
		}
		
	}
	}
		
	/** Scan an attribute value
	 * <p>
	 * Characters are written to the write buffer until a space, '&lt;', '>' or '/' is found.
	 * 
	 * @return the number of characters written in the buffer
	 */
	
	public int scanAttributeValue() throws IOException {
		// The loop has no end-of-input test: EOF_CHARACTER is written like any other char, and the
		// read after it throws EOFException.
		int length = 0; boolean stop = false;
		while(!stop) {
			switch (nextRChar) {
				case ' ':	case '\t':	case '\r':
				case '\n': case '<': case '>':
				case '/':	{	
					stop = true;
					break;
				}
				
				default: {
					locator.incrColomn();
					length = writeNextRCharToBuffer(length);
					charReader.readNextChar(); // read new char	
				}
			}
		}
		
		return length;
	}

	public int scanIncludingIllegalsUpTo(char end) throws IOException {
		return scanIncludingIllegalsUpTo(end, 0);
	}

	/**
	 * Appends from position length, so a caller can extend text already in the write buffer; end
	 * and EOF_CHARACTER are left as the lookahead, not consumed.
	 */
	public int scanIncludingIllegalsUpTo(char end, int length) throws IOException {
		boolean stop = false;
		while(!stop) {
			if (nextRChar == end || nextRChar == EOF_CHARACTER) {
				stop = true;
			} else {

				if (nextRChar == '\n') {
					locator.incrLine();
				} else {
					locator.incrColomn();
				}
				length = writeNextRCharToBuffer(length);
				charReader.readNextChar();
			}
		}

		return length;
	}

	public String scanName() throws IOException {
		
		int length = 0;
		
		// EOF_CHARACTER is not a name char, so the loop also ends at end of input; null means the
		// lookahead was not a name char.
		while (isNameChar(nextRChar)) {
			length = writeNextRCharToBuffer(length);
			locator.incrColomn();
			charReader.readNextChar();
		}
		
		if (length == 0) return null;
		
		return new String(wBuffer, 0, length);
	}
	

	public int scanUpTo(char end) throws IOException {
			
		
		int length = 0;
		
		boolean stop = false;
		
		while(!stop) {
			
			// Stops at '<' whatever end is.
			if (nextRChar == end || nextRChar == '<' ) {
				stop = true;
			} else {
				if (nextRChar != '\n') { 
					locator.incrColomn();
				} else {
					locator.incrLine();	}

				length = writeNextRCharToBuffer(length);
				charReader.readNextChar();
			}
		}

		return length;

	}
			

	protected char[] getWriteBuffer() {
		return wBuffer;
	}
	
	/**
	 * Replaces only the char source; the lookahead, rBuffer and charReader keep their state.
	 */
	protected void setReader(Reader reader) {
		this.fReader = reader;
	}
	/**
	 * end stops the skip only when both bracket depths are exactly zero; otherwise an end of '>'
	 * or ']' closes one level. The stopping char is consumed too, because readNextChar runs after
	 * stop is set. E.g. end '>' over "a<b>c>": '<' makes depth 1, the first '>' makes it 0, and
	 * the second '>' stops the skip.
	 */
	public void skipDataUpTo(char end) throws IOException {
			
			boolean stop = false;
			int sqBracketDepth = 0;
			int angleBracketDepth = 0;
			

			while (!stop) {
				if (nextRChar == end) {
					locator.incrColomn();
					stop = (sqBracketDepth == 0 && angleBracketDepth == 0) ? true : false;
					if (!stop) {
						if (nextRChar == '>' ) {
							angleBracketDepth --;
						} else if (nextRChar == ']' ) {
							sqBracketDepth --;
						}
					}
				} else if (nextRChar == '\n' ) { 
					locator.incrLine();
				} else if (nextRChar == '[' ) { 
					locator.incrColomn();
					sqBracketDepth ++;
				} else if (nextRChar == '<' ) { 
					locator.incrColomn();
					angleBracketDepth ++;
				} else if (nextRChar == ']' ) { 
					locator.incrColomn();
					sqBracketDepth --;
				} else if (nextRChar == '>' ) { 
					locator.incrColomn();
					angleBracketDepth --;
				}else {
					locator.incrColomn();
				}
				charReader.readNextChar();
			}
			
	}
	
	public void skipNextChar() throws IOException {
		locator.incrColomn();
		charReader.readNextChar();
	}
	
	public void skipNextSpaces() throws IOException	{
		boolean stop = false;
		
		while(!stop) {
			// A LF counts a line and the other blanks a column; the first non-blank char stays as
			// lookahead.
			if (nextRChar == ' ' || nextRChar == '\t' || nextRChar == '\r'){
				locator.incrColomn();
			}else if (nextRChar == '\n' ) {
				locator.incrLine();				
			} else {
				return;
			}
			charReader.readNextChar();
		}
	}
	
	public boolean skippedChar(char c) throws IOException {
		if (nextRChar == c) {
		locator.incrColomn();
		charReader.readNextChar();
			return true;
		}
		return false;
	}
	
	public boolean skippedSpace() throws IOException {
		// Unlike skipNextSpaces, a '\r' is not consumed here.
		switch(nextRChar){
			case ' ': case '\t':
				locator.incrColomn();
			break;
		case '\n':
			locator.incrLine();
			break;
			default:
				return false;
		}
		charReader.readNextChar();
		return true;
	}
	
	protected MicroXmlLocator getLocator() {
		return locator;
	}

	
	/**
	 * Returns true when the stream is to be decoded again from its first byte. A name of the
	 * family decoded ("UTF-16" for UTF-16LE) changes nothing.
	 */
	protected boolean setEncoding(String encoding) throws UnsupportedEncodingException {
		if (fStream == null) return false; // only set encoding if the stream is encoded as bytestream!
		
		// This is a case-insensitive prefix test: current "UTF-8" with declared "utf-8" changes
		// nothing, while "UTF-8" with "ISO-8859-1" does.
		fEncodingHadChanged = 
			(fEncoding == null  && encoding != null) || (fEncoding != null && !fEncoding.toUpperCase().startsWith(encoding.toUpperCase())); 
		if (fEncodingHadChanged) fEncoding = encoding;
		return fEncodingHadChanged;
	}
	
	/**
	 * Compacts entity references in place, which works because wPos never passes i. charDecoder
	 * must be set first. If "amp" decodes to "&", "x&amp;y" becomes "x&y" and 3 is returned.
	 */
	protected int decodeWriteBuffer(int length) throws XmlException {
		
		// A '&' with no later ';', or with a name charDecoder does not know, is copied as a plain
		// '&', and the chars after it are copied one by one; a known name contributes only the
		// first char of its value.
		int wPos = 0;
		for (int i = 0; i<length; i++) {
			if (wBuffer[i] == '&') {
				int end = i+1;
				
				while (end < length && wBuffer[end] != ';') {
					end ++;
				}

				if (end < length) {
					String sign = new String(wBuffer, i+1,end-(i+1));
					String value = charDecoder.getCharValue(sign);
					if (value == null) {
						parser.warning(MicroXmlParser.NLS.getString("WARNING_UNKNOWN_CHARACTER_DEF"),
									"&" + sign + ";");
						wBuffer[wPos++] = wBuffer[i];
					} else {
						wBuffer[wPos++] = value.charAt(0);
						i = end;
					}
				} else {
					wBuffer[wPos++] = wBuffer[i];
				}
			} else {
				wBuffer[wPos++] = wBuffer[i];
			}	
		}
		
		return wPos;
	}

	protected void setCharDecoder(CharDecoder decoder) {
		this.charDecoder = decoder;
	}
	
	static boolean isNameChar(int character) {
		char c = (char) character;
		// Letters of either case, digits, '.', '-', '_' and ':' qualify; EOF_CHARACTER fails every
		// test.
		return (Character.isLowerCase(c) || Character.isUpperCase(c) || Character.isDigit(c) || (c == '.') || ( c == '-') || (c =='_') || (c ==':'));
	}
	

	final int writeNextRCharToBuffer(int length) throws IOException {
		return writeToBuffer(length, nextRChar);
	}

	/**
	 * On overflow the buffer grows to twice its length plus one, e.g. 1024 to 2049, keeping the
	 * chars already written; callers must pass the returned length into the next write.
	 */
	final int writeToBuffer(int length, char c) throws IOException {

		try {
			wBuffer[length] = c;
			length ++;
		} catch (ArrayIndexOutOfBoundsException e) {
			char[] w = new char[(wBuffer.length << 1) +1];
			System.arraycopy(wBuffer, 0, w, 0, wBuffer.length);
			wBuffer = w;
			wBuffer[length] = c;
			length ++;
		}
	return length;
	}

	String scanElementName() throws IOException {
		// ':' also ends the name, so for "a:b" only "a" is returned and ':' stays as the
		// lookahead; the locator is not advanced.
		int length = 0;
		
		while(true) {
			switch (nextRChar) {
			case ' ':
			case '\t':
			case '\r':
			case '\n':
			case '/':
			case '>':
			case ':':
			case '?':
				if (length == 0) return null;
				return new String(wBuffer, 0, length);
			
			default:
				length = writeNextRCharToBuffer(length);
				charReader.readNextChar();
			}
		}
	}
	/** Scan an attribute name
	 * <p>
	 * Characters are read until '=', a space, '/', '>' or '?' is found.
	 * 
	 * @return the scanned name, or null if no character was read
	 */
	String scanAttributeName() throws IOException {
		// Unlike scanElementName, ':' stays part of the name; the locator is not advanced.
		int length = 0;
		
		while (true) {
			switch (nextRChar) {
			
			case '=':
			case ' ':
			case '\t':
			case '\r':
			case '\n':
			case '/':
			case '>':
			case '?':
				
				if (length == 0) return null;
				return new String(wBuffer, 0, length);
			
			default:
				length = writeNextRCharToBuffer(length);
				charReader.readNextChar();
			}
		}
	}

	boolean skippedString(String s) throws IOException {
		
		// Chars are consumed as they match and are not given back on a mismatch: on "<!x",
		// skippedString("<!--") consumes "<!" and returns false with 'x' as the lookahead. The
		// locator is not advanced.
		char[] chars = s.toCharArray();
	
		int i = 0, length = chars.length;
		while (i < length) {
			if (nextRChar == chars[i++]) {
				charReader.readNextChar();
			} else {
				return false;
			}
		}
		
		return true;
	}
	

}
