/*
 * Loads one static message formatter, for the default locale, when the class initializes.
 */
package com.ibm.osg.smf.resman.console;

import com.ibm.pvc.msg.MessageFormat;

import java.util.Locale;

public class Msg {
	public static MessageFormat formatter;
	static {
		formatter = new MessageFormat("com.ibm.osg.smf.resman.console.nls.ExternalMessages", Locale.getDefault(),
				new MsgObject().getClass());
	}
}
