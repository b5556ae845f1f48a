package com.ibm.osg.smf;

import com.ibm.osg.smf.platform.BundleEntry;
import com.ibm.osg.smf.platform.BundleFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.osgi.framework.BundleException;

/**
 * The headers of a bundle's manifest, with the ones the framework uses parsed.
 */
public class BundleManifest {
    /** Bundle-ClassPath entries, or null. */
    public String[] BundleClassPath;

    /** Export-Package, PackageDescriptions, or null. */
    public Vector ExportPackage;

    /** Import-Package, PackageDescriptions, or null. */
    public Vector ImportPackage;

    /** DynamicImport-Package names ("*", "a.b.*" or "a.b"), or null. */
    public String[] DynamicImportPackage;

    /** The Export-Service header, or null. */
    public String ExportService;

    /** The Bundle-Activator class name, or null. */
    public String BundleActivator;

    protected Headers headers;

    /**
     * Reads the manifest of the bundle file.
     */
    public BundleManifest(BundleFile file) throws BundleException {
	try {
	    file.open();
	    try {
		BundleEntry entry = file.getEntry(Constants.SMF_BUNDLE_MANIFEST);
		if (entry == null)
		    throw new BundleException(Msg.formatter.getString("BUNDLE_MANIFEST_EXCEPTION", file));
		InputStream in = entry.getInputStream();
		try {
		    read(in);
		} finally {
		    in.close();
		}
	    } finally {
		file.close();
	    }
	} catch (IOException e) {
	    throw new BundleException(Msg.formatter.getString("BUNDLE_READ_EXCEPTION"), e);
	}
    }

    /**
     * Reads a manifest from the stream.
     */
    public BundleManifest(InputStream in) throws BundleException {
	try {
	    try {
		read(in);
	    } finally {
		in.close();
	    }
	} catch (IOException e) {
	    throw new BundleException(Msg.formatter.getString("BUNDLE_READ_EXCEPTION"), e);
	}
    }

    protected void read(InputStream in) throws IOException, BundleException {
	headers = new Headers();
	Attributes attributes = new Manifest(in).getMainAttributes();
	for (Iterator i = attributes.entrySet().iterator(); i.hasNext();) {
	    Map.Entry entry = (Map.Entry) i.next();
	    headers.put(entry.getKey().toString(), entry.getValue());
	}
	BundleClassPath = split((String) headers.get("Bundle-ClassPath"));
	ExportPackage = parsePackageDescription((String) headers.get(Constants.EXPORT_PACKAGE));
	ImportPackage = parsePackageDescription((String) headers.get(Constants.IMPORT_PACKAGE));
	DynamicImportPackage = split((String) headers.get(Constants.DYNAMICIMPORT_PACKAGE));
	ExportService = (String) headers.get(Constants.EXPORT_SERVICE);
	BundleActivator = (String) headers.get(Constants.BUNDLE_ACTIVATOR);
	if (BundleActivator != null)
	    BundleActivator = BundleActivator.trim();
    }

    public Dictionary getHeaders() {
	return headers;
    }

    /**
     * Returns the header value up to its first ";" (e.g. Bundle-SymbolicName), or null.
     */
    public String getHeaderValue(String name) {
	String value = (String) headers.get(name);
	if (value == null)
	    return null;
	int semi = value.indexOf(';');
	return (semi == -1 ? value : value.substring(0, semi)).trim();
    }

    /**
     * Parses a package list such as "a.b; specification-version=1.0, c.d". Several packages may
     * share one clause ("a.b;c.d;version=1.0").
     *
     * @return PackageDescriptions, or null for a null list.
     */
    public static Vector parsePackageDescription(String spec) throws BundleException {
	if (spec == null)
	    return null;
	Vector result = new Vector();
	Vector clauses = splitOutsideQuotes(spec, ',');
	for (int i = 0; i < clauses.size(); i++) {
	    Vector parts = splitOutsideQuotes((String) clauses.elementAt(i), ';');
	    Vector names = new Vector();
	    String version = null;
	    for (int j = 0; j < parts.size(); j++) {
		String part = ((String) parts.elementAt(j)).trim();
		int eq = part.indexOf('=');
		if (eq == -1) {
		    if (part.length() > 0)
			names.addElement(part);
		    continue;
		}
		String key = part.substring(0, eq).trim();
		String value = part.substring(eq + 1).trim();
		value = unquote(value);
		if (key.equals(Constants.PACKAGE_SPECIFICATION_VERSION) || key.equals(Constants.VERSION_ATTRIBUTE))
		    version = value;
	    }
	    if (names.size() == 0)
		throw new BundleException(Msg.formatter.getString("BUNDLE_PACKAGE_SYNTAX_EXCEPTION", spec));
	    for (int j = 0; j < names.size(); j++)
		result.addElement(new PackageDescription((String) names.elementAt(j), version));
	}
	return result;
    }

    /**
     * Splits a comma separated header into its values, each up to its first ";".
     */
    protected static String[] split(String header) {
	if (header == null)
	    return null;
	Vector values = new Vector();
	Vector clauses = splitOutsideQuotes(header, ',');
	for (int i = 0; i < clauses.size(); i++) {
	    String value = (String) clauses.elementAt(i);
	    int semi = value.indexOf(';');
	    value = (semi == -1 ? value : value.substring(0, semi)).trim();
	    if (value.length() > 0)
		values.addElement(value);
	}
	String[] result = new String[values.size()];
	values.copyInto(result);
	return result;
    }

    /**
     * The value without the double quotes around it, if it has them.
     */
    public static String unquote(String value) {
	if (value.length() >= 2 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"')
	    return value.substring(1, value.length() - 1);
	return value;
    }

    protected static Vector splitOutsideQuotes(String s, char separator) {
	Vector result = new Vector();
	boolean quoted = false;
	int start = 0;
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    if (c == '"')
		quoted = !quoted;
	    else if (c == separator && !quoted) {
		result.addElement(s.substring(start, i));
		start = i + 1;
	    }
	}
	result.addElement(s.substring(start));
	return result;
    }

    /**
     * Headers whose names are looked up without regard to case.
     */
    protected static class Headers extends Hashtable {
	public synchronized Object get(Object key) {
	    Object value = super.get(key);
	    if (value == null && key instanceof String) {
		for (Enumeration e = keys(); e.hasMoreElements();) {
		    String name = (String) e.nextElement();
		    if (name.equalsIgnoreCase((String) key))
			return super.get(name);
		}
	    }
	    return value;
	}
    }
}
