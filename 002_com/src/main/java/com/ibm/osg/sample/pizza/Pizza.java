package com.ibm.osg.sample.pizza;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An empty query string shows the order form and any query string shows the priced order, each in
 * a Pocket PC or desktop variant.
 */
public class Pizza extends HttpServlet {

    ServletContext servletContext;
    RequestDispatcher dispatcher;

    public Pizza() {
        super();
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws javax.servlet.ServletException,
            java.io.IOException {
        boolean pocketpc = false;
        RequestDispatcher dispatcher;
        // Grab the header "user-agent" from the request
        // to determine what type of browser is being used
        String userAgent = req.getHeader("user-agent");
        if (userAgent != null && userAgent.indexOf("Windows CE") > 0) {
            // Windows CE browser (Pocket PC)
            pocketpc = true;
        }

        String queryString = req.getQueryString();

        if (queryString != null && !queryString.equals("")) { // If the Query string is not null or not empty, dispatch to
                                                              // the JSP page using
            // RequestDispatcher.
            if (pocketpc) {
                dispatcher = servletContext.getRequestDispatcher("/PizzaPricingCE.jsp");
            } else {
                dispatcher = servletContext.getRequestDispatcher("/PizzaPricing.jsp");
            }
        } else {

            // country-specific pages for a few locales, otherwise the default language
            if (pocketpc) {
                // Select the correct pizza page for Pocket PC's based on the locale
                dispatcher = servletContext.getRequestDispatcher("/" + getHTMLLanguageURI(req.getLocale())
                        + "/PizzaSelectionCE.html");
            } else {
                // Select the correct pizza order page based on the locale
                dispatcher = servletContext.getRequestDispatcher("/" + getHTMLLanguageURI(req.getLocale())
                        + "/PizzaSelection.html");
            }

        }

        // using the RequestDispatcher, forward request and response
        // object to the selected page.
        dispatcher.forward(req, res);
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws javax.servlet.ServletException,
            java.io.IOException {
        // POSTed order forms follow the same routing as GET.
        doGet(req, res);
    }

    private String getHTMLLanguageURI(java.util.Locale locale) {

        String localeString = locale.toString();
        String htmlLangURI = null;

        // only these locales have their own pages; all others use the default language
        if (localeString.equals("pt_BR") || localeString.equals("zh_TW") || localeString.equals("zh_CN")) {
            // Locale.toString gives language_COUNTRY, such as "pt_BR", which is used directly as
            // the page folder name.
            htmlLangURI = localeString;
        } else {
            // Uses the server's default language, not the client's, so a browser in any unlisted
            // locale gets the page folder for the server's language.
            htmlLangURI = java.util.Locale.getDefault().getLanguage();
        }

        return htmlLangURI;

    }

    public void init() throws javax.servlet.ServletException {

        super.init();

        // Cached once here; doGet uses it on every request and relies on init having run first.
        servletContext = getServletContext();

    }
}
