package com.ibm.pvc.picoxml;

import java.util.Hashtable;

/**
 * An element of a document: its name, its attributes and whether it was written empty.
 */
public class XmlDocumentElement
{
  private String name;

  private final Hashtable attributes = new Hashtable();

  private boolean isEmpty;

  public XmlDocumentElement() {}

  public String getName()
  {
    return name;
  }

  public void setName(final String name)
  {
    this.name = name;
  }

  /**
   * The attribute values by name, as written (entities left undecoded).
   */
  public Hashtable getAttributes()
  {
    return attributes;
  }

  public boolean isEmpty()
  {
    return isEmpty;
  }

  public void setIsEmpty(final boolean isEmpty)
  {
    this.isEmpty = isEmpty;
  }
}
