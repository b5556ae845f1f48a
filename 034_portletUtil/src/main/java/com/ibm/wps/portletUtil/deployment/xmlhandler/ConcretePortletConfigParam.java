/*
 * A name and value parameter of a concrete portlet. All state and behaviour come from ParamObj,
 * and toString passes in its own class label for the output.
 */
package com.ibm.wps.portletUtil.deployment.xmlhandler;

/**
 * Portlet configuration parameters are defined with concrete portlets.
 */

public class ConcretePortletConfigParam extends ParamObj
{
	private static final String COPYRIGHT = "@copyright module";

	public ConcretePortletConfigParam()
	{
		super();
	}

  public ConcretePortletConfigParam(String name, String value)
  {
    super(name, value);
  }

  public String toString()
	{
		return super.toString("ConcretePortletConfigParam");

	}

}
