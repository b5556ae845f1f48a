/*
 * Checked exception with a message; XmlInvalidException and XmlNotWellFormedException extend it.
 */
package com.ibm.pvc.picoxml;

public class XmlException extends Exception
{
  public XmlException(final String message)
  {
    super(message);
  }
}
