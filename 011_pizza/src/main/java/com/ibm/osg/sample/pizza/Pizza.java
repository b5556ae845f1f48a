package com.ibm.osg.sample.pizza;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is a web application that will take pizza orders.
 *
 * This pizza bundle will be called from a URI specified when the Pizza servlet is initially loaded
 * from the PizzaBundle.
 *
 * This class is used to customize the ordering of pizzas.  Some initial state will be displayed before the
 * customer orders their pizza.  They may customize the size and desired toppings.  In order to show how to
 * localize the external messages, the text here will be provided in English as the default.
 *
 */
public class Pizza extends HttpServlet {
    /**
     * Handle a GET request using a URL query.
     * @param request The http request containing the servlet query.  Pizza will allow the user to select things.
     * @param response Contains the data to be returned to the user.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The declared charset is what the browser uses to decode the translated texts written
        // below.
        response.setContentType("text/html; charset=iso-8859-1");
        PrintWriter out = response.getWriter();

        // Use the HTTP request header "Accept-Language", which describes the client's Locale to the server,
        // in order to have everything displayed in the appropriate language.
        // The catalog is kept in the HTTP session and reused for later requests.
        Msg catalog = new Msg(request);

        out.print("<html><head><title>" + catalog.getString("Pizza_Order_Form_2") + "</title></head>");
        out.print("<body text=\"#000000\" bgcolor=\"#C0C0C0\" link=\"#0000EE\" vlink=\"#551A8B\" alink=\"#FF0000\">");

        String query = request.getQueryString();
        // if there is no URL query then prompt the user to select something.
        if (query==null || query.equals("")){

            out.print("<center>");
            out.print("<img src=\"");
            // The servlet path is used so the image and the form target follow the alias the
            // servlet is registered under.
            out.print(request.getServletPath());
            out.print("/images/pizza.png\" alt=\"" + catalog.getString("Picture_of_a_Pizza_1") + "\" width=217 height=175>");

            out.print("<h1>" + catalog.getString("Welcome_to_the_Pizza_Selector__8") + "</h1><form method=get action=");
            // submit the form to this servlet
            out.print(request.getServletPath());
            // print out the form that will allow the user to choose a pizza
            out.print("><table border=0><tr><td>" + catalog.getString("Size_1"));

            out.print("</td><td><input type=radio name=size value=small checked>" + catalog.getString("Small_1"));
            out.print("</td><td><input type=radio name=size value=medium>" + catalog.getString("Medium_1"));
            out.print("</td><td><input type=radio name=size value=large>" + catalog.getString("Large_1"));
            out.print("</td></tr><tr><td>");

            // Offer a number of common toppings
            out.print(catalog.getString("Pepperoni_1") + "</td><td><input type=checkbox name=topping value=Pepperoni></td></tr><tr><td>");
            out.print(catalog.getString("Mushrooms_1") + "</td><td><input type=checkbox name=topping value=Mushrooms></td></tr><tr><td>");
            out.print(catalog.getString("Sausage_1") + "</td><td><input type=checkbox name=topping value=Sausage></td></tr><tr><td>");
            out.print(catalog.getString("Peppers_1") + "</td><td><input type=checkbox name=topping value=Peppers></td></tr><tr><td>");
            out.print(catalog.getString("Onions_1") + "</td><td><input type=checkbox name=topping value=Onions></td></tr><tr><td>");
            out.print(catalog.getString("Anchovies_1") + "</td><td><input type=checkbox name=topping value=Anchovies>");
            out.print("</td></tr><tr><td colspan=4 align=center>");
            // Submit the data to the servlet.
            out.print("<input type=submit value=\"" + catalog.getString("Place_Order_1") + "\"></td></tr></table></form>");
            out.print("</center>");
        } else {
            // There is a servlet query, so use it to describe the user's choices

            out.println("<h1>" + catalog.getString("Pizza_Ordering_Servlet_12") + "</h1>");

            // each topping costs X cents
            int topping_cost = 0;
            // a plain pizza costs Y cents
            int basic_cost = 0;
            // get the size of the pizza from the servlet query
            String size = request.getParameter("size");
            String sizeName = null;

            // handle the specified size of the pizza
            switch ((size == null || size.length() == 0) ? ' ' : size.charAt(0)) {
                case 'l':
                    basic_cost = 895;
                    topping_cost = 134;
                    sizeName = catalog.getString("Large_1");
                    break;
                case 'm':
                    basic_cost = 595;
                    topping_cost = 76;
                    sizeName = catalog.getString("Medium_1");
                    break;
                case 's':
                    basic_cost = 395;
                    topping_cost = 37;
                    sizeName = catalog.getString("Small_1");
                    break;
                default:
                    break;
            }

            // getParameterValues returns null when no topping box was checked, and the price is
            // then the basic cost alone.
            String[] toppings = request.getParameterValues("topping");

            // calculate the cost of any toppings
            int toppings_total = 0;
            if (toppings != null){
                toppings_total = toppings.length;
                out.println(catalog.getString("Your_pizza_has_the_following_toppings___15") + "<BR>");
                for ( int i = 0; i < toppings_total; i++)
                    out.println(escapeHtml(toppings[i]) + "<BR>");
            }

            // Prices are in cents. A medium pizza with two toppings costs 595 + 2 * 76 = 747,
            // shown as 7 and 47.
            int total_cost = basic_cost + (topping_cost * toppings_total);

            // now figure out what to tell the user how much the pizza costs
            int euros = (int) (total_cost / 100);
            // The catalog text takes the size name and the whole units. The cents are printed
            // right after it.
            out.print("<BR>" + catalog.getString("The_price_of_your__17", sizeName, String.valueOf(euros) ));
            int cents = (total_cost % 100);
            // Cents are padded to two digits, e.g. 506 prints 5 and "06".
            if (cents < 10) out.print("0");
            out.print(cents);

            out.print("<BR><A href=\"");
            out.print(request.getServletPath());
            out.print("\">" + catalog.getString("Order_another_Pizza_21") + "</a>");
        }

        out.println("</body></html>");
    }

    /**
     * Escape the HTML special characters of a request value before echoing it to the page.
     */
    private static String escapeHtml(String value) {
        // A null value stays null, and a null is printed as "null".
        if (value == null)
            return null;
        StringBuffer escaped = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c); break;
            }
        }
        return escaped.toString();
    }
}
