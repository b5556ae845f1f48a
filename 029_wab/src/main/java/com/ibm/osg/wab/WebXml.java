package com.ibm.osg.wab;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.serialize.BaseMarkupSerializer;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A simple abstraction class for web.xml.  It holds references to the various
 * elements and the order in them as defined by the servlet DTD.  JSP files are
 * mapped to servlet classes by replacing the jsp-file element with a
 * servlet-class element.
 *
 */
public class WebXml {

  private static final String WEB_XML_DTD_ID = "-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN";
  private static final String WEB_XML_DTD_LOCAL_RESOURCE = "/com/ibm/osg/wab/resources/web-app_2_3.dtd";

  private File webxml;
  private Document doc;
  private Element webApp;
  private Element servletInsert;  // Insert servlets in front of this element.
  private Element servletMappingInsert;  // Insert servlet-mappings before this element

  public boolean open(File webxmlFile) {
    this.webxml = webxmlFile;
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // Validation uses the DTD that LocalEntityResolver supplies from a bundled resource. Any other
    // DTD makes the parse fail and open return false.
    dbf.setValidating(true);
    try {
      DocumentBuilder db = dbf.newDocumentBuilder();
      db.setEntityResolver(new LocalEntityResolver());
      doc = db.parse(webxmlFile);
      webApp = doc.getDocumentElement();
      if (!webApp.getNodeName().equals("web-app")) {
        Message.print("wab.error.webXmlInvalid", 
            Message.getString("wab.error.webXml.missingWebApp"));
        return false;
      }
      // servletInsert becomes the first element not allowed before servlet, which is an existing
      // servlet or anything later. It stays null if there is none, and new servlets are then
      // appended.
      Node n = webApp.getFirstChild();
      while ((n != null) && (servletInsert == null)) 
        if (n.getNodeType() != Node.ELEMENT_NODE || beforeElements.contains(n.getNodeName()))
          n = n.getNextSibling();
        else
          servletInsert = (Element) n;
      // Scanning continues from servletInsert and skips servlet elements. If servletInsert is not
      // a servlet, both references end up as the same element, which mapJspToServlet relies on.
      while ((n != null) && (servletMappingInsert == null)) 
        if (n.getNodeType() != Node.ELEMENT_NODE || n.getNodeName().equals("servlet"))
          n = n.getNextSibling();
        else
          servletMappingInsert = (Element) n;
    } catch (Exception e) {
      Message.print("wab.error.webXmlParse", e.toString());
      return false;
    }
    return true;
  }

  /**
   * Maps the JSP file to a servlet class.  If the JSP file has been already mapped,
   * its jsp-file element is replaced with a servlet-class element for the new class.
   * Otherwise a new servlet element is inserted.  A servlet-mapping element is
   * inserted in both cases.
   */
  public boolean mapJspToServlet(String jspFile, String servletClass) {
    String servletNameStr;
    Element servletClassElem = doc.createElement("servlet-class");
    setElementText(servletClassElem, servletClass);

    // Matches the first jsp-file anywhere in the document whose text equals jspFile exactly.
    // Surrounding whitespace prevents a match.
    Node elem = findElement(webApp, "jsp-file", jspFile);
    if (elem != null) {
      // Replace the given jsp-file element with the servlet-class element.
      // Keep servlet-name as it is.
      Element servletElem = (Element) elem.getParentNode();
      servletNameStr = getElementText(getElementChild(servletElem, "servlet-name"));
      servletElem.replaceChild(servletClassElem, elem);
    } else {
      // Add servlet element.
      Node servletElem = doc.createElement("servlet");
      Element servletName = doc.createElement("servlet-name");
      // Used only when no servlet already names this JSP. An existing servlet keeps its
      // servlet-name.
      servletNameStr = genUniqueServletName(jspFile);
      setElementText(servletName, servletNameStr);
      servletElem.appendChild(servletName);
      servletElem.appendChild(servletClassElem);
      if (servletInsert != null)
        webApp.insertBefore(servletElem, servletInsert);
      else
        webApp.appendChild(servletElem);
    }
    
    Element mappingElem = doc.createElement("servlet-mapping");
    Element servletName2 = doc.createElement("servlet-name");
    setElementText(servletName2, servletNameStr);
    Element urlPattern = doc.createElement("url-pattern");
    setElementText(urlPattern, jspFile);
    mappingElem.appendChild(servletName2);
    mappingElem.appendChild(urlPattern);
    // Inserted before the first element that follows the servlets, which keeps the DTD order of
    // servlet, then servlet-mapping.
    if (servletMappingInsert != null)
      webApp.insertBefore(mappingElem, servletMappingInsert);
    else
      webApp.appendChild(mappingElem);
    // If the insert reference elements are equal, the above added servlet-mapping
    // node becomes the new reference for inserting servlets.
    if (servletInsert == servletMappingInsert)
      servletInsert = mappingElem;
    return true;
  }

  /**
   * Overwrites the original web.xml, indented and without comments.
   */
  public boolean close() {
    OutputFormat fmt = new OutputFormat(doc);
    fmt.setIndenting(true);
    fmt.setOmitComments(true);
    fmt.setLineSeparator(System.getProperty("line.separator"));

    try {
      FileOutputStream file = new FileOutputStream(webxml);
      try {
        BaseMarkupSerializer ser = new XMLSerializer(file, fmt);
        ser.serialize(doc);
      } finally {
        file.close();
      }
    } catch (IOException e) {
      Message.print("wab.error.webXmlUpdate", e.getMessage());
      return false;
    }
    return true;
  }
  
  /**
   * servlet-name must be unique.  Generate such a name using the jsp file name.
   */
  private String genUniqueServletName(String jspFile) {
    // The leading character, expected to be "/", is dropped. For example, "/a/b.jsp" becomes
    // "a_b_jsp".
    return jspFile.substring(1).replace('/', '_').replace('.', '_');
  }
  
  private Element getElementChild(Element element, String tagName) {
    Node node = element.getFirstChild();
    while (node != null && 
           !(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(tagName)))
      node = node.getNextSibling();
    // Null when no child element has that tag.
    return (Element) node;
  }

  private String getElementText(Element element) {
    Node textNode = element.getFirstChild();
    while (textNode != null && textNode.getNodeType() != Node.TEXT_NODE)
      textNode = textNode.getNextSibling();
    // Returns only the first text node, untrimmed, or null when there is no text.
    return (textNode == null) ? null : textNode.getNodeValue();
  }

  // Only deals case with no preexisting child which is probably what we want.
  private void setElementText(Element element, String text) {
    // Appends, so any existing text stays in front of the new text.
    element.appendChild(doc.createTextNode(text));
  }

  // Search for an XML element with given tagName and the value.
  private Element findElement(Element elemRoot, String tagName, String value) {
    NodeList elems = elemRoot.getElementsByTagName(tagName);
    Node matchElem = null; 
    for (int i = 0; i < elems.getLength() && matchElem == null; i++) { 
      Node elem = elems.item(i);
      String elemValue = getElementText((Element) elem);
      if (elemValue != null && elemValue.equals(value))
        matchElem = elem;
    }
    return (Element) matchElem;
  }

  class LocalEntityResolver implements EntityResolver {
    public InputSource resolveEntity (String publicId, String systemId) throws SAXException, IOException {
      // Only the 2.3 public ID resolves. Any other ID throws, which fails the parse.
      if (publicId.equals(WEB_XML_DTD_ID)) {
        InputStream in = getClass().getResourceAsStream(WEB_XML_DTD_LOCAL_RESOURCE);
        if (in == null)
          throw new IOException(Message.getString("wab.error.resourceNotFound", 
              WEB_XML_DTD_LOCAL_RESOURCE));
        return new InputSource(in);
      } else {
        throw new SAXException(Message.getString("wab.error.webXml.invalidDtdId", publicId));
      }
    }
  }

  
  // The order of the following DTD elements are important for us to generate 
  // ordered entry for servlets and servlet-mappings.
  /* 
  <!ELEMENT web-app ( 
      icon?, 
      display-name?, 
      description?, 
      distributable?, 
      context-param*, 
      filter*, 
      filter-mapping*, 
      listener*, 
      servlet*, 
      servlet-mapping*, 
      session-config?, 
      mime-mapping*, 
      welcome-file-list?, 
      error-page*, 
      taglib*, 
      resource-env-ref*, 
      resource-ref*, 
      security-constraint*, 
      login-config?, 
      security-role*, 
      env-entry*, 
      ejb-ref*, 
      ejb-local-ref*)  >
  */
  private static String[] beforeElementNames = { 
    "icon",
    "display-name", 
    "description",
    "distributable",
    "context-param", 
    "filter", 
    "filter-mapping", 
    "listener" };
  /**
   * Elements the DTD allows before servlet. The first element outside this set marks where
   * servlets are inserted.
   */
  private static HashSet beforeElements = new HashSet(beforeElementNames.length);
  static {
    for (int i = 0; i < beforeElementNames.length; i++)
      beforeElements.add(beforeElementNames[i]);
  }

}
