package com.ibm.pvc.picoxml;

/**
 * Thrown by an application that finds a well-formed document invalid.
 */
public class XmlInvalidException extends XmlException
{
  public XmlInvalidException(final String message)
  {
    super(message);
  }
}
