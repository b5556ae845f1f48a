package com.ibm.pvc.picoxml;

/**
 * A token of the scanner. Types: 20 name, 21 "<", 22 ">", 23 "</", 24 "/>", 25 "=",
 * 26 quoted string (without its quotes), 27 end of input, 28 other text.
 */
class XmlToken
{
  int tokenType;

  String tokenValue;

  /** The white space skipped before the token, never null. */
  String elidedWhiteSpace;

  XmlToken(final int tokenType, final String tokenValue, final String elidedWhiteSpace)
  {
    this.tokenType = tokenType;
    this.tokenValue = tokenValue;
    this.elidedWhiteSpace = elidedWhiteSpace;
  }
}
