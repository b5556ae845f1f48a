package com.ibm.osg.smf.ide;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * This exception encapsulates a string containing the stack trace that was supplied
 * by a remote node in response to an exception that occurred on that node. This can
 * then be displayed within the VCM so that the user can determine what happened.
 */
public class RemoteException extends Exception {
	private String trace;
	
	public RemoteException(String message,String trace) {
		super(message);
		// Text received from the remote node; it replaces the local stack trace whenever this
		// exception is printed.
		this.trace = trace;
	}
	
	/**
	 * Prints out the stack trace when someone attempts to read the details.
	 */
	public synchronized void printStackTrace(PrintStream ps) {
		// Only the remote trace is printed; a null trace prints "null".
		ps.print(trace);
	}
	
	/**
	 * Prints out the stack trace when someone attempts to read the details.
	 */
	public synchronized void printStackTrace(PrintWriter pw) {
		pw.print(trace);
	}
}
