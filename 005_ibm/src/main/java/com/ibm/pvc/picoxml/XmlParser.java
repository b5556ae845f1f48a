/*
 * Recursive-descent parser that pulls tokens from an XmlScanner and reports the document to an
 * Application as callbacks: beginDocument, a beginElement/endElement pair per tag with an
 * XmlDocumentElement carrying name and attributes, cdata for text, then endDocument. parse creates
 * the scanner that every private method reads, so it must run first. Each method consumes its own
 * tokens and pushes back the one token of lookahead it does not own. Malformed input throws
 * XmlNotWellFormedException with one of the fixed messages, after callbacks for the part already
 * read have been made. The static helpers convert text to and from its five-entity escaped form.
 */
package com.ibm.pvc.picoxml;

import java.io.InputStream;

public
class XmlParser
{
  /**
   * Callback target, set once by the public constructor.
   */
  private Application app;

  /**
   * Null until parse runs; each parse call replaces it.
   */
  private XmlScanner scanner;

  /*
   * Constants containing error messages
   */
  private static final String XML_ERROR00 = "Text after end of document.";
  private static final String XML_ERROR01 = "Expected \"<\" or PCDATA.";
  private static final String XML_ERROR02 = "Expected tag name.";
  private static final String XML_ERROR03 = "Expected \">\" or \"/>\".";
  private static final String XML_ERROR04 = "Expected \"</\".";
  private static final String XML_ERROR05 =
    "Start and end tag names don't match";
  private static final String XML_ERROR06 = "Expected \">\".";
  private static final String XML_ERROR07 = "Expected \"=\".";
  private static final String XML_ERROR08 = "Expected quoted PCDATA.";

  /**
   * Private, so a parser only exists with an Application supplied.
   */
  private XmlParser() {}

  public
  XmlParser(final Application a)
  {
    this();
    app = a;
  }

  private void
  attributeList(final XmlDocumentElement doc_elem)
  throws XmlException
  {
    // Reads name = value triples by recursing once per attribute; the first token that is not type
    // 20 is pushed back for element to read.
    XmlToken tok = scanner.nextToken();

    if (tok.tokenType == 20)
      {
        final String attrName = tok.tokenValue;

        tok = scanner.nextToken();
        // After a name, the next token must be type 25 and the one after it type 26.
        if (tok.tokenType != 25)
          throw new XmlNotWellFormedException(XML_ERROR07);

        tok = scanner.nextToken();
        if (tok.tokenType != 26)
          throw new XmlNotWellFormedException(XML_ERROR08);

        doc_elem.getAttributes().put(attrName, tok.tokenValue);
        attributeList(doc_elem);
      }
    else
      scanner.pushToken(tok);
  }

  private String
  cdata()
  {
    // Joins a run of tokens of types 20, 25, 28 and 26, each preceded by the whitespace the
    // scanner skipped before it, so spacing between words is restored; it returns "" when the
    // first token already ends the run.
    final StringBuffer sb = new StringBuffer();
    XmlToken tok;

    for(;;)
      {
        tok = scanner.nextToken();

        if ((tok.tokenType == 20) ||
            (tok.tokenType == 25) ||
            (tok.tokenType == 28) ||
            (tok.tokenType == 26))
          {
            sb.append(tok.elidedWhiteSpace);
            sb.append(tok.tokenValue);
          }
        else
          break;
      }

    // The stopping token belongs to the next element or end tag, so it is returned to the scanner.
    scanner.pushToken(tok);

    return sb.toString();
  }

  private void
  document()
  throws XmlException
  {
    // Exactly one root element is allowed; any token other than type 27 after it, such as a second
    // root, fails with XML_ERROR00.
    app.beginDocument();

    element();

    if (scanner.nextToken().tokenType != 27)
      throw new XmlNotWellFormedException(XML_ERROR00);

    app.endDocument();
  }

  private void
  element()
  throws XmlException
  {
    XmlToken tok;

    // A type 21 token starts a tag, and the other accepted types start a run of text.
    tok = scanner.nextToken();

    if (tok.tokenType == 21)
      {
        tok = scanner.nextToken();
        if (tok.tokenType != 20)
          throw new XmlNotWellFormedException(XML_ERROR02);

        final XmlDocumentElement doc_elem = new XmlDocumentElement();
        doc_elem.setName(tok.tokenValue);

        attributeList(doc_elem);

        tok = scanner.nextToken();
        // Type 22 opens content and type 24 closes an empty element; both give a
        // beginElement/endElement pair.
        if (tok.tokenType == 22)
          {
            doc_elem.setIsEmpty(false);

            app.beginElement(doc_elem);
            elementList();

            // elementList stops before the type 23 token without consuming it, so it is read here.
            if (scanner.nextToken().tokenType != 23)
              throw new XmlNotWellFormedException(XML_ERROR04);

            tok = scanner.nextToken();
            // Names must match exactly, so content opened with name a and closed with name b fails
            // with XML_ERROR05.
            if ((tok.tokenType != 20) ||
                (!tok.tokenValue.equals(doc_elem.getName())))
              throw new XmlNotWellFormedException(XML_ERROR05);

            if (scanner.nextToken().tokenType != 22)
              throw new XmlNotWellFormedException(XML_ERROR06);

            app.endElement(doc_elem);
          }
        else if (tok.tokenType == 24)
          {
            doc_elem.setIsEmpty(true);

            app.beginElement(doc_elem);
            app.endElement(doc_elem);
          }
        else
          throw new XmlNotWellFormedException(XML_ERROR03);
      }
    else if (tok.tokenType == 26)
      {
        // A type 26 token is delivered alone, not joined with the text after it.
        app.cdata(tok.tokenValue);
      }
    else if (tok.tokenType == 28)
      {
        // The skipped whitespace before a type 28 token is dropped, unlike in the 20/25 case
        // below.
        app.cdata(tok.tokenValue + cdata());
      }
    else if ((tok.tokenType == 20) ||
             (tok.tokenType == 25))
      {
        app.cdata(tok.elidedWhiteSpace + tok.tokenValue + cdata());
      }
    else
      throw new XmlNotWellFormedException(XML_ERROR01);
  }

  private void
  elementList()
  throws XmlException
  {
    // Peeks one token and pushes it back, recursing once per child until type 23; if input ends
    // first, element gets type 27 and throws XML_ERROR01.
    final XmlToken tok = scanner.nextToken();

    scanner.pushToken(tok);
    if (tok.tokenType != 23)
      {
        element();
        elementList();
      }
  }

  public void
  parse(final InputStream in)
  throws XmlException
  {
    scanner = new XmlScanner(in);

    document();
  }

  /**
   * Decodes only the five predefined entities, and numeric references pass through unchanged. A
   * pending sequence is emitted verbatim if it grows past 6 characters (the length of "&quot;"),
   * if another '&' starts, or if input ends. For example, "a&lt;b" gives "a<b" and "&x&amp;" gives
   * "&x&".
   */
  public static String
  pcdataToString(final String pcdata)
  {
    // State 0 copies characters straight through, and any other value means an escape sequence is
    // being collected in escSeq.
    int state = 0;
    StringBuffer escSeq = new StringBuffer();
    StringBuffer sbOut = new StringBuffer();

    for (int ii=0; ii<pcdata.length(); ++ii)
      {
        final char curChar = pcdata.charAt(ii);

        if (curChar == '&')
          {
            // An unfinished sequence is flushed verbatim when a new '&' starts.
            if (state != 0)
              {
                sbOut.append(escSeq.toString());
              }
            state = 1;
            escSeq = new StringBuffer();
          }

        if (state != 0)
          {
            escSeq.append(curChar);
            final String curSeq = escSeq.toString();

            // For example, "&nbsp;x" reaches 7 characters at 'x' without matching and is output as
            // "&nbsp;x".
            if (curSeq.length() > 6)
              {
                state = 0;
                sbOut.append(curSeq);
              }
            else if (curSeq.equals("&amp;"))
              {
                state = 0;
                sbOut.append('&');
              }
            else if (curSeq.equals("&lt;"))
              {
                state = 0;
                sbOut.append('<');
              }
            else if (curSeq.equals("&gt;"))
              {
                state = 0;
                sbOut.append('>');
              }
            else if (curSeq.equals("&quot;"))
              {
                state = 0;
                sbOut.append('\"');
              }
            else if (curSeq.equals("&apos;"))
              {
                state = 0;
                sbOut.append('\'');
              }
          }
        else
          {
            sbOut.append(curChar);
          }
      }

    // Input that ends mid-sequence, such as "a&lt", keeps the tail, giving "a&lt".
    if (state != 0)
      {
        sbOut.append(escSeq.toString());
      }

    return sbOut.toString();
  }

  /**
   * Escapes all five characters that pcdataToString decodes, so decoding the result returns the
   * input, e.g. "a<b" to "a&lt;b".
   */
  public static String
  stringToPcdata(final String str)
  {
    // The initial capacity is only the input length; each escape grows the buffer as needed.
    final StringBuffer sb = new StringBuffer(str.length());

    for (int ii=0; ii<str.length(); ++ii)
      {
        final char curChar = str.charAt(ii);

        switch(curChar)
          {
          case '&':
            sb.append("&amp;");
            break;

          case '<':
            sb.append("&lt;");
            break;

          case '>':
            sb.append("&gt;");
            break;

          case '\"':
            sb.append("&quot;");
            break;

          case '\'':
            sb.append("&apos;");
            break;

          default:
            sb.append(curChar);
          }
      }

    return sb.toString();
  }
}
