/*
 * Starts the HttpService bundle and the pizza bundle on a free port, then fetches the /pizza order
 * form and priced orders with plain GETs; get decodes the replies as ISO-8859-1. It checks the
 * form markup, the toppings echoed with markup escaped, and the price for each size. It also
 * checks the image alias, and that stopping the bundle unregisters the servlet so the path answers
 * 404.
 */
package com.ibm.osg.sample.pizza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.osg.smf.harness.SMFHarness;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import org.junit.Test;
import org.osgi.framework.Bundle;

/** The /pizza servlet in SMF on the HttpService stand-in. */
public class PizzaTest {

    @Test
    public void orderFormAndPrice() throws Exception {
        int port = SMFHarness.freePort();
        Properties props = new Properties();
        props.put("org.osgi.service.http.port", String.valueOf(port));
        SMFHarness smf = SMFHarness.launch(props);
        try {
            smf.start("stubs/httpservice");
            Bundle pizza = smf.start("011_pizza");
            assertTrue(smf.output(), smf.output().contains("Info: Pizza Servlet registered"));
            String base = "http://localhost:" + port + "/pizza";

            String form = get(base);
            assertTrue(form, form.contains("<img src=\"/pizza/images/pizza.png\" alt=\"Picture of a Pizza\""));
            assertTrue(form, form.contains("<h1>Welcome to the Pizza Selector!</h1><form method=get action=/pizza>"));
            assertTrue(form, form.contains("Anchovies</td><td><input type=checkbox name=topping value=Anchovies>"));

            // The topping parameter is repeated; %3Cb%3E decodes to <b>, which must come back as
            // escaped text.
            String order = get(base + "?size=medium&topping=Onions&topping=%3Cb%3E");
            assertTrue(order, order.contains("Onions<BR>\n&lt;b&gt;<BR>"));
            // A medium pizza with two toppings costs $7.47. The cases below add a large with no
            // topping at $8.95 and a small with one topping at $4.32.
            assertTrue(order, order.contains("The price of your Medium pizza is $7.47<BR>"));
            assertTrue(get(base + "?size=large").contains("Large pizza is $8.95"));
            assertTrue(get(base + "?size=small&topping=Onions").contains("Small pizza is $4.32"));
            // Without a size the chosen toppings are still listed.
            assertTrue(get(base + "?topping=Onions").contains("Onions<BR>"));

            HttpURLConnection c = (HttpURLConnection) new URL(base + "/images/pizza.png").openConnection();
            assertEquals(200, c.getResponseCode());
            assertEquals("image/png", c.getContentType());

            pizza.stop();
            assertTrue(smf.output(), smf.output().contains("Info: Pizza Servlet unregistered"));
            // Once the bundle has stopped, the servlet path answers 404.
            assertEquals(404, ((HttpURLConnection) new URL(base).openConnection()).getResponseCode());
        } finally {
            smf.shutdown();
        }
    }

    private static String get(String url) throws Exception {
        return SMFHarness.read(new URL(url).openStream(), "ISO-8859-1");
    }
}
