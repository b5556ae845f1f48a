/*
 * Renders the confirmation page for a pizza order. Each request finds a PizzaBean in request scope
 * under the name PizzaPricing, or creates and stores one. It copies the request parameters into
 * the bean through its setters and then writes the size, style, toppings phrase and price from the
 * bean's getters into fixed HTML. Output goes through a buffered writer from a page context taken
 * from the default JspFactory. Any failure clears what is still buffered and is passed to the page
 * context's error handling, and the page context is released afterwards.
 */
package jsp.translate;

import com.ibm.osg.webapp.jsp.BaseHttpJspPage;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

public class PizzaPricing$jsp extends BaseHttpJspPage {

  /**
   * The flag is static, so all instances share it; once it is set, _jspx_init is not called again.
   */
  private static boolean _jspx_inited = false;

  public final void _jspx_init() throws JspException{}

  /**
   * Replaces the five HTML-special characters with entities and copies every other character, so
   * "a<b" becomes "a&lt;b". Null input returns null, which out.print then writes as the text null.
   */
  private static String escapeHtml(String s) {
    if (s == null) return null;
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  public void _jspService(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, ServletException {

    JspFactory _jspxFactory = null;
    PageContext pageContext = null;
    JspWriter out = null;
    PizzaPricing$jsp page = this;

    try {
       if (!_jspx_inited) {
         synchronized (this) {
           // The flag is checked again inside the lock so that a thread which waited for the lock
           // does not run _jspx_init a second time.
           if (!_jspx_inited) {
               _jspx_init();
               _jspx_inited = true;
           }
         }
       }
         _jspxFactory = JspFactory.getDefaultFactory();
      response.setContentType("text/html;charset=ISO-8859-1");
      // The arguments give no error page URL, require a session, set an 8192-character buffer and
      // turn on automatic flushing when the buffer fills.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			"", true, 8192, true);
      pageContext.getServletContext();
      pageContext.getServletConfig();
      pageContext.getSession();
      out = pageContext.getOut();

      out.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\n\n<!-- \n .COPYRIGHT:                                                                \n    Licensed Material - Program-Property of Example Corp                    \n    (C) Copyright Example Corp. 1999, 2003 - All Rights Reserved            \n-->\n\n<HTML>\n<HEAD>\n\n<META http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\">\n<META name=\"GENERATOR\" content=\"IBM WebSphere Studio\">\n<META http-equiv=\"Content-Style-Type\" content=\"text/css\">\n<LINK href=\"theme/Master.css\" rel=\"stylesheet\" type=\"text/css\">\n<TITLE>Pizza Price</TITLE>\n</HEAD>\n<BODY>\n<H2 align=\"center\">Order Complete</H2>\n\n<P align=\"center\">\n\t<IMG border=\"0\" src=\"images/pizza.png\" width=\"217\" height=\"175\">\n</P>\n\n");
      com.ibm.osg.sample.pizza.PizzaBean PizzaPricing = null;
      // set when the bean had to be created for this request
      boolean beanCreated = false;
      // Lookup and creation happen under the request's lock so that two threads sharing the
      // request cannot each create and store a separate bean.
      synchronized (request) {
        PizzaPricing = (com.ibm.osg.sample.pizza.PizzaBean) pageContext.getAttribute("PizzaPricing", PageContext.REQUEST_SCOPE);
        if (PizzaPricing == null){
          beanCreated = true;
          try {
			Class c = java.lang.Class.forName("com.ibm.osg.sample.pizza.PizzaBean");
                    PizzaPricing = (com.ibm.osg.sample.pizza.PizzaBean)c.newInstance();
          } catch (java.lang.ClassNotFoundException ee) {
                    // This is thrown from inside a catch clause, so the sibling catch below does
                    // not wrap it; it reaches the outer Throwable handler instead.
                    throw new java.lang.InstantiationException(ee.getMessage());
          } catch ( Exception eee) {
                           throw new ServletException(" Cannot create bean of class " + "com.ibm.osg.sample.pizza.PizzaBean", eee);
          }
// Storing the new bean in request scope lets the findAttribute calls further down return this same
// instance.
pageContext.setAttribute("PizzaPricing", PizzaPricing, PageContext.REQUEST_SCOPE);
        }
      }

      if (beanCreated) {
        out.write("\n");
      }
      out.write("</P>\n\t\n");

	String peppersFlag = "";
	// Every topping follows the same rule. A parameter equal to on or true, in any case, sets the
	// flag true, and any other non-empty value sets it false. An absent or empty parameter leaves
	// the bean's flag unchanged, which is false for a newly created bean. For example, ON gives
	// true and yes gives false.
	if(request.getParameter("peppers") != null && !request.getParameter("peppers").equals("")) {
		String peppersValue = request.getParameter("peppers");
		if(peppersValue != null){
			peppersFlag = "false";
			if(peppersValue.equalsIgnoreCase("on") || peppersValue.equalsIgnoreCase("true"))
				peppersFlag = "true";
		PizzaPricing.setPeppers(Boolean.valueOf(peppersFlag).booleanValue());
		}
	}
	// This parameter is only tested and never stored, as are class and totalPrice below; the bean
	// works out the toppings and the price from its flags.
	if(request.getParameter("selectedToppings") != null && !request.getParameter("selectedToppings").equals("")) {
	}
	String hamFlag = "";
	if(request.getParameter("ham") != null && !request.getParameter("ham").equals("")) {
		String hamValue = request.getParameter("ham");
		if(hamValue != null){
			hamFlag = "false";
			if(hamValue.equalsIgnoreCase("on") || hamValue.equalsIgnoreCase("true"))
				hamFlag = "true";
		PizzaPricing.setHam(Boolean.valueOf(hamFlag).booleanValue());
		}
	}
	String pepperoniFlag = "";
	if(request.getParameter("pepperoni") != null && !request.getParameter("pepperoni").equals("")) {
		String pepperoniValue = request.getParameter("pepperoni");
		if(pepperoniValue != null){
			pepperoniFlag = "false";
			if(pepperoniValue.equalsIgnoreCase("on") || pepperoniValue.equalsIgnoreCase("true"))
				pepperoniFlag = "true";
		PizzaPricing.setPepperoni(Boolean.valueOf(pepperoniFlag).booleanValue());
		}
	}
	if(request.getParameter("class") != null && !request.getParameter("class").equals("")) {
	}
	if(request.getParameter("selectedSize") != null && !request.getParameter("selectedSize").equals("")) {	
	String sizeValue = request.getParameter("selectedSize");
	// Size and style are copied as given, without trimming or case changes, so getTotalPrice
	// matches them exactly.
	if(sizeValue != null){ PizzaPricing.setSelectedSize(sizeValue); }}
	String sausageFlag = "";
	if(request.getParameter("sausage") != null && !request.getParameter("sausage").equals("")) {
		String sausageValue = request.getParameter("sausage");
		if(sausageValue != null){
			sausageFlag = "false";
			if(sausageValue.equalsIgnoreCase("on") || sausageValue.equalsIgnoreCase("true"))
				sausageFlag = "true";
		PizzaPricing.setSausage(Boolean.valueOf(sausageFlag).booleanValue());
		}
	}
	String olivesFlag = "";
	if(request.getParameter("olives") != null && !request.getParameter("olives").equals("")) {
		String olivesValue = request.getParameter("olives");
		if(olivesValue != null){
			olivesFlag = "false";
			if(olivesValue.equalsIgnoreCase("on") || olivesValue.equalsIgnoreCase("true"))
				olivesFlag = "true";
		PizzaPricing.setOlives(Boolean.valueOf(olivesFlag).booleanValue());
		}
	}
	if(request.getParameter("selectedStyle") != null && !request.getParameter("selectedStyle").equals("")) {	
	String styleValue = request.getParameter("selectedStyle");
	if(styleValue != null){ PizzaPricing.setSelectedStyle(styleValue); }}
	String mushroomsFlag = "";
	if(request.getParameter("mushrooms") != null && !request.getParameter("mushrooms").equals("")) {
		String mushroomsValue = request.getParameter("mushrooms");
		if(mushroomsValue != null){
			mushroomsFlag = "false";
			if(mushroomsValue.equalsIgnoreCase("on") || mushroomsValue.equalsIgnoreCase("true"))
				mushroomsFlag = "true";
		PizzaPricing.setMushrooms(Boolean.valueOf(mushroomsFlag).booleanValue());
		}
	}
	if(request.getParameter("totalPrice") != null && !request.getParameter("totalPrice").equals("")) {
	}
	String anchoviesFlag = "";
	if(request.getParameter("anchovies") != null && !request.getParameter("anchovies").equals("")) {
		String anchoviesValue = request.getParameter("anchovies");
		if(anchoviesValue != null){
			anchoviesFlag = "false";
			if(anchoviesValue.equalsIgnoreCase("on") || anchoviesValue.equalsIgnoreCase("true"))
				anchoviesFlag = "true";
		PizzaPricing.setAnchovies(Boolean.valueOf(anchoviesFlag).booleanValue());
		}
	}
	String onionsFlag = "";
	if(request.getParameter("onions") != null && !request.getParameter("onions").equals("")) {
		String onionsValue = request.getParameter("onions");
		if(onionsValue != null){
			onionsFlag = "false";
			if(onionsValue.equalsIgnoreCase("on") || onionsValue.equalsIgnoreCase("true"))
				onionsFlag = "true";
		PizzaPricing.setOnions(Boolean.valueOf(onionsFlag).booleanValue());
		}
	}

      out.write("\n\n<BR>\n<DIV align=\"center\">Your ");
      // findAttribute searches the page, request, session and application scopes in that order,
      // and here it finds the request-scoped bean stored above. Size and style are escaped because
      // they come straight from request parameters.
      out.print(escapeHtml(((com.ibm.osg.sample.pizza.PizzaBean) pageContext.findAttribute("PizzaPricing")).getSelectedSize()));
      out.write(", ");
      out.print(escapeHtml(((com.ibm.osg.sample.pizza.PizzaBean) pageContext.findAttribute("PizzaPricing")).getSelectedStyle()));
      out.write(" pizza ");
      // The toppings phrase and the price are printed unescaped; the bean builds both from fixed
      // words and a number.
      out.print(((com.ibm.osg.sample.pizza.PizzaBean) pageContext.findAttribute("PizzaPricing")).getSelectedToppings());
      out.write(" <BR>\n\twill be delivered within 30 minutes.<BR>\n\tTotal amount due upon delivery is \n\t$");
      // If selectedSize was never set, getTotalPrice throws here and the catch below takes over.
      out.print(((com.ibm.osg.sample.pizza.PizzaBean) pageContext.findAttribute("PizzaPricing")).getTotalPrice());
      out.write(".<BR>\n\t<a href=\"Pizza\">Click here to order another pizza.</a>\n</DIV>\n\n</P>\n</BODY>\n</HTML>\n");

    } catch (Throwable t) {
        // Clearing drops only the output still in the buffer; anything already flushed
        // automatically has been sent.
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (pageContext != null) pageContext.handlePageException(t);
    } finally {
        // Runs on both success and failure so that the page context, whenever one was obtained,
        // goes back to the factory that supplied it.
        if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
 }
}
