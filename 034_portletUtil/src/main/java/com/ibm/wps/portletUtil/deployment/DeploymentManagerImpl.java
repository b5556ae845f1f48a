/*
 * Reads a WAR file stream, pulls out web.xml, portlet.xml and the class and jar entries, validates
 * both descriptors and checks that portlet ids and references are consistent. It then loads each
 * portlet's servlet class and builds a DOM document with the servlet name, first URL mapping and a
 * numeric listener pattern for each portlet. The call path is CheckListeners,
 * getPortletListenerInfo(InputStream), getInputStreams, the private
 * getPortletListenerInfo(HashMap), getWebXmlData, checkXmlData, extractListeners, then
 * writeToFile. The doc field is the only shared state: extractListeners sets it, and the write
 * methods read it and do nothing while it is null. The WAR stream must support mark and reset,
 * because it is read several times.
 */
package com.ibm.wps.portletUtil.deployment;

import com.ibm.osg.wab.IPortletDeploymentMgr;
import com.ibm.wps.portletUtil.deployment.util.DeploymentClassLoader;
import com.ibm.wps.portletUtil.deployment.util.ListenerConverter;
import com.ibm.wps.portletUtil.deployment.util.StringUtils;
import com.ibm.wps.portletUtil.deployment.xmlhandler.ConcretePortletAppData;
import com.ibm.wps.portletUtil.deployment.xmlhandler.ConcretePortletData;
import com.ibm.wps.portletUtil.deployment.xmlhandler.PortletData;
import com.ibm.wps.portletUtil.deployment.xmlhandler.ServletData;
import com.ibm.wps.portletUtil.deployment.xmlhandler.ServletInitParam;
import com.ibm.wps.portletUtil.deployment.xmlhandler.ServletMapping;
import com.ibm.wps.portletUtil.deployment.xmlhandler.WebXmlData;
import com.ibm.wps.portletUtil.deployment.xmlhandler.WebXmlDataHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;
import java.util.jar.JarInputStream;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.parsers.AbstractDOMParser;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.BaseMarkupSerializer;
import org.apache.xml.serialize.DOMSerializer;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Main class for the portlet application deployment backend.
 */

public final class DeploymentManagerImpl implements IPortletDeploymentMgr {

	/**
	 * Servlet init-param name; when its value equals "shared" (ignoring case), bit 0x200 is added
	 * to the portlet's listener pattern.
	 */
	public static final String PORTLET_APPLICATION_INSTANCE_SHARED =                     "com.ibm.wps.portlet.session";
	public static final String PORTLET_APPLICATION_INSTANCE_SHARED_VALUE =           "shared";
	/**
	 * Servlet init-param name; when its value equals "override" (ignoring case), bit 0x400 is
	 * added to the listener pattern.
	 */
	public static final String IGNORE_MODE_TO_STORE_DATA =                                     "com.ibm.wps.portlet.storage.behavior";
	public static final String IGNORE_MODE_TO_STORE_DATA_VALUE =           "override";
	private static final String WEB_INF = "WEB-INF";
	private static final String PORTLET_XML = "portlet.xml";
	private static final String WEB_XML = "web.xml";
	/**
	 * Keys of the map built by getInputStreams, next to WEB_XML and PORTLET_XML; the map mixes
	 * value types, so each reader casts to the type stored under its key.
	 */
	private static final String JAR_VECTOR = "jar files";
	private static final String CLASS_MAP = "class files";
	public static final String DEPLOYMENT_REPOSITORY_BASE_KEY = "application.repository.dir";
	private static final int PARSE_MODE_ADD = 1;
	private static final int PARSE_MODE_UPDATE = 2;
	private static final int PARSE_MODE_INFO = 3;
/**
 * Result document with root portletsInformation; null until extractListeners runs, replaced on
 * every run, and left partly built when extraction aborts midway.
 */
Document doc = null;
  /**
   * Shared extracter used by getInputStreams to scan the WAR stream; each scan reads the stream
   * forward, so the stream is reset between calls.
   */
  private JarExtracter extracter
          = JarExtracter.getInstance();

	/**
	 * Analysis errors propagate to the caller, while errors writing the output file are only
	 * printed by writeToFile.
	 */
	public void CheckListeners( InputStream applicationWarFileStream, String fileName )
		throws Exception
	 {
  getPortletListenerInfo( applicationWarFileStream );
  writeToFile(fileName);
	 
	 }
	/**
	 * Serializes doc to a string and prints it to standard output; it prints nothing if no
	 * analysis has run yet.
	 */
	void writeToString()
	{
		if (doc == null)
		 return;
		OutputFormat format = new OutputFormat(doc);
		StringWriter stringOut = new StringWriter();
		try{
 		XMLSerializer xmlser = new XMLSerializer(stringOut, format);
		BaseMarkupSerializer ser = xmlser;
		DOMSerializer domser = ser.asDOMSerializer();
		domser.serialize(doc.getDocumentElement());
		System.out.println("STRXML = " + stringOut.toString());
		}
		catch (Exception e)
		{
		 System.out.println("can't write to file " + e.toString());
		}
	}
 /**
  * Writes doc as XML to fileName, replacing any existing content; failures are printed rather than
  * thrown, so a caller cannot tell whether the file was written.
  */
 void writeToFile(String fileName)
 {
 if (doc == null)
  return;
		OutputFormat format = new OutputFormat(doc);
		OutputStreamWriter fileOut = null;
		try{
  File aFile = new File(fileName);
  // createNewFile only returns false when the file already exists, and the FileWriter opened with
  // append false then truncates it, so an old file is overwritten.
  aFile.createNewFile();
		fileOut = new FileWriter(fileName, false);
		XMLSerializer xmlser = new XMLSerializer(fileOut, format);
		BaseMarkupSerializer ser = xmlser;
		DOMSerializer domser = ser.asDOMSerializer();
		domser.serialize(doc.getDocumentElement());
  fileOut.close();
		}
		catch (Exception e)
		{
		 System.out.println("can't write to file " + e.toString());
		}
		finally
		{
		 // Closing again after the close in the try block has no effect, but it releases the
		 // writer when serialization throws first.
		 if (fileOut != null)
		  try { fileOut.close(); } catch (IOException e) { }
		}
 }

 /**
  * Parses web.xml first with its own parser, then portlet.xml with a validating parser that
  * resolves only the portlet DTD from the classpath. It builds PortletApplicationInfo from both,
  * validates it and finally fills doc.
  */
 private void getPortletListenerInfo( HashMap inputStreams )
  throws DeploymentManagerException, DeploymentWarFileException
 {
  WebXmlData webXmlData = null;
  PortletApplicationInfo portletAppInfo = null;
  // create DOM parser and set error handler and entity resolver
  DOMParser parser = new DOMParser();
  ErrorHandler handler = new ErrorHandler();
  parser.setErrorHandler( handler );
  PortletEntityResolver resolver = new PortletEntityResolver();
  parser.setEntityResolver( resolver );
  // parse web.xml file
		webXmlData = getWebXmlData((InputStream)inputStreams.get(WEB_XML));
		// parse portlet.xml file, create document with application information
  try {
   // Validation against the DTD, combined with the rethrowing ErrorHandler, makes any validity
   // problem abort the parse. Dropping ignorable whitespace keeps indentation text nodes out of
   // the DOM.
   parser.setFeature( "http://xml.org/sax/features/validation", true );
   parser.setFeature( "http://apache.org/xml/features/dom/include-ignorable-whitespace", false );
  } catch (SAXException ex) {
   ex.printStackTrace( System.err );
   throw new DeploymentWarFileException( " SaxException during parsing of portlet.xml: wrong Xerces version" + ex.getMessage() );
  }
  try {
   InputStream portletXmlStream= (InputStream)inputStreams.get(PORTLET_XML);
   parser.parse( new InputSource( portletXmlStream ) );
   Document document = ((AbstractDOMParser)parser).getDocument();
   if( document != null ) {
    portletAppInfo = new PortletApplicationInfo( document, webXmlData );
   }
  } catch (SAXParseException ex) {
   ex.printStackTrace( System.err );
   throw new DeploymentWarFileException( " SaxException during parsing of portlet.xml " + ex.getMessage() );
  } catch (SAXException ex) {
   ex.printStackTrace( System.err );
   throw new DeploymentWarFileException( " SaxException during parsing of portlet.xml " + ex.getMessage() );
  } catch (IOException ex) {
   ex.printStackTrace( System.err );
   throw new DeploymentWarFileException( " SaxException during parsing of portlet.xml " + ex.getMessage() );
  }
  // Consistency checks run before extractListeners, so duplicate ids and bad hrefs are rejected
  // before any class is loaded.
  checkXmlData( portletAppInfo );
  extractListeners( inputStreams, portletAppInfo );
 }	

	/**
	 * Public entry that only analyzes; the caller must call writeToFile or writeToString
	 * afterwards to get output from doc.
	 */
	public void getPortletListenerInfo( InputStream applicationWarFileStream )
		throws DeploymentManagerException, DeploymentWarFileException
	{
   getPortletListenerInfo(getInputStreams(applicationWarFileStream));
	}


	/**
	 * Returns a map holding web.xml and portlet.xml as in-memory byte streams, plus the jar Vector
	 * and the class map. Any failure, including its own missing-file check, ends up in the catch
	 * below and is rethrown with a wrapped message.
	 */
	private HashMap getInputStreams( InputStream applicationWarFileStream )
		throws DeploymentWarFileException
	{
		// check folder structure
		HashMap inputStreams = new HashMap();
		Vector jarInputStreamVector = new Vector();
		HashMap classResourceAsInputStreamMap = new HashMap();
  boolean isPortletXmlThere = false;
  boolean isWebXmlThere = false;
  boolean hasJar = false;
  boolean hasClass = false;
  
		try {
   InputStream tmpInputStream = null;
   // reset only works while fewer than readlimit bytes have been read since the mark, so the limit
   // is the stream's available byte count plus a margin of 100. Every extracter call below rewinds
   // to this mark.
   applicationWarFileStream.mark(applicationWarFileStream.available() + 100);
   classResourceAsInputStreamMap = extracter.getClassResourceAsStreamMap(applicationWarFileStream);
   applicationWarFileStream.reset();
   jarInputStreamVector = extracter.getJarResourceAsStreamCollection(applicationWarFileStream);
   if (!(classResourceAsInputStreamMap.isEmpty()))
   hasClass = true;
   if (!(jarInputStreamVector.isEmpty()))
   hasJar = true;
   applicationWarFileStream.reset();
   tmpInputStream = extracter.getResourceAsStream(applicationWarFileStream, WEB_XML);
   if (tmpInputStream != null)
   {
    isWebXmlThere = true;
    // The descriptors are copied into byte arrays so that parsing later does not depend on the WAR
    // stream's position or on the extracter's stream staying open.
    byte[] webXmlBA = loadBytesFromStream( tmpInputStream );
			inputStreams.put(WEB_XML, new ByteArrayInputStream(webXmlBA));
   }
   applicationWarFileStream.reset();
   tmpInputStream = extracter.getResourceAsStream(applicationWarFileStream, PORTLET_XML);
   if (tmpInputStream != null)
   {
    isPortletXmlThere = true;
    byte[] portletXmlBA = loadBytesFromStream( tmpInputStream );
    inputStreams.put(PORTLET_XML, new ByteArrayInputStream(portletXmlBA));
   }
   applicationWarFileStream.reset();
   // For example, a WAR with web.xml and class files but no portlet.xml fails with only the "No
   // portlet.xml found" reason; classes alone or jars alone are enough.
   if (!isPortletXmlThere || !isWebXmlThere || (!hasJar && !hasClass))
   {
   StringBuffer myMessage = new StringBuffer();
   if (!isPortletXmlThere)
    myMessage.append(StringUtils.lineSeparator + "No portlet.xml found" + StringUtils.lineSeparator);
   if (!isWebXmlThere)
    myMessage.append(StringUtils.lineSeparator + "No web.xml found" + StringUtils.lineSeparator);
   if (!hasJar && !hasClass)
    myMessage.append(StringUtils.lineSeparator + "Neither jar nor classes found" + StringUtils.lineSeparator);
   System.err.println("JL: Resource does not seem to be a valid web application. Mandatory file(s) are missing. Reason:"+myMessage.toString());
    // 1 mandatory file is missing
    throw new DeploymentWarFileException("Resource does not seem to be a valid web application. Mandatory file(s) are missing. Reason:"+myMessage.toString());
   }
		} catch (Exception e) {
   System.err.println("JL: resource root does not specify a valid web app location");
   throw new DeploymentWarFileException("JL: resource root does not specify a valid web app location: Reason:"+e.getMessage());
	}
		// The jar and class entries are added only after all checks pass; extractListeners reads
		// them back under the same keys.
		inputStreams.put(JAR_VECTOR, jarInputStreamVector);
		inputStreams.put(CLASS_MAP, classResourceAsInputStreamMap);
		return inputStreams;
	}

 /**
  * Reads in 1024-byte chunks until read returns -1. For example, 2500 bytes arrive as 1024, 1024
  * and 452 bytes. The input stream is not closed here.
  */
 private byte[] loadBytesFromStream( InputStream fis ) throws IOException {
  int numberBytesRead=0;
  byte[] buf = new byte[1024];
  ByteArrayOutputStream bos = new ByteArrayOutputStream();

  while ((numberBytesRead = fis.read(buf)) > 0) {
   bos.write(buf, 0, numberBytesRead);
  }
  bos.close();
  return bos.toByteArray();

 }
 
 /*
  * check both portlet.xml files
  */
 
 private void checkXmlData( PortletApplicationInfo portletAppInfo )
  throws DeploymentWarFileException
 {
  // verify portlet application info
  portletAppInfo.verify();
  // check if portlet ids within portlet.xml are unique
  Enumeration portletEnum = portletAppInfo.getPortletAppData().getPortlets().elements();
  // Collects the abstract portlet ids; a second portlet with an id already in the set rejects the
  // whole file.
  HashSet portletIDs = new HashSet();
  while( portletEnum.hasMoreElements()) {
   PortletData portletData = (PortletData)portletEnum.nextElement();
   String id = portletData.getId();
   if( portletIDs.contains( id ) )
    throw new DeploymentWarFileException( "invalid portlet.xml - duplicate portlet id: " + id );
   portletIDs.add( id );
  }
  // each portlet id may only referenced by one concrete portlet
  // and href must point to a valid id within portlet.xml
  Enumeration appEnum = portletAppInfo.getConcretePortletAppData().elements();
  while( appEnum.hasMoreElements()) {
   ConcretePortletAppData concPortletApp = (ConcretePortletAppData)appEnum.nextElement();
   portletEnum = concPortletApp.getPortlets().elements();
   // Created fresh for each concrete application, so the same abstract id may be referenced from
   // several concrete applications, but only once within one of them.
   HashSet referencedIds = new HashSet();
   while( portletEnum.hasMoreElements() ) {
    ConcretePortletData concPortlet = (ConcretePortletData)portletEnum.nextElement();
    String href = concPortlet.getHref();
    // Takes the text after the last '#'. For example, "WEB-INF/web.xml#Servlet_1" gives
    // "Servlet_1", and an href without '#' is used whole because lastIndexOf returns -1.
    String referencedId = href.substring( href.lastIndexOf( "#" ) + 1 );
    if( referencedIds.contains( referencedId ) )
     throw new DeploymentWarFileException( "invalid portlet.xml for " + concPortlet.getName() + " - only one concrete portlet per concrete application my reference to a specific abstract portlet id: " + concPortlet.getHref() );
    if( !portletIDs.contains( referencedId ) )
     throw new DeploymentWarFileException( "invalid portlet.xml - href '" + concPortlet.getHref() + "' not pointing to valid portlet id" );
    referencedIds.add( referencedId );
   }
  }
 }

 /**
  * extracts servlet class, servlet mapping and listener pattern of each portlet
  * into the listener document
  */

 private void extractListeners(HashMap inputStreams, PortletApplicationInfo portletAppInfo )
  throws DeploymentWarFileException, DeploymentManagerException
 {
  try {
  Vector jarInputStreamVector = (Vector)inputStreams.get(JAR_VECTOR);
  HashMap classResourceAsInputStreamMap = (HashMap)inputStreams.get(CLASS_MAP);
  // set up DeploymentClassLoader to get information from servlets
	 JarInputStream jarInputStreams[] = null;
	 DeploymentClassLoader deployClsLoader  = null;
  // Repeats the check in getInputStreams so this method also rejects a map without classes or
  // jars, naming the application in the message.
  if (jarInputStreamVector.size() == 0 && classResourceAsInputStreamMap.size() == 0)
   throw new DeploymentWarFileException("Could not find any 'class' or 'jar' resource in war file for portlet application '" + portletAppInfo.getPortletAppData().getName() + "'");
  jarInputStreams = new JarInputStream[jarInputStreamVector.size()];
  for (int a = 0; a < jarInputStreamVector.size(); a++)
  {
	jarInputStreams[a] = new JarInputStream((InputStream)jarInputStreamVector.elementAt(a));
  }
  // The class loader searches the loose class entries and the wrapped jar streams, with this
  // class's own loader as parent.
  deployClsLoader = new DeploymentClassLoader(classResourceAsInputStreamMap, jarInputStreams, getClass().getClassLoader());
  Enumeration portletEnum = portletAppInfo.getPortletAppData().getPortlets().elements();
  WebXmlData webXmlData = portletAppInfo.getWebXmlData();
  // Structure built: portletsInformation, then one portlet element per portlet with attribute id,
  // holding servletName, an optional servletMapping and listenerPattern.
  doc = new DocumentImpl();
  Node portletsInfo = doc.createElement("portletsInformation");
  doc.appendChild(portletsInfo);
  while( portletEnum.hasMoreElements()) {
   PortletData portletData = (PortletData)portletEnum.nextElement();
   Element aPortlet = doc.createElement("portlet");
   aPortlet.setAttribute("id", portletData.getId());
   portletsInfo.appendChild(aPortlet);
   String href = portletData.getHref();
   // The portlet's href must start with "WEB-INF/web.xml", because its fragment names a servlet id
   // in web.xml.
   if( !href.startsWith(WEB_INF + "/" + WEB_XML) )
    throw new DeploymentWarFileException( "href not pointing to valid file: " + href );
   String portletId = href.substring( href.lastIndexOf( "#" ) + 1 );
   boolean idFound = false;
   Enumeration servletInfosEnum = webXmlData.getServletInfos().elements();
   while( servletInfosEnum.hasMoreElements() ) {
    ServletData servletData = (ServletData)servletInfosEnum.nextElement();
    // idFound is overwritten on each servlet; the break after a match keeps it true, and if no
    // servlet matches, it ends false.
    idFound = portletId.equals( servletData.getId() );
    if( idFound ) {
     // check if the servlet class is a listener and collect the required data
     String className = servletData.getClassName();
     Node nameAtt = doc.createElement("servletName");
     nameAtt.appendChild(doc.createTextNode(className));
     aPortlet.appendChild(nameAtt);
     // Only the first servlet mapping is recorded, even when the servlet has several.
     if (!servletData.getMappingList().isEmpty())
     {
      ServletMapping sm = (ServletMapping)servletData.getMappingList().elementAt(0);
      Node urlAtt = doc.createElement("servletMapping");
      urlAtt.appendChild(doc.createTextNode(sm.getUrlPattern()));
      aPortlet.appendChild(urlAtt);
     }
     try {
      Class portletClass = deployClsLoader.loadClassFromResource( className );
      // The class-derived bit pattern is extended below by the init-param flags, using bitwise OR.
      int listeners = ListenerConverter.getBitPattern(portletClass);
      /*
       * determine the characteristics of the portlet listener that depend on its context parameters
       */
				    Vector servletContextParams = servletData.getInitParamsList(); 
      // Example: a pattern of 5 and a session param of "SHARED" gives 5 | 0x200 = 517. Unrelated
      // params are ignored, and repeated params just OR in the same bit again.
      for (int k = 0; k < servletContextParams.size(); k++)
      {
       ServletInitParam sip = (ServletInitParam)servletContextParams.get(k);
       if (PORTLET_APPLICATION_INSTANCE_SHARED.equalsIgnoreCase(sip.getName()))
       {
        if (PORTLET_APPLICATION_INSTANCE_SHARED_VALUE.equalsIgnoreCase(sip.getValue()))
         listeners |= 0x200;
       } else if (IGNORE_MODE_TO_STORE_DATA.equalsIgnoreCase(sip.getName()))
       {
        if (IGNORE_MODE_TO_STORE_DATA_VALUE.equalsIgnoreCase(sip.getValue()))
         listeners |= 0x400;
	      }
      }
      Node listenerAtt = doc.createElement("listenerPattern");
      // The pattern is stored as decimal text, such as "517".
      listenerAtt.appendChild(doc.createTextNode(new Integer(listeners).toString()));
      aPortlet.appendChild(listenerAtt);
     } catch (ClassNotFoundException e) {
      throw new DeploymentWarFileException( e.getMessage() );
     } catch (NoClassDefFoundError e) {
      throw new DeploymentWarFileException( e.getMessage() );
     } catch (IOException e) {
      throw new DeploymentWarFileException( e.getMessage() );
     }
     break;
    }
   }
   // A portlet whose fragment matches no servlet id aborts the run, after its portlet element has
   // already been appended to doc.
   if( !idFound ) {
    throw new DeploymentWarFileException( "href not pointing to valid servlet id: " + portletId );
   }
  } // end portlet-app loop
  } catch (IOException e) {
   throw new DeploymentWarFileException( e.getMessage() );
  }
 } 

	/**
	 * The parsed data of web.xml is given back to use it somewhere
	 */
 
	public WebXmlData getWebXmlData( InputStream webXmlStream )
		throws DeploymentManagerException, DeploymentWarFileException
	{
		// Parses web.xml with validation and the rethrowing ErrorHandler, resolving only the
		// web-app 2.3 DTD; it returns null if the parser yields no document.
		WebXmlData webXmlData = null;
 		DOMParser parser = new DOMParser();
		ErrorHandler handler = new ErrorHandler();
		parser.setErrorHandler( handler );
		WebEntityResolver resolver = new WebEntityResolver();
		parser.setEntityResolver( resolver );
   try {
    parser.setFeature( "http://xml.org/sax/features/validation", true );
    parser.setFeature( "http://apache.org/xml/features/dom/include-ignorable-whitespace", false );
   } catch (SAXException ex) {
    ex.printStackTrace( System.err );
    throw new DeploymentWarFileException( " SaxException during parsing of web.xml: wrong Xerces version" + ex.getMessage() );
   }
		try {
			parser.parse( new InputSource( webXmlStream ) );
			Document document = ((AbstractDOMParser)parser).getDocument();
			if( document != null ) {
     webXmlData = new WebXmlData( document );
			}
		} catch (SAXParseException ex) {
			ex.printStackTrace( System.err );
			throw new DeploymentWarFileException( " SaxException during parsing of web.xml " + ex.getMessage() );
		} catch (SAXException ex) {
			ex.printStackTrace( System.err );
			throw new DeploymentWarFileException( " SaxException during parsing of web.xml " + ex.getMessage() );
		} catch (IOException ex) {
			ex.printStackTrace( System.err );
			throw new DeploymentWarFileException( " SaxException during parsing of web.xml " + ex.getMessage() );
		}
		return webXmlData;
	}


 /**
  * Holder for a portlet.xml stream with its file names and encoding; the two-argument constructor
  * leaves both names null.
  */
 private static class PortletXmlInfo { 
   String fileName = null;
   String shortFileName = null;
   String encoding = null;
   InputStream portletXmlStream = null;

   private PortletXmlInfo( String fileName, String shortFileName,
                           String encoding, InputStream portletXmlStream ) 
	{
    this.fileName             = fileName;
    this.shortFileName        = shortFileName;
    this.encoding             = encoding;
    this.portletXmlStream     = portletXmlStream;
   }

   private PortletXmlInfo( String encoding, InputStream portletXmlStream ) 
	{
	 this.fileName			  = null;
    this.shortFileName        = null;
    this.encoding             = encoding;
    this.portletXmlStream    = portletXmlStream;
   }

	private String getFileName() {
		return fileName;
	}
	private String getShortFileName() {
		return shortFileName;
	}
	private String getEncoding() {
		return encoding;
	}
	private InputStream getPortletXmlStream() {
		return portletXmlStream;
	}

 } 


	/**
	 * Holder for a web.xml stream with its file names and encoding, reachable only through its
	 * private getters.
	 */
	private static class WebXmlInfo { 
		String fileName = null;
		String shortFileName = null;
		String encoding = null;
		InputStream webXmlStream = null;

		private WebXmlInfo( String fileName, String shortFileName, String encoding, InputStream webXmlStream ) {
			this.fileName			= fileName;
			this.shortFileName		= shortFileName;
			this.encoding			= encoding;
			this.webXmlStream		= webXmlStream;
		} 
		private String getFileName() 				{return fileName;}
		private String getShortFileName()  			{return shortFileName;}
		private String getEncoding() 				{return encoding;}
		private InputStream getWebXmlStream() 		{return webXmlStream;}
	} 


 /**
  * Rethrowing from all three callbacks makes warnings and recoverable validation errors stop the
  * parse just like fatal errors.
  */
 private static class ErrorHandler implements org.xml.sax.ErrorHandler {

	public void warning( SAXParseException ex ) throws SAXException {
		// currently all errors are fatal:
		throw ex;
	}

	public void error( SAXParseException ex ) throws SAXException {
		// currently all errors are fatal:
		throw ex;
	}

	public void fatalError( SAXParseException ex ) throws SAXException {
		throw ex;
	}
 }


 /**
  * Serves the portlet 1.1 DTD from the classpath when either the public id matches or the system
  * id ends with the DTD file name. Every other external entity raises SAXException, so no entity
  * is fetched from a file or the network.
  */
 private static class PortletEntityResolver implements EntityResolver {
  public static final String publicDTD = "-//IBM//DTD Portlet Application 1.1//EN";
  public static final String resourceDTD = "/com/ibm/wps/portletUtil/deployment/portlet_1.1.dtd";
  public static final String resourceDTDName = "portlet_1.1.dtd";

  public InputSource resolveEntity( String publicId, String systemId ) throws SAXException {
   if( (publicId != null && publicId.equals( publicDTD ))
    || (systemId != null && systemId.endsWith( resourceDTDName )) ) {
			// If the DTD resource is absent from the classpath, parsing fails here instead of
			// falling back to the system id.
			InputStream in = getClass().getResourceAsStream( resourceDTD );
			if( in != null )
				return new InputSource( in );
			else
				throw new SAXException( "XML configuration DTD not found: " + resourceDTD );			
		}
		else
			throw new SAXException( "External entites are not permitted in XML configuration files" );
	}
 }


	/**
	 * Same scheme as PortletEntityResolver, but for the web-app 2.3 DTD, matched by
	 * WebXmlDataHandler.RES_PUBLIC_ID or by the system id's file name.
	 */
	private static class WebEntityResolver implements EntityResolver {
		public static final String publicDTD = WebXmlDataHandler.RES_PUBLIC_ID;
		public static final String resourceDTD = "/com/ibm/wps/portletUtil/deployment/web-app_2_3.dtd";
		public static final String resourceDTDName = "web-app_2_3.dtd";

		public InputSource resolveEntity( String publicId, String systemId ) throws SAXException {
			if( (publicId != null && publicId.equals( publicDTD ))
				|| (systemId != null && systemId.endsWith( resourceDTDName )) ) {
				InputStream in = getClass().getResourceAsStream( resourceDTD );
				if( in != null )
					return new InputSource( in );
				else
					throw new SAXException( "XML configuration DTD not found: " + resourceDTD );			}
				else
					throw new SAXException( "External entites are not permitted in XML configuration files" );
		}
	}
}
