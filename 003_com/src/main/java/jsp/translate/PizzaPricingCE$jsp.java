/*
 * Handles an order-confirmation request. It looks up or creates a PizzaBean stored in request
 * scope as "PizzaPricing", copies non-blank request parameters into its topping flags, size and
 * style, then writes an HTML page that reads the size, style, toppings and total price back from
 * that bean. The bean lookup must come before the parameter copying, and the copying before the
 * output, because every printed value comes from the bean's getters. Size and style pass through
 * escapeHtml before they are written. Any Throwable discards the buffered output and goes to the
 * page context's exception handling, and the finally block releases the page context whenever the
 * factory was obtained.
 */
package jsp.translate;

import com.ibm.osg.sample.pizza.PizzaBean;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
* The translated JSP page that copies the order parameters into the
* PizzaPricing bean and shows the completed order with its total price.
*/
public class PizzaPricingCE$jsp extends com.ibm.osg.webapp.jsp.BaseHttpJspPage {

    /**
     * Static flag tested before each service call so that _jspx_init runs before the first request
     * is handled; all instances share it.
     */
    private static boolean _jspx_inited = false;

    public final void _jspx_init() throws JspException {
    }

    /** Escapes HTML special characters in a value written into the page. */
    private static String escapeHtml(Object value) {
	// String.valueOf turns a null value into the text "null" rather than failing, so a bean getter
	// that returns null still prints. Each character is handled on its own, so "a<b & c" becomes
	// "a&lt;b &amp; c" and nothing is escaped twice.
	String text = String.valueOf(value);
	StringBuffer escaped = new StringBuffer(text.length());
	for (int i = 0; i < text.length(); i++) {
	    char c = text.charAt(i);
	    switch (c) {
	    case '<': escaped.append("&lt;"); break;
	    case '>': escaped.append("&gt;"); break;
	    case '&': escaped.append("&amp;"); break;
	    case '"': escaped.append("&quot;"); break;
	    case '\'': escaped.append("&#39;"); break;
	    default: escaped.append(c);
	    }
	}
	return escaped.toString();
    }

    public void _jspService(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

	JspFactory _jspxFactory = null;
	PageContext pageContext = null;
	JspWriter out = null;


	try {
	    // The flag is tested outside the lock and again inside it. Threads arriving after
	    // initialisation skip synchronisation, and two threads racing on the first request do not
	    // both run _jspx_init.
	    if (!_jspx_inited) {
		synchronized (this) {
		    if (!_jspx_inited) {
			_jspx_init();
			_jspx_inited = true;
		    }
		}
	    }
	    _jspxFactory = JspFactory.getDefaultFactory();
	    response.setContentType("text/html;charset=ISO-8859-1");
	    // The arguments mean no error page URL, a required session, and an 8192-character buffer
	    // with autoflush. That buffer is what the catch block can clear before the error is
	    // handled.
	    pageContext = _jspxFactory.getPageContext(this, request, response,
		"", true, 8192, true);
	    pageContext.getServletContext();
	    pageContext.getServletConfig();
	    pageContext.getSession();
	    out = pageContext.getOut();


            out.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\n\n<!-- \n .COPYRIGHT:                                                                \n    Licensed Material - Program-Property of Acme                             \n    (C) Copyright Acme 1999, 2003 - All Rights Reserved                           \n-->\n\n<HTML>\n<HEAD>\n\n<META http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\">\n<META name=\"GENERATOR\" content=\"IBM WebSphere Studio\">\n<META http-equiv=\"Content-Style-Type\" content=\"text/css\">\n<LINK href=\"theme/Master.css\" rel=\"stylesheet\" type=\"text/css\">\n<TITLE>Pizza Price</TITLE>\n</HEAD>\n<BODY>\n<H2 align=\"center\">Order Complete</H2>\n\n");

	boolean _jspx_useBean2 = false;
	com.ibm.osg.sample.pizza.PizzaBean pizza = null;
	// Locking the request makes the lookup and the store below a single step for this request
	// object. Scope 2 is PageContext.REQUEST_SCOPE, so a new bean is made unless the request
	// already carries an attribute named PizzaPricing.
	synchronized (request){
	pizza = (com.ibm.osg.sample.pizza.PizzaBean)pageContext.getAttribute( "PizzaPricing",2);
	if (pizza == null){
	    _jspx_useBean2 = true;
	    try {
		pizza = (com.ibm.osg.sample.pizza.PizzaBean) java.lang.Class.forName("com.ibm.osg.sample.pizza.PizzaBean").newInstance();
	    } catch (java.lang.ClassNotFoundException exc) {
		// A missing class is rethrown as InstantiationException, which the outer catch hands to
		// the page exception handler. Other reflection failures become a ServletException that
		// carries the cause.
		throw new java.lang.InstantiationException(exc.getMessage());
	    } catch (Exception exc) {
		throw new javax.servlet.ServletException(" Cannot create bean of class " + "com.ibm.osg.sample.pizza.PizzaBean", exc);
	    }
		pageContext.setAttribute("PizzaPricing",pizza,2);
	}
	}
	// The flag records that the bean was created just above, so this output appears only for a new
	// bean.
	if (_jspx_useBean2) {
	    out.write("\n");

	}
	out.write("\n\t\n");

	// Each property is assigned only when its parameter is present and non-blank, so an omitted
	// checkbox or empty field keeps the bean's current value. For boolean toppings, "on" or "true"
	// in any letter case gives true and any other text gives false: peppers=ON calls
	// setPeppers(TRUE), while peppers=yes calls setPeppers(FALSE). The inner null test repeats the
	// outer check and always passes.
	if(request.getParameter("peppers") != null && !request.getParameter("peppers").equals("")){
		String convertedValue = null;
		String blankSubstitution = null;
		blankSubstitution = request.getParameter("peppers");
		if(blankSubstitution != null){
		if(blankSubstitution.equalsIgnoreCase("on") || blankSubstitution.equalsIgnoreCase("true")) convertedValue = "true";
		else convertedValue = "false";
		pizza.setPeppers(Boolean.valueOf(convertedValue));
		}
	}
	if(request.getParameter("selectedToppings") != null && !request.getParameter("selectedToppings").equals("")){
		// parameter is checked but not applied to the bean
	}
	if(request.getParameter("ham") != null && !request.getParameter("ham").equals("")){
		String convertedValue = null;
		String blankSubstitution = null;
		blankSubstitution = request.getParameter("ham");
		if(blankSubstitution != null){
		if(blankSubstitution.equalsIgnoreCase("on") || blankSubstitution.equalsIgnoreCase("true")) convertedValue = "true";
		else convertedValue = "false";
		pizza.setHam(Boolean.valueOf(convertedValue));
		}
	}
	if(request.getParameter("pepperoni") != null && !request.getParameter("pepperoni").equals("")){
		String convertedValue = null;
		String blankSubstitution = null;
		blankSubstitution = request.getParameter("pepperoni");
		if(blankSubstitution != null){
		if(blankSubstitution.equalsIgnoreCase("on") || blankSubstitution.equalsIgnoreCase("true")) convertedValue = "true";
		else convertedValue = "false";
		pizza.setPepperoni(Boolean.valueOf(convertedValue));
		}
	}
	if(request.getParameter("class") != null && !request.getParameter("class").equals("")){
		// parameter is checked but not applied to the bean
	}
	// Size and style are copied as the raw parameter text with no conversion; they are escaped
	// only when written to the page.
	if(request.getParameter("selectedSize") != null && !request.getParameter("selectedSize").equals("")){
		String convertedValue = null;
		String blankSubstitution = null;
		blankSubstitution = request.getParameter("selectedSize");
		if(blankSubstitution != null){
		convertedValue = blankSubstitution;
			pizza.setSelectedSize(convertedValue);
		}
	}
	if(request.getParameter("sausage") != null && !request.getParameter("sausage").equals("")){
		String convertedValue = null;
		String blankSubstitution = null;
		blankSubstitution = request.getParameter("sausage");
		if(blankSubstitution != null){
		if(blankSubstitution.equalsIgnoreCase("on") || blankSubstitution.equalsIgnoreCase("true")) convertedValue = "true";
		else convertedValue = "false";
		pizza.setSausage(Boolean.valueOf(convertedValue));
		}
	}
	if(request.getParameter("olives") != null && !request.getParameter("olives").equals("")){
		String convertedValue = null;
		String blankSubstitution = null;
		blankSubstitution = request.getParameter("olives");
		if(blankSubstitution != null){
		if(blankSubstitution.equalsIgnoreCase("on") || blankSubstitution.equalsIgnoreCase("true")) convertedValue = "true";
		else convertedValue = "false";
		pizza.setOlives(Boolean.valueOf(convertedValue));
		}
	}
	if(request.getParameter("selectedStyle") != null && !request.getParameter("selectedStyle").equals("")){
		String convertedValue = null;
		String blankSubstitution = null;
		blankSubstitution = request.getParameter("selectedStyle");
		if(blankSubstitution != null){
		convertedValue = blankSubstitution;
			pizza.setSelectedStyle(convertedValue);
		}
	}
	if(request.getParameter("mushrooms") != null && !request.getParameter("mushrooms").equals("")){
		String convertedValue = null;
		String blankSubstitution = null;
		blankSubstitution = request.getParameter("mushrooms");
		if(blankSubstitution != null){
		if(blankSubstitution.equalsIgnoreCase("on") || blankSubstitution.equalsIgnoreCase("true")) convertedValue = "true";
		else convertedValue = "false";
		pizza.setMushrooms(Boolean.valueOf(convertedValue));
		}
	}
	if(request.getParameter("totalPrice") != null && !request.getParameter("totalPrice").equals("")){
		// parameter is checked but not applied to the bean
	}
	if(request.getParameter("anchovies") != null && !request.getParameter("anchovies").equals("")){
		String convertedValue = null;
		String blankSubstitution = null;
		blankSubstitution = request.getParameter("anchovies");
		if(blankSubstitution != null){
		if(blankSubstitution.equalsIgnoreCase("on") || blankSubstitution.equalsIgnoreCase("true")) convertedValue = "true";
		else convertedValue = "false";
		pizza.setAnchovies(Boolean.valueOf(convertedValue));
		}
	}
	if(request.getParameter("onions") != null && !request.getParameter("onions").equals("")){
		String convertedValue = null;
		String blankSubstitution = null;
		blankSubstitution = request.getParameter("onions");
		if(blankSubstitution != null){
		if(blankSubstitution.equalsIgnoreCase("on") || blankSubstitution.equalsIgnoreCase("true")) convertedValue = "true";
		else convertedValue = "false";
		pizza.setOnions(Boolean.valueOf(convertedValue));
		}
	}
	out.write("\n\n<BR>\n<DIV align=\"center\">Your ");
	// findAttribute searches page scope before request scope. Nothing here sets a page-scope
	// PizzaPricing, so each lookup returns the request-scope bean filled in above.
	out.print(escapeHtml(((PizzaBean)pageContext.findAttribute("PizzaPricing")).getSelectedSize()));
	out.write(", ");
	out.print(escapeHtml(((PizzaBean)pageContext.findAttribute("PizzaPricing")).getSelectedStyle()));
	out.write(" pizza ");
	out.print(((PizzaBean)pageContext.findAttribute("PizzaPricing")).getSelectedToppings());
	out.write(" <BR>\n\twill be delivered within 30 minutes.<BR>\n\tTotal amount due upon delivery is <BR>\n\t$");
	out.print(((PizzaBean)pageContext.findAttribute("PizzaPricing")).getTotalPrice());
	out.write(".<BR>\n\t<a href=\"Pizza\">Click here to order another pizza.</a>\n</DIV>\n</P>\n</BODY>\n</HTML>\n");
	} catch (Throwable e) {
	    // Pending output is discarded before the error is handled, so a half-written page is not
	    // sent; with a zero-size buffer there is nothing to clear.
	    if (out != null && out.getBufferSize() != 0) out.clearBuffer();
	    if (pageContext != null) pageContext.handlePageException(e);
	} finally {
	    // Runs on both success and failure. The factory check skips the release when the failure
	    // happened before getDefaultFactory returned.
	    if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
	}
    }
}
