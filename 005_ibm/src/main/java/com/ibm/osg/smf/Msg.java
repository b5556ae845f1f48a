package com.ibm.osg.smf;

import com.ibm.pvc.msg.MessageFormat;

/**
 * Shared formatter for framework messages, read from ExternalMessages.
 */
public class Msg {
	// Construct the message formatter
	public static MessageFormat formatter = new MessageFormat("com.ibm.osg.smf.ExternalMessages");
}
