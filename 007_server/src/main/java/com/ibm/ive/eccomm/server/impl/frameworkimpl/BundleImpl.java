package com.ibm.ive.eccomm.server.impl.frameworkimpl;

import com.ibm.ive.eccomm.server.database.DataConnection;
import com.ibm.ive.eccomm.server.framework.interfaces.Bundle;

/** This BundleImpl class extends the BundleInfoImpl class with the bundle data */

public class BundleImpl extends BundleInfoImpl implements Bundle, Cloneable 
{
	/**
	 * Null until setBundleData is called, whichever constructor is used.
	 */
	private byte[] bundleData	= null;

	/**
	 * Default constructor
	 *
	 */
	public BundleImpl()
	{
	}

	/**
	 * Constructor
	 *
	 */
	public BundleImpl(DataConnection connection)
	{
		super(connection);
	}

	/**
	 * Constructor
	 *
	 */
	public BundleImpl(String id) throws Exception
	{
		super(id);
	}

	/**
	 * Returns a clone of this Bundle object.
	 */
	public Object clone()
	{
		return (BundleImpl)super.clone();
	}
	
	/** @return the data part of this bundle */
	public byte[] getBundleData()
	{
		return bundleData;
	}

	/** Sets the data part of this bundle */
	public void setBundleData(byte[] data)
	{
		// The array is kept by reference, not copied, so later changes by the caller show through
		// getBundleData.
		bundleData	= data;
	}

}
