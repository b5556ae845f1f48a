package com.ibm.wps.portletUtil.deployment.xmlhandler;

/**
 * Servlet context parameters are defined with the concrete portlet application.
 */

public class ConcretePortletAppContextParam extends ParamObj
{
	/**
	 * Adds no state of its own. Name, value and verification come from ParamObj; only the label
	 * passed to toString differs.
	 */
	private static final String COPYRIGHT = "@copyright module";

	public ConcretePortletAppContextParam()
	{
		super();
	}

	public String toString()
	{
		return super.toString("ConcretePortletAppContextParam");
	}

  public ConcretePortletAppContextParam(String name, String value)
  {
    super(name, value);
  }

}
