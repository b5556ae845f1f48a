package com.ibm.pvc.picoxml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.io.UnsupportedEncodingException;

/**
 * Splits a UTF-8 document into XmlTokens. Comments, processing instructions and declarations
 * ("<!-- -->", "<? ?>", "<! >", a DOCTYPE with its "[ ]" subset) are skipped like white space; a
 * CDATA section is a text token, escaped as PCDATA. A read error ends the input.
 * Inside a tag a quote starts a quoted string; in text it is a character.
 */
class XmlScanner
{
  private final PushbackReader in;

  private XmlToken pushed;

  /** True between "<" or "</" and the ">" or "/>" that closes the tag: only there are quotes strings. */
  private boolean inTag;

  XmlScanner(final InputStream stream)
  throws XmlException
  {
    try
      {
        in = new PushbackReader(new InputStreamReader(stream, "UTF8"), 4);
      }
    catch (UnsupportedEncodingException e)
      {
        throw new XmlException(e.getMessage());
      }
  }

  void
  pushToken(final XmlToken tok)
  {
    pushed = tok;
  }

  XmlToken
  nextToken()
  {
    if (pushed != null)
      {
        final XmlToken tok = pushed;
        pushed = null;
        return tok;
      }
    try
      {
        return scan();
      }
    catch (IOException e)
      {
        return new XmlToken(27, "", "");
      }
  }

  private XmlToken
  scan()
  throws IOException
  {
    final StringBuffer ws = new StringBuffer();
    int c;

    for (;;)
      {
        c = in.read();
        if (c == -1)
          return new XmlToken(27, "", ws.toString());
        if (Character.isWhitespace((char) c))
          {
            ws.append((char) c);
            continue;
          }
        if (c == '<')
          {
            final int next = in.read();
            if (next == '?')
              {
                skipPast("?>");
                continue;
              }
            if (next == '!')
              {
                final int d1 = in.read();
                int d2 = in.read();
                if (d1 == '-' && d2 == '-')
                  skipPast("-->");
                else if (d1 == '[' && d2 == 'C')
                  {
                    skipPast("[");
                    return new XmlToken(26, XmlParser.stringToPcdata(skipPast("]]>")), ws.toString());
                  }
                else
                  for (int depth = 0; d2 != -1 && (d2 != '>' || depth > 0); d2 = in.read())
                    depth += (d2 == '[') ? 1 : (d2 == ']') ? -1 : 0;
                continue;
              }
            inTag = true;
            if (next == '/')
              return new XmlToken(23, "</", ws.toString());
            if (next != -1)
              in.unread(next);
            return new XmlToken(21, "<", ws.toString());
          }
        break;
      }

    if (c == '>')
      {
        inTag = false;
        return new XmlToken(22, ">", ws.toString());
      }
    if (c == '=')
      return new XmlToken(25, "=", ws.toString());
    if (c == '/')
      {
        final int next = in.read();
        if (next == '>')
          {
            inTag = false;
            return new XmlToken(24, "/>", ws.toString());
          }
        if (next != -1)
          in.unread(next);
        return new XmlToken(28, "/", ws.toString());
      }
    if (inTag && (c == '"' || c == '\''))
      {
        final StringBuffer sb = new StringBuffer();
        int d;
        while ((d = in.read()) != -1 && d != c)
          sb.append((char) d);
        return new XmlToken(26, sb.toString(), ws.toString());
      }

    final boolean name = isNameChar(c);
    final StringBuffer sb = new StringBuffer();
    sb.append((char) c);
    for (;;)
      {
        final int d = in.read();
        if (d == -1)
          break;
        if (isNameChar(d) != name || Character.isWhitespace((char) d) ||
            "<>=/\"'".indexOf(d) != -1)
          {
            in.unread(d);
            break;
          }
        sb.append((char) d);
      }
    return new XmlToken(name ? 20 : 28, sb.toString(), ws.toString());
  }

  private static boolean
  isNameChar(final int c)
  {
    return Character.isLetterOrDigit((char) c) || c == '_' || c == ':' || c == '.' || c == '-';
  }

  /**
   * Reads up to and including the given end marker, or to the end of input, and returns the text
   * before the marker.
   */
  private String
  skipPast(final String end)
  throws IOException
  {
    final StringBuffer sb = new StringBuffer();
    int c;
    while (sb.indexOf(end, sb.length() - end.length()) < 0 && (c = in.read()) != -1)
      sb.append((char) c);
    final int at = sb.indexOf(end, sb.length() - end.length());
    return (at < 0) ? sb.toString() : sb.substring(0, at);
  }
}
