package com.ibm.wps.portletUtil.deployment;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

class QuotedTokenizer {

	private static String whitespaces = "\n\r\t ";
	private static String delimiters = "=";
	private Enumeration en;
	
	/**
	 * Splits the string on quotes; text outside quotes is split further on
	 * whitespace and delimiters, quoted text is kept as a single token.
	 */
	protected QuotedTokenizer(String str) {
		super();
		Vector v = new Vector();
		boolean notInQuote = true;
		StringTokenizer st2;
		// Splitting on '"' alternates between outside and inside quotes, starting outside. Each
		// quote character is returned as a token and switches between outside and inside. For example,
		// a = "b c" yields "a", "=", "b c".
		StringTokenizer st = new StringTokenizer(str, "\"", true);
		while (st.hasMoreTokens()) {
			String s = st.nextToken();
			if (s.equals("\"")) {
				notInQuote = !notInQuote;
				continue;
			}
			if (notInQuote) {
				st2 = new StringTokenizer(s, whitespaces + delimiters, true);
				while (st2.hasMoreTokens()) {
					s = st2.nextToken();
					// Single whitespace characters are dropped, while "=" is kept as its own
					// token.
					if ((s.length() > 1) || (whitespaces.indexOf(s) < 0))
						v.addElement(s);
				}
			} else {
				v.addElement(s);
			}
		}
		en = v.elements();
	}
	/**
	 * Method per il controllo di ulteriori token.
	 */
	protected boolean hasMoreTokens() {
		return en.hasMoreElements();
	}
	/**
	 * Method verifica se la stringa corrisponde ad un delimitatore.
	 */
	protected boolean isDelimiter(String deli) {
		// Only the single character "=" counts as a delimiter.
		if (deli.length() > 1)
			return false;

		if (delimiters.indexOf(deli) >= 0)
			return true;
		else
			return false;
	}
	/**
	 * Method recupero prossimo token.
	 */
	protected String nextToken() {
		return (String) en.nextElement();
	}
}
