package com.ibm.wps.portletUtil.deployment.xmlhandler;

/**
 * Manages the data for the element 'cache'
 */

public class CacheData implements IVerifiableData
{
	/**
	 * Both 'expires' and 'shared' are required, and a value rejected by its setter counts as
	 * missing when verify runs.
	 */
	private static final String COPYRIGHT = "@copyright module";

	private String _expires;
	private String _shared;

	private boolean _hasExpires;
	private boolean _hasShared;

	/**
	 * buffer for owning error messages
	 */
	private StringBuffer _msgBuffer;

	/**
	 * default constructor
	 */
	public CacheData()
	{
		_expires = null;
		_shared = null;
		_hasExpires = false;
		_hasShared = false;
		_msgBuffer = new StringBuffer("'cache' element status:\n");

	}

	/**
	 * Creates the cache data with the given expires and shared values
	 */
	public CacheData(String expires, String shared)
	{
		_expires = null;
		_shared = null;
		_hasExpires = false;
		_hasShared = false;
		_msgBuffer = new StringBuffer("'cache' element status:\n");

		// Invalid values leave the fields null and add a message instead of throwing.
		this.setExpires(expires);
		this.setShared(shared);

	}

	public String getExpires()
	{
		return _expires;
	}

	public String getShared()
	{
		return _shared;
	}

	public void setExpires(String expires)
	{
		try
		{
			// Only integer text passes: "60" and "-1" are accepted, while "60 ", "1.5" and null
			// are not. On failure the previous value is kept.
			Integer.parseInt(expires); // try to convert, for error
			// checking
			_expires = expires;
			_hasExpires = (_expires != null);
		}
		catch (Exception e)
		{
			_msgBuffer.append("  portlet.xml error: invalid value '" + expires + "' for element 'expires' specified.\n");
		}
	}

	public void setShared(String shared)
	{
		// The check ignores case and the value is stored as given, so "Yes" stays "Yes".
		if ("NO".equalsIgnoreCase(shared) || "YES".equalsIgnoreCase(shared))
		{

			_shared = shared;
			_hasShared = (_shared != null);
		}
		else
		{
			_msgBuffer.append("  portlet.xml error: invalid value '" + shared + "' for element 'shared' specified.\n");
		}
	}

	/**
	 * this method returns all error messages of collected during parsing of the
	 * xml deploy file as a string. Each message ends with a new line.
	 * 
	 * @return java.lang.String
	 */
	public String getErrorMsg()
	{

		return _msgBuffer.toString();

	}

	/**
	 * 
	 * verify this top level element.
	 * 
	 * @return true, if the returned data is valid, otherwise false
	 */
	public boolean verify()
	{
		// Messages are appended on every call because the buffer is never cleared, so verifying
		// twice repeats them.
		boolean check = (_hasExpires && _hasShared);

		if (_hasExpires == false)
			_msgBuffer.append("  portlet.xml error: no or erroneous element 'expires' specified.\n");

		if (_hasShared == false)
			_msgBuffer.append("  portlet.xml error: no or erroneous element 'shared' specified.\n");

		return check;

	}

	public String toString()
	{
		StringBuffer out = new StringBuffer(1024);
		out.append("      <cache>");
		if (_hasExpires)
			out.append("\n        <expires>" + _expires + "</expires>");
		if (_hasShared)
			out.append("\n        <shared>" + _shared + "</shared>");
		out.append("\n");
		out.append("      </cache>\n\n");

		return out.toString();
	}
}
