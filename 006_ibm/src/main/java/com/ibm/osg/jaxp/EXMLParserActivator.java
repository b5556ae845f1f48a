/*
 * Registers XML parser factories with fixed settings and applies the DOM-specific ones to each DOM
 * factory it hands out. Both property hooks store non-validating, namespace-aware settings; the
 * DOM hook adds four more keys, which getService reads back from the service reference.
 */
package com.ibm.osg.jaxp;

import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.xml.XMLParserActivator;

public class EXMLParserActivator extends XMLParserActivator {
  /**
   * Keys written by setDOMProperties and read back by getService.
   */
  public final static String PARSER_EXPANDENTITYREFERENCES = "parser.expandEntityReferences";
  public final static String PARSER_COALESCING = "parser.coalescing";
  public final static String PARSER_IGNORINGCOMMENTS = "parser.ignoringComments";
  public final static String PARSER_IGNORINGELEMENTCONTENTWHITESPACE = "parser.ignoringElementContentWhitespace";

  /**
   * Only validation and namespace awareness are set for SAX; the factory argument goes unused.
   */
  public void setSAXProperties(SAXParserFactory s, Hashtable props) {
    props.put("parser.validating", new Boolean(false));
    props.put("parser.namespaceAware", new Boolean(true));
  }

  public void setDOMProperties(DocumentBuilderFactory d, Hashtable props)
  {
    props.put("parser.validating", new Boolean(false));
    props.put("parser.namespaceAware", new Boolean(true));
    props.put(PARSER_COALESCING, new Boolean(false));
    props.put(PARSER_EXPANDENTITYREFERENCES, new Boolean(false));
    // Parsed DOM trees drop comment nodes, while the other three options stay off.
    props.put(PARSER_IGNORINGCOMMENTS, new Boolean(true));
    props.put(PARSER_IGNORINGELEMENTCONTENTWHITESPACE, new Boolean(false));
  }

  public Object getService(Bundle b, ServiceRegistration reg) {
    Object ret = super.getService(b, reg);
    // Other results, such as SAX factories, are returned unchanged.
    if(ret != null && ret instanceof DocumentBuilderFactory) {
      ServiceReference ref = reg.getReference();
      ((DocumentBuilderFactory)ret).setExpandEntityReferences(((Boolean) ref.getProperty(PARSER_EXPANDENTITYREFERENCES)).booleanValue());
      ((DocumentBuilderFactory)ret).setCoalescing(((Boolean) ref.getProperty(PARSER_COALESCING)).booleanValue());
      ((DocumentBuilderFactory)ret).setIgnoringComments(((Boolean) ref.getProperty(PARSER_IGNORINGCOMMENTS)).booleanValue());
      ((DocumentBuilderFactory)ret).setIgnoringElementContentWhitespace(((Boolean) ref.getProperty(PARSER_IGNORINGELEMENTCONTENTWHITESPACE)).booleanValue());
    }
    return ret;
  }
}
