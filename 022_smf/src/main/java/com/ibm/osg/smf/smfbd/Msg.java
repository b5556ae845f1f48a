package com.ibm.osg.smf.smfbd;

import com.ibm.pvc.msg.MessageFormat;

import java.util.Locale;

/**
 * Proxy class for MessageFormat allowing for easy access of messages for users
 * of smfbd.
 */
public class Msg {
    public static MessageFormat formatter = new MessageFormat("com.ibm.osg.smf.smfbd.nls.ExternalMessages", //$NON-NLS-1$
			Locale.getDefault(), new MsgObject().getClass());
}
