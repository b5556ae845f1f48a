package com.ibm.osg.sample.simpledriverlocator;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the driver table, the bundle resource /drivers.xml, into a SimpleDriverLocatorData.
 * Each property element adds its name and value, upper case, and each driver element under it
 * adds the driver's id and URL to that property/value pair:
 * <pre>
 * &lt;drivers&gt;
 *   &lt;property name="DEVICE_CATEGORY" value="serial"&gt;
 *     &lt;driver id="..." url="..."/&gt;
 *   &lt;/property&gt;
 * &lt;/drivers&gt;
 * </pre>
 */
public class DataParser extends DefaultHandler {
	protected static final String tableResource = "/drivers.xml";

	private SimpleDriverLocatorData data;

	// the pair whose drivers are being read
	private PropertyValuePair current;

	public DataParser(SimpleDriverLocatorData data, SAXParserFactory factory) {
		this.data = data;
		InputStream in = getClass().getResourceAsStream(tableResource);
		try {
			factory.newSAXParser().parse(in, this);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
		}
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		String element = (qName.length() > 0) ? qName : localName;
		if (element.equals("property")) {
			current = data.addPropertyValue(attributes.getValue("name").toUpperCase(), attributes.getValue("value").toUpperCase());
		} else if (element.equals("driver") && (current != null)) {
			data.addDrivertoPropValue(current, attributes.getValue("id"), attributes.getValue("url"));
		}
	}

	public void endElement(String uri, String localName, String qName) {
		String element = (qName.length() > 0) ? qName : localName;
		if (element.equals("property")) {
			current = null;
		}
	}
}
