package com.ibm.ive.exml.parser;

import com.ibm.ive.exml.io.XmlInputStreamReader;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import org.xml.sax.Locator;

/**
 * Scanner of the characters for the EXmlParser.
 * Manages the stream and provides a series of helper functions 
 * for dealing with characters from the stream.
 * 
 * The scanner has the ability to buffer reads from the stream.
 * By default the buffering is disable (ie. 1 char read = 1 java call).
 * Buffering is enabled by calling activateBuffer().  To accelerate
 * the scanning (using the methods that scan Strings) one should enable
 * the buffering.
 * 
 *
 */
public class EXmlScanner implements Locator {

  /**
   * Buffer size of the buffer storing chars from the stream. (if set)
   */
  private static int ReadBufferSize = 2048;

  /**
   * Buffer size
   */
  private static int WriteBufferSize = 1024;

  /**
   * Marker stored in nextRChar once EOF is reached.
   */
  private static final char EOF_CHARACTER = (char) 0xFFFF;

  /**
   * Current EXmlInputSource.
   */
  private EXmlInputSource source;

  /**
   * Reader used for reading.
   */
  private Reader reader;

  private AbstractEXmlParser parser;

  /**
   * Next character to parse.
   */
  private int nextRChar;

  /**
   * Write buffer.  This buffer is used for all write operations.
   */
  private char[] wBuffer;

  /**
   * Read buffer.
   */
  private char[] rBuffer;

  /**
   * Index in the read buffer.
   */
  private int rBufferIndex;

  /**
   * Number of character available in the buffer.
   */
  private int charAvailable;


  private CharDecoder charDecoder;

  /**
   * Line and column start at 1 and charNumber at 0. resetWith restores these for each new source.
   */
  private int lineNumber;
  private int columnNumber;
  private int charNumber;

  /**
   * Reads stay unbuffered, one call per char, until activateBuffer() is called.
   */
  EXmlScanner(AbstractEXmlParser parser) {
    this.parser = parser;
    lineNumber = 1;
    columnNumber = 1;
    charNumber = 0;
    wBuffer = new char[WriteBufferSize];
    rBuffer = null; // Not used except if activate.
  }

  void resetWith(EXmlInputSource source) throws XmlException, IOException {
    reader = null;
    this.source = source;
    lineNumber = 1;
    columnNumber = 1;
    charNumber = 0;
    rBuffer = null;
    
    // A character stream takes precedence over a byte stream when both are set.
    if (source.getCharacterStream() != null) {
      this.reader = source.getCharacterStream();
    } else if (source.getByteStream() != null) {
      this.reader = new XmlInputStreamReader(source.getByteStream(),
                  source.getEncoding());
    }
    if( reader==null ) {
      throw new IllegalArgumentException("CharacterStream or ByteStream should be set");
    }
    // Primes nextRChar so that every scanning method can peek at the current char before consuming
    // it.
    readNextChar();
  }

  void setEncoding(String encoding) throws UnsupportedEncodingException {
    if (encoding == null)
      return;

    // Only a byte-stream source has an encoding to switch; a null encoding leaves the reader
    // unchanged.
    if (source.getByteStream() != null && reader instanceof XmlInputStreamReader) {
      XmlInputStreamReader streamReader = (XmlInputStreamReader) reader;
      streamReader.setEncoding(encoding);
    }
  }

  void activateBuffer() throws IOException {
    // Calling this again keeps the current buffer and its unread chars.
    if (rBuffer != null)
      return;
    rBuffer = new char[ReadBufferSize];
    fillCharBuffer();
  }

  void fillCharBuffer() throws IOException {
    // Reader.read returns -1 at the end of input; readNextChar checks charAvailable for that.
    charAvailable = reader.read(rBuffer, 0, ReadBufferSize);
    rBufferIndex = 0;
  }

  void readNextChar() throws IOException {
   
    int returnValue;
    
    if (rBuffer != null) {
      if (rBufferIndex < charAvailable) {
        returnValue = rBuffer[rBufferIndex++];
      } else { // Read next buffer
        fillCharBuffer();
        if (charAvailable == -1) { // EOF reached
          // The first end of input only stores the marker. Reading again throws EOFException, so
          // loops that do not test for the marker still stop. The position counters do not advance
          // at EOF.
          if (nextRChar == EXmlScanner.EOF_CHARACTER) { // => was already eof
            // => error
            throw new EOFException();
          }
          nextRChar = EXmlScanner.EOF_CHARACTER;
          return;
        }
        returnValue = rBuffer[rBufferIndex++];
      }
    } else {
      returnValue = reader.read();
      if (returnValue == -1) { // EOF reached
        if (nextRChar == EXmlScanner.EOF_CHARACTER) { // => was already eof
          // => error
          throw new EOFException();
        }
        nextRChar = EXmlScanner.EOF_CHARACTER;
        return;
      }
    }
    charNumber++;
    // Only '\n' starts a new line, and '\r' counts as a column. The column stays one past the char
    // just read: after "a\nb", line is 2 and column is 2.
    if (returnValue != '\n')
      columnNumber++;
    else {
      lineNumber++;
      columnNumber = 1;
    }
    nextRChar = returnValue;
  }

  void setReader(Reader reader) {
    this.reader = reader;
  }

  Locator getLocator() {
    return this;
  }

  /***** Scanning methods ****/
  void skipNextSpaces() throws IOException {
    while (isWhiteSpace(nextRChar)) {
      readNextChar();
    }
  }

  /**
   * Only these four chars count as whitespace.
   */
  final boolean isWhiteSpace(int c) {
    return (c == ' ' || c == '\t' || c == '\r' || c == '\n');
  }

  final boolean isNotWhiteSpace(int c) {
    return !(c == ' ' || c == '\t' || c == '\r' || c == '\n');
  }

  boolean skippedChar(char c) throws IOException {
    if (nextRChar == c) {
      readNextChar();
      return true;
    }
    return false;
  }

  /**
   * Matched chars are consumed even if a later one fails, so a partial match leaves the scanner
   * inside the string.
   */
  boolean skippedString(String c) throws IOException {
    char[] chars = c.toCharArray();
    for (int i = 0, imax = chars.length; i < imax; i++) {
      if (nextRChar == chars[i]) {
        readNextChar();
        continue;
      }
      return false;
    }
    return true;
  }

  /**
   * Also stops at '<'. The stopping char is not consumed, and the return value is the
   * number of chars in the write buffer.
   */
  int scanUpTo(char c) throws IOException {
    int index = 0;
    while (nextRChar != c && nextRChar != '<') {
      index = writeNextRCharToBuffer(index);
      readNextChar();
    }
    return index;
  }

  char[] getWriteBuffer() {
    return wBuffer;
  }

  /**
   * Returns null when no char was scanned, for example when the current char is already '>'.
   */
  String scanQualifiedElementName() throws IOException {
    int index = 0;
    while (nextRChar != ' ' && nextRChar != '\t' && nextRChar != '\r'
        && nextRChar != '\n' && nextRChar != '/' && nextRChar != '>'
        && nextRChar != '?') {
      index = writeNextRCharToBuffer(index);
      readNextChar();
    }
    if (index==0) return null;
    return new String(wBuffer, 0, index);

  }

  /**
   * Unlike the qualified variant, this stops at ':' so a prefix and a local part are scanned
   * separately.
   */
  String scanElementName() throws IOException {
    int index = 0;
    while (nextRChar != ' ' && nextRChar != '\t' && nextRChar != '\r'
        && nextRChar != '\n' && nextRChar != '/' && nextRChar != '>'
        && nextRChar != ':' && nextRChar != '?') {
      index = writeNextRCharToBuffer(index);
      readNextChar();
    }
    if (index==0) return null;
    return new String(wBuffer, 0, index);
  }

  String scanQualifiedAttributeName() throws IOException {
    int index = 0;
    while (nextRChar != '=' && nextRChar != ' ' && nextRChar != '\t'
        && nextRChar != '\r' && nextRChar != '\n' && nextRChar != '/'
        && nextRChar != '>' && nextRChar != '?') {
      index = writeNextRCharToBuffer(index);
      readNextChar();
    }
    if (index==0) return null;
    return new String(wBuffer, 0, index);

  }

  String scanAttributeName() throws IOException {
    int index = 0;
    while (nextRChar != '=' && nextRChar != ' ' && nextRChar != '\t'
        && nextRChar != '\r' && nextRChar != '\n' && nextRChar != '/'
        && nextRChar != '>' && nextRChar != ':' && nextRChar != '?') {
      index = writeNextRCharToBuffer(index);
      readNextChar();
    }
    if (index==0) return null;
    return new String(wBuffer, 0, index);
  }

  String scanName() throws IOException {
    int index = _scanName(0);
    if( index==0 ) return null;
    return new String(wBuffer, 0, index);
  }

  int _scanName(int index) throws IOException {
    while (isNameChar(nextRChar)) {
      index = writeNextRCharToBuffer(index);
      readNextChar();
    }
    return index;
  }

  int _scanQName(int index) throws IOException {
    while (isQNameChar(nextRChar)) {
      index = writeNextRCharToBuffer(index);
      readNextChar();
    }
    return index;
  }

  /**
   * An unquoted value ends at whitespace, '<', '>' or '/'.
   */
  int scanAttributeValue() throws IOException {
    int index = 0;
    while (isNotWhiteSpace(nextRChar) && nextRChar != '<' && nextRChar != '>'
        && nextRChar != '/') {
      index = writeNextRCharToBuffer(index);
      readNextChar();
    }
    return index;
  }

  boolean skippedSpace() throws IOException {
    if (isWhiteSpace(nextRChar)) {
      readNextChar();
      return true;
    }
    return false;
  }

  String scanIncludingIllegalsUpTo(char c) throws IOException {
    int index = 0;
    // Stops at c or at the EOF marker; c itself is not consumed.
    while (nextRChar != c && nextRChar != EXmlScanner.EOF_CHARACTER) {
      index = writeNextRCharToBuffer(index);
      readNextChar();
    }
    return new String(wBuffer, 0, index);
  }

  /**
   * Skips up to and including the given character, ignoring
   * occurrences nested inside square brackets or angle brackets.
   */
  void skipDataUpTo(char c) throws IOException {
    // Counts nesting so that c only ends the skip at depth zero. With c = '>', the input "<x>>" is
    // consumed in full.
    int crochet = 0;
    int chevron = 0;

    while (true) {
      if (nextRChar == c) {
        if ((crochet == 0) && (chevron == 0)) {
          readNextChar();
          break;
        } else {
          if (nextRChar == '>') {
            chevron--;
          } else if (nextRChar == ']') {
            crochet--;
          }
        }
      } else {
        if (nextRChar == '[') {
          crochet++;
        } else if (nextRChar == '<') {
          chevron++;
        } else if (nextRChar == ']') {
          crochet--;
        } else if (nextRChar == '>') {
          chevron--;
        }
      }
      readNextChar();
    }
  }

  /**
   * On overflow the buffer doubles, for example from 1024 to 2048 chars. Callers must keep the
   * returned index and must call getWriteBuffer() again, because the array may be replaced.
   */
  int writeNextRCharToBuffer(int index) throws IOException {
    try {
      wBuffer[index++] = (char) nextRChar;
    } catch (ArrayIndexOutOfBoundsException e) { // Growing dynamically.
      char[] newBuffer = new char[wBuffer.length << 1];
      System.arraycopy(wBuffer, 0, newBuffer, 0, wBuffer.length);
      wBuffer = newBuffer;
      wBuffer[index] = (char) nextRChar;
      ++index;
    }

    return index;
  }

  /**
   * Decodes "&name;" references in place. Each reference shrinks to one char, so the output is
   * never longer than the input. Returns the new length.
   */
  int decodeWriteBuffer(int length) throws XmlException {
    int destinationIndex = 0;

    for (int i = 0; i < length; ++i) { // Would be faster to do an indexOf('&')
      // to get position and do an arrayCopy.
      if (wBuffer[i] != '&') {
        wBuffer[destinationIndex++] = wBuffer[i];
      } else {
        int j = i + 1;
        // def is the text between '&' and ';': "&abc;" gives "abc". With no ';' before the end,
        // the '&' is kept as text.
        while (j < length && wBuffer[j] != ';')
          ++j;
        if (j < length) { // Should decode it.
          String def = new String(wBuffer, i + 1, j - (i + 1));
          String value = charDecoder.getCharValue(def);
          if (value == null) { // Could not decode. Raise a Warning
            parser.warning(AbstractEXmlParser.NLS
                .getString("WARNING_UNKNOWN_CHARACTER_DEF"), "&" + def + ";");
            wBuffer[destinationIndex++] = wBuffer[i];
          } else {
            // Only the first char of the decoded value is kept.
            wBuffer[destinationIndex++] = value.charAt(0);
            i = j;
          }
        } else {
          wBuffer[destinationIndex++] = wBuffer[i];
        }
      }
    }

    return destinationIndex;
  }

  void setCharDecoder(CharDecoder decoder) {
    charDecoder = decoder;
  }

  /**
   * Accepts cased letters, digits and ". - _", but not ':'. Letters without case are rejected. The
   * EOF marker 0xFFFF matches none of these, so name scans stop at end of input.
   */
  static boolean isNameChar(int c) {
    if (Character.isLowerCase((char) c)) return true;
    if (Character.isUpperCase((char) c)) return true;
    if (Character.isDigit((char) c)) return true;
    if (c=='.' || c=='-' || c=='_') return true;
    return false;
  }
  
  static boolean isQNameChar(int c) {
    if (Character.isLowerCase((char) c)) return true;
    if (Character.isUpperCase((char) c)) return true;
    if (Character.isDigit((char) c)) return true;
    if (c=='.' || c=='-' || c=='_' || c==':') return true;
    return false;
  }

  /**
   * @see org.xml.sax.Locator#getColumnNumber()
   */
  public int getColumnNumber() {
    return columnNumber;
  }

  /**
   * @see org.xml.sax.Locator#getLineNumber()
   */
  public int getLineNumber() {
    return lineNumber;
  }

  /**
   * @see org.xml.sax.Locator#getPublicId()
   */
  public String getPublicId() {
    // Only valid after resetWith, since source is null before that.
    return source.getPublicId();
  }

  /**
   * @see org.xml.sax.Locator#getSystemId()
   */
  public String getSystemId() {
    return source.getSystemId();
  }
}
