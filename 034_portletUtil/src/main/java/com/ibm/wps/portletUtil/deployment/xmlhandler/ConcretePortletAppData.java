package com.ibm.wps.portletUtil.deployment.xmlhandler;

import java.util.Vector;

/**
 * Manages the data for the portlet.xml element 'concrete-portlet-app'
 */

public class ConcretePortletAppData implements IVerifiableData
{
	/**
	 * Requires a name, a uid and at least one concrete portlet. Context parameters are optional,
	 * but each one present must verify.
	 */
	private static final String COPYRIGHT = "@copyright module";

	private String _name;
	private Vector _portlets;
	private Vector _contextParams;
	private String _uid;

	private boolean _hasName;
	private boolean _hasPortlets;
	private boolean _hasContextParams;
	private boolean _hasUid;

	/**
	 * buffer for owning error messages
	 */
	private StringBuffer _msgBuffer;

	/**
	 * Creates the data of a concrete portlet application with the given uid
	 */
	public ConcretePortletAppData(String uid)
	{
		_name = null;
		// Both vectors exist from construction on, so the size and lookup calls never see null.
		_portlets = new Vector(5, 5);
		_contextParams = new Vector(5, 5);
		_uid = null;
		_hasName = false;
		_hasPortlets = false;
		_hasContextParams = false;
		_hasUid = false;

		_msgBuffer = new StringBuffer("'concrete-portlet-app' element status:\n");

		// A null uid is accepted here and only reported by verify.
		setUid(uid);
	}

	/**
	 * Adds a context parameter to the current element
	 * 
	 * @see ConcretePortletAppContextParam
	 */
	public void addContextParam(ConcretePortletAppContextParam data)
	{
		_contextParams.add(data);
		_hasContextParams = (_contextParams.size() > 0);
	}

	/**
	 * Adds a portlet to the current portlet application
	 * 
	 * @see ConcretePortletData
	 */
	public void addPortlet(ConcretePortletData data)
	{
		_portlets.add(data);
		_hasPortlets = (_portlets.size() > 0);
	}

	/**
	 * Gets all context parameters of the current portlet application.
	 * 
	 * @see ConcretePortletAppContextParam
	 */
	public Vector getContextParams()
	{
		// Returns the live vector, not a copy. Entries added through it are counted, because
		// verify recomputes the flags from the vector sizes.
		return _contextParams;
	}

	/**
	 * Gets the name of the concrete portlet application
	 * 
	 * @return java.lang.String
	 */
	public String getName()
	{
		return _name;
	}

	/**
	 * Gets the number of all contained portlet definitions
	 * 
	 * @return int
	 */
	public int getNumPortlets()
	{
		return _portlets.size();
	}

	/**
	 * Gets the portlet relevant context parameters
	 * 
	 * @see ConcretePortletAppContextParam
	 */
	public ConcretePortletAppContextParam getPortletContextParam(String name)
	{
		int i;
		ConcretePortletAppContextParam data = null;

		// Linear scan using equals, so names are case-sensitive and the first matching entry stops
		// the loop.
		for (i = 0; i < _contextParams.size(); i++)
		{
			data = (ConcretePortletAppContextParam) _contextParams.elementAt(i);
			if (name.equals(data.getName()))
				break;
		}

		return (i < _contextParams.size()) ? data : null;
	}

	/**
	 * Returns the uid of the concrete portlet application
	 * 
	 * @return java.lang.String
	 */
	public String getUid()
	{
		return _uid;
	}

	/**
	 * Gets a portlet defined with the specified name or null if no portlet is
	 * available
	 * 
	 * @see ConcretePortletData
	 */
	public ConcretePortletData getPortletData(String name)
	{
		int i;
		ConcretePortletData data = null;

		for (i = 0; i < _portlets.size(); i++)
		{
			data = (ConcretePortletData) _portlets.elementAt(i);
			if (name.equals(data.getName()))
				break;
		}

		return (i < _portlets.size()) ? data : null;
	}

	/**
	 * Gets the vector of all supported individual concrete portlets
	 */
	public Vector getPortlets()
	{
		return _portlets;
	}

	/**
	 * Sets the name of the concrete portlet application
	 * 
	 */
	public void setName(String name)
	{
		_name = name;
		_hasName = (_name != null);
	}

	/**
	 * Sets the uid of the concrete portlet application.
	 * 
	 * @param uid
	 *            String
	 */
	public void setUid(String uid)
	{
		_uid = uid;
		_hasUid = (_uid != null);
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
	 * @return true, if the contained data is valid, otherwise false
	 */
	public boolean verify()
	{
		boolean isValid;

		// Recomputed here so that entries added directly through getPortlets or getContextParams
		// are seen.
		_hasPortlets = (_portlets.size() > 0);
		_hasContextParams = (_contextParams.size() > 0);

		isValid = (_hasName && _hasPortlets && _hasUid);

		if (_hasName == false)
			_msgBuffer.append("  portlet.xml error: no or erroneous element 'portlet-app-name' specified.\n");

		if (_hasUid == false)
			_msgBuffer.append("  portlet.xml error: no or erroneous attribute 'uid=\"...\"' for element 'portlet-app-name' specified.\n");

		if (_hasPortlets == false)
			_msgBuffer.append("  portlet.xml error: no or erroneous element 'concrete-portlet' specified.\n");

		// Every child is verified even after one fails, so all child messages are collected in
		// this buffer, after this element's own messages.
		if (_hasContextParams)
		{
			for (int i = 0; i < _contextParams.size(); i++)
			{
				if (((ConcretePortletAppContextParam) _contextParams.elementAt(i)).verify() == false)
				{
					_msgBuffer.append(((ConcretePortletAppContextParam) _contextParams.elementAt(i)).getErrorMsg());
					isValid = false;
				}
			}
		}

		if (_hasPortlets)
		{
			for (int i = 0; i < _portlets.size(); i++)
			{
				if (((ConcretePortletData) _portlets.elementAt(i)).verify() == false)
				{
					_msgBuffer.append(((ConcretePortletData) _portlets.elementAt(i)).getErrorMsg());
					isValid = false;
				}
			}

		}

		return isValid;

	}

	public String toString()
	{
		StringBuffer out = new StringBuffer(1024);
		out.append("  <ConcretePortletAppData>");
		out.append("\n    portlet-app-name: " + _name);
		out.append("\n\n");

		for (int i = 0; i < _contextParams.size(); i++)
			out.append(_contextParams.elementAt(i).toString());

		for (int i = 0; i < _portlets.size(); i++)
			out.append(_portlets.elementAt(i).toString());

		out.append("  </ConcretePortletAppData>\n\n");

		return out.toString();
	}
}
