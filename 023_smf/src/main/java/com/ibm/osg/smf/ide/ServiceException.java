package com.ibm.osg.smf.ide;

/**
 * The ServiceException is thrown to indicate that something happened to the
 * remote service object.
 */
public class ServiceException extends Exception {
	/**
	 * The message text is the only detail carried; no cause is attached.
	 */
	public ServiceException(String s) {
		super(s);
	}
}
