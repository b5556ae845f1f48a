package com.ibm.ive.exml.parser;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.Properties;

/**
 * EXmlMsg encapsulates the fetching of String according to the current Locale.
 * 
 * 
 */
public class EXmlMsg {

	private Properties strings;

	public EXmlMsg(Class clazz, String baseResource) {
		strings = readStrings(clazz, baseResource);
	}

	/**
	 * Loads the resource bundle according to the current Locale
	 */
	protected Properties readStrings(Class clazz, String baseResource) {
		String language = getSystemProperty("user.language"); //$NON-NLS-1$
		String region = getSystemProperty("user.region"); //$NON-NLS-1$
		String variant = getSystemProperty("user.variant"); //$NON-NLS-1$

		// Unset properties default to "en", "US" and no variant, so a base of "msgs" then tries
		// msgs_en_US.properties, msgs_en.properties and msgs.properties.
		return readStrings(clazz, baseResource, language != null ? language : "en", region != null ? region : "US", variant != null ? variant : "");
	}

	/**
	 * Reads a system property inside a privileged block.
	 */
	String getSystemProperty(final String property) {
		// Reads the property with this class's own permissions rather than those of its callers,
		// so a security manager does not stop the lookup.
		return (String) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return System.getProperty(property);
			}
		});
	}


	/**
	 * Loads the properties for the given language, region and variant,
	 * from the most specific resource down to the base resource.
	 */
	protected Properties readStrings(Class clazz, String baseResource, String language, String region, String variant) {
		Properties returnValue;
		InputStream stringStream = null;

		returnValue = new Properties();
		try {
			// Each level is loaded only when its name parts are non-empty and its resource exists;
			// a missing file is skipped without error.
			if (language != null && language.length() != 0) {
				if (region != null && region.length() != 0) {
					if ((variant != null) && (variant.length() != 0)) {
						stringStream = clazz.getResourceAsStream(baseResource + '_' + language + '_' + region + '_' + variant + ".properties"); //$NON-NLS-1$
						if (stringStream != null) {
							loadMissing(returnValue, stringStream);
							stringStream.close();
						}
					}
					stringStream = clazz.getResourceAsStream(baseResource + '_' + language + '_' + region + ".properties"); //$NON-NLS-1$
					if (stringStream != null) {
						loadMissing(returnValue, stringStream);
						stringStream.close();
					}
				}
				stringStream = clazz.getResourceAsStream(baseResource + '_' + language + ".properties"); //$NON-NLS-1$
				if (stringStream != null) {
					loadMissing(returnValue, stringStream);
					stringStream.close();
				}
			}
			stringStream = clazz.getResourceAsStream(baseResource + ".properties"); //$NON-NLS-1$
			if (stringStream != null) {
				loadMissing(returnValue, stringStream);
				stringStream.close();
			}
		} catch (IOException e) {
			// Ignored: the properties loaded so far are returned.
		}

		return returnValue;
	}

	/**
	 * Loads the stream and adds only the keys not already present in target,
	 * so that more specific resources loaded earlier take precedence.
	 */
	public static void loadMissing(Properties target, InputStream stream) throws IOException {
		Properties loaded = new Properties();
		loaded.load(stream);
		for (Enumeration keys = loaded.keys(); keys.hasMoreElements();) {
			Object key = keys.nextElement();
			if (!target.containsKey(key)) {
				target.put(key, loaded.get(key));
			}
		}
	}

	/**
	 * Fetches a String from the loaded Properties.
	 * If the property is not defined, returns the key.
	 */
	public String getString(String key) {
		String answer;

		answer = (String) strings.get(key);
		if (answer == null) {
			answer = key;
		}

		return answer;
	}

	/**
	 * Fetches a String from the loaded Properties.
	 * If the property is not defined, returns the key.
	 */
	public String getString(String key, Object arg1) {
		return getString(key, new Object[] { arg1 });
	}

	/**
	 * Fetches a String from the loaded Properties.
	 * If the property is not defined, returns the key.
	 */
	public String getString(String key, int arg1) {
		// int and char arguments become Strings so that format() only has to deal with objects.
		return getString(key, new Object[] { Integer.toString(arg1) });
	}

	/**
	 * Fetches a String from the loaded Properties.
	 * If the property is not defined, returns the key.
	 */
	public String getString(String key, char arg1) {
		return getString(key, new Object[] { new String(new char[] { arg1 })});
	}

	/**
	 * Fetches a String from the loaded Properties.
	 * If the property is not defined, returns the key.
	 */
	public String getString(String key, Object arg1, Object arg2) {
		return getString(key, new Object[] { arg1, arg2 });
	}

	/**
	 * Fetches a String from the loaded Properties.
	 * If the property is not defined, returns the key.
	 */
	public String getString(String key, Object[] args) {
		String temp;

		temp = (String) strings.get(key);
		if (temp == null) {
			temp = key;
		}

		return format(temp, args);
	}

	/**
	 * Custom formatter to replace the MessageFormat class.
	 */
	private static String format(String input, Object [] args) {
		// Substitutes only single-digit placeholders {0} to {9}, and "\{" gives a literal brace.
		// For example, "a{0}b\{1}" with ["X"] gives "aXb{1}". A null argument prints "<null>".
		StringBuffer buffer = new StringBuffer();
		int lastIndex = 0;
		int index = 0;
		byte argIndex;

		String[] objects = new String[args.length];
		
		for (int i = 0; i < args.length; i++) {
			if (args[i] == null) objects[i] = "<null>"; //$NON-NLS-1$
			else objects[i] = args[i].toString();
		}
		
		index = input.indexOf('{', 0);
		while (index >= 0) {
			// The backslash is dropped and the brace is kept as text. Any text before the
			// backslash is flushed first.
			if ((index != 0) && (input.charAt(index - 1) == '\\')) {
				if (index != 1) {
					buffer.append(input.substring(lastIndex, index - 1));
				}
				buffer.append('{');
				lastIndex = index + 1;
			} else if (index > input.length() - 3) {
				buffer.append(input.substring(lastIndex, input.length()));
				lastIndex = input.length();
			} else {
				// Character.digit returns -1 for a non-digit, so "{x}" or "{12}" is copied through
				// and scanning resumes just after the brace.
				argIndex = (byte) Character.digit(input.charAt(index + 1), 10);
				if ((argIndex >= 0) && (input.charAt(index + 2) == '}')) {
					buffer.append(input.substring(lastIndex, index));
					// An index past the supplied arguments is shown as a marker instead of
					// throwing.
					if (argIndex >= objects.length) {
						buffer.append("<missing_argument>"); //$NON-NLS-1$
					} else {
						buffer.append(objects[argIndex]);
					}
					lastIndex = index + 3;
				} else {
					buffer.append(input.substring(lastIndex, index + 1));
					lastIndex = index + 1;
				}
			}

			// Prepare for next location
			index = input.indexOf('{', lastIndex);
		}

		if (lastIndex < input.length()) {
			buffer.append(input.substring(lastIndex, input.length()));
		}

		return buffer.toString();
	}
}
