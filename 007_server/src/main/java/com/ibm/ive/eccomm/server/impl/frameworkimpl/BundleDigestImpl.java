package com.ibm.ive.eccomm.server.impl.frameworkimpl;

import com.ibm.ive.eccomm.server.framework.interfaces.BundleDigest;
import com.ibm.ive.eccomm.server.framework.interfaces.ServerException;

/** Bundle digest implementation class */

public class BundleDigestImpl implements BundleDigest {
	/**
	 * Null until setSignature is called. setContext leaves it unchanged.
	 */
	private String signature			= null;
	/**
	 * @return String the signature
	 */
	public String getSignature() {
		return signature;
	}

	/**
	 * @see com.ibm.ive.eccomm.server.framework.interfaces.BundleDigest#setContext(Object)
	 */
	public void setContext(Object context) throws ServerException
	{
		// Nothing is needed at this moment
	}

	/**
	 * @param string the signature
	 */
	public void setSignature(String string) {
		signature = string;
	}

}
