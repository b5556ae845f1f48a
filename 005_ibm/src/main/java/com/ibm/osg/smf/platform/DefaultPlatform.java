/*
 * Stores installed bundles on disk and answers the framework's questions about them from an
 * in-memory table of per-bundle records. The constructor rebuilds that table from the storage
 * folder and then calls compactStorage to delete whatever no record claims. Installing, updating,
 * uninstalling and setting a status each change a record and write it back through save before
 * returning, and the methods that change records after construction are synchronized. A bundle's
 * jar name carries its generation, so an update writes a new jar beside the old one and
 * compactStorage later removes the stale ones.
 */
package com.ibm.osg.smf.platform;

import com.ibm.osg.smf.BundleManifest;
import com.ibm.osg.smf.Constants;
import com.ibm.osg.smf.Msg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

/**
 * A platform that keeps the bundles in a storage folder of the file system. The folder is named
 * by the framework property com.ibm.osg.smf.flashBundlesDataDirectory (default "smfdata"); it
 * holds one folder per bundle id with the bundle's record (bundle.properties), its files
 * (bundle&lt;generation&gt;.jar), its data area (data/) and its extracted native libraries (lib/).
 *
 * <p>Framework properties are looked up in the properties given to the constructor, then in
 * the system properties, then in the properties file named by com.ibm.osg.smf.properties
 * (default smf.properties).
 */
public class DefaultPlatform extends Platform {
    protected static final String DEFAULT_STORAGE = "smfdata";

    protected static final String RECORD = "bundle.properties";

    protected Properties properties;

    protected Properties fileProperties;

    /** The storage folder. */
    protected File root;

    /** The records of the installed bundles by id (Long). */
    protected Hashtable records;

    protected long nextId;

    /**
     * @param properties framework properties, or null.
     */
    public DefaultPlatform(Properties properties) {
	this.properties = (properties == null) ? new Properties() : properties;
	fileProperties = new Properties();
	// The properties file is read before the storage folder is chosen, so the storage property may
	// come from any of the three sources; a missing file leaves fileProperties empty.
	String name = getProperty(Constants.KEY_SMF_PROPERTIES);
	File file = new File(name == null ? Constants.DEFAULT_SMF_PROPERTIES : name);
	if (file.isFile())
	    load(fileProperties, file);

	String storage = getProperty(Constants.KEY_BUNDLES_DATA_DIRECTORY);
	root = new File(storage == null ? DEFAULT_STORAGE : storage);
	root.mkdirs();

	records = new Hashtable();
	nextId = 1;
	// Every numeric folder name raises nextId past it, even the folders of uninstalled or
	// unreadable bundles, so a new install during this run never reuses their ids; example:
	// folders 0, 3 and 7 give nextId 8.
	String[] names = root.list();
	for (int i = 0; names != null && i < names.length; i++) {
	    long id;
	    try {
		id = Long.parseLong(names[i]);
	    } catch (NumberFormatException e) {
		continue;
	    }
	    if (id >= nextId)
		nextId = id + 1;
	    Properties record = new Properties();
	    // Folder 0 is never given a record, and a record marked uninstalled or one that can't be
	    // read is left out, which lets compactStorage delete that folder.
	    if (id > 0 && load(record, new File(bundleDir(id), RECORD)) && record.getProperty("uninstalled") == null)
		records.put(new Long(id), record);
	}
	compactStorage();
    }

    public String getProperty(String key) {
	String value = properties.getProperty(key);
	if (value == null)
	    value = System.getProperty(key);
	if (value == null)
	    value = fileProperties.getProperty(key);
	return value;
    }

    public synchronized long[] getBundleIds() {
	Vector ids = new Vector();
	// Ids come out ascending, because the loop walks from 1 up to nextId - 1 and keeps only the
	// ids that have a record.
	for (long id = 1; id < nextId; id++)
	    if (records.get(new Long(id)) != null)
		ids.addElement(new Long(id));
	long[] result = new long[ids.size()];
	for (int i = 0; i < result.length; i++)
	    result[i] = ((Long) ids.elementAt(i)).longValue();
	return result;
    }

    public String getLocation(long id) {
	Properties record = (Properties) records.get(new Long(id));
	return (record == null) ? null : record.getProperty("location");
    }

    public BundleFile getBundleFile(long id) throws BundleException {
	return new BundleFile.ZipBundleFile(currentFile(id));
    }

    public long getLastModified(long id) {
	Properties record = (Properties) records.get(new Long(id));
	// A record without lastModified reports 0, the same as an unknown id.
	return (record == null) ? 0 : Long.parseLong(record.getProperty("lastModified", "0"));
    }

    public synchronized long installBundle(String location, InputStream in) throws BundleException {
	// The id is taken before the copy, so a failed install still uses it up; the folder is removed
	// again on failure.
	long id = nextId++;
	File dir = bundleDir(id);
	dir.mkdirs();
	Properties record = new Properties();
	record.put("location", location);
	record.put("generation", "0");
	record.put("status", "0");
	try {
	    // With a null stream, store opens the location itself.
	    store(location, in, new File(dir, "bundle0.jar"));
	} catch (IOException e) {
	    delete(dir);
	    throw new BundleException(Msg.formatter.getString("BUNDLE_READ_EXCEPTION"), e);
	}
	record.put("lastModified", Long.toString(System.currentTimeMillis()));
	save(id, record);
	records.put(new Long(id), record);
	return id;
    }

    public synchronized void updateBundle(long id, InputStream in) throws BundleException {
	Properties record = getRecord(id);
	// Example: at generation 2 this writes bundle3.jar, and the record still names bundle2.jar
	// until both the copy and the zip check succeed, so a failed update leaves the bundle on its
	// old file.
	int generation = Integer.parseInt(record.getProperty("generation")) + 1;
	File file = new File(bundleDir(id), "bundle" + generation + ".jar");
	try {
	    store(record.getProperty("location"), in, file);
	    // the new version replaces the stored one only if it is a jar
	    new ZipFile(file).close();
	} catch (IOException e) {
	    file.delete();
	    throw new BundleException(Msg.formatter.getString("BUNDLE_READ_EXCEPTION"), e);
	}
	record.put("generation", Integer.toString(generation));
	record.put("lastModified", Long.toString(System.currentTimeMillis()));
	save(id, record);
    }

    public synchronized void uninstallBundle(long id) throws BundleException {
	Properties record = getRecord(id);
	// The record stays on disk with an uninstalled flag rather than being deleted; only the
	// in-memory entry goes now, and the folder is removed by the next compactStorage.
	record.put("uninstalled", "true");
	save(id, record);
	records.remove(new Long(id));
    }

    public int getStatus(Bundle bundle) throws BundleException {
	long id = bundle.getBundleId();
	// The system bundle has no record and always reports itself started.
	if (id == 0)
	    return Constants.BUNDLE_STARTED;
	// An unknown or uninstalled id throws from getRecord.
	return Integer.parseInt(getRecord(id).getProperty("status"));
    }

    public synchronized void setStatus(Bundle bundle, int status) throws BundleException {
	long id = bundle.getBundleId();
	Properties record = getRecord(id);
	record.put("status", Integer.toString(status));
	save(id, record);
    }

    public File getDataFile(Bundle bundle, String name) {
	// The data folder is created on demand; for the system bundle this is folder 0, which
	// compactStorage skips.
	File data = new File(bundleDir(bundle.getBundleId()), "data");
	data.mkdirs();
	return new File(data, name);
    }

    /**
     * Looks the library up in the Bundle-NativeCode header: the first path named like the
     * library in a clause whose osname and processor attributes (if any) match this system. The
     * entry is extracted to the bundle's lib folder.
     */
    public String findLibrary(Bundle bundle, String name) {
	String header = (String) bundle.getHeaders().get("Bundle-NativeCode");
	if (header == null)
	    return null;
	String libname = System.mapLibraryName(name);
	StringTokenizer clauses = new StringTokenizer(header, ",");
	while (clauses.hasMoreTokens()) {
	    StringTokenizer parts = new StringTokenizer(clauses.nextToken(), ";");
	    Vector paths = new Vector();
	    boolean osListed = false, osMatch = false, processorListed = false, processorMatch = false;
	    while (parts.hasMoreTokens()) {
		String part = parts.nextToken().trim();
		int eq = part.indexOf('=');
		if (eq == -1) {
		    // A part without '=' is a library path of this clause.
		    paths.addElement(part);
		    continue;
		}
		String key = part.substring(0, eq).trim();
		String value = BundleManifest.unquote(part.substring(eq + 1).trim());
		if (key.equalsIgnoreCase("osname")) {
		    osListed = true;
		    osMatch |= value.equalsIgnoreCase(System.getProperty("os.name"));
		} else if (key.equalsIgnoreCase("processor")) {
		    processorListed = true;
		    processorMatch |= value.equalsIgnoreCase(System.getProperty("os.arch"));
		}
	    }
	    // A clause is skipped only when it names an osname or a processor and none of its values
	    // of that kind matches this system, so a clause naming neither matches everywhere.
	    // Example: "lib/libfoo.so; osname=Linux; osname=Solaris" passes on either OS, compared
	    // without regard to case.
	    if ((osListed && !osMatch) || (processorListed && !processorMatch))
		continue;
	    for (int i = 0; i < paths.size(); i++) {
		String path = (String) paths.elementAt(i);
		if (path.startsWith("/"))
		    path = path.substring(1);
		if (path.equals(libname) || path.endsWith("/" + libname)) {
		    try {
			// The first matching path wins; a failure to extract it gives null at once, without
			// trying later paths or clauses.
			return extract(bundle.getBundleId(), path, libname);
		    } catch (IOException e) {
			return null;
		    } catch (BundleException e) {
			return null;
		    }
		}
	    }
	}
	return null;
    }

    public synchronized void compactStorage() {
	String[] names = root.list();
	for (int i = 0; names != null && i < names.length; i++) {
	    long id;
	    try {
		id = Long.parseLong(names[i]);
	    } catch (NumberFormatException e) {
		continue;
	    }
	    // Folder 0 holds the system bundle's data area and is never touched here.
	    if (id == 0)
		continue;
	    Properties record = (Properties) records.get(new Long(id));
	    File dir = bundleDir(id);
	    if (record == null) {
		delete(dir);
		continue;
	    }
	    // Only bundle*.jar files other than the current generation are deleted; data/, lib/ and
	    // the record stay.
	    String current = "bundle" + record.getProperty("generation") + ".jar";
	    String[] files = dir.list();
	    for (int j = 0; files != null && j < files.length; j++)
		if (files[j].startsWith("bundle") && files[j].endsWith(".jar") && !files[j].equals(current))
		    new File(dir, files[j]).delete();
	}
    }

    protected File bundleDir(long id) {
	return new File(root, Long.toString(id));
    }

    protected File currentFile(long id) throws BundleException {
	return new File(bundleDir(id), "bundle" + getRecord(id).getProperty("generation") + ".jar");
    }

    protected Properties getRecord(long id) throws BundleException {
	Properties record = (Properties) records.get(new Long(id));
	if (record == null)
	    throw new BundleException(Msg.formatter.getString("BUNDLE_UNINSTALLED_EXCEPTION"));
	return record;
    }

    protected String extract(long id, String path, String libname) throws IOException, BundleException {
	ZipFile zip = new ZipFile(currentFile(id));
	try {
	    ZipEntry entry = zip.getEntry(path);
	    // A path named in the manifest but absent from the jar gives null, and the finally still
	    // closes the zip.
	    if (entry == null)
		return null;
	    File lib = new File(bundleDir(id), "lib");
	    lib.mkdirs();
	    File file = new File(lib, libname);
	    // Each extraction overwrites lib/<libname>, so the copy follows the bundle's current
	    // generation.
	    copy(zip.getInputStream(entry), file);
	    return file.getAbsolutePath();
	} finally {
	    zip.close();
	}
    }

    /**
     * Copies the stream, or the content at the location when the stream is null, to the file.
     */
    protected void store(String location, InputStream in, File file) throws IOException {
	// A location that isn't a valid URL is taken as a file path, so both plain paths and URLs
	// work.
	if (in == null) {
	    try {
		in = new URL(location).openStream();
	    } catch (MalformedURLException e) {
		in = new FileInputStream(location);
	    }
	}
	copy(in, file);
    }

    protected static void copy(InputStream in, File file) throws IOException {
	// Both streams are closed whatever happens, the caller's input stream included, so callers
	// must not use it afterwards.
	try {
	    OutputStream out = new FileOutputStream(file);
	    try {
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
		    out.write(buf, 0, n);
	    } finally {
		out.close();
	    }
	} finally {
	    in.close();
	}
    }

    protected void save(long id, Properties record) throws BundleException {
	try {
	    store(record, new File(bundleDir(id), RECORD));
	} catch (IOException e) {
	    throw new BundleException(Msg.formatter.getString("BUNDLE_STORAGE_EXCEPTION"), e);
	}
    }

    /**
     * Reads a properties file into props; false when it can't be read.
     */
    public static boolean load(Properties props, File file) {
	// Any IOException, a missing file included, yields false.
	try {
	    InputStream in = new FileInputStream(file);
	    try {
		props.load(in);
	    } finally {
		in.close();
	    }
	    return true;
	} catch (IOException e) {
	    return false;
	}
    }

    /**
     * Writes props to a properties file.
     */
    public static void store(Properties props, File file) throws IOException {
	OutputStream out = new FileOutputStream(file);
	try {
	    props.store(out, null);
	} finally {
	    out.close();
	}
    }

    /**
     * Recursive: list() is null for a plain file, so the loop is skipped and only the file itself
     * is deleted; a folder's contents go first because File.delete cannot remove a folder that
     * isn't empty.
     */
    protected static void delete(File file) {
	String[] names = file.list();
	for (int i = 0; names != null && i < names.length; i++)
	    delete(new File(file, names[i]));
	file.delete();
    }
}
