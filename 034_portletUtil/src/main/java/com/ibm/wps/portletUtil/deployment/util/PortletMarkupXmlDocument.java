/*
 * Models one markup entry with four mode flags that subclasses supply. toString renders the entry
 * as a markup element with one empty child tag per enabled mode, always in the order view, help,
 * edit, configure.
 */
package com.ibm.wps.portletUtil.deployment.util;

public abstract class PortletMarkupXmlDocument {

	private static final String COPYRIGHT = "@copyright module";

	abstract public String getName();
	abstract public void setName(String name);
	abstract public void setView(boolean view);
	abstract public void setHelp(boolean help);
	abstract public void setEdit(boolean edit);
	abstract public void setConfigure(boolean configure);
	abstract public boolean isView();
	abstract public boolean isEdit();
	abstract public boolean isHelp();
	abstract public boolean isConfigure();

	public String toString() {
		StringBuffer buf = new StringBuffer();
		// When no mode is set the result is an empty string, so the entry drops out of any
		// enclosing output rather than appearing as an empty element.
		if (isView() || isHelp() || isEdit() || isConfigure()) {
			buf.append("<markup name=\"" + getName() + "\">");
			if (isView()) 	{ buf.append("<view/>"); 	 }
			if (isHelp()) 	{ buf.append("<help/>"); 	 }
			if (isEdit()) 	{ buf.append("<edit/>"); 	 }
			if (isConfigure()) { buf.append("<configure/>"); }
			buf.append("</markup>");
		}
		return buf.toString();
	}

}
