package com.ibm.osg.fileadmin;

import com.ibm.pvc.msg.MessageFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Web-based administration of the local filesystem.
 *
 */
public class FileAdmin extends HttpServlet {

    private String encoding = null;

    // a directory entry, complete with HTML links to display
    // in a table...
    private class TableEntry {
	File file;
	String alias;
	String name;

	TableEntry() {
	}

	// sets the file, and a "pretty" name (alias) which is the
	// same as the file name.
	void setFile(File file) {
	    setFile( file, file.getName() );
	}
	
	// sets the file, and a "pretty" name (alias)...
	void setFile(File file, String alias) {
	    this.file = file;
	    this.alias = alias;
	    this.name = file.getPath().replace('\\','/');
	}
	
	// dumps this directory entry to the response so browsers
	// can view it...
	void toResponse(HttpServletRequest req, PrintWriter out) {
	    out.print("<td><A href=\"");
	    out.print(i18nConvert(req.getServletPath()));
	    out.print(escapeHtml(name));
	    out.print("\">");
	    out.print(escapeHtml(alias));
	    if (file.isDirectory()) {
		out.print("/");
	    }
	    out.print("</a></td>");
	    
	    MessageFormat mf = com.ibm.osg.fileadmin.Msg.getMessageFormat(req, this);
	    if (file.isDirectory())
	    {
		out.print("<td>"+mf.getString("FileAdmin.Dir_1")+"</td>");
	    } else {
		out.print("<td>"+mf.getString("FileAdmin.File_1")+"</td>");
	    }
	    out.print("<td>");		
	    out.print(file.length());
	    out.print("</td>");
	    out.print("<td><form method=POST action=\"");
	    out.print(i18nConvert(req.getRequestURI()));
	    out.print("\"><input type=\"submit\" name=\"action\" value=\""+mf.getString("FileAdmin.Delete_1")+"\">"
		+"<input type=\"hidden\" name=\"filename\" value=\"");
	    out.print(escapeHtml(name));
	    out.println("\"></form></td><tr>");    

	}

    }

    private void doCreateDirectory(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException
    {
	String arg = i18nConvert(req.getParameter("identity"));
	if (arg != null) {
	    StringBuffer name = new StringBuffer();
	    String info = i18nConvert(req.getPathInfo());
	    if (info != null) {
		name.append(info);
	    }
	    name.append("/").append(arg);

	    File f = new File(name.toString().replace('/', File.separatorChar));
	    com.ibm.pvc.msg.MessageFormat mf = com.ibm.osg.fileadmin.Msg.getMessageFormat(req, this);
	    if (!f.mkdir()) {
		String NotificationString = mf.getString("FAILURE__unsuccessful_mkdir_of__14",arg);
		doRefresh(req, res, NotificationString);
	    } else {
		String NotificationString =  mf.getString("Successful_mkdir____15") + name.toString() ;
		doRefresh(req, res, NotificationString);
	    }
	}
    }

    private void doDeleteFile(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException
    {
	String arg = i18nConvert(req.getParameter("filename"));

	com.ibm.pvc.msg.MessageFormat mf = com.ibm.osg.fileadmin.Msg.getMessageFormat(req, this);
	if (arg != null) {
	    File f = new File(arg.replace('/', File.separatorChar));
	    String NotificationString;

	    if (f.exists()) {
		if (!f.delete()) {
		    NotificationString = mf.getString("FAILURE__deletion_of__18",arg);
		} else {
		    NotificationString = mf.getString("Successful_deletion_of__17",arg); 
		}
	    } else {
		NotificationString = mf.getString("WARNING_file_not_found___20",arg);
	    }

	    doRefresh(req,res,NotificationString);
	}
    }

    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp)
    	throws ServletException, IOException 
    {
	encoding = req.getCharacterEncoding();
	resp.setContentType("text/html;charset=utf-8");
	try {
	    try {
		AccessController.doPrivileged
		(
		    new PrivilegedExceptionAction()
		    {
			public Object run()
			    throws Exception
			{
			    String path = i18nConvert(req.getPathInfo());
			    if(path == null)
			    {
				path = "/";
			    }

			    String separatorPath = path.replace('/', File.separatorChar);
			    File fname = new File(separatorPath);

			    com.ibm.pvc.msg.MessageFormat mf = com.ibm.osg.fileadmin.Msg.getMessageFormat(req, this);
			    if(!fname.exists())
			    {
				resp.sendError(404, mf.getString("File_Not_Found_!_24"));
				return null;
			    }
			    try
			    {
				if(fname.isDirectory())
				{
				    handleDir(req, resp, fname);
				} else
				{
				    handleFile(req, resp, fname);
				}
			    }
			    catch(Throwable e)
			    {
				PrintWriter os = resp.getWriter();
				os.print("<p><b>"+mf.getString("Exception_while_processing_request_25")+"</b><p><pre> ");
				e.printStackTrace(os);
				os.print("</pre>");
			    }

			    return null;
			}

		    }

		);
	    }
	    catch(PrivilegedActionException e)
	    {
		throw e.getException();
	    }
	}
	catch(IOException e)
	{
	    throw e;
	}
	catch(ServletException e)
	{
	    throw e;
	}
	catch(Exception e)
	{
	    e.printStackTrace();
	}

    }

    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp)
	throws ServletException, IOException 
    {
	encoding = req.getCharacterEncoding();
	resp.setContentType("text/html;charset=utf-8");
	try {
	    try {
		AccessController.doPrivileged
		    (
			new PrivilegedExceptionAction()
			{
			    public Object run()
				throws Exception
			    {
	    
				String ct = req.getContentType();
				if ((ct!=null) && ct.toLowerCase().startsWith("multipart/form-data"))
				{
				    doUpload(req,resp);
				} else {
	    
				    String arg = i18nConvert(req.getParameter("action"));
				
				    com.ibm.pvc.msg.MessageFormat mf = com.ibm.osg.fileadmin.Msg.getMessageFormat(req, this);
				    if(mf.getString("FileAdmin.Create_Directory_1").equals(arg)) {
					doCreateDirectory(req,resp);
				    }
	    
				    if(mf.getString("FileAdmin.Delete_1").equals(arg)) {
					doDeleteFile(req,resp);
				    }
				}
		
				return null;
			    }
	    
			}

		    );
	    }
	    catch(PrivilegedActionException e)
	    {
		throw e.getException();
	    }
	}
	catch(IOException e)
	{
	    throw e;
	}
	catch(ServletException e)
	{
	    throw e;
	}
	catch(Exception e)
	{
	    e.printStackTrace();
	}

    }

    private void doRefresh(HttpServletRequest req, HttpServletResponse res, String msg)
	throws ServletException, IOException 
    {
	StringBuffer refresh = new StringBuffer(req.getScheme());
	refresh.append(":");

	String msg_e = URLEncoder.encode(msg);

	refresh.append(i18nConvert("//"+req.getServerName()+":"+req.getServerPort()+req.getRequestURI()))
	    .append("?status=")
	    .append(msg_e);

	System.out.println("b port="+req.getServerPort());
	refresh.insert(0,"0; URL=");
	res.setHeader("Refresh", refresh.toString());
	PrintWriter out = res.getWriter();
	out.println("");
	out.flush();
	System.out.println("a port="+req.getServerPort());
	System.out.println("refresh = "+refresh.toString());
    }

    private void doUpload(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException 
    {
	FileOutputStream fos = null;
	String fileName = null;
	ServletInputStream input = null;

	// if no stuff is in the input stream, ignore this request...
	if (req.getContentLength() == 0) {
	    return;
	}

	// figure out the boundary between multi-part uploads...
	String boundary = req.getContentType();
	if (boundary!=null && boundary.startsWith("multipart/form-data")) {
	    int index = boundary.indexOf("boundary=");
	    boundary = boundary.substring(index+"boundary=".length());
	    boundary = "--"+boundary;
	}

	com.ibm.pvc.msg.MessageFormat mf = com.ibm.osg.fileadmin.Msg.getMessageFormat(req, this);
	
	if (boundary==null) {
	    System.out.println(mf.getString("No_boundary_string_found_!_44"));
	    return;
	}

	int num = 0;
	byte bytes[] = new byte[1024];
	
	input = req.getInputStream();
	    
	// the stream is read by hand: the first line should be the boundary,
	// the next lines are header data (which contains the file name),
	// followed by a blank line, and then the actual data itself.
	    
	// first we compare the input to see if it contains the boundary..
	boolean errors = readBoundary(input,bytes,boundary);

	// now we find the filename, which leaves the stream at the start of the file data...
	if (errors) {
	    fileName = parseUploadFileName(input, bytes);
	}

	    
	// now, write the uploaded file into the current directory...
	if ((fileName==null) || "".equals(fileName)) {
	    System.out.println(mf.getString("No_filename_found_!_46"));
	    doRefresh(req,res,mf.getString("No_filename_found_!_46"));
	    return;
	}
	    
	String pathInfo = i18nConvert(req.getPathInfo());
	String uploadedFile;
	if (pathInfo!=null) {
	    uploadedFile = new StringBuffer(pathInfo).append('/').append( fileName ).toString();
	} else {
	    uploadedFile = new StringBuffer().append('/').append( fileName ).toString();
	}
	    
	try {

	    // just open the file and write all the data up to the closing boundary...
	    fos = new FileOutputStream( uploadedFile );
	    int last = 0;
	    int bytesread = 0;
	    while ((bytesread = input.readLine(bytes,0,bytes.length)) > 0
		   && (bytesread <= 2 || bytes[0] != '-' || bytes[1] != '-'
		       || !(new String(bytes)).startsWith(boundary))) {
		    
		// a trailing cr/lf of each line is held back and only written once
		// the next line turns out to be data, so the line break preceding
		// the boundary does not end up in the file.

		try {
		    // write the cr/lf held back from the previous line
		    if (last==1) {
			last=0;
			fos.write('\r');
			fos.write('\n');
		    }
			
		    // now, check last two bytes to see if they are cr/lf.  if so, keep that
		    // knowledge for the next go around...

		    if (bytesread >= 2) {
			if ((bytes[bytesread-2]=='\r') && (bytes[bytesread-1]=='\n')) {
			    bytesread-=2;
			    last = 1;
			}
		    }

		    fos.write( bytes, 0, bytesread );
		}
		catch(IOException ioe) {
		    fos.close();
		    input.close();
		    new File(uploadedFile).delete();
		    System.out.println(mf.getString("Failed_to_upload_file___48")+uploadedFile);
			
		    return;
		}
	    }
		
	    fos.flush();
	    fos.close();
		
	    String notification = mf.getString("Upload_successful_for_file___49")+uploadedFile;
	    doRefresh(req, res, notification );
	}
	catch(Exception e) {
	    e.printStackTrace();
	}

    }

    // escapes text for inclusion in HTML
    private static String escapeHtml(String text)
    {
	StringBuffer out = new StringBuffer(text.length());
	for (int i=0;i<text.length();i++) {
	    char c = text.charAt(i);
	    switch (c) {
	    case '<': out.append("&lt;"); break;
	    case '>': out.append("&gt;"); break;
	    case '&': out.append("&amp;"); break;
	    case '"': out.append("&quot;"); break;
	    default: out.append(c);
	    }
	}
	return out.toString();
    }

    private void handleDir(HttpServletRequest req, HttpServletResponse res, File f)
	throws IOException 
    {
	PrintWriter os = res.getWriter();

	// dump html to client
	com.ibm.pvc.msg.MessageFormat mf = com.ibm.osg.fileadmin.Msg.getMessageFormat(req, this);
	os.println("<html><head><title>"+mf.getString("FileAdmin.ApplicationName_1")+"</title></head>");
	os.println("<body BGCOLOR=\"WHITE\" TEXT=\"BLACK\" LINK=\"GREEN\" VLINK=\"BLACK\">");
	os.println("<img src=\"/fileadmin_/images/banner.gif\" alt=\"Pervasive Computing\" width=612 height=50>");

	os.println("<h1>"+mf.getString("FileAdmin.ServiceName_1")+"</h1>");

	// 2nd dump last filesystem status notification...
	String status = req.getParameter("status");
	if (status!=null) {
	    status = escapeHtml(URLDecoder.decode(status));
	    os.print("<p>"+mf.getString("FileAdmin.Status_1", status));
	}

        // 3rd, dump directory listing..
	os.print("<h3>"+mf.getString("FileAdmin.Directory_1", escapeHtml(f.toString().replace('\\','/')))+"</h3>");

	os.println("<p> <table border=1><th>"+mf.getString("FileAdmin.Name_1")+"</th><th>"+mf.getString("FileAdmin.Type_1")
	    +"</th><th>"+mf.getString("FileAdmin.Size_1")+"</th><th>"+mf.getString("FileAdmin.Actions_1")+"</th><tr>");
	
	TableEntry e = new TableEntry();
	StringBuffer name = new StringBuffer( f.getPath() );
	
	if (f.getParent()!=null) {
	    e.setFile( new File( f.getParent() ), " ..");
	    e.toResponse( req, os );
	    name.append( File.separatorChar );
	}
	
	int len = name.length();
	String contents[] = f.list();
	for (int i=0;contents!=null && i<contents.length;i++) {
	    name.append( contents[i] );
	    e.setFile( new File( name.toString() ) );
	    e.toResponse( req, os );
	    name.setLength( len );
	}
	
	os.println("</table>");
	// add button to upload new file
	// add button to create subdir
	os.print("<form METHOD=POST ACTION=\""+ i18nConvert(req.getServletPath()));
	if (req.getPathInfo()!=null) {
	    os.print(escapeHtml(i18nConvert(req.getPathInfo())));
	}
	os.println("\" ENCTYPE=\"multipart/form-data\">");
	os.println("<label for=\"uploadfile\">"+mf.getString("FileAdmin.Upload_File_1")+":</label><br>");
	os.println("<input type=\"submit\" value=\""+mf.getString("FileAdmin.Upload_1")+"\">"
	    +" <input id=\"uploadfile\" TYPE=\"file\" name=\"file\"></FORM>");
	
	os.print("<form method=POST action=\"");
	os.print(i18nConvert(req.getRequestURI()));
	os.print("\"><label for=\"createdir\">"+mf.getString("FileAdmin.Create_Directory_1")+":</label><br>"
	    +"<input type=\"submit\" name=\"action\" value=\""+mf.getString("FileAdmin.Create_Directory_1")+"\">"
	    +" <input id=\"createdir\" name=\"identity\" type=\"text\" size=\"50\"></form>");
	    
	
	os.print("<P><A href=\"/fileadmin/\">"+mf.getString("FileAdmin.Main_Page_1")+"</a><HR>(C) 1999, IBM</body></html>");
    }

    private void handleFile(HttpServletRequest req, HttpServletResponse res, File f)
        throws IOException {
	
        OutputStream        os = null;
        FileInputStream     fs = null;
        String              mimeType;

        mimeType = getServletContext().getMimeType( f.toString() );
        if(mimeType == null) {
	    mimeType = "application/octet-stream";
        }
        res.setContentType(mimeType);
	
        try {
	    os = res.getOutputStream();
	    fs = new FileInputStream(f);
	    byte b[] = new byte[4096];
	    int  bytesread;
	    // read 4K at a time into buffer, send to client
	    // loop while EOF is not reached.
	    while ((bytesread = fs.read(b)) != -1) { 
		os.write(b,0,bytesread);
	    }
        } catch (Exception e) {
	    // just eat the exception
        } finally
	{
	        if (fs != null) {
		    fs.close();
		}
        }
    }
    
    private String parseUploadFileName(ServletInputStream input, byte bytes[])
    {
	String fileName = null;

	try {
	    if (input.readLine(bytes,0,bytes.length)>0) {
		// this string should contain header stuff, with correct info.
		String s = new String( bytes, "utf-8" );
		if (s.toUpperCase().startsWith("CONTENT-DISPOSITION:")) {
		    int index = s.indexOf("filename=");
		    if (index > 0) {
			s=s.substring(index+"filename=".length());
			
			index = s.indexOf('\"');
			if (index>-1) {
			    index++;
			    int end = s.indexOf('\"',index);
			    if (end > -1) {
				// check for a possible path descrip of the file name
				// if one exists, strip it...
				int ix = s.lastIndexOf('/',end);
				if (ix==-1) {ix = s.lastIndexOf('\\',end);}
				if (ix!=-1) {index=ix+1;}
				
				// finally!  we have it...
				fileName = s.substring(index,end);

				// one more... toss the 2nd line (content type) away...
				input.readLine(bytes,0,bytes.length);
				s = new String(bytes);
				if (s.toUpperCase().startsWith("CONTENT-TYPE")) {
				    input.readLine(bytes,0,bytes.length);
				}
			    }
			}
		    }
		}
		if (fileName==null) {
		    System.out.println(Msg.formatter.getString("FileAdmin.Bad_Filename_1",s));
		}
	    }
	} catch(Exception e) {
	    e.printStackTrace();
	   return null;
	}
	
	return fileName;
    }

    private boolean readBoundary(ServletInputStream input, byte bytes[], String boundary)
    {
	boolean errors = false;
	try {
	    // read in the first line of the read stream, compare the boundary
	    // sent to the one from the header data.  they must match.
	    if (input.readLine(bytes,0,bytes.length)>0) {
		errors = (new String(bytes).startsWith(boundary));
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	    errors = false;
	}
	return errors;
    }

    private String i18nConvert(String convert)
    {
	if (encoding==null || encoding.equals("null") || encoding.equals("*")) {
	    encoding="ISO-8859-1";
	}

	if (convert!=null)
	{
	    try {
		convert = new String(convert.getBytes(encoding), "UTF-8");
	    } catch(UnsupportedEncodingException uee)
	    {
		uee.printStackTrace();
	    }
	}
	return convert;

    }
}
