package com.ibm.wps.portletUtil.deployment.xmlhandler;

import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Manages the data for the portlet.xml element 'language' that is part of a
 * concrete portlet
 * 
 * @see ConcretePortletData
 */

public class LanguageData implements IVerifiableData
{
	/**
	 * Locale and title are required. Title-short, description and keywords are optional and appear
	 * in toString only when set.
	 */
	private static final String COPYRIGHT = "@copyright module";

	private Locale _locale;
	private String _title;
	private String _titleshort;
	private String _description;
	private String _keywords;

	private boolean _hasLocale;
	private boolean _hasTitle;
	private boolean _hasTitleShort;
	private boolean _hasDescription;
	private boolean _hasKeywords;

	/**
	 * buffer for owning error messages
	 */
	private StringBuffer _msgBuffer;

	/**
	 * Creates the language data for the given locale string
	 */
	public LanguageData(String locale)
	{
		_locale = null;
		_title = null;
		_titleshort = null;
		_description = null;
		_keywords = null;
		_hasLocale = false;
		_hasTitle = false;
		_hasTitleShort = false;
		_hasDescription = false;
		_hasKeywords = false;

		String token1 = "";
		String token2 = "";
		String token3 = "";
		// Splits the same way as ConcretePortletData.setDefaultLocale: empty tokens are dropped
		// and at most three parts are used. "fr_CA" gives fr/CA/"", and "" gives a locale whose
		// parts are all empty.
		StringTokenizer tokenizer = new StringTokenizer(locale, "_"); // Tokenize
		// String

		if (tokenizer.hasMoreTokens())
			token1 = tokenizer.nextToken();

		if (tokenizer.hasMoreTokens())
			token2 = tokenizer.nextToken();

		if (tokenizer.hasMoreTokens())
			token3 = tokenizer.nextToken();

		_locale = new Locale(token1, token2, token3);
		// Always true after construction, so the locale check in verify cannot fail for objects
		// made here.
		_hasLocale = true;

		_msgBuffer = new StringBuffer("'language' element status:\n");

	}

	/**
	 * Gets the description for this language
	 * 
	 * @return java.lang.String
	 */
	public String getDescription()
	{
		return _description;
	}

	/**
	 * Gets the keywords for this language
	 * 
	 * @return java.lang.String
	 */
	public String getKeywords()
	{
		return _keywords;
	}

	/**
	 * Gets the locale of this language data
	 * 
	 * @return Locale
	 */
	public Locale getLocale()
	{
		return _locale;
	}

	/**
	 * Gets the title for this language
	 * 
	 * @return java.lang.String
	 */
	public String getTitle()
	{
		return _title;
	}

	public String getTitleShort()
	{
		return _titleshort;
	}

	/**
	 * Sets the description for this language
	 * 
	 */
	public void setDescription(String description)
	{
		_description = description;
		_hasDescription = (_description != null);
	}

	/**
	 * Sets the keywords for this language
	 * 
	 */
	public void setKeywords(String keywords)
	{
		_keywords = keywords;
		_hasKeywords = (_keywords != null);
	}

	/**
	 * Sets the title for this language
	 * 
	 */
	public void setTitle(String title)
	{
		_title = title;
		_hasTitle = (_title != null);
	}

	public void setTitleShort(String titleshort)
	{
		_titleshort = titleshort;
		_hasTitleShort = (_titleshort != null);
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
		// Messages are appended on every call, so verifying twice repeats them.
		boolean check = (_hasLocale && _hasTitle);

		if (_hasLocale == false)
			_msgBuffer.append("  portlet.xml error: no or erroneous attribute 'locale=\"...\"' for element 'language' specified.\n");

		if (_hasTitle == false)
			_msgBuffer.append("  portlet.xml error: no or erroneous element 'title' specified.\n");

		return check;

	}

	public String toString()
	{
		StringBuffer out = new StringBuffer(1024);
		out.append("      <Language>");
		out.append("\n        locale:         " + _locale);
		out.append("\n        title:          " + _title);
		if (_hasTitleShort)
			out.append("\n        title-short:    " + _titleshort);
		if (_hasDescription)
			out.append("\n        description:    " + _description);
		if (_hasKeywords)
			out.append("\n        keywords:       " + _keywords);
		out.append("\n");
		out.append("      </Language>\n\n");

		return out.toString();
	}
}
