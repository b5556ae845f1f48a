package com.ibm.osg.smf.ide;

import com.ibm.pvc.picoxml.XmlParser;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * An ActionReply object is returned by an action once it has reported on its status.
 */
public class ActionReply {
	
	private int status;
	private String reason;
	private String data;
	
	/**
	 * The standard constructor for an ActionReply. Note that the data is OPTIONAL and may be
	 * set to null if no data is required for the action.
	 */
	public ActionReply(int status,String reason,String data) {
		this.status = status;
		this.reason = reason;
		this.data = data;
	}
	
	/**
	 * Constructs a reply which has set the status to NO_ERROR, and reason to NO_ERROR_TEXT
	 */
	public ActionReply(String data) {
		// A success reply carries status 0 and an empty reason string; the data may still be null.
		this(MessageConstants.NO_ERROR,MessageConstants.NO_ERROR_TEXT,data);
	}
	
	/**
	 * Sets the status to ERROR_EXCEPTION_OCCURRED, reason to ERROR_EXCEPTION_OCCURRED_TEXT,
	 * and generates some additional information including a stack trace and the message from
	 * the throwable object.
	 */
	public ActionReply(Throwable t) {
		// t must not be null, since its message is read here; a null message leaves MessageDetails
		// empty.
		this(MessageConstants.ERROR_EXCEPTION_OCCURRED,
		     MessageConstants.ERROR_EXCEPTION_OCCURRED_TEXT,
		     getExceptionString(t,t.getMessage()));
	}
	
	/**
	 * Sets the status to ERROR_EXCEPTION_OCCURRED, reason to ERROR_EXCEPTION_OCCURRED_TEXT,
	 * and generates some additional information including a stack trace and the supplied message.
	 */
	public ActionReply(Throwable t,String message) {
		this(MessageConstants.ERROR_EXCEPTION_OCCURRED,
		     MessageConstants.ERROR_EXCEPTION_OCCURRED_TEXT,
		     getExceptionString(t,message));
	}
	
	/**
	 * Both the message and the trace pass through stringToPcdata, so any markup characters in them
	 * cannot break the surrounding reply XML.
	 */
	private static String getExceptionString(Throwable t,String message) {
		StringBuffer buf = new StringBuffer();
		// Generate a stack trace
		StringWriter writer = new StringWriter();
		PrintWriter print = new PrintWriter(writer);
		
		// Generate the details of the exception
		buf.append("<Exception>");
		buf.append("<MessageDetails>");
		if(message!=null) {
			buf.append(XmlParser.stringToPcdata(message));
		}
		buf.append("</MessageDetails>");
		// Write out the stack trace
		buf.append("<Trace>");
		// The flush must come before writer.toString(), or buffered trace text could be left out.
		t.printStackTrace(print);
		print.flush();
		buf.append(XmlParser.stringToPcdata(writer.toString()));
		buf.append("</Trace>");
		buf.append("</Exception>");
		return buf.toString();
	}
	
	/**
	 * Returns the current status of the reply
	 */
	public int getStatus() {
		return status;
	}
	
	/**
	 * Returns the reason for the status
	 */
	public String getReason() {
		return reason;
	}
	
	/**
	 * Returns the data associated with the reply (if any)
	 */
	public String getData() {
		return data;
	}
	
	/**
	 * Data is an empty string rather than null. With no setters, one shared instance serves every
	 * caller.
	 */
	public static final ActionReply OK = new ActionReply("");
}
