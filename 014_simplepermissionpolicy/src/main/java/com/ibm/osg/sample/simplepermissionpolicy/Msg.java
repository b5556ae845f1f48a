package com.ibm.osg.sample.simplepermissionpolicy;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This class is used to format the locale dependent messages
 */
public class Msg {
	/**
	 * ResourceBundle of messages for the locale.
	 */
	private static ResourceBundle bundle = null;

	/**
	 * Returns the locale dependent message for the given message key.
	 * 
	 * @param key
	 *            Message key to retrieve
	 * @return String The message for the given key.
	 */
	public static String getString(String key) {
		if (bundle == null) {
			setLocale(Locale.getDefault());
		}

		try {
			if (bundle == null) {
				return key;
			}

			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	/**
	 * Returns a formatted locale dependent message for the given message key
	 * with the given values.
	 * 
	 * @param key
	 *            Message key to retrieve
	 * @param value
	 *            value to insert in message
	 * @return String The formatted message for the given key.
	 */
	public static String getString(String key, Object value) {
		return getString(key, new Object[] { value });
	}

	public static String getString(String key, int value) {
		return getString(key, new Object[] { Integer.toString(value) });
	}

	/**
	 * Returns a formatted locale dependent message for the given message key
	 * with the given values.
	 * 
	 * @param key
	 *            Message key to retrieve
	 * @param args
	 *            Array of values to insert in message
	 * @return String The formatted message for the given key.
	 */
	public static String getString(String key, Object[] args) {
		String text = key;

		if (bundle == null) {
			setLocale(Locale.getDefault());
		}

		if (bundle != null) {
			try {
				text = bundle.getString(key);
			} catch (MissingResourceException e) {
				// fall back to the key itself
			}
		}

		return format(text, args);
	}

	/**
	 * Formats a string
	 * 
	 * @param format
	 *            this is a string of text with substitution elements like {0}
	 * @param args
	 *            array of values to insert in format string
	 * @return String the formatted message
	 */
	private static String format(String format, Object[] args) {
		StringBuffer buf;
		int start;
		int i;
		String[] strings;
		byte countFound;

		buf = new StringBuffer();
		strings = new String[args.length];

		for (i = 0; i < args.length; i += 1) {
			if (args[i] == null) {
				strings[i] = "<null>"; //$NON-NLS-1$
			} else {
				strings[i] = args[i].toString();
			}
		}

		start = 0;
		for (i = format.indexOf('{', 0); i >= 0; i = format.indexOf('{', start)) {
			if (i != 0 && format.charAt(i - 1) == '\\') {
				// An escaped brace is copied without its backslash
				if (i != 1) {
					buf.append(format.substring(start, i - 1));
				}

				buf.append('{');
				start = i + 1;
			} else {

				if (i > format.length() - 3) {
					buf.append(format.substring(start, format.length()));
					start = format.length();
				} else {
					countFound = (byte) Character.digit(format.charAt(i + 1),
							10);
					if (countFound >= 0 && format.charAt(i + 2) == '}') {
						// A substitution sequence has been found
						buf.append(format.substring(start, i));

						if (countFound >= strings.length) {
							buf.append("<missing argument>"); //$NON-NLS-1$
						} else {
							buf.append(strings[countFound]);
						}

						start = i + 3;
					} else {
						buf.append(format.substring(start, i + 1));

						start = i + 1;
					}
				}
			}

		}

		// Need to add rest of characters after the last '}' in the format
		if (start < format.length()) {
			buf.append(format.substring(start, format.length()));
		}

		return buf.toString();

	}

	/**
	 * Sets the locale for message retrieval.
	 * 
	 * @param loc
	 *            locale
	 */
	public static void setLocale(final Locale loc) {
		try {
			bundle = (ResourceBundle) AccessController
					.doPrivileged(new PrivilegedAction() {
						public Object run() {
							return ResourceBundle
									.getBundle(
											"com.ibm.osg.sample.simplepermissionpolicy.nls.ExternalMessages", loc); //$NON-NLS-1$
						}
					});
		} catch (MissingResourceException e) {
			bundle = null;
		}
	}
}
