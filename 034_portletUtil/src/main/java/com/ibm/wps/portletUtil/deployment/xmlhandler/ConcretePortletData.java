package com.ibm.wps.portletUtil.deployment.xmlhandler;

import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Manages the data for the portlet.xml element 'concrete-portlet' that is part
 * of the concrete portlet application data
 * 
 * @see ConcretePortletAppData
 */

public class ConcretePortletData implements IVerifiableData
{
	/**
	 * Requires a name, an href, a default locale and at least one language. The id and config
	 * parameters are optional, but every config parameter and language present must verify.
	 */
	private static final String COPYRIGHT = "@copyright module";

	private String _name;
	private String _id;
	private String _href;
	private Locale _defLocale;
	private Vector _languages;
	private Vector _configParams;

	private boolean _hasId;
	private boolean _hasHref;
	private boolean _hasName;
	private boolean _hasDefLocale;
	private boolean _hasLanguages;
	private boolean _hasConfigParams;

	/**
	 * buffer for owning error messages
	 */
	private StringBuffer _msgBuffer;

	/**
	 * Creates the data of a concrete portlet with the given href
	 */
	public ConcretePortletData(String href)
	{
		_name = null;
		_id = null;
		_href = null;
		_defLocale = null;
		_languages = null;
		_configParams = null;

		_hasId = false;
		_hasHref = false;
		_hasName = false;
		_hasDefLocale = false;
		_hasLanguages = false;
		_hasConfigParams = false;

		_msgBuffer = new StringBuffer("'concrete-portlet' element status:\n");

		// A null href is stored and only reported by verify.
		setHref(href);

		// The vectors are created here rather than left null, so the counting and lookup methods
		// work right after construction.
		_languages = new Vector(5, 5);
		_configParams = new Vector(5, 5);

	}

	/**
	 * Adds a config parameter to the current element
	 * 
	 * @see ConcretePortletConfigParam
	 */
	public void addConfigParam(ConcretePortletConfigParam data)
	{
		_configParams.add(data);
		_hasConfigParams = (_configParams.size() > 0);
	}

	/**
	 * Adds a language to the current element
	 * 
	 * @see LanguageData
	 */
	public void addLanguage(LanguageData data)
	{
		_languages.add(data);
		_hasLanguages = (_languages.size() > 0);
	}

	/**
	 * Gets all config parameters of the current concrete portlet.
	 * 
	 * @see ConcretePortletConfigParam
	 */
	public Vector getConfigParams()
	{
		// Returns the live vector. Entries added through it are counted, because verify recomputes
		// the flags from the sizes.
		return _configParams;
	}

	/**
	 * Gets the default locale of this concrete portlet
	 * 
	 * @return Locale
	 */
	public Locale getDefaultLocale()
	{
		return _defLocale;
	}

	/**
	 * Gets the optional id of this portlet
	 * 
	 * @return String, or null if not available
	 */
	public String getId()
	{
		return _id;
	}

	/**
	 * Gets a vector with all supported languages of this concrete portlet. Each
	 * entry in this vector is of type LanguageData
	 * 
	 * @see LanguageData
	 * @return Vector
	 */
	public Vector getLanguages()
	{
		return _languages;
	}

	/**
	 * Gets the name of the concrete portlet
	 * 
	 * @return java.lang.String
	 */
	public String getName()
	{
		return _name;
	}

	/**
	 * Gets the number of all config parameters of the current concrete portlet.
	 * 
	 * @return int
	 */
	public int getNumConfigParams()
	{
		return _configParams.size();
	}

	/**
	 * Gets the total number of supported languages for this concrete portlet.
	 * 
	 * @return int
	 */
	public int getNumLanguages()
	{
		return _languages.size();
	}

	/**
	 * Gets the portlet config parameter with the given name
	 * 
	 * @see ConcretePortletConfigParam
	 */
	public ConcretePortletConfigParam getPortletfigParam(String name)
	{
		int i;
		ConcretePortletConfigParam data = null;

		// Names are compared case-sensitively with equals, and the first matching entry ends the
		// loop.
		for (i = 0; i < _configParams.size(); i++)
		{
			data = (ConcretePortletConfigParam) _configParams.elementAt(i);
			if (name.equals(data.getName()))
				return data;
		}

		return null;
	}

	/**
	 * Gets the language data for the specified locale
	 * 
	 * @see LanguageData
	 */
	public LanguageData getPortletLanguage(String locale)
	{
		int i;
		LanguageData data = null;

		for (i = 0; i < _languages.size(); i++)
		{
			data = (LanguageData) _languages.elementAt(i);
			// The key must match Locale.toString, which lower-cases the language and upper-cases
			// the country. A language built from "EN_us" is found with "en_US", not with "EN_us".
			if (locale.equals(data.getLocale().toString()))
				return data;
		}

		return null;
	}

	/**
	 * Sets the default locale for this concrete portlet
	 * 
	 */
	public void setDefaultLocale(String locale)
	{
		String token1;
		String token2;
		String token3;

		token1 = "";
		token2 = "";
		token3 = "";

		// StringTokenizer drops empty tokens and at most three parts are used. "en_US" gives
		// en/US/"", "de" gives de/""/"", "_US" gives US as the language, and any fourth part is
		// ignored.
		StringTokenizer tokenizer = new StringTokenizer(locale, "_"); // Tokenize
		// String

		if (tokenizer.hasMoreTokens())
			token1 = tokenizer.nextToken();

		if (tokenizer.hasMoreTokens())
			token2 = tokenizer.nextToken();

		if (tokenizer.hasMoreTokens())
			token3 = tokenizer.nextToken();

		_defLocale = new Locale(token1, token2, token3);
		// Marked present for any input, including an empty string, which yields a locale whose
		// parts are all empty.
		_hasDefLocale = true;
	}

	/**
	 * Sets the id of this portlet
	 * 
	 * @param id
	 *            String
	 */
	public void setId(String id)
	{
		_id = id;
		_hasId = (_id != null);
	}

	/**
	 * Sets the name of the concrete portlet
	 * 
	 */
	public void setName(String name)
	{
		_name = name;
		_hasName = (_name != null);
	}

	/**
	 * Sets the href of the concrete portlet
	 * 
	 */
	public void setHref(String href)
	{
		_href = href;
		_hasHref = (_href != null);
	}

	/**
	 * Gets the href of the concrete portlet
	 * 
	 * @return java.lang.String
	 */
	public String getHref()
	{
		return _href;
	}

	/**
	 * this method returns all error messages of collected during parsing of the
	 * xml deploy file as a string. Each message ends with a new line.
	 * 
	 * @return java.lang.String
	 */
	public String getErrorMsg()
	{

		return _msgBuffer.toString();

	}

	/**
	 * 
	 * verify this top level element.
	 * 
	 * @return true, if the returned data is valid, otherwise false
	 */
	public boolean verify()
	{
		boolean check;

		// Recomputed from the vectors so that entries added through getLanguages or
		// getConfigParams count.
		_hasLanguages = (_languages.size() > 0);

		_hasConfigParams = (_configParams.size() > 0);

		check = (_hasName && _hasHref && _hasDefLocale && _hasLanguages);

		if (_hasName == false)
			_msgBuffer.append("  portlet.xml error: no or erroneous element 'portlet-name' specified.\n");

		if (_hasHref == false)
		  _msgBuffer.append("  portlet.xml error: no or erroneous attribute 'href=\"...\"' for element 'concrete-portlet' specified.\n");

		if (_hasDefLocale == false)
			_msgBuffer.append("  portlet.xml error: no or erroneous element 'default-locale' specified.\n");

		if (_hasLanguages == false)
			_msgBuffer.append("  portlet.xml error: no or erroneous element 'language' specified.\n");

		// All children are checked even after a failure, so every child message is collected here.
		if (_hasConfigParams)
		{
			for (int i = 0; i < _configParams.size(); i++)
			{
				if (((ConcretePortletConfigParam) _configParams.elementAt(i)).verify() == false)
				{
					_msgBuffer.append(((ConcretePortletConfigParam) _configParams.elementAt(i)).getErrorMsg());
					check = false;
				}
			}
		}

		if (_hasLanguages)
		{
			for (int i = 0; i < _languages.size(); i++)
			{
				if (((LanguageData) _languages.elementAt(i)).verify() == false)
				{
					_msgBuffer.append(((LanguageData) _languages.elementAt(i)).getErrorMsg());
					check = false;
				}
			}

		}

		return check;

	}

	public String toString()
	{
		StringBuffer out = new StringBuffer(1024);
		out.append("    <ConcretePortletData>");
		out.append("\n      portlet-name:   " + _name);
		out.append("\n      href:           " + _href);
		out.append("\n      default locale: " + _defLocale);
		out.append("\n\n");

		for (int i = 0; i < _languages.size(); i++)
			out.append(_languages.elementAt(i).toString());

		for (int i = 0; i < _configParams.size(); i++)
			out.append(_configParams.elementAt(i).toString());

		out.append("    </ConcretePortletData>\n\n");

		return out.toString();
	}
}
