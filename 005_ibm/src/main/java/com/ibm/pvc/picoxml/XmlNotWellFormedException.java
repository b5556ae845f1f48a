/*
 * The XmlException subclass set apart from XmlInvalidException; it only passes its message up.
 */
package com.ibm.pvc.picoxml;

public class XmlNotWellFormedException extends XmlException
{
  public XmlNotWellFormedException(final String message)
  {
    super(message);
  }
}
