/*
 * Loads localized message texts from properties resources next to a given class and fills in
 * numbered placeholders. The constructor reads the locale from system properties and loads the
 * matching files once. Every getString overload falls back to the key itself when no text exists,
 * and the overloads that take arguments wrap them into an array for format.
 */
package com.ibm.ive.sax.parser;

import com.ibm.ive.exml.parser.EXmlMsg;
import com.ibm.osg.security.action.GetProperty;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.util.Properties;

/**
 * Represents a class to read messages from a properties file
 */
public class MicroXmlMsg {

	private Properties strings;
	
	public MicroXmlMsg(Class id, String name) {
		strings= readStrings(id, name);
	}
	
	protected Properties readStrings(Class id, String name) {
		// Missing system properties default to en, US and an empty variant; with an empty variant
		// the most specific file is skipped.
		String language = (String) AccessController.doPrivileged(new GetProperty("user.language"));
		String country = (String) AccessController.doPrivileged(new GetProperty("user.region"));
		String variant = (String) AccessController.doPrivileged(new GetProperty("user.variant"));

		return readStrings(id, name, language != null ? language : "en", country != null ? country : "US", variant != null ? variant : "");
	}
	
	/**
	 * Files are tried from most specific to least, for example name_en_US_v, name_en_US, name_en
	 * and then name. Each one is passed to EXmlMsg.loadMissing with the same Properties. An
	 * IOException stops loading, and whatever was read so far is returned.
	 */
	protected Properties readStrings(Class id, String name, String language, String country, String variant) {
		InputStream stream = null;		
		Properties p = new Properties();
		try {
			if (language != null && language.length() != 0) {
				if (country != null && country.length() != 0) {
					if (variant != null && variant.length() != 0) {
						stream = id.getResourceAsStream(name + '_' + language + '_' + country + '_' + variant + ".properties");
						if (stream != null) {
							EXmlMsg.loadMissing(p, stream);
							stream.close();
						}
					}
					stream = id.getResourceAsStream(name + '_' + language + '_' + country + ".properties");
					if (stream != null) {
						EXmlMsg.loadMissing(p, stream);
						stream.close();
					}
				}
				stream = id.getResourceAsStream(name + '_' + language + ".properties");
				if (stream != null) {
					EXmlMsg.loadMissing(p, stream);
					stream.close();
				}
			}
			stream = id.getResourceAsStream(name + ".properties");
			if (stream != null) {
				EXmlMsg.loadMissing(p, stream);
				stream.close();
			}
		} catch (IOException e) {
		   
		}
		return p;
	}

	public String getString(String key) {
		String result= (String)strings.get(key);
		// An unknown key yields the key itself, so a non-null key always gives a non-null string.
		return result != null ? result : key;
	}
	
	public String getString(String key, Object arg) {
		return getString(key, new Object[] { arg });
	}
	
	public String getString(String key, int arg) {	  
		return getString(key, new Object[] { Integer.toString(arg) });
	}		

	public String getString(String key, char arg) {
		return getString(key, new Object[] { String.valueOf(arg) });
	}
		
	public String getString(String key, Object arg1, Object arg2) {
		return getString(key, new Object[] { arg1, arg2 });
	}
	
	public String getString(String key, Object[] args) {
		String s= (String)strings.get(key);
		if (s == null) {
			s= key;
		}
		return format(s, args);
	}
	

	private static String format(String pattern, Object[] args) {
		StringBuffer result = new StringBuffer();
		String[] buf = new String[args.length];
		for (int i = 0; i < args.length; i++)
			if (args[i] == null)
				buf[i] = "<null>"; //$NON-NLS-1$
			else
				buf[i] = args[i].toString();
		int i = 0;
		for (int pos = pattern.indexOf('{', 0); pos >= 0;) {
			// A backslash before { gives a literal brace: "a\{0}" becomes "a{0}". The backslash is
			// dropped and scanning resumes after the brace.
			if (pos != 0 && pattern.charAt(pos - 1) == '\\') {
				if (pos != 1)
					result.append(pattern.substring(i, pos - 1));
				result.append('{');
				i = pos + 1;
				pos = pattern.indexOf('{', i);
			} else {
				// A { in the last two characters cannot start a full {n}, so the rest of the
				// pattern is copied as it stands.
				if (pos > pattern.length() - 3) {
					result.append(pattern.substring(i, pattern.length()));
					i = pattern.length();
					break;
				}
				byte n = (byte) Character.digit(pattern.charAt(pos + 1), 10);
				if (n >= 0 && pattern.charAt(pos + 2) == '}') {
					result.append(pattern.substring(i, pos));
					if (n < buf.length)
						result.append(buf[n]);
					else
						result.append("<missing_argument>"); //$NON-NLS-1$
					i = pos + 3;
					pos = pattern.indexOf('{', i);
				} else {
					// Not a placeholder, such as {x} or {12}. The brace is copied as is and
					// scanning continues just after it.
					result.append(pattern.substring(i, pos + 1));
					i = pos + 1;
					pos = pattern.indexOf('{', i);
				}
			}
		}
		// Appends the text after the last placeholder or escape.
		if (i < pattern.length())
			result.append(pattern.substring(i, pattern.length()));
		return result.toString();
	}

}
