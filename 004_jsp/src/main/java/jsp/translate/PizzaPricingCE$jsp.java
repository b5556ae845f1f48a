/*
 * Builds a short HTML order confirmation, without the pizza picture, from the request's form
 * parameters. Each call to _jspService gets a PageContext from the default JspFactory and writes a
 * title and heading from Msg.getString. It then finds or creates a PizzaBean under the request
 * attribute "PizzaPricing", the same key PizzaPricing$jsp uses, so within one request both pages
 * see the same bean. After copying the recognised parameters onto the bean, it prints a size,
 * style, toppings and price summary. Errors are passed to the page context, which is released in a
 * finally block.
 */
package jsp.translate;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
 * Translated JSP from PizzaPricingCE.jsp
 */
public class PizzaPricingCE$jsp extends com.ibm.osg.webapp.jsp.BaseHttpJspPage {

    /**
     * This static flag is shared by all instances and records that the empty init hook has already
     * run.
     */
    private static boolean _jspx_inited = false;

    /**
     * This hook has no body, so the guarded call in _jspService changes nothing except the flag.
     */
    public final void _jspx_init() throws JspException {
    }

    /**
     * Setup comes first, then the bean lookup, then parameter binding, then output. The summary
     * depends on the values bound just before it.
     */
    public void _jspService(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, ServletException {

        // These locals are declared outside the try so the catch and finally blocks can see which
        // setup steps finished.
        JspFactory _jspxFactory = null;
        javax.servlet.jsp.PageContext pageContext = null;
        HttpSession session = null;
        ServletContext application = null;
        ServletConfig config = null;
        JspWriter out = null;
        Object page = this;
        JspWriter _jspx_out = null;


        try {

            // The double test, outside and then inside the lock, keeps concurrent first requests
            // from running _jspx_init twice.
            if (!_jspx_inited) {
                synchronized (this) {
                    if (!_jspx_inited) {
                        _jspx_init();
                        _jspx_inited = true;
                    }
                }
            }
            _jspxFactory = JspFactory.getDefaultFactory();
            // The content type is set before the writer is obtained, so the UTF-8 charset applies
            // to all output.
            response.setContentType("text/html;charset=UTF-8");
            // With an empty error-page URL, a session required, an 8192-character buffer and
            // auto-flush on, output is buffered, and unflushed content can be dropped by the catch
            // block.
            pageContext = _jspxFactory.getPageContext(this, request, response, "", true, 8192, true);
            application = pageContext.getServletContext();
            config = pageContext.getServletConfig();
            session = pageContext.getSession();
            // Every write below goes through this buffered JspWriter.
            out = pageContext.getOut();


            // Static markup uses write. The looked-up strings use print, which turns a null String
            // into the text "null".
            out.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\n" +
                    "\n" +
                    "<!-- \n" +
                    " .COPYRIGHT:                                                                \n" +
                    "    Licensed Material - Program-Property of IBM                             \n" +
                    "    (C) Copyright IBM Corp. 1999, 2003 - All Rights Reserved                           \n" +
                    "-->\n" +
                    "\n" +
                    "<HTML>\n" +
                    "<HEAD>\n" +
                    "\n");



            out.write("\n");
            out.write("\n" +
                    "\n" +
                    "<META http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n" +
                    "<META name=\"GENERATOR\" content=\"IBM WebSphere Studio\">\n" +
                    "<META http-equiv=\"Content-Style-Type\" content=\"text/css\">\n" +
                    "<LINK href=\"theme/Master.css\" rel=\"stylesheet\" type=\"text/css\">\n" +
                    "<TITLE>");
            // The title and heading reuse the PizzaPricing message keys, so both pages show the
            // same text for them.
            out.print(com.ibm.osg.sample.pizza.Msg.getString("PizzaPricing.Pizza_Price_1"));
            out.write("</TITLE>\n" +
                    "</HEAD>\n" +
                    "<BODY>\n" +
                    "<H2 align=\"center\">");
            out.print(com.ibm.osg.sample.pizza.Msg.getString("PizzaPricing.Order_Complete_1"));
            out.write("</H2>\n" +
                    "\n");
            // begin "jsp:usebean"
            com.ibm.osg.sample.pizza.PizzaBean PizzaCEPricing = null;
            {
                // wasNull records whether the bean was created in this call; only then is an extra
                // newline written after the lock.
                Object bean = null;
                boolean wasNull;
                // Synchronizing on the request makes the check and the store one step for other
                // code that locks this same request object.
                synchronized (request) {
                    // The local variable is named PizzaCEPricing, but the attribute key is
                    // "PizzaPricing", so a bean already stored by either page earlier in the
                    // request is reused with its values.
                    bean = (com.ibm.osg.sample.pizza.PizzaBean)
                            pageContext.getAttribute("PizzaPricing",
                                    PageContext.REQUEST_SCOPE);
                    wasNull = bean == null;
                    if (wasNull) {
                        try {
                            // The bean is instantiated reflectively through its no-argument
                            // constructor.
                            bean = (com.ibm.osg.sample.pizza.PizzaBean) Class.forName("com.ibm.osg.sample.pizza.PizzaBean").newInstance();
                        } catch (java.lang.ClassNotFoundException exc) {
                            // The InstantiationException and the ServletException below are both
                            // caught by this method's catch block and passed on to
                            // handlePageException.
                            throw new InstantiationException(exc.getMessage());
                        } catch (Exception exc) {
                            throw new ServletException(" Cannot create bean of class " + "com.ibm.osg.sample.pizza.PizzaBean", exc);
                        }
                        // The new bean is stored so that later lookups under "PizzaPricing" in
                        // this request return it.
                        pageContext.setAttribute("PizzaPricing", bean, PageContext.REQUEST_SCOPE);
                    }
                }
                // The newline is written only for a newly created bean.
                if (wasNull) {

                    out.write("\n");
                }
                PizzaCEPricing = (com.ibm.osg.sample.pizza.PizzaBean) bean;
            }
            // end "jsp:useBean"
            out.write("\n" +
                    "\t\n");
            // begin "jsp:setProperty"
            if ((request.getParameter("peppers") != null)
                    && (!(request.getParameter("peppers")).equals(""))) {
                // A missing or empty parameter skips the block and leaves the bean's value as it
                // was. "on" or "true", in any case, gives true; any other value such as "off"
                // gives false.
                Object value = request.getParameter("peppers");
                String s = (String) value;
                if (s != null) {
                    if (s.equalsIgnoreCase("on") || s.equalsIgnoreCase("true")) {
                        PizzaCEPricing.setPeppers((Boolean) Boolean.valueOf("true"));
                    } else {
                        PizzaCEPricing.setPeppers((Boolean) Boolean.valueOf("false"));
                    }
                }
            }
            // end "jsp:setProperty"
            // begin "jsp:setProperty"
            if ((request.getParameter("selectedToppings") != null)
                    && (!(request.getParameter("selectedToppings")).equals(""))) {
            }
            // end "jsp:setProperty"
            // begin "jsp:setProperty"
            if ((request.getParameter("ham") != null)
                    && (!(request.getParameter("ham")).equals(""))) {
                // Same on/true rule as peppers.
                Object value = request.getParameter("ham");
                String s = (String) value;
                if (s != null) {
                    if (s.equalsIgnoreCase("on") || s.equalsIgnoreCase("true")) {
                        PizzaCEPricing.setHam((Boolean) Boolean.valueOf("true"));
                    } else {
                        PizzaCEPricing.setHam((Boolean) Boolean.valueOf("false"));
                    }
                }
            }
            // end "jsp:setProperty"
            // begin "jsp:setProperty"
            if ((request.getParameter("pepperoni") != null)
                    && (!(request.getParameter("pepperoni")).equals(""))) {
                // Same on/true rule as peppers.
                Object value = request.getParameter("pepperoni");
                String s = (String) value;
                if (s != null) {
                    if (s.equalsIgnoreCase("on") || s.equalsIgnoreCase("true")) {
                        PizzaCEPricing.setPepperoni((Boolean) Boolean.valueOf("true"));
                    } else {
                        PizzaCEPricing.setPepperoni((Boolean) Boolean.valueOf("false"));
                    }
                }
            }
            // end "jsp:setProperty"
            // begin "jsp:setProperty"
            if ((request.getParameter("class") != null)
                    && (!(request.getParameter("class")).equals(""))) {
            }
            // end "jsp:setProperty"
            // begin "jsp:setProperty"
            if ((request.getParameter("selectedSize") != null)
                    && (!(request.getParameter("selectedSize")).equals(""))) {
                // The size is kept as the raw request string; an empty string is filtered out by
                // the test above.
                Object value = request.getParameter("selectedSize");
                if (value != null) {
                    PizzaCEPricing.setSelectedSize((String) value);
                }
            }
            // end "jsp:setProperty"
            // begin "jsp:setProperty"
            if ((request.getParameter("sausage") != null)
                    && (!(request.getParameter("sausage")).equals(""))) {
                // Same on/true rule as peppers.
                Object value = request.getParameter("sausage");
                String s = (String) value;
                if (s != null) {
                    if (s.equalsIgnoreCase("on") || s.equalsIgnoreCase("true")) {
                        PizzaCEPricing.setSausage((Boolean) Boolean.valueOf("true"));
                    } else {
                        PizzaCEPricing.setSausage((Boolean) Boolean.valueOf("false"));
                    }
                }
            }
            // end "jsp:setProperty"
            // begin "jsp:setProperty"
            if ((request.getParameter("olives") != null)
                    && (!(request.getParameter("olives")).equals(""))) {
                // Same on/true rule as peppers.
                Object value = request.getParameter("olives");
                String s = (String) value;
                if (s != null) {
                    if (s.equalsIgnoreCase("on") || s.equalsIgnoreCase("true")) {
                        PizzaCEPricing.setOlives((Boolean) Boolean.valueOf("true"));
                    } else {
                        PizzaCEPricing.setOlives((Boolean) Boolean.valueOf("false"));
                    }
                }
            }
            // end "jsp:setProperty"
            // begin "jsp:setProperty"
            if ((request.getParameter("selectedStyle") != null)
                    && (!(request.getParameter("selectedStyle")).equals(""))) {
                // The style is kept as the raw request string, the same way as the size.
                Object value = request.getParameter("selectedStyle");
                if (value != null) {
                    PizzaCEPricing.setSelectedStyle((String) value);
                }
            }
            // end "jsp:setProperty"
            // begin "jsp:setProperty"
            if ((request.getParameter("mushrooms") != null)
                    && (!(request.getParameter("mushrooms")).equals(""))) {
                // Same on/true rule as peppers.
                Object value = request.getParameter("mushrooms");
                String s = (String) value;
                if (s != null) {
                    if (s.equalsIgnoreCase("on") || s.equalsIgnoreCase("true")) {
                        PizzaCEPricing.setMushrooms((Boolean) Boolean.valueOf("true"));
                    } else {
                        PizzaCEPricing.setMushrooms((Boolean) Boolean.valueOf("false"));
                    }
                }
            }
            // end "jsp:setProperty"
            // begin "jsp:setProperty"
            if ((request.getParameter("totalPrice") != null)
                    && (!(request.getParameter("totalPrice")).equals(""))) {
            }
            // end "jsp:setProperty"
            // begin "jsp:setProperty"
            if ((request.getParameter("anchovies") != null)
                    && (!(request.getParameter("anchovies")).equals(""))) {
                // Same on/true rule as peppers.
                Object value = request.getParameter("anchovies");
                String s = (String) value;
                if (s != null) {
                    if (s.equalsIgnoreCase("on") || s.equalsIgnoreCase("true")) {
                        PizzaCEPricing.setAnchovies((Boolean) Boolean.valueOf("true"));
                    } else {
                        PizzaCEPricing.setAnchovies((Boolean) Boolean.valueOf("false"));
                    }
                }
            }
            // end "jsp:setProperty"
            // begin "jsp:setProperty"
            if ((request.getParameter("onions") != null)
                    && (!(request.getParameter("onions")).equals(""))) {
                // Same on/true rule as peppers.
                Object value = request.getParameter("onions");
                String s = (String) value;
                if (s != null) {
                    if (s.equalsIgnoreCase("on") || s.equalsIgnoreCase("true")) {
                        PizzaCEPricing.setOnions((Boolean) Boolean.valueOf("true"));
                    } else {
                        PizzaCEPricing.setOnions((Boolean) Boolean.valueOf("false"));
                    }
                }
            }
            // end "jsp:setProperty"
            out.write("\n" +
                    "\n" +
                    "<BR>\n" +
                    "\n");
            // The bean's size, style and toppings values serve as Msg.getString keys, and the
            // returned strings are what the summary shows.
            String size = com.ibm.osg.sample.pizza.Msg.getString(PizzaCEPricing.getSelectedSize());

            String style = com.ibm.osg.sample.pizza.Msg.getString(PizzaCEPricing.getSelectedStyle());

            String toppings = com.ibm.osg.sample.pizza.Msg.getString(PizzaCEPricing.getSelectedToppings());

            // The price goes into the Total_Price_Due_1 message as is, without a lookup.
            String price = PizzaCEPricing.getTotalPrice();

            out.write("\n" +
                    "\n" +
                    "<DIV align=\"center\">");
            // The argument array order is size, style, toppings.
            out.print(com.ibm.osg.sample.pizza.Msg.getString("PizzaPricing.Order_Summary_1",
                    new String[]{size, style, toppings}));
            out.write("<BR>\n" +
                    "\t");
            out.print(com.ibm.osg.sample.pizza.Msg.getString("PizzaPricing.Total_Price_Due_1", price));
            out.write("<BR>\n" +
                    "\t<a href=\"Pizza\">");
            // The relative link "Pizza" is resolved against this page's URL path.
            out.print(com.ibm.osg.sample.pizza.Msg.getString("PizzaPricing.Click_here_to_order_another_pizza_1"));
            out.write("</a>\n" +
                    "</DIV></P>\n" +
                    "</BODY>\n" +
                    "</HTML>\n");


        } catch (Throwable t) {
            // When a buffer exists, unflushed page output is discarded before the error is
            // handled; with a zero buffer size, clearBuffer is skipped.
            if (out != null && out.getBufferSize() != 0)
                out.clearBuffer();
            // The page context handles the Throwable using the empty error-page URL it was created
            // with.
            if (pageContext != null) pageContext.handlePageException(t);
        } finally {
            // This runs whether or not an error occurred, returning the context to the factory;
            // pageContext can be null if getPageContext failed.
            if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
        }
    }
}
