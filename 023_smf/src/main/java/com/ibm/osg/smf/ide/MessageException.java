package com.ibm.osg.smf.ide;

/**
 * The MessageException is thrown by a MessageServer in response
 * to an error or an unexpected message.
 */
public class MessageException extends Exception {
	/**
	 * The message text is the only detail carried; no cause is attached.
	 */
	public MessageException(String s) {
		super(s);
	}
}
