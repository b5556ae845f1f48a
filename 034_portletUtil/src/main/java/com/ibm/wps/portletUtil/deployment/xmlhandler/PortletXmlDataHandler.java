/*
 * Parses a portlet deployment descriptor with SAX and fills the given PortletApplicationInfo with
 * portlet-app, portlet and concrete-portlet data. Three maps, all built in the constructor,
 * dispatch the parser callbacks: start and end actions are keyed by element local name, and text
 * actions are keyed by an integer parse state. startElement runs the start action, which sets the
 * state field and, for grouping elements, creates a builder object and pushes a section code. That
 * state is then pushed on stateStack; characters dispatches on the top of that stack, and
 * endElement runs the end action and then pops it. End actions of grouping elements attach their
 * finished builder to the parent builder and pop sectionStack, while name and param end actions
 * peek sectionStack to choose the receiving builder, so elements must nest the way those actions
 * expect. resolveEntity serves DTDs registered by public id, looking in files first and then in
 * class-path resources.
 */
package com.ibm.wps.portletUtil.deployment.xmlhandler;

import com.ibm.wps.portletUtil.deployment.PortletApplicationInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PortletXmlDataHandler extends DefaultHandler
{
	private static final String COPYRIGHT = "@copyright module";

	/**
	 * resolveEntity rejects the 1.0 id, compared without regard to case, before looking anything
	 * up.
	 */
	public static final String RES_PUBLIC_ID_1_0 = "-//IBM//DTD Portlet Application 1.0//EN";
	public static final String RES_PUBLIC_ID_1_1 = "-//IBM//DTD Portlet Application 1.1//EN";

	/**
	 * Nothing in this class registers these paths, so resolveEntity only serves them after a
	 * caller passes them to registerDTDRes or registerDTDFile.
	 */
	public static final String	RES_DTD				= "/com/ibm/wps/deployment/portlet.dtd";
	public static final String	RES_DTD_NAME		= "portlet.dtd";
	public static final String	RES_DTD_1_1			= "/com/ibm/wps/portletUtil/deployment/portlet_1.1.dtd";
	public static final String	RES_DTD_NAME_1_1	= "portlet_1.1.dtd";

	/**
	 * Parse states are pushed on stateStack for each open element and used as keys into
	 * charactersMap. Only equality is ever tested, so the grouping of the numbers carries no
	 * logic. Leaf elements such as title or param-name get their own state so that their text
	 * reaches the right setter.
	 */
	private static final int STATE_PORTLET_APPLICATION_DEF	= 0;
	private static final int STATE_PORTLET_APP				= 100;
	private static final int STATE_PORTLET_APP_NAME			= 101;
	private static final int STATE_PORTLET					= 200;
	private static final int STATE_PORTLET_NAME				= 201;
	private static final int STATE_CACHE					= 210;
	private static final int STATE_EXPIRES					= 211;
	private static final int STATE_SHARED					= 212;
	private static final int STATE_ALLOWS					= 220;
	private static final int STATE_MAXIMIZED				= 221;
	private static final int STATE_MINIMIZED				= 222;
	private static final int STATE_DETACHED					= 223;
	private static final int STATE_MOVING					= 224;
	private static final int STATE_RESIZING					= 225;
	private static final int STATE_CLOSED					= 226;
	private static final int STATE_SUPPORTS					= 230;
	private static final int STATE_MARKUP					= 240;
	private static final int STATE_VIEW						= 241;
	private static final int STATE_CONFIGURE				= 242;
	private static final int STATE_EDIT						= 243;
	private static final int STATE_HELP						= 244;
	private static final int STATE_CONCRETE_PORTLET_APP		= 300;
	private static final int STATE_CONTEXT_PARAM			= 310;
	private static final int STATE_CONCRETE_PORTLET			= 400;
	private static final int STATE_DEFAULT_LOCALE			= 403;
	private static final int STATE_CONFIG_PARAM				= 410;
	private static final int STATE_LANGUAGE					= 500;
	private static final int STATE_TITLE					= 501;
	private static final int STATE_TITLE_SHORT				= 502;
	private static final int STATE_DESCRIPTION				= 503;
	private static final int STATE_KEYWORDS					= 504;
	private static final int STATE_PARAM_NAME				= 1000;
	private static final int STATE_PARAM_VALUE				= 1001;

	/**
	 * Section codes mark grouping elements that own a builder object. They live on sectionStack
	 * and are tested in the switch statements of the name and param end actions.
	 */
	private static final int SECTION_PORTLET_APPLICATION_DEF	= 0;
	private static final int SECTION_PORTLET_APP				= 1;
	private static final int SECTION_PORTLET					= 2;
	private static final int SECTION_CONCRETE_PORTLET_APP		= 3;
	private static final int SECTION_CONCRETE_PORTLET			= 4;
	private static final int SECTION_CONTEXT_PARAM				= 5;
	private static final int SECTION_CONFIG_PARAM				= 6;
	private static final int SECTION_ALLOWS						= 7;
	private static final int SECTION_CACHE						= 8;
	private static final int SECTION_MARKUP						= 9;
	private static final int SECTION_LANGUAGE					= 10;
	private static final int SECTION_SUPPORTS					= 11;

	/**
	 * Working copy of the state. Start actions write it just before startElement pushes it, and
	 * characters and endElement overwrite it from stateStack, so the stack rather than this field
	 * decides dispatch.
	 */
	int					state;
	/**
	 * Last section code read from sectionStack; each push, pop or peek in the actions overwrites
	 * it.
	 */
	int					section;
	/**
	 * Holds one entry per open element, pushed after a successful start action and popped after
	 * the end action, so between callbacks its top is the state of the innermost open element.
	 */
	Stack				stateStack		= new Stack();
	/**
	 * Holds one entry per open grouping element plus the root entry pushed at portlet-app-def.
	 * Leaf elements neither push nor pop, so a peek made inside a leaf returns the enclosing
	 * group.
	 */
	Stack				sectionStack	= new Stack();
	/**
	 * Target of the parse, supplied to the constructor; finished portlet-app and
	 * concrete-portlet-app builders are handed to it at their end tags.
	 */
	PortletApplicationInfo	portletAppData		= null;
	WebXmlData			webXmlData		= null;
	/**
	 * Builders for the groups being parsed. Each one is created by its start action and filled by
	 * nested actions, then nulled once its end action attaches it to the parent, so a nested
	 * element outside its expected parent finds a null builder.
	 */
	PortletAppData		portletApp		= null;
	ConcretePortletAppData	concretePortletApp	= null;
	PortletData				portlet				= null;
	ConcretePortletData	concretePortlet	= null;
	LanguageData		languageData	= null;
	MarkupData			markupData		= null;
	AllowsData			allowsData		= null;
	SupportsData		supportsData	= null;
	CacheData			cacheData		= null;
	/**
	 * Raw text gathered for the current element since the last start or end tag; startElement and
	 * endElement reset it to null.
	 */
	String				charstr			= null;
	/**
	 * Name text from portlet-app-name or portlet-name, held until the end tag decides which
	 * builder receives it.
	 */
	String				portletAppName	= null;
	String				portletName		= null;
	/**
	 * Set from param-name and param-value, and reset to empty strings at each param start, so an
	 * omitted child stores an empty string in the param.
	 */
	String				parameterName	= null;
	String				parameterValue	= null;
	int					windowStatesBitPattern	= 0;
	int					modesBitPattern			= 0;
	String				mimeTypeString			= null;

	/**
	 * Public id to DTD path tables, filled by registerDTDFile and registerDTDRes and read by
	 * resolveEntity.
	 */
	Hashtable	fileDTDs;
	Hashtable	resDTDs;

	/**
	 * Dispatch tables built by initMaps: element local name to start or end action, and Integer
	 * state to text action. A name or state missing from its table makes the matching callback
	 * throw SAXException.
	 */
	Map	startElementMap			= new HashMap();
	Map	endElementMap			= new HashMap();
	Map	charactersMap			= new HashMap();

	/**
	 * Starts the parse from scratch by replacing both stacks, so a handler reused for another
	 * document with a portlet-app-def root begins empty. The root section pushed here is later
	 * popped by EndElementActionPortletApplicationDef.
	 */
	class StartElementActionPortletApplicationDef implements IStartElementAction
	{
		public void doit(String uri, String localName, String qName, Attributes attributes)
		{
			stateStack = new Stack();
			sectionStack = new Stack();
			state = STATE_PORTLET_APPLICATION_DEF;
			section = SECTION_PORTLET_APPLICATION_DEF;
			sectionStack.push(new Integer(section));
		}
	}

	class StartElementActionPortletApp implements IStartElementAction
	{
		public void doit(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			// Only the attribute count is checked, so any single attribute passes and a missing
			// uid reaches PortletAppData as null.
			if (attributes.getLength() <= 0)
			{
				throw new SAXException("Error: mandatory attribute 'uid' is missing");
			}
			for (int i = 0; i < attributes.getLength(); i++)
			{
			}
			// Versions are read only when both attributes are present; if just one is given, both
			// stay 0. A non-numeric value makes parseInt throw NumberFormatException, which
			// startElement turns into a SAXException naming the tag.
			int majorVersion = 0;
			int minorVersion = 0;
			
			// Allow version specification on <portlet-app> in deployment descriptor.
			if (attributes.getValue("major-version") != null &&
				attributes.getValue("minor-version") != null ) {
				
				majorVersion = Integer.parseInt(attributes.getValue("major-version"));
				minorVersion = Integer.parseInt(attributes.getValue("minor-version"));
			}
			portletApp = new PortletAppData(attributes.getValue("uid"), majorVersion, minorVersion);
			state = STATE_PORTLET_APP;
			section = SECTION_PORTLET_APP;
			sectionStack.push(new Integer(section));
		}
	}

	class StartElementActionConcretePortletApp implements IStartElementAction
	{
		public void doit(String uri, String localName, String qName, Attributes attributes)
		{
			state = STATE_CONCRETE_PORTLET_APP;
			section = SECTION_CONCRETE_PORTLET_APP;
			// No attribute check here, so a missing uid reaches ConcretePortletAppData as null.
			concretePortletApp = new ConcretePortletAppData(attributes.getValue("uid"));
			sectionStack.push(new Integer(section));
		}
	}

	class StartElementActionPortlet implements IStartElementAction
	{
		public void doit(String uri, String localName, String qName, Attributes attributes)
				throws SAXException
		{
			// The check passes when id, href or any other attribute is present; whichever of id
			// and href is absent reaches PortletData as null.
			if (attributes.getLength() <= 0)
			{
				throw new SAXException("Error: mandatory attribute 'id' or 'href' is missing");
			}
			for (int i = 0; i < attributes.getLength(); i++)
			{
			}
			// Same version rule as portlet-app: both attributes or neither, for example
			// major-version alone still gives 0 and 0.
			int majorVersion = 0;
			int minorVersion = 0;
			
			// Allow version specification on <portlet> in deployment descriptor.
			if (attributes.getValue("major-version") != null &&
				attributes.getValue("minor-version") != null ) {
					
				majorVersion = Integer.parseInt(attributes.getValue("major-version"));
				minorVersion = Integer.parseInt(attributes.getValue("minor-version"));
			}
			portlet = new PortletData(attributes.getValue("id"), attributes.getValue("href"), majorVersion, minorVersion);
			state = STATE_PORTLET;
			section = SECTION_PORTLET;
			sectionStack.push(new Integer(section));
		}
	}

	class StartElementActionConcretePortlet implements IStartElementAction
	{
		public void doit(String uri, String localName, String qName, Attributes attributes)
				throws SAXException
		{
			// Only the count is checked, so an element whose single attribute is not href passes
			// href as null.
			if (attributes.getLength() <= 0)
			{
				throw new SAXException("Error: mandatory attribute 'href' is missing");
			}
			for (int i = 0; i < attributes.getLength(); i++)
			{
			}
			concretePortlet = new ConcretePortletData(attributes.getValue("href"));
			state = STATE_CONCRETE_PORTLET;
			section = SECTION_CONCRETE_PORTLET;
			sectionStack.push(new Integer(section));
		}
	}

	class StartElementActionConcretePortletAppContextParam implements IStartElementAction
	{
		public void doit(String uri, String localName, String qName, Attributes attributes)
			throws SAXException
		{
			// Cleared so that a name or value from an earlier param cannot carry over into this
			// one.
			parameterName = "";
			parameterValue = "";
			state = STATE_CONTEXT_PARAM;
			section = SECTION_CONTEXT_PARAM;
			sectionStack.push(new Integer(section));
		} // doit()
	}

	class StartElementActionConfigParam implements IStartElementAction
	{
		public void doit(String uri, String localName, String qName, Attributes attributes)
			throws SAXException
		{
			parameterName = "";
			parameterValue = "";
			state = STATE_CONFIG_PARAM;
			section = SECTION_CONFIG_PARAM;
			sectionStack.push(new Integer(section));
		} // doit()
	}

	class StartElementActionContextParam implements IStartElementAction
	{
		public void doit(String uri, String localName, String qName, Attributes attributes)
				throws SAXException
		{
			parameterName = "";
			parameterValue = "";
			state = STATE_CONTEXT_PARAM;
			section = SECTION_CONTEXT_PARAM;
			sectionStack.push(new Integer(section));
		}
	}

	class StartElementActionCache implements IStartElementAction
	{
		public void doit(String uri, String localName, String qName, Attributes attributes)
				throws SAXException
		{
			// A fresh CacheData for each cache element; expires and shared text is written into
			// it, and EndElementActionCache hands it to the current portlet.
			cacheData = new CacheData();
			state = STATE_CACHE;
			section = SECTION_CACHE;
			sectionStack.push(new Integer(section));
		}
	}

	class StartElementActionAllows implements IStartElementAction
	{
		public void doit(String uri, String localName, String qName, Attributes attributes)
				throws SAXException
		{
			// A fresh AllowsData whose flags are switched on by the empty window-state children at
			// their end tags.
			allowsData = new AllowsData();
			state = STATE_ALLOWS;
			section = SECTION_ALLOWS;
			sectionStack.push(new Integer(section));
		}
	}

	class StartElementActionSupports implements IStartElementAction
	{
		public void doit(String uri, String localName, String qName, Attributes attributes)
				throws SAXException
		{
			// A fresh SupportsData that collects the markup children until the supports end tag
			// adds it to the portlet.
			supportsData = new SupportsData();
			state = STATE_SUPPORTS;
			section = SECTION_SUPPORTS;
			sectionStack.push(new Integer(section));
		}
	}

	class StartElementActionLanguage implements IStartElementAction
	{
		public void doit(String uri, String localName, String qName, Attributes attributes)
				throws SAXException
		{
			// Only the count is checked; a language element whose only attribute is not locale
			// gets a null locale.
			if (attributes.getLength() <= 0)
			{
				throw new SAXException("Error: mandatory attribute 'locale' is missing");
			}
			for (int i = 0; i < attributes.getLength(); i++)
			{
			}
			languageData = new LanguageData(attributes.getValue("locale"));
			state = STATE_LANGUAGE;
			section = SECTION_LANGUAGE;
			sectionStack.push(new Integer(section));
		}
	}

	class StartElementActionMarkup implements IStartElementAction
	{
		public void doit(String uri, String localName, String qName, Attributes attributes)
				throws SAXException
		{
			// Only the count is checked, so a markup element with some other attribute gets a null
			// name.
			if (attributes.getLength() <= 0)
			{
				throw new SAXException("Error: mandatory attribute 'name' is missing");
			}
			for (int i = 0; i < attributes.getLength(); i++)
			{
			}
			markupData = new MarkupData(attributes.getValue("name"));
			state = STATE_MARKUP;
			section = SECTION_MARKUP;
			sectionStack.push(new Integer(section));
		}
	}

	/**
	 * Shared end action for leaf elements whose text was already stored by their characters
	 * action.
	 */
	class EndElementNoAction implements IEndElementAction
	{
		public void doit(String uri, String localName, String qName)
		{
		}
	}

	class EndElementActionPortletApplicationDef implements IEndElementAction
	{
		public void doit(String uri, String localName, String qName) throws SAXException
		{
			// Pops the root section pushed by the start action, so sectionStack is back to its
			// state before portlet-app-def.
			section = ((Integer) sectionStack.pop()).intValue();
		}
	}

	class EndElementActionPortletApp implements IEndElementAction
	{
		public void doit(String uri, String localName, String qName) throws SAXException
		{
			section = ((Integer) sectionStack.pop()).intValue();
			// Hands the finished application builder to the target, then clears the field so
			// nothing more is added to it.
			portletAppData.setPortletAppData(portletApp);
			portletApp = null;
		}
	}

	class EndElementActionPortlet implements IEndElementAction
	{
		public void doit(String uri, String localName, String qName) throws SAXException
		{
			// Requires the portlet to sit inside portlet-app, whose builder is still open here;
			// the portlet is added before the section pop, and the order of those two steps does
			// not affect the result.
			portletApp.addPortlet(portlet);
			portlet = null;
			section = ((Integer) sectionStack.pop()).intValue();
		}
	}

	class EndElementActionConcretePortletApp implements IEndElementAction
	{
		public void doit(String uri, String localName, String qName) throws SAXException
		{
			section = ((Integer) sectionStack.pop()).intValue();
			portletAppData.addConcretePortletAppData(concretePortletApp);
			concretePortletApp = null;
		}
	}

	class EndElementActionConcretePortlet implements IEndElementAction
	{
		public void doit(String uri, String localName, String qName) throws SAXException
		{
			// Requires concrete-portlet to sit inside concrete-portlet-app, whose builder receives
			// it.
			concretePortletApp.addPortlet(concretePortlet);
			concretePortlet = null;
			section = ((Integer) sectionStack.pop()).intValue();
		}
	}

	class EndElementActionPortletAppName implements IEndElementAction
	{
		public void doit(String uri, String localName, String qName) throws SAXException
		{
			// portlet-app-name pushes no section, so the peek returns the enclosing group, and
			// that group picks the receiver. For example, inside concrete-portlet-app the peek
			// yields 3 and concretePortletApp gets the name, while directly under the root it
			// yields 0 and the default branch throws.
			section = ((Integer) sectionStack.peek()).intValue();
			switch (section)
			{
			case SECTION_PORTLET_APP:
				portletApp.setName(portletAppName);
				break;
			case SECTION_CONCRETE_PORTLET_APP:
				concretePortletApp.setName(portletAppName);
				break;
			default:
				throw new SAXException(
					"Error: invalid section for element '<"
						+ localName
						+ ">"
						+ portletAppName
						+ "</"
						+ localName
						+ ">'");
			}
		}
	}

	class EndElementActionPortletName implements IEndElementAction
	{
		public void doit(String uri, String localName, String qName) throws SAXException
		{
			// Same rule as the application name: the peek yields 2 inside portlet or 4 inside
			// concrete-portlet, and any other enclosing group throws.
			section = ((Integer) sectionStack.peek()).intValue();
			switch (section)
			{
			case SECTION_PORTLET:
				portlet.setName(portletName);
				break;
			case SECTION_CONCRETE_PORTLET:
				concretePortlet.setName(portletName);
				break;
			default:
				throw new SAXException(
					"Error: invalid section for element '<"
						+ localName
						+ ">"
						+ portletName
						+ "</"
						+ localName
						+ ">'");
			}
		}
	}

	class EndElementActionConfigParam implements IEndElementAction
	{
		public void doit(String uri, String localName, String qName) throws SAXException
		{
			// The pop removes config-param's own section, and the peek then reads the parent
			// without removing it; the param is stored only when that parent is concrete-portlet.
			section = ((Integer) sectionStack.pop()).intValue();
			section = ((Integer) sectionStack.peek()).intValue();
			ConcretePortletConfigParam configParam = null;

			switch (section)
			{
			case SECTION_CONCRETE_PORTLET:
				configParam = new ConcretePortletConfigParam(parameterName, parameterValue);
				concretePortlet.addConfigParam(configParam);
				break;
			default:
				throw new SAXException(
					"Error: invalid section for element " + localName);
			}
		}
	}

	class EndElementActionContextParam implements IEndElementAction
	{
		public void doit(String uri, String localName, String qName) throws SAXException
		{
			// Same pop-then-peek pattern; the parent must be concrete-portlet-app for the context
			// param to be stored.
			section = ((Integer) sectionStack.pop()).intValue();
			section = ((Integer) sectionStack.peek()).intValue();
			ConcretePortletAppContextParam contextParam = null;

			switch (section)
			{
			case SECTION_CONCRETE_PORTLET_APP:
				contextParam = new ConcretePortletAppContextParam(parameterName, parameterValue);
				concretePortletApp.addContextParam(contextParam);
				break;
			default:
				throw new SAXException(
					"Error: invalid section for element " + localName);
			}
		}
	}

	class EndElementActionCache implements IEndElementAction
	{
		public void doit(String uri, String localName, String qName) throws SAXException
		{
			// cache must be nested in portlet, whose builder receives the filled CacheData.
			portlet.setCache(cacheData);
			cacheData = null;
			section = ((Integer) sectionStack.pop()).intValue();
		}
	}

	class EndElementActionAllows implements IEndElementAction
	{
		public void doit(String uri, String localName, String qName) throws SAXException
		{
			portlet.setAllows(allowsData);
			allowsData = null;
			section = ((Integer) sectionStack.pop()).intValue();
		}
	}

	class EndElementActionSupports implements IEndElementAction
	{
		public void doit(String uri, String localName, String qName) throws SAXException
		{
			// Uses add rather than set, so each supports element in a portlet is passed on
			// separately.
			portlet.addSupports(supportsData);
			supportsData = null;
			section = ((Integer) sectionStack.pop()).intValue();
		}
	}

	class EndElementActionLanguage implements IEndElementAction
	{
		public void doit(String uri, String localName, String qName) throws SAXException
		{
			// language must be nested in concrete-portlet, whose builder receives the filled
			// LanguageData.
			concretePortlet.addLanguage(languageData);
			languageData = null;
			section = ((Integer) sectionStack.pop()).intValue();
		}
	}

	class EndElementActionMarkup implements IEndElementAction
	{
		public void doit(String uri, String localName, String qName) throws SAXException
		{
			// markup must be nested in supports; its builder is added to the open SupportsData.
			supportsData.addMarkup(markupData);
			markupData = null;
			section = ((Integer) sectionStack.pop()).intValue();
		}
	}

	/**
	 * Used for states whose text is only whitespace between child elements, so that text is
	 * accepted and dropped.
	 */
	class CharactersNoAction implements ICharactersAction
	{
		public void doit(String text)
		{
		}
	}

	/**
	 * Sets the name immediately, choosing the builder from the enclosing section in the same way
	 * as EndElementActionPortletAppName.
	 */
	class CharactersActionPortletAppName implements ICharactersAction
	{
		public void doit(String text) throws SAXException
		{
			section = ((Integer) sectionStack.peek()).intValue();
			switch (section)
			{
			case SECTION_PORTLET_APP:
				portletApp.setName(text);
				break;
			case SECTION_CONCRETE_PORTLET_APP:
				concretePortletApp.setName(text);
				break;
			default:
				throw new SAXException(
					"Error: invalid section state '"
						+ section
						+ " for element '<portlet-name>"
						+ text
						+ "</portlet-name>' detected.");
			}
		}
	}

	class CharactersActionPortletName implements ICharactersAction
	{
		public void doit(String text) throws SAXException
		{
			section = ((Integer) sectionStack.peek()).intValue();
			switch (section)
			{
			case SECTION_PORTLET_APP:
				portlet.setName(text);
				break;
			case SECTION_CONCRETE_PORTLET_APP:
				concretePortlet.setName(text);
				break;
			default:
				throw new SAXException(
					"Error: invalid section state '"
						+ section
						+ " for element '<portlet-name>"
						+ text
						+ "</portlet-name>' detected.");
			}
		}
	}
	
	/**
	 * pad must not be null, since getWebXmlData is called on it. The DTD tables start empty until
	 * registerDTDFile or registerDTDRes fills them.
	 */
	public PortletXmlDataHandler(PortletApplicationInfo pad)
	{
		portletAppData = pad;
		webXmlData = pad.getWebXmlData();
		fileDTDs = new Hashtable();
		resDTDs = new Hashtable();
		initMaps();
	}

	public void characters(char[] ch, int start, int length) throws SAXException
	{
		// The state is taken from the stack top, the innermost open element, because the field may
		// still hold a child state popped at an earlier end tag.
		state = ((Integer) stateStack.peek()).intValue();
		// A parser may split one text node over several calls, so the raw chunks are gathered in
		// charstr until the element ends, and the actions receive the trimmed text gathered so far.
		charstr = (charstr == null ? "" : charstr) + new String(ch, start, length);
		// Example: the chunks " My" and " App " make charstr " My App ", and the action is called
		// first with "My" and then with "My App". Actions that assign a field keep the last,
		// complete value.
		String text = charstr.trim();

		// A state missing from charactersMap is an error even for whitespace, so every state a
		// start action can set needs an entry.
		ICharactersAction doit = (ICharactersAction) charactersMap.get(new Integer(state));
		if (doit != null)
		{
			doit.doit(text);
			text = "";
		}
		else
		{
			throw new SAXException("Invalid state '" + state + "' for characters() processing.");
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		// The end action runs before the pop, so while it runs the stack top is still this
		// element's state.
		IEndElementAction doit = (IEndElementAction) endElementMap.get(localName);
		if (doit != null)
		{
			doit.doit(uri, localName, qName);
			// After the pop the top is the parent's state again, and characters uses it for any
			// text that follows; charstr is cleared so that text is gathered fresh.
			state = ((Integer) stateStack.pop()).intValue();
			charstr = null;
		}
		else
		{
			throw new SAXException(
				"Unrecognized endElement tag '" + localName + "' detected.");
		}
	}
	/**
	 * Grouping states ignore their text, which is typically indentation, while leaf states store
	 * the trimmed text in a builder or a working field. Leaf setters run once per chunk with the
	 * text gathered so far.
	 */
	private void initCharactersMap()
	{
		CharactersNoAction doNothing = new CharactersNoAction();
		charactersMap.put(new Integer(STATE_PORTLET_APPLICATION_DEF), doNothing);
		charactersMap.put(new Integer(STATE_PORTLET_APP), doNothing);
		charactersMap.put(new Integer(STATE_PORTLET_APP_NAME), new ICharactersAction()
		{
			public void doit(String text)
			{
				portletAppName = text;
			}
		}
		);
		charactersMap.put(new Integer(STATE_PORTLET), doNothing);
		charactersMap.put(new Integer(STATE_PORTLET_NAME), new ICharactersAction()
		{
			public void doit(String text)
			{
				portletName = text;
			}
		}
		);
		charactersMap.put(new Integer(STATE_CACHE), doNothing);
		charactersMap.put(new Integer(STATE_EXPIRES), new ICharactersAction()
		{
			public void doit(String text)
			{
				// expires and shared must be nested in cache, because cacheData is created only by
				// the cache start action.
				cacheData.setExpires(text);
			}
		}
		);
		charactersMap.put(new Integer(STATE_SHARED), new ICharactersAction()
		{
			public void doit(String text)
			{
				cacheData.setShared(text);
			}
		}
		);
		charactersMap.put(new Integer(STATE_ALLOWS), doNothing);
		charactersMap.put(new Integer(STATE_MAXIMIZED), doNothing);
		charactersMap.put(new Integer(STATE_MINIMIZED), doNothing);
		charactersMap.put(new Integer(STATE_DETACHED), doNothing);
		charactersMap.put(new Integer(STATE_MOVING), doNothing);
		charactersMap.put(new Integer(STATE_RESIZING), doNothing);
		charactersMap.put(new Integer(STATE_CLOSED), doNothing);
		charactersMap.put(new Integer(STATE_SUPPORTS), doNothing);
		charactersMap.put(new Integer(STATE_MARKUP), doNothing);
		charactersMap.put(new Integer(STATE_VIEW), doNothing);
		charactersMap.put(new Integer(STATE_CONFIGURE), doNothing);
		charactersMap.put(new Integer(STATE_EDIT), doNothing);
		charactersMap.put(new Integer(STATE_HELP), doNothing);
		charactersMap.put(new Integer(STATE_CONCRETE_PORTLET_APP), doNothing);
		charactersMap.put(new Integer(STATE_CONCRETE_PORTLET), doNothing);
		charactersMap.put(new Integer(STATE_LANGUAGE), doNothing);
		charactersMap.put(new Integer(STATE_TITLE), new ICharactersAction()
		{
			public void doit(String text)
			{
				// title, title-short, description and keywords write into the open language
				// builder, so they must be nested in language.
				languageData.setTitle(text);
			}
		}
		);
		charactersMap.put(new Integer(STATE_TITLE_SHORT), new ICharactersAction()
		{
			public void doit(String text)
			{
				languageData.setTitleShort(text);
			}
		}
		);
		charactersMap.put(new Integer(STATE_DESCRIPTION), new ICharactersAction()
		{
			public void doit(String text)
			{
				languageData.setDescription(text);
			}
		}
		);
		charactersMap.put(new Integer(STATE_KEYWORDS), new ICharactersAction()
		{
			public void doit(String text)
			{
				languageData.setKeywords(text);
			}
		}
		);
		charactersMap.put(new Integer(STATE_DEFAULT_LOCALE), new ICharactersAction()
		{
			public void doit(String text)
			{
				// default-locale text goes straight to the concrete portlet builder, so the
				// element must be nested in concrete-portlet.
				concretePortlet.setDefaultLocale(text);
			}
		}
		);
		charactersMap.put(new Integer(STATE_PARAM_NAME), new ICharactersAction()
		{
			public void doit(String text)
			{
				// The param name and value are kept in working fields until the config-param or
				// context-param end tag builds the param object.
				parameterName = text;
			}
		}
		);
		charactersMap.put(new Integer(STATE_PARAM_VALUE), new ICharactersAction()
		{
			public void doit(String text)
			{
				parameterValue = text;
			}
		}
		);
		charactersMap.put(new Integer(STATE_CONTEXT_PARAM), doNothing);
		charactersMap.put(new Integer(STATE_CONFIG_PARAM), doNothing);
	}

	/**
	 * Grouping elements attach their builder here, leaf text elements do nothing because their
	 * text was already stored, and the empty window-state and mode elements switch a flag on.
	 * Presence alone counts: for example, an empty maximized element results in
	 * allowsData.setMaximized(true).
	 */
	private void initEndElementMap()
	{
		EndElementNoAction doNothing = new EndElementNoAction();
		endElementMap.put("portlet-app-def", new EndElementActionPortletApplicationDef());
		endElementMap.put("portlet-app", new EndElementActionPortletApp());
		endElementMap.put("portlet", new EndElementActionPortlet());
		endElementMap.put("cache", new EndElementActionCache());
		endElementMap.put("expires", doNothing);
		endElementMap.put("shared", doNothing);
		endElementMap.put("allows", new EndElementActionAllows());
		endElementMap.put("maximized", new IEndElementAction()
		{
			public void doit(String uri, String localName, String qName)
			{
				// The flags are only ever set to true here; an absent child writes nothing to the
				// builder.
				allowsData.setMaximized(true);
			}
		}
		);
		endElementMap.put("minimized", new IEndElementAction()
		{
			public void doit(String uri, String localName, String qName)
			{
				allowsData.setMinimized(true);
			}
		}
		);
		endElementMap.put("detached", new IEndElementAction()
		{
			public void doit(String uri, String localName, String qName)
			{
				allowsData.setDetached(true);
			}
		}
		);
		endElementMap.put("moving", new IEndElementAction()
		{
			public void doit(String uri, String localName, String qName)
			{
				allowsData.setMoving(true);
			}
		}
		);
		endElementMap.put("resizing", new IEndElementAction()
		{
			public void doit(String uri, String localName, String qName)
			{
				allowsData.setResizing(true);
			}
		}
		);
		endElementMap.put("closed", new IEndElementAction()
		{
			public void doit(String uri, String localName, String qName)
			{
				allowsData.setClosed(true);
			}
		}
		);
		endElementMap.put("supports", new EndElementActionSupports());
		endElementMap.put("markup", new EndElementActionMarkup());
		endElementMap.put("view", new IEndElementAction()
		{
			public void doit(String uri, String localName, String qName)
			{
				// Mode flags go to the open markup builder, so view, configure, edit and help must
				// sit inside markup.
				markupData.setView(true);
			}
		}
		);
		endElementMap.put("configure", new IEndElementAction()
		{
			public void doit(String uri, String localName, String qName)
			{
				markupData.setConfigure(true);
			}
		}
		);
		endElementMap.put("edit", new IEndElementAction()
		{
			public void doit(String uri, String localName, String qName)
			{
				markupData.setEdit(true);
			}
		}
		);
		endElementMap.put("help", new IEndElementAction()
		{
			public void doit(String uri, String localName, String qName)
			{
				markupData.setHelp(true);
			}
		}
		);
		endElementMap.put("concrete-portlet-app", new EndElementActionConcretePortletApp());
		endElementMap.put("concrete-portlet-app-name", doNothing);
		endElementMap.put("context-param", new EndElementActionContextParam());
		endElementMap.put("concrete-portlet", new EndElementActionConcretePortlet());
		endElementMap.put("default-locale", doNothing);
		endElementMap.put("config-param", new EndElementActionConfigParam());
		endElementMap.put("language", new EndElementActionLanguage());
		endElementMap.put("title", doNothing);
		endElementMap.put("title-short", doNothing);
		endElementMap.put("description", doNothing);
		endElementMap.put("keywords", doNothing);
		// Both name elements store their text when it arrives and choose the receiving builder
		// only at the end tag, from the enclosing section.
		endElementMap.put("portlet-app-name", new EndElementActionPortletAppName());
		endElementMap.put("portlet-name", new EndElementActionPortletName());
		endElementMap.put("param-name", doNothing);
		endElementMap.put("param-value", doNothing);
	}

	//
	// Build startElement, endElement and characters maps:
	//
	private void initMaps()
	{
		// The three builders fill separate tables, so their order does not matter, but all must
		// run before parsing starts.
		initStartElementMap();
		initEndElementMap();
		initCharactersMap();
	}

	/**
	 * Grouping elements get named action classes that create a builder and push a section. Leaf
	 * elements get anonymous actions that only set the state that startElement then pushes.
	 */
	private void initStartElementMap()
	{
		startElementMap.put("portlet-app-def", new StartElementActionPortletApplicationDef());
		startElementMap.put("portlet-app", new StartElementActionPortletApp());
		startElementMap.put("portlet", new StartElementActionPortlet());
		startElementMap.put("cache", new StartElementActionCache());
		startElementMap.put("expires", new IStartElementAction()
		{
			public void doit(String uri, String localName, String qName, Attributes attributes)
			{
				state = STATE_EXPIRES;
			}
		}
		);
		startElementMap.put("shared", new IStartElementAction()
		{
			public void doit(String uri, String localName, String qName, Attributes attributes)
			{
				state = STATE_SHARED;
			}
		}
		);
		startElementMap.put("allows", new StartElementActionAllows());
		startElementMap.put("maximized", new IStartElementAction()
		{
			public void doit(String uri, String localName, String qName, Attributes attributes)
			{
				state = STATE_MAXIMIZED;
			}
		}
		);
		startElementMap.put("minimized", new IStartElementAction()
		{
			public void doit(String uri, String localName, String qName, Attributes attributes)
			{
				state = STATE_MINIMIZED;
			}
		}
		);
		startElementMap.put("detached", new IStartElementAction()
		{
			public void doit(String uri, String localName, String qName, Attributes attributes)
			{
				state = STATE_DETACHED;
			}
		}
		);
		startElementMap.put("moving", new IStartElementAction()
		{
			public void doit(String uri, String localName, String qName, Attributes attributes)
			{
				state = STATE_MOVING;
			}
		}
		);
		startElementMap.put("resizing", new IStartElementAction()
		{
			public void doit(String uri, String localName, String qName, Attributes attributes)
			{
				state = STATE_RESIZING;
			}
		}
		);
		startElementMap.put("closed", new IStartElementAction()
		{
			public void doit(String uri, String localName, String qName, Attributes attributes)
			{
				state = STATE_CLOSED;
			}
		}
		);
		startElementMap.put("supports", new StartElementActionSupports());
		startElementMap.put("markup", new StartElementActionMarkup());
		startElementMap.put("view", new IStartElementAction()
		{
			public void doit(String uri, String localName, String qName, Attributes attributes)
			{
				state = STATE_VIEW;
			}
		}
		);
		startElementMap.put("configure", new IStartElementAction()
		{
			public void doit(String uri, String localName, String qName, Attributes attributes)
			{
				state = STATE_CONFIGURE;
			}
		}
		);
		startElementMap.put("edit", new IStartElementAction()
		{
			public void doit(String uri, String localName, String qName, Attributes attributes)
			{
				state = STATE_EDIT;
			}
		}
		);
		startElementMap.put("help", new IStartElementAction()
		{
			public void doit(String uri, String localName, String qName, Attributes attributes)
			{
				state = STATE_HELP;
			}
		}
		);
		startElementMap.put(
			"concrete-portlet-app",
			new StartElementActionConcretePortletApp());
		startElementMap.put("concrete-portlet", new StartElementActionConcretePortlet());
		startElementMap.put("default-locale", new IStartElementAction()
		{
			public void doit(String uri, String localName, String qName, Attributes attributes)
			{
				state = STATE_DEFAULT_LOCALE;
			}
		}
		);
		startElementMap.put("language", new StartElementActionLanguage());
		startElementMap.put("title", new IStartElementAction()
		{
			public void doit(String uri, String localName, String qName, Attributes attributes)
			{
				state = STATE_TITLE;
			}
		}
		);
		startElementMap.put("title-short", new IStartElementAction()
		{
			public void doit(String uri, String localName, String qName, Attributes attributes)
			{
				state = STATE_TITLE_SHORT;
			}
		}
		);
		startElementMap.put("description", new IStartElementAction()
		{
			public void doit(String uri, String localName, String qName, Attributes attributes)
			{
				state = STATE_DESCRIPTION;
			}
		}
		);
		startElementMap.put("keywords", new IStartElementAction()
		{
			public void doit(String uri, String localName, String qName, Attributes attributes)
			{
				state = STATE_KEYWORDS;
			}
		}
		);
		// Each name element has a single state wherever it appears; the group it belongs to is
		// resolved at its end tag.
		startElementMap.put("portlet-app-name", new IStartElementAction()
		{
			public void doit(String uri, String localName, String qName, Attributes attributes)
			{
				state = STATE_PORTLET_APP_NAME;
			}
		}
		);
		startElementMap.put("portlet-name", new IStartElementAction()
		{
			public void doit(String uri, String localName, String qName, Attributes attributes)
			{
				state = STATE_PORTLET_NAME;
			}
		}
		);
		startElementMap.put("param-name", new IStartElementAction()
		{
			public void doit(String uri, String localName, String qName, Attributes attributes)
			{
				state = STATE_PARAM_NAME;
			}
		}
		);
		startElementMap.put("param-value", new IStartElementAction()
		{
			public void doit(String uri, String localName, String qName, Attributes attributes)
			{
				state = STATE_PARAM_VALUE;
			}
		}
		);
		// The two param kinds differ only in state and section; their end actions check which
		// parent encloses them.
		startElementMap.put("config-param", new StartElementActionConfigParam());
		startElementMap.put("context-param", new StartElementActionContextParam());
	}

	/**
	 * A second registration for the same public id replaces the first path. Hashtable rejects null
	 * keys and values, so neither argument may be null.
	 */
	public void registerDTDFile(String publicId, String path) {
		fileDTDs.put(publicId, path);
	}
	
	/**
	 * The path goes to Class.getResourceAsStream, so a leading slash, as in RES_DTD, makes it
	 * absolute on the class path; without one it is relative to this class's package.
	 */
	public void registerDTDRes(String publicId, String path) {
		resDTDs.put( publicId, path );
	}

	//
	// Looks up registered DTD files first, then registered DTD resources, by public id.
	//
	public InputSource resolveEntity(String publicId, String systemId) throws SAXException
	{
		InputSource inputSource = null;
		
		// This check runs before the null test; calling equalsIgnoreCase on the constant keeps a
		// null publicId from failing here.
		if( RES_PUBLIC_ID_1_0.equalsIgnoreCase(publicId) ) {
			throw new SAXException("deprecated: dtd " + publicId + " no longer supported" );
		}
		
		if (publicId == null) {
			// Returning null lets the parser resolve the entity itself from its system id.
			return null;
		}
		String dtd = (String) fileDTDs.get(publicId);
		if (dtd != null) {
			File DTDFile = new File( dtd );
			// A registered file that does not exist or cannot be opened falls through to the
			// resource lookup instead of failing.
			if (DTDFile.exists()) {
				try {
					// The stream is not closed here; it stays open for the parser to read.
					inputSource = new InputSource( new FileInputStream( DTDFile ) );
					return inputSource;
				} catch( FileNotFoundException nsfe ) {}
			}
		}
		
		dtd = (String) resDTDs.get( publicId );
		if( dtd != null ) {
			InputStream inputStream = getClass().getResourceAsStream( dtd );
			// A missing resource yields a null stream and falls through to the final null.
			if( inputStream != null ) {
				inputSource = new InputSource( inputStream );
				return inputSource;
			}
		}
		
		// Neither table gave a usable source, so the parser falls back to its own resolution.
		return null;
	}

	public void startElement(
		String namespaceURI,
		String localName,
		String qName,
		Attributes atts)
		throws SAXException
	{
		// Lookup uses only the local name; the namespace URI and qualified name are only passed on
		// to the action.
		IStartElementAction doit = (IStartElementAction) startElementMap.get(localName);
		if (doit != null)
		{
			try
			{
				// Any Throwable from an action, including the missing-attribute SAXExceptions and
				// a NumberFormatException from a version attribute, is rethrown as a SAXException
				// whose message names the tag and the exception class.
				doit.doit(namespaceURI, localName, qName, atts);
			}
			catch (Throwable t)
			{
				throw new SAXException(
					"Problem with tag " + localName + ": " + t.getMessage() + " -> " + t.getClass().getName());
			}
			// Reached only after a successful action: text gathering restarts for the new element,
			// and the state the action set becomes the stack top.
			charstr = null;
			stateStack.push(new Integer(state));
		}
		else
		{
			throw new SAXException(
				  "Unrecognized startElement tag '" + localName + "' detected.");
		}
	}

	/**
	 * End action for one element name. It runs while the element's state is still on stateStack,
	 * and it must pop sectionStack exactly when the matching start action pushed it.
	 */
	interface IEndElementAction
	{
		void doit(String uri, String localName, String qName) throws SAXException;
	}

	/**
	 * Start action for one element name. It must leave the element's state in the state field,
	 * because startElement pushes that field right after it returns.
	 */
	interface IStartElementAction
	{
		void doit(String uri, String localName, String qName, Attributes atts) throws SAXException;
	}

	/**
	 * Receives the trimmed text gathered so far for the current element.
	 */
	interface ICharactersAction
	{
		void doit(String text) throws SAXException;
	}
}
