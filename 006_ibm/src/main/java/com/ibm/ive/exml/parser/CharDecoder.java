package com.ibm.ive.exml.parser;

import java.util.Hashtable;

/**
 * Decodes the references found between '&' and ';': the names it knows and the numeric
 * character references "#NNN" and "#xHH".
 */
public class CharDecoder {

	private static CharDecoder XmlDecoder;

	private Hashtable values = new Hashtable();

	/**
	 * Creates a decoder of the five entities predefined by XML.
	 */
	public CharDecoder() {
		values.put("amp", "&"); //$NON-NLS-1$ //$NON-NLS-2$
		values.put("lt", "<"); //$NON-NLS-1$ //$NON-NLS-2$
		values.put("gt", ">"); //$NON-NLS-1$ //$NON-NLS-2$
		values.put("quot", "\""); //$NON-NLS-1$ //$NON-NLS-2$
		values.put("apos", "'"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Returns the shared decoder of the XML predefined entities.
	 */
	public static CharDecoder forXml() {
		if (XmlDecoder == null) {
			XmlDecoder = new CharDecoder();
		}
		return XmlDecoder;
	}

	/**
	 * Returns the text of the reference named name, or null when it cannot be decoded.
	 */
	public String getCharValue(String name) {
		if (name.startsWith("#")) { //$NON-NLS-1$
			try {
				int code;
				if (name.startsWith("#x")) { //$NON-NLS-1$
					code = Integer.parseInt(name.substring(2), 16);
				} else {
					code = Integer.parseInt(name.substring(1));
				}
				if (code < 0 || code > 0x10FFFF) {
					return null;
				}
				if (code < 0x10000) {
					return String.valueOf((char) code);
				}
				code -= 0x10000;
				return new String(new char[] {(char) (0xD800 + (code >> 10)), (char) (0xDC00 + (code & 0x3FF))});
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return (String) values.get(name);
	}
}
