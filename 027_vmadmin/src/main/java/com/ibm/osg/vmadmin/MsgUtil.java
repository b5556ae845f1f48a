package com.ibm.osg.vmadmin;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class MsgUtil {

	private static ResourceBundle bundle = null;
	private ResourceBundle reqBundle = null;
	public static final String RESOURCE = "resource_vmadmin"; // the name by
																// which to
																// identify the
																// resource
																// bundle in the
																// session.

	public MsgUtil() {
		setLocale(Locale.getDefault());
	}

	public MsgUtil(HttpServletRequest req) {
		HttpSession s = req.getSession();
		ResourceBundle b = (ResourceBundle) s.getValue(RESOURCE);
		if (b == null) {
			b = loadBundle(getLocale(req.getHeader("Accept-Language")));
			s.putValue(RESOURCE, b);
		}
		reqBundle = b;
	}

	/**
	 * Do not use this method unless you really only need to retrieve a string
	 * with no parameters.
	 */
	public String getString(String key) {
		ResourceBundle bundle = (reqBundle != null) ? reqBundle : MsgUtil.bundle;
		if (bundle == null)
			return key;
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	public String getString(String key, Object o) {
		return getString(key, new Object[] { o });
	}

	public String getString(String key, int i) {
		return getString(key, new Object[] { Integer.toString(i) });
	}

	public String getString(String key, char c) {
		return getString(key, new Object[] { String.valueOf(c) });
	}

	public String getString(String key, Object o1, Object o2) {
		return getString(key, new Object[] { o1, o2 });
	}

	public String getString(String key, Object[] args) {
		String msg = key;
		ResourceBundle bundle = (reqBundle != null) ? reqBundle : MsgUtil.bundle;

		if (bundle != null) {
			try {
				msg = bundle.getString(key);
			} catch (java.util.MissingResourceException e) {
				// fall back to the key itself
			}
		}

		return format(msg, args);
	}

	private static String format(String message, Object[] args) {
		StringBuffer sb = new StringBuffer();
		int j, start = 0;

		String s[] = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			if (args[i] == null) {
				s[i] = new String("<null>");
			} else {
				s[i] = args[i].toString();
			}
		}

		j = message.indexOf('{');
		while (j >= 0) {
			// check if there is an escape character before the {
			if ((j != 0) && (message.charAt(j - 1) == '\\')) {
				if (j != 1) {
					sb.append(message.substring(start, j - 1));
				}
				// escape the open curly bracket and print it
				sb.append('{');
				start = j + 1;
			} else
			// no escape character found.
			{
				// we should always have the "}" somewhere after
				// (j+2) in the message, we also need it to be before (j+3).
				if (j > (message.length() - 3)) {
					// the last curly bracket {0}
					sb.append(message.substring(start, message.length()));
					start = message.length();
				} else {
					// check if there is an number in the brackets.
					byte key = (byte) Character.digit(message.charAt(j + 1), 10);
					if (key >= 0) {
						// check if the close curly bracket is in the correct
						// place
						if (message.charAt(j + 2) == '}') {
							// print up to the start of the open curly bracket
							sb.append(message.substring(start, j));
							// if the key is out of range
							if (key >= s.length) {
								sb.append("<missing argument>");
							} else {
								// append the string
								sb.append(s[key]);
							}
							start = j + 3;
						} else {
							// print up to the curly bracket
							sb.append(message.substring(start, j + 1));
							start = j + 1;
						}
					} else {
						// print up to the curly bracket
						sb.append(message.substring(start, j + 1));
						start = j + 1;
					}
				}
			}

			j = message.indexOf('{', start);
		}

		if (start < message.length()) {
			sb.append(message.substring(start, message.length()));
		}

		return sb.toString();
	}

	public static void setLocale(final Locale locale) {
		bundle = loadBundle(locale);
	}

	private static ResourceBundle loadBundle(final Locale locale) {
		try {
			return (ResourceBundle) AccessController
					.doPrivileged(new PrivilegedAction() {
						public Object run() {
							return ResourceBundle.getBundle(
									"com.ibm.osg.vmadmin.nls.ExternalMessages",
									locale);
						}
					});
		} catch (MissingResourceException e) {
			return null;
		}

	}

	/**
	 * Returns true if the String is null or contains only whitespace.
	 */
	public static boolean isEmptyString(String orig) {
		if (orig == null || orig.trim().length() == 0) {
			return true;
		}

		return false;
	}

	/**
	 * Returns a Locale initialized from the passed String. If the String cannot
	 * be parsed, the default Locale is returned.
	 * 
	 * @param sLocale
	 *            an Accept-Language style list of locales
	 */
	public static Locale getLocale(String sLocale) {
		if (isEmptyString(sLocale)) {
			return Locale.getDefault();
		} else {
			Locale match = null;
			double matchQ = 0;
			StringTokenizer tok = new StringTokenizer(sLocale, ",");

			while (tok.hasMoreTokens()) {
				String nextLocale = tok.nextToken().trim();
				String nextTag = "";
				String nextLang = "";
				String nextCountry = "";
				String nextVariant = "";
				double nextQ = 0;

				// see if the current locale pulled out of the list is the most
				// relevant
				int qvalstart = nextLocale.indexOf(';');
				if (qvalstart != -1) {
					nextTag = nextLocale.substring(0, qvalstart);
					String nextQStr = nextLocale.substring(qvalstart + 1,
							nextLocale.length()).trim();
					try {
						nextQ = new Double(nextQStr.substring(2).trim()).doubleValue();
					} catch (Throwable t) {
						// since we've got to return something use "most" if
						// it's not parsable
						nextQ = 1.0;
					}
				} else {
					nextTag = nextLocale;
					nextQ = 1.0;
				}

				// break the tag into its components
				int langstart = nextTag.indexOf('-');
				if (langstart != -1) {
					nextLang = nextTag.substring(0, langstart);
					nextCountry = nextTag.substring(langstart + 1);
					int countrystart = nextCountry.indexOf('-');
					if (countrystart != -1) {
						nextVariant = nextCountry.substring(countrystart + 1);
						nextCountry = nextCountry
								.substring(0, countrystart);
					}
				} else {
					nextLang = nextTag;
				}

				if (isEmptyString(nextLang) || (nextLang.equals("*"))) {
					// if it's an invalid token, go on to the next.
					continue;
				} else if (nextQ > matchQ) {
					// if it was a match, save it
					match = new Locale(nextLang, nextCountry, nextVariant);
					matchQ = nextQ;
				}

				// if we've found one with the highest possible quality level,
				// quit
				if (nextQ == 1.0) {
					break;
				}

			}

			if (match == null) {
				// no usable locale in the list
				return Locale.getDefault();
			} else {
				return match;
			}
		}
	}
}
