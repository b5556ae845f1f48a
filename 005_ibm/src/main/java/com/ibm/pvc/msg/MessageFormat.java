package com.ibm.pvc.msg;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Formats messages read from a resource bundle. Arguments replace the {0}, {1} ... markers of
 * a message. A key that the bundle does not hold is used itself as the message, so callers
 * may pass text that is already translated.
 */
public class MessageFormat {
	protected ResourceBundle bundle;

	protected Locale locale;

	public MessageFormat(String baseName) {
		this(baseName, Locale.getDefault(), MessageFormat.class);
	}

	public MessageFormat(final String baseName, final Locale locale, Class clazz) {
		this.locale = locale;
		final ClassLoader loader = (clazz == null) ? null : clazz.getClassLoader();
		bundle = (ResourceBundle) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				try {
					if (loader == null)
						return ResourceBundle.getBundle(baseName, locale);
					return ResourceBundle.getBundle(baseName, locale, loader);
				} catch (MissingResourceException e) {
					return null;
				}
			}
		});
	}

	public Locale getLocale() {
		return locale;
	}

	public String getString(String key) {
		if (bundle != null) {
			try {
				return bundle.getString(key);
			} catch (MissingResourceException e) {
				// the key is the message
			}
		}
		return key;
	}

	public String getString(String key, Object arg) {
		return getString(key, new Object[] { arg });
	}

	public String getString(String key, Object arg1, Object arg2) {
		return getString(key, new Object[] { arg1, arg2 });
	}

	public String getString(String key, Object[] args) {
		return format(getString(key), args);
	}

	/**
	 * Replaces each {n} of pattern by args[n]. Markers without an argument stay as they are.
	 */
	public static String format(String pattern, Object[] args) {
		StringBuffer sb = new StringBuffer(pattern.length() + 32);
		int length = pattern.length();
		int i = 0;
		while (i < length) {
			char c = pattern.charAt(i);
			if (c == '{') {
				int close = pattern.indexOf('}', i);
				if (close > i + 1) {
					try {
						int n = Integer.parseInt(pattern.substring(i + 1, close));
						if (args != null && n >= 0 && n < args.length) {
							sb.append(String.valueOf(args[n]));
							i = close + 1;
							continue;
						}
					} catch (NumberFormatException e) {
						// not a marker
					}
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}
}
