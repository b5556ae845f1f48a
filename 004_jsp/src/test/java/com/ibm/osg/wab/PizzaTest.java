/*
 * One framework, started once for the whole class, serves the pizza bundle on a free port. The
 * tests place orders through the Pizza servlet and the pricing JSPs and check the totals, the
 * pictures and the language of the pages. The servlet's output depends on the User-Agent and
 * Accept-Language headers that get sends.
 */
package com.ibm.osg.wab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.osg.smf.harness.SMFHarness;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;

/** The pizza web application bundle, started by the default activator, in SMF's web container. */
public class PizzaTest {
	/**
	 * Static because BeforeClass and AfterClass run once per class, so all tests share this
	 * framework and bundle.
	 */
	static SMFHarness smf;
	static Bundle pizza;
	static int port;

	@BeforeClass
	public static void launch() throws Exception {
		port = SMFHarness.freePort();
		Properties props = new Properties();
		props.put("com.ibm.osg.webcontainer.http.port", String.valueOf(port));
		smf = SMFHarness.launch(props);
		smf.install("030_osg");
		smf.start("006_ibm");
		smf.start("031_webcontainer");
		pizza = smf.start("004_jsp");
	}

	@AfterClass
	public static void shutdown() {
		smf.shutdown();
	}

	/** Status and body of a GET. */
	static String get(String path) throws Exception {
		return get(path, null, null);
	}

	/** Status and body of a GET from a browser of the given user agent and language. */
	static String get(String path, String agent, String language) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/pizza" + path).openConnection();
		// Headers are set only when an argument is given, so a null leaves the connection's
		// default for that header.
		if (agent != null)
			c.setRequestProperty("User-Agent", agent);
		if (language != null)
			c.setRequestProperty("Accept-Language", language);
		return SMFHarness.response(c, "UTF-8");
	}

	@Test
	public void theServletPizzaShowsTheFormAndOrdersFromThePricingPages() throws Exception {
		String form = get("/Pizza");
		assertTrue(form, form.startsWith("200 ") && form.contains("<FORM method=\"get\" action=\"Pizza\">"));
		assertTrue(form, form.contains("name=\"selectedSize\" value=\"medium\"") && form.contains("name=\"olives\""));
		assertTrue(form, form.contains("src=\"images/pizza.png\"") && !form.contains("anchovies"));
		assertTrue(get("/images/pizza.png").startsWith("200 "));
		// The root path returns the same text as /Pizza, including the status line.
		assertEquals(form, get("/"));

		// A medium pizza with one topping, ham, comes to $8.99.
		String page = get("/Pizza?selectedSize=medium&selectedStyle=thin%20crust&ham=on");
		assertTrue(page, page.contains("Your medium, thin crust pizza with ham, <BR>") && page.contains("$8.99."));
		assertTrue(page, page.contains("<IMG") && page.contains("<a href=\"Pizza\">"));

		// This Pocket PC user agent gets pages without images; with pt-BR the form's title is in
		// Portuguese.
		String pocketPC = "Mozilla/4.0 (compatible; MSIE 4.01; Windows CE; PPC; 240x320)";
		form = get("/Pizza", pocketPC, "pt-BR");
		assertTrue(form, form.contains("<TITLE>Sele\u00e7\u00e3o de Pizza</TITLE>") && form.contains("action=\"Pizza\""));
		assertTrue(form, form.contains("name=\"peppers\"") && !form.contains("<IMG"));
		page = get("/Pizza?selectedSize=small&selectedStyle=deep%20dish&peppers=on", pocketPC, null);
		assertTrue(page, page.contains("Your small, deep dish pizza with peppers, <BR>") && page.contains("$6.99."));
		assertTrue(page, !page.contains("<IMG") && page.contains("<a href=\"Pizza\">"));
	}

	@Test
	public void thePricingPagesSumTheSizeAndTheToppings() throws Exception {
		// Against the $8.99 above, adding olives gives $9.99, so a second topping adds a dollar.
		// olives=TRUE counts as chosen, while anchovies=on and onions=no are left out of the
		// order.
		String page = get("/PizzaPricing.jsp?selectedSize=medium&selectedStyle=thin&ham=on&olives=TRUE&anchovies=on&onions=no");
		assertTrue(page, page.startsWith("200 ") && page.contains("<TITLE>Pizza Price</TITLE>"));
		assertTrue(page, page.contains("Your medium, thin pizza with ham, olives, <BR> will be delivered within 30 minutes."));
		assertTrue(page, page.contains("Total amount due upon delivery is $9.99."));
		assertTrue(page, page.contains("src=\"images/pizza.png\""));

		// The CE pricing page prices a large pizza with one topping at $10.99 and shows no image.
		page = get("/PizzaPricingCE.jsp?selectedSize=large&selectedStyle=deep%20dish&pepperoni=on");
		assertTrue(page, page.contains("Your large, deep dish pizza with pepperoni, <BR>"));
		assertTrue(page, page.contains("$10.99.") && !page.contains("<IMG"));

		page = get("/PizzaPricing.jsp?selectedSize=family&selectedStyle=thin&sausage=on");
		// For the family size, a single topping gives a total of $1.0.
		assertTrue(page, page.contains("Your family, thin pizza with sausage, <BR>") && page.contains("$1.0."));
	}

	@Test
	public void anOrderWithoutSizeFails() throws Exception {
		// A request without selectedSize gets status 500 instead of a page.
		assertTrue(get("/PizzaPricing.jsp?selectedStyle=thin").startsWith("500 "));
	}
}
