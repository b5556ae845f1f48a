package com.ibm.pvc.picoxml;

/**
 * Receives the parts of a document from XmlParser, in document order.
 */
public interface Application {

  public void beginDocument() throws XmlInvalidException;

  public void endDocument() throws XmlInvalidException;

  public void beginElement(XmlDocumentElement element) throws XmlInvalidException;

  public void endElement(XmlDocumentElement element) throws XmlInvalidException;

  /**
   * Text of an element. Entities are left as they are; pcdataToString decodes them.
   */
  public void cdata(String text) throws XmlInvalidException;
}
