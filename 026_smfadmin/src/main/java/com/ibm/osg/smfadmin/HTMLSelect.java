/*
 * Builds the HTML for a select list: addOption appends each option's markup to a buffer, and
 * construct wraps whatever the buffer holds at that moment in SELECT tags, so options added after
 * construct are left out of its result.
 */
package com.ibm.osg.smfadmin;

public final class HTMLSelect
{
	StringBuffer inputBuffer;
	String name;
	boolean multiple;
	String size;

	HTMLSelect(String name, boolean multiple, String size)
	{
		this.name = name;
		this.multiple = multiple;
		this.size = size;
		this.inputBuffer = new StringBuffer();
	}

	public void addOption(String value, String text, boolean isSelected)
	{
		// A null value leaves out the value attribute, so a form submits the option's text
		// instead.
		inputBuffer.append(new StringBuffer().append("<OPTION")
				.append(isSelected ? " selected" : "")
				.append(value != null ? new StringBuffer().append(" value=\"")
			   .append(value)
			   .append("\"")
			   .toString()
			   : "")
			   .append(">")
			   .append(text)
			   .append("</OPTION>")
			   .toString());
	}

	public String construct()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(new StringBuffer().append("<SELECT size=\"")
			     .append(size)
			     .append("\"")
			     .append(multiple ? " multiple" : "")
			     .append(name != null ? new StringBuffer().append(" name=\"")
			   .append(name)
			   .append("\" id=\"")
               .append(name)
               .append("\">").toString()
			   : ">")
			   .toString());
		buffer.append(inputBuffer.toString());
		buffer.append("</SELECT>");
		return buffer.toString();
	}
}
