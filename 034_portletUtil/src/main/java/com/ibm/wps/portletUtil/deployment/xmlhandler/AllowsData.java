/*
 * Stores six boolean window flags for a portlet definition. Each flag is false until its setter is
 * called, and toString renders them as an indented text block for a debug dump. It meets the
 * verify and getErrorMsg contract of its interface, but verify always returns true and no method
 * here appends to the message buffer.
 */
package com.ibm.wps.portletUtil.deployment.xmlhandler;

/**
 * Manages the data for the element 'allows' that is part of a portlet
 * definition
 */

public class AllowsData implements IVerifiableData
{
	private static final String COPYRIGHT = "@copyright module";

	private boolean _maximized;
	private boolean _minimized;
	private boolean _detached;
	private boolean _moving;
	private boolean _resizing;
	private boolean _closed;

	/**
	 * buffer for owning error messages
	 */
	private StringBuffer _msgBuffer;

	/**
	 * only default constructor
	 */
	public AllowsData()
	{
		_maximized = false;
		_minimized = false;
		_detached = false;
		_moving = false;
		_resizing = false;
		_closed = false;

		// Because nothing appends to this buffer, getErrorMsg returns just this header line.
		_msgBuffer = new StringBuffer("'allows' element status:\n");

	}

	public boolean allowsClosed()
	{
		return _closed;
	}

	public boolean allowsDetached()
	{
		return _detached;
	}

	public boolean allowsMaximized()
	{
		return _maximized;
	}

	public boolean allowsMinimized()
	{
		return _minimized;
	}

	public boolean allowsMoving()
	{
		return _moving;
	}

	public boolean allowsResizing()
	{
		return _resizing;
	}

	public void setClosed(boolean value)
	{
		_closed = value;
	}

	public void setDetached(boolean value)
	{
		_detached = value;
	}

	public void setMaximized(boolean value)
	{
		_maximized = value;
	}

	public void setMinimized(boolean value)
	{
		_minimized = value;
	}

	public void setMoving(boolean value)
	{
		_moving = value;
	}

	public void setResizing(boolean value)
	{
		_resizing = value;
	}

	public String getErrorMsg()
	{
		return _msgBuffer.toString();

	}

	public boolean verify()
	{

		return true; // only boolean flags initialized to false, no check required

	}

	public String toString()
	{
		// The 1024 is an initial capacity hint, and the buffer grows past it if the output is
		// longer.
		StringBuffer out = new StringBuffer(1024);
		out.append("      <allows>");
		out.append("\n        maximized:  " + _maximized);
		out.append("\n        minimized:  " + _minimized);
		out.append("\n        detched:    " + _detached);
		out.append("\n        moving:     " + _moving);
		out.append("\n        resizing:   " + _resizing);
		out.append("\n        closed:     " + _closed);
		out.append("\n");
		out.append("      </allows>\n\n");

		return out.toString();
	}

}
