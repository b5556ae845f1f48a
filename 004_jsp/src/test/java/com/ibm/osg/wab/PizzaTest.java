package com.ibm.osg.wab;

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
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/pizza" + path).openConnection();
		return SMFHarness.response(c, "UTF-8");
	}

	@Test
	public void theSelectionPageOrdersFromThePricingPage() throws Exception {
		String page = get("/");
		assertTrue(page, page.startsWith("200 ") && page.contains("<FORM method=\"get\" action=\"PizzaPricing.jsp\">"));
		assertTrue(page, page.contains("name=\"selectedSize\" value=\"medium\"") && page.contains("name=\"olives\""));
		assertTrue(get("/images/pizza.png").startsWith("200 "));
	}

	@Test
	public void thePricingPagesSumTheSizeAndTheToppings() throws Exception {
		String page = get("/PizzaPricing.jsp?selectedSize=medium&selectedStyle=thin&ham=on&olives=TRUE&anchovies=on&onions=no");
		assertTrue(page, page.startsWith("200 ") && page.contains("<TITLE>Pizza Price</TITLE>"));
		assertTrue(page, page.contains("Your medium, thin pizza with ham, olives, <BR> will be delivered within 30 minutes."));
		assertTrue(page, page.contains("Total amount due upon delivery is $9.99."));
		assertTrue(page, page.contains("src=\"images/pizza.png\""));

		page = get("/PizzaPricingCE.jsp?selectedSize=large&selectedStyle=deep%20dish&pepperoni=on");
		assertTrue(page, page.contains("Your large, deep dish pizza with pepperoni, <BR>"));
		assertTrue(page, page.contains("$10.99.") && !page.contains("<IMG"));

		page = get("/PizzaPricing.jsp?selectedSize=family&selectedStyle=thin&sausage=on");
		assertTrue(page, page.contains("Your family, thin pizza with sausage, <BR>") && page.contains("$1.0."));
	}

	@Test
	public void anOrderWithoutSizeFails() throws Exception {
		assertTrue(get("/PizzaPricing.jsp?selectedStyle=thin").startsWith("500 "));
	}
}
