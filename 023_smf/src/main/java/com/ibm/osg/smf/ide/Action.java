package com.ibm.osg.smf.ide;

/**
 * An action is an object that is used to process behaviour requests over
 * the SMF link. It returns a reply object.
 */
public interface Action {
	/**
	 * Runs the request described by the parameters node and reports its outcome as a reply.
	 */
	public ActionReply execute(Node parameters);
}
