/*
 * Serves the order-confirmation page: it writes the HTML head, finds or creates a PizzaBean stored
 * in request scope under PizzaPricing, copies request parameters into it, then prints the order
 * summary and the total price. The bean therefore lives for one request and is filled before any
 * of its derived getters run. Any Throwable clears the buffered output and is passed to the page
 * context's exception handling, and the page context is released in every case.
 */
package jsp.translate;

import com.ibm.osg.sample.pizza.Msg;
import com.ibm.osg.sample.pizza.PizzaBean;
import com.ibm.osg.webapp.jsp.BaseHttpJspPage;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

public class PizzaPricing$jsp extends BaseHttpJspPage
{

	/**
	 * Static, so the init hook runs once per class; it is tested again inside the lock so two
	 * first requests cannot both run it.
	 */
	private static boolean _jspx_inited = false;

	public final void _jspx_init()throws JspException {		
	}

	/**
	 * Returns null for null input and replaces the five HTML-special characters with entities, so
	 * a<b becomes a&lt;b.
	 */
	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

  public void _jspService(HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException
  {
	
	// optimized variable declarations
	JspFactory _jspx_factory = null;
	PageContext pageContext = null;
	Object page = null;
	Object application = null;
	Object config = null;
	JspWriter out = null;
	PizzaPricing$jsp __page = this;
	Object session = null;
	
	try {    
    
        if (!_jspx_inited) {
            synchronized(this) {
                if (!_jspx_inited) {
                    _jspx_init();
                    _jspx_inited = true;
                }
            }
        }			
	    _jspx_factory = JspFactory.getDefaultFactory();
		// Set before the writer is obtained so the ISO-8859-1 charset applies to everything
		// written.
		response.setContentType( "text/html;charset=ISO-8859-1");
	    // The arguments ask for no error page, a session, an 8192-byte buffer and autoflush; the
	    // buffer is what lets the catch block clear partial output.
	    pageContext = _jspx_factory.getPageContext(this, request, response, "", true, 8192, true);
	    application = pageContext.getServletContext();
	    config = pageContext.getServletConfig();
	    session = pageContext.getSession();
	    out = pageContext.getOut();
		
        
		out.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\n\n<!-- \n .COPYRIGHT:                                                                \n    Licensed Material - Program-Property of IBM                             \n    (C) Copyright IBM Corp. 1999, 2003 - All Rights Reserved                \n-->\n\n<HTML>\n<HEAD>\n\n");
		out.write("\n\n<META http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\">\n<META name=\"GENERATOR\" content=\"IBM WebSphere Studio\">\n<META http-equiv=\"Content-Style-Type\" content=\"text/css\">\n<LINK href=\"theme/Master.css\" rel=\"stylesheet\" type=\"text/css\">\n<TITLE>");
		out.print(Msg.getString("PizzaPricing.Pizza_Price_1"));
		out.write("</TITLE>\n</HEAD>\n<BODY>\n<H2 align=\"center\">");
		out.print(Msg.getString("PizzaPricing.Order_Complete_1"));
		out.write("</H2>\n\n<P align=\"center\">\n\t<IMG border=\"0\" src=\"images/pizza.png\" alt=\"");
		out.print(Msg.getString("PizzaPricing.Picture_of_a_Pizza_1"));
		out.write("\" width=\"217\" height=\"175\">\n</P>\n\n");

	Object __jsptag_bean = null;
	boolean __jsptag_newbean = false;


    // Holding the request lock makes the lookup and the store act as one step, so concurrent code
    // sharing this request gets a single bean.
    synchronized (request) {
		__jsptag_bean = (PizzaBean) pageContext.getAttribute("PizzaPricing", PageContext.REQUEST_SCOPE);
		if (__jsptag_bean == null) {
			__jsptag_newbean=true;
			try{
			// A missing class is rethrown as InstantiationException and any other failure as
			// ServletException; both reach the outer catch.
			__jsptag_bean = (PizzaBean) Class.forName("com.ibm.osg.sample.pizza.PizzaBean").newInstance();
			} catch (java.lang.ClassNotFoundException e) {
			  throw new java.lang.InstantiationException(e.getMessage());
			} catch (Exception e) {
            throw new ServletException (" Cannot create bean of class " +
                    "com.ibm.osg.sample.pizza.PizzaBean",e);
          }
		
		// Later lookups under PizzaPricing in the same request reuse this bean.
		pageContext.setAttribute("PizzaPricing", __jsptag_bean, PageContext.REQUEST_SCOPE);
		}
	}
	if (__jsptag_newbean) {  
		out.write("\n");
	}
	
  out.write("</P>\n\t\n");

	// This checkbox rule is used for every topping: on or true in any case sets the flag, any
	// other non-empty value clears it, and an absent or empty parameter leaves the flag as it is.
	String value = request.getParameter("peppers");
	if (value != null && !value.equals("")){
		if (value.equalsIgnoreCase("on") ||	value.equalsIgnoreCase("true")){
			value = "true";
		} else {
			value = "false";
		}
		((PizzaBean)__jsptag_bean).setPeppers(Boolean.valueOf(value).booleanValue());
	}

	value = request.getParameter("selectedToppings");
	if (value != null && !value.equals("")){
	}

	value = request.getParameter("ham");
	if (value != null && !value.equals("")){
		if (value.equalsIgnoreCase("on") ||	value.equalsIgnoreCase("true")){
			value = "true";
		} else {
			value = "false";
		}
		((PizzaBean)__jsptag_bean).setHam(Boolean.valueOf(value).booleanValue());
	}

	value = request.getParameter("pepperoni");
	if (value != null && !value.equals("")){
		if (value.equalsIgnoreCase("on") ||	value.equalsIgnoreCase("true")){
			value = "true";
		} else {
			value = "false";
		}
		((PizzaBean)__jsptag_bean).setPepperoni(Boolean.valueOf(value).booleanValue());
	}

	value = request.getParameter("class");
	if (value != null && !value.equals("")){
	}

	// Stored unchanged; getTotalPrice only prices it when it equals one of the small, medium or
	// large texts.
	value = request.getParameter("selectedSize");
	if (value != null && !value.equals("")){
		((PizzaBean)__jsptag_bean).setSelectedSize(value);
	}

	value = request.getParameter("sausage");
	if (value != null && !value.equals("")){
		if (value.equalsIgnoreCase("on") ||	value.equalsIgnoreCase("true")){
			value = "true";
		} else {
			value = "false";
		}
		((PizzaBean)__jsptag_bean).setSausage(Boolean.valueOf(value).booleanValue());
	}

	value = request.getParameter("olives");
	if (value != null && !value.equals("")){
		if (value.equalsIgnoreCase("on") ||	value.equalsIgnoreCase("true")){
			value = "true";
		} else {
			value = "false";
		}
		((PizzaBean)__jsptag_bean).setOlives(Boolean.valueOf(value).booleanValue());
	}

	value = request.getParameter("selectedStyle");
	if (value != null && !value.equals("")){
		((PizzaBean)__jsptag_bean).setSelectedStyle(value);
	}

	value = request.getParameter("mushrooms");
	if (value != null && !value.equals("")){
		if (value.equalsIgnoreCase("on") ||	value.equalsIgnoreCase("true")){
			value = "true";
		} else {
			value = "false";
		}
		((PizzaBean)__jsptag_bean).setMushrooms(Boolean.valueOf(value).booleanValue());
	}

	value = request.getParameter("totalPrice");
	if (value != null && !value.equals("")){
	}

	value = request.getParameter("anchovies");
	if (value != null && !value.equals("")){
		if (value.equalsIgnoreCase("on") ||	value.equalsIgnoreCase("true")){
			value = "true";
		} else {
			value = "false";
		}
		((PizzaBean)__jsptag_bean).setAnchovies(Boolean.valueOf(value).booleanValue());
	}

	value = request.getParameter("onions");
	if (value != null && !value.equals("")){
		if (value.equalsIgnoreCase("on") ||	value.equalsIgnoreCase("true")){
			value = "true";
		} else {
			value = "false";
		}
		((PizzaBean)__jsptag_bean).setOnions(Boolean.valueOf(value).booleanValue());
	}
	
  out.write("\n\n<BR>\n\n");

  // The stored size and style are used as Msg keys, and the looked-up text is escaped before it is
  // placed in HTML.
  String sizeVal = escapeHtml(Msg.getString(((PizzaBean)__jsptag_bean).getSelectedSize()));

  String styleVal = escapeHtml(Msg.getString(((PizzaBean)__jsptag_bean).getSelectedStyle()));

  // The topping phrase is itself passed to Msg.getString as a key.
  String toppingsVal = Msg.getString(((PizzaBean)__jsptag_bean).getSelectedToppings());

  // Computed now, after every parameter has been applied, so it reflects this request's
  // selections.
  String priceVal = ((PizzaBean)__jsptag_bean).getTotalPrice();

  out.write("\n\n<DIV align=\"center\">");
  // The three values are handed to the Order_Summary_1 message as an argument array.
  out.print(Msg.getString("PizzaPricing.Order_Summary_1", new String[]{sizeVal,styleVal,toppingsVal}));
  out.write("<BR>\n\t");
  out.print(Msg.getString("PizzaPricing.Total_Price_Due_1", priceVal));
  // The link points back to the relative Pizza URL to start a new order.
  out.write("<BR>\n\t<a href=\"Pizza\">");
  out.print(Msg.getString("PizzaPricing.Click_here_to_order_another_pizza_1"));
  out.write("</a>\n</DIV>\n\n</P>\n</BODY>\n</HTML>\n");

    } catch (Throwable t) {
			// A zero buffer size means output went straight out and there is nothing to discard.
			if (out != null && out.getBufferSize() != 0)
				out.clearBuffer();
			if (pageContext != null) pageContext.handlePageException(t);
			return;
    } finally {
      // Runs after the return in the catch as well, so the page context is released on both paths.
      if (_jspx_factory != null) _jspx_factory.releasePageContext(pageContext);

	}
		return;
  }

}
