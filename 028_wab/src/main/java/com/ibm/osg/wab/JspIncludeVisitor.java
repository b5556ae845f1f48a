package com.ibm.osg.wab;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;

import org.apache.jasper.JspCompilationContext;
import org.apache.jasper.compiler.JspReader;
import org.apache.jasper.compiler.Mark;

/**
 * JspIncludeVisitor class makes a pass over jsp files in the directory tree 
 * to find the jsp files which are included with the "include file" directive. 
 * The resulting set of included jsp's is returned. 
 */

public class JspIncludeVisitor implements WebAppVisitor {

	private HashSet includedJsps = new HashSet();
	private JspCompilationContext context = new StubCompilationContext();
	private String encoding = "ISO-8859-1";
	private boolean errors = false;
		
	/**
	 * Always returns true, so the traversal continues even after a failure.
	 */
	public boolean visit(File jspFile) 
	{
		String filePath;
		
		try {
			// Canonical paths are stored so that JspVisitor can match them against its own
			// canonical paths.
			filePath = jspFile.getCanonicalPath(); 
		} catch (IOException e) {
			Message.print("wab.error.internalError", "JspIncludeVisitor getCanonicalPath:" + e);
			// continue with the remaining files
			return true;
		}
		
		if (filePath.endsWith(".jsp")) 
			scanIncludes(jspFile, filePath);
		
		return true;
	}

	private final static String XML_JSP_ROOT = "<jsp:root";
	private final static String JSP_DIRECTIVE = "<%@";
	private final static String JSP_INCLUDE = "include";
	private final static String XML_DIRECTIVE_INCLUDE = "<jsp:directive.include";
	
	private void  scanIncludes(File jspFile, String filePath)
	{
		try {
			FileReader reader = new FileReader(jspFile);
			JspReader jspRdr = new JspReader(context, filePath, encoding, reader) {}; 
			
			jspRdr.setSingleFile(true);
			Mark startMark = jspRdr.mark();
		
			// determine is this is a xml or std syntax file
			jspRdr.reset(startMark);
			// A "<jsp:root" anywhere in the file switches the scan to XML include directives.
			Mark xml = jspRdr.skipUntil(XML_JSP_ROOT);
			boolean stdSyntax = (xml == null);
			
			String startTag;
			if (stdSyntax)
				startTag = JSP_DIRECTIVE;
			else
				startTag = XML_DIRECTIVE_INCLUDE;
			
			
			jspRdr.reset(startMark);
			while (jspRdr.skipUntil(startTag) != null) {
				
				if (stdSyntax) {
					jspRdr.skipSpaces();
					// Other directives such as page or taglib are skipped.
					if (!jspRdr.matches(JSP_INCLUDE))
						continue;
					jspRdr.advance(JSP_INCLUDE.length());
				}
				
				jspRdr.skipSpaces();
				String jspfile = jspRdr.parseTagAttributes().getValue("file");
	
				// The file attribute is resolved against the including JSP's directory.
				File file = new File(jspFile.getParentFile(), jspfile);
				String filename = file.getCanonicalPath();
				includedJsps.add(filename);
			}
		} catch (Exception e) {
			// can ignore exception on this pass
		}
		
		
	}

	public HashSet getIncludedJsps() {
		return includedJsps;
	}
	
	public boolean hasErrors(){
		return errors;
	}

}
