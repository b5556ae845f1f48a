package com.ibm.osg.wab;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;

/**
 * JspVisitor class translates the jsp files to java and modifies the web.xml accordingly.  
 * This class will skip translating jsps which are included with the "include file" directive
 * because jasper will inline these jsps during the translate of the top level jsp. 
 */

public class JspVisitor implements WebAppVisitor
{
	/**
	 * Prefix for generated packages. Example: "/a/b/x.jsp" maps to "jsp.translate.a.b".
	 */
	private static String jspPackage = "jsp.translate";
	
	private String webAppRoot;
	private WebAppTranslation translator;
	private WebXml webxml;
	private HashSet includedJspSet;
	private boolean quitOnError;
	private boolean errors;

	private OutputStream nullOut = new NullOutputStream();
	
	
	JspVisitor (WebAppTranslation translator, WebXml webxml, String webAppRoot, HashSet includedJspSet, boolean quitOnError)
	{
		this.webAppRoot = webAppRoot;
		this.translator = translator;
		this.webxml = webxml;
		this.includedJspSet = includedJspSet;
		this.quitOnError = quitOnError;
		errors = false;
	}
	
	public boolean visit(File jspFile) 
	{
		String filePath;
		
		try
		{
			filePath = jspFile.getCanonicalPath(); 
		}
		catch (IOException e)
		{
			Message.print("wab.error.internalError", "JspVisitor getCanonicalPath");
			// Returning false stops the traversal only when quitOnError is set.
			return !quitOnError;
		}
		if (filePath.endsWith(".jsp")) {	
	
			// Included JSPs are still translated, with output discarded, but their failures are
			// not counted as errors.
			boolean skipCompile = includedJspSet.contains(filePath);
			
		    // Assumes webAppRoot is a canonical prefix of filePath. The remainder keeps its
		    // leading separator.
		    String servletPath = filePath.substring(webAppRoot.length());
			
			// change system specific separator to a '/'
			String jspName = servletPath.replace(File.separatorChar, '/');
			Message.print("wab.info.jspTranslate", jspName);
				
			// determine the jsp package name from the servlet path in the web.xml file
			
			String jspFileName = jspFile.getName();
			String servletName = jspName;   
			String jspPkgName = servletName.replace('/', '.');  // convert to dot notation 
			// Example: "/a/b/x.jsp" minus "x.jsp" leaves "/a/b/", which becomes ".a.b." and then
			// "jsp.translate.a.b.".
			int currentDir = servletName.length() - jspFileName.length();
			jspPkgName = jspPkgName.substring(0, currentDir); // get rid of trailing filename
			jspPkgName = jspPackage+jspPkgName; // add a package prefix to this package
			// For a JSP at the web app root this turns "jsp.translate." into "jsp.translate".
			if (jspPkgName.endsWith("."))
				jspPkgName  = jspPkgName.substring(0, jspPkgName.length()-1); // remove trailing .
			
				
			translator.setPackage(jspPackage);
			translator.setOutputStream(skipCompile ? nullOut : System.out);
			
			if (!translator.jspTranslate(filePath))
			{
				if (skipCompile)
				{
					// this jsp would have been inlined in the parent jsp
					Message.print("wab.info.skipInclude");
					return true;
				}
				else
				{
					// record the jsp translation failure
					errors = true;
				}
								
				return !quitOnError;
				
			}
			
			// the jsp class name is mangled by jasper 
			String mangledPkgName = translator.getMangledPackageName(jspPkgName);
			// Strips the 4-character ".jsp" suffix before class name mangling.
			String jspClassName = translator.getJspClassName(jspFileName.substring(0, jspFileName.length()-4));
			
			// create the fully qualified servlet class name that will be returned by getServletClass
			String servletClassName = mangledPkgName + "."+ jspClassName;

			if (!webxml.mapJspToServlet(servletName, servletClassName))
			{
				// record the servlet mapping failure
				errors = true;
				return !quitOnError;
			}
		}
		
		return true;
	}

	public boolean hasErrors()
	{
		return errors;
	}
}
