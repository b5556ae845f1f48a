/*
 * Parses an LDAP-style filter string into a tree of Filter nodes and tests service references or
 * dictionaries against it. The public constructor runs Parser once and copies the root node's op,
 * attr and value into itself. AND, OR and NOT nodes hold arrays of child filters, and leaf nodes
 * hold a String, or a String[] of substring pieces. Matching walks the tree recursively, looks up
 * the attribute and compares by the property's runtime type. toString rebuilds a canonical string,
 * which equals and hashCode both depend on.
 */
package com.ibm.osg.smf;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Vector;

import org.osgi.framework.InvalidSyntaxException;

/**
 * An RFC 1960 (LDAP) filter such as "(&amp;(objectClass=a.B)(service.ranking&gt;=5))".
 *
 * <p>A property value is compared in its own type: the filter value is converted with the
 * type's String constructor (numbers, Boolean, BigDecimal ...) and compared with compareTo or
 * equals; a Character is compared with the first character of the value. For arrays and
 * Vectors (objectClass is a String[]) any element may match.
 */
public class Filter implements org.osgi.framework.Filter {
    /**
     * Codes EQUAL through SUBSTRING are leaf tests that read a property; AND, OR and NOT only
     * combine their child filters.
     */
    protected static final int EQUAL = 1;
    protected static final int APPROX = 2;
    protected static final int GREATER = 3;
    protected static final int LESS = 4;
    protected static final int PRESENT = 5;
    protected static final int SUBSTRING = 6;
    protected static final int AND = 7;
    protected static final int OR = 8;
    protected static final int NOT = 9;

    protected int op;

    protected String attr;

    /**
     * The value: a String, a String[] for SUBSTRING (null for absent initial/final parts), or a
     * Filter[] for AND/OR/NOT.
     */
    protected Object value;

    public Filter(String filter) throws InvalidSyntaxException {
	if (filter == null)
	    throw new NullPointerException();
	Parser parser = new Parser(filter);
	Filter f = parser.parse();
	// The parsed root is a temporary node; copying its fields makes this object the root itself.
	op = f.op;
	attr = f.attr;
	value = f.value;
    }

    protected Filter(int op, String attr, Object value) {
	this.op = op;
	this.attr = attr;
	this.value = value;
    }

    public boolean match(org.osgi.framework.ServiceReference reference) {
	return match(reference, null, false);
    }

    public boolean match(Dictionary dictionary) {
	return match(null, dictionary, false);
    }

    public boolean matchCase(Dictionary dictionary) {
	return match(null, dictionary, true);
    }

    /**
     * All three public match methods land here. A non-null reference is read first; otherwise the
     * dictionary is read by exact key or ignoring key case. AND stops at the first false child and
     * OR at the first true one.
     */
    protected boolean match(org.osgi.framework.ServiceReference reference, Dictionary dictionary, boolean matchCase) {
	switch (op) {
	case AND: {
	    Filter[] filters = (Filter[]) value;
	    for (int i = 0; i < filters.length; i++)
		if (!filters[i].match(reference, dictionary, matchCase))
		    return false;
	    return true;
	}
	case OR: {
	    Filter[] filters = (Filter[]) value;
	    for (int i = 0; i < filters.length; i++)
		if (filters[i].match(reference, dictionary, matchCase))
		    return true;
	    return false;
	}
	case NOT:
	    return !((Filter[]) value)[0].match(reference, dictionary, matchCase);
	}
	Object property;
	if (reference != null)
	    property = reference.getProperty(attr);
	else if (dictionary == null)
	    property = null;
	else if (matchCase)
	    property = dictionary.get(attr);
	else
	    property = getIgnoreCase(dictionary, attr);
	// A missing property fails every leaf test, so (!(a=1)) is true when a is absent.
	if (property == null)
	    return false;
	if (op == PRESENT)
	    return true;
	return compare(property);
    }

    /**
     * Tries the exact key first, then scans all keys, skipping non-String ones; when several keys
     * differ only in case, the first one found wins.
     */
    protected static Object getIgnoreCase(Dictionary dictionary, String key) {
	Object property = dictionary.get(key);
	if (property != null)
	    return property;
	for (Enumeration e = dictionary.keys(); e.hasMoreElements();) {
	    Object k = e.nextElement();
	    if (k instanceof String && ((String) k).equalsIgnoreCase(key))
		return dictionary.get(k);
	}
	return null;
    }

    protected boolean compare(Object property) {
	if (property instanceof String)
	    return compareString((String) property);
	// Arrays, primitive ones included since Array.get wraps each element, and Vectors match if any
	// non-null element matches; an empty one never matches.
	if (property.getClass().isArray()) {
	    int length = Array.getLength(property);
	    for (int i = 0; i < length; i++) {
		Object element = Array.get(property, i);
		if (element != null && compare(element))
		    return true;
	    }
	    return false;
	}
	if (property instanceof Vector) {
	    Vector vector = (Vector) property;
	    for (int i = 0; i < vector.size(); i++) {
		Object element = vector.elementAt(i);
		if (element != null && compare(element))
		    return true;
	    }
	    return false;
	}
	if (op == SUBSTRING)
	    return false;
	// The filter value is trimmed before conversion, so (count= 5 ) compares an Integer property
	// with 5; String properties go through compareString untrimmed.
	String s = ((String) value).trim();
	if (property instanceof Character) {
	    char c = ((Character) property).charValue();
	    if (s.length() == 0)
		return false;
	    char v = s.charAt(0);
	    switch (op) {
	    case APPROX:
		return Character.toLowerCase(c) == Character.toLowerCase(v);
	    case GREATER:
		return c >= v;
	    case LESS:
		return c <= v;
	    default:
		return c == v;
	    }
	}
	Object converted;
	try {
	    // Rebuilds the value in the property's own class, e.g. new Integer("5") for an Integer
	    // property. A class without a String constructor, or an unparsable value such as "x",
	    // makes the test false rather than throwing.
	    Constructor constructor = property.getClass().getConstructor(new Class[] { String.class });
	    converted = constructor.newInstance(new Object[] { s });
	} catch (Exception e) {
	    return false;
	}
	// GREATER means property >= value and LESS means property <= value. APPROX on a Comparable
	// falls back to exact equality.
	if (property instanceof Comparable) {
	    int result = ((Comparable) property).compareTo(converted);
	    switch (op) {
	    case GREATER:
		return result >= 0;
	    case LESS:
		return result <= 0;
	    default:
		return result == 0;
	    }
	}
	// Types that are not Comparable support only equality, so >= and <= are false for them.
	return (op == EQUAL || op == APPROX) && property.equals(converted);
    }

    protected boolean compareString(String s) {
	switch (op) {
	case EQUAL:
	    return s.equals(value);
	case APPROX:
	    // Both sides lose their white space and are lowercased, so "Foo Bar" ~= "foobar" holds.
	    return approx(s).equals(approx((String) value));
	case GREATER:
	    return s.compareTo((String) value) >= 0;
	case LESS:
	    return s.compareTo((String) value) <= 0;
	// Pieces are matched left to right: the first must be a prefix, middle ones are found in order
	// from pos, and the last must be a suffix that starts at or after pos. For ab*cd*ef on
	// "abXcdYef": ab sets pos to 2, cd is found at 3 so pos becomes 5, then 8-2 >= 5 and the
	// string ends with ef, so it is true. Null pieces come from leading or trailing stars and are
	// skipped.
	case SUBSTRING: {
	    String[] parts = (String[]) value;
	    int pos = 0;
	    int last = parts.length - 1;
	    for (int i = 0; i <= last; i++) {
		String part = parts[i];
		if (part == null)
		    continue;
		if (i == 0) {
		    if (!s.startsWith(part))
			return false;
		    pos = part.length();
		} else if (i == last) {
		    return s.length() - part.length() >= pos && s.endsWith(part);
		} else {
		    int index = s.indexOf(part, pos);
		    if (index == -1)
			return false;
		    pos = index + part.length();
		}
	    }
	    return true;
	}
	}
	return false;
    }

    /**
     * The string without white space, in lower case.
     */
    protected static String approx(String s) {
	StringBuffer sb = new StringBuffer(s.length());
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    if (!Character.isWhitespace(c))
		sb.append(Character.toLowerCase(c));
	}
	return sb.toString();
    }

    /**
     * Produces a canonical form with no white space around operators or between clauses and with
     * special characters escaped, so filters that differ only in such spacing print, compare and
     * hash alike.
     */
    public String toString() {
	StringBuffer sb = new StringBuffer();
	sb.append('(');
	switch (op) {
	case AND:
	case OR:
	case NOT: {
	    sb.append(op == AND ? '&' : (op == OR ? '|' : '!'));
	    Filter[] filters = (Filter[]) value;
	    for (int i = 0; i < filters.length; i++)
		sb.append(filters[i].toString());
	    break;
	}
	case PRESENT:
	    sb.append(attr).append("=*");
	    break;
	case SUBSTRING: {
	    sb.append(attr).append('=');
	    String[] parts = (String[]) value;
	    for (int i = 0; i < parts.length; i++) {
		if (i > 0)
		    sb.append('*');
		// A null piece prints as nothing between stars, so [a, null] prints as a*.
		if (parts[i] != null)
		    escape(sb, parts[i]);
	    }
	    break;
	}
	default:
	    sb.append(attr).append(op == APPROX ? "~=" : (op == GREATER ? ">=" : (op == LESS ? "<=" : "=")));
	    escape(sb, (String) value);
	}
	return sb.append(')').toString();
    }

    /**
     * Escapes the same four characters the parser treats specially.
     */
    protected static void escape(StringBuffer sb, String s) {
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    if (c == '(' || c == ')' || c == '*' || c == '\\')
		sb.append('\\');
	    sb.append(c);
	}
    }

    /**
     * Compares canonical strings, so it can be true against another Filter implementation whose
     * toString gives the same text.
     */
    public boolean equals(Object o) {
	return (o instanceof org.osgi.framework.Filter) && toString().equals(o.toString());
    }

    public int hashCode() {
	return toString().hashCode();
    }

    /**
     * Parses the filter string.
     */
    protected static class Parser {
	protected String filter;

	/**
	 * Index of the next unread character; each parse method advances it past what it consumed.
	 */
	protected int pos;

	protected Parser(String filter) {
	    this.filter = filter;
	}

	protected Filter parse() throws InvalidSyntaxException {
	    Filter f = parseFilter();
	    skipWhite();
	    // Only white space may follow the top-level filter, so "(a=1)x" is rejected.
	    if (pos != filter.length())
		error();
	    return f;
	}

	protected Filter parseFilter() throws InvalidSyntaxException {
	    skipWhite();
	    expect('(');
	    skipWhite();
	    Filter f;
	    char c = peek();
	    if (c == '&' || c == '|') {
		pos++;
		Vector filters = new Vector();
		skipWhite();
		// Children are read while the next non-space character is '('. At least one is required,
		// so "(&)" is an error.
		while (peek() == '(') {
		    filters.addElement(parseFilter());
		    skipWhite();
		}
		if (filters.size() == 0)
		    error();
		Filter[] array = new Filter[filters.size()];
		filters.copyInto(array);
		f = new Filter(c == '&' ? AND : OR, null, array);
	    } else if (c == '!') {
		pos++;
		// NOT keeps its single child in a one-element array, which match and toString read as
		// element 0.
		f = new Filter(NOT, null, new Filter[] { parseFilter() });
		skipWhite();
	    } else {
		f = parseItem();
	    }
	    expect(')');
	    return f;
	}

	protected Filter parseItem() throws InvalidSyntaxException {
	    int start = pos;
	    // The attribute runs up to the first operator or parenthesis character and is trimmed, so
	    // "( a =1)" names attribute a.
	    while (pos < filter.length() && "=<>~()".indexOf(filter.charAt(pos)) == -1)
		pos++;
	    String attr = filter.substring(start, pos).trim();
	    if (attr.length() == 0 || pos >= filter.length())
		error();
	    int op;
	    char c = filter.charAt(pos);
	    if (c == '=') {
		op = EQUAL;
		pos++;
	    } else if ((c == '~' || c == '>' || c == '<') && pos + 1 < filter.length() && filter.charAt(pos + 1) == '=') {
		op = (c == '~') ? APPROX : (c == '>' ? GREATER : LESS);
		pos += 2;
	    } else {
		error();
		return null;
	    }
	    // the value: pieces between unescaped '*'
	    Vector parts = new Vector();
	    StringBuffer sb = new StringBuffer();
	    boolean star = false;
	    while (pos < filter.length() && filter.charAt(pos) != ')') {
		c = filter.charAt(pos++);
		// A backslash takes the next character literally, so \* adds a star to the value instead
		// of splitting it. A backslash at the end of the string is an error.
		if (c == '\\') {
		    if (pos >= filter.length())
			error();
		    sb.append(filter.charAt(pos++));
		} else if (c == '*') {
		    star = true;
		    // Each unescaped star closes the current piece, and an empty piece is stored as null,
		    // so "*b*" yields [null, b, null].
		    parts.addElement(sb.length() == 0 ? null : sb.toString());
		    sb.setLength(0);
		} else if (c == '(') {
		    error();
		} else {
		    sb.append(c);
		}
	    }
	    // Without a star the whole value stays one String, inner spaces included.
	    if (!star)
		return new Filter(op, attr, sb.toString());
	    parts.addElement(sb.length() == 0 ? null : sb.toString());
	    // Wildcards are only allowed with =, so (a>=x*) is an error.
	    if (op != EQUAL)
		error();
	    // A value of just * is a presence test, not a substring test.
	    if (parts.size() == 2 && parts.elementAt(0) == null && parts.elementAt(1) == null)
		return new Filter(PRESENT, attr, null);
	    String[] array = new String[parts.size()];
	    parts.copyInto(array);
	    return new Filter(SUBSTRING, attr, array);
	}

	protected char peek() throws InvalidSyntaxException {
	    if (pos >= filter.length())
		error();
	    return filter.charAt(pos);
	}

	protected void expect(char c) throws InvalidSyntaxException {
	    if (peek() != c)
		error();
	    pos++;
	}

	protected void skipWhite() {
	    while (pos < filter.length() && Character.isWhitespace(filter.charAt(pos)))
		pos++;
	}

	protected void error() throws InvalidSyntaxException {
	    // The message gets the whole filter text and the position where parsing stopped.
	    throw new InvalidSyntaxException(Msg.formatter.getString("FILTER_SYNTAX_EXCEPTION", filter, new Integer(pos)), filter);
	}
    }
}
