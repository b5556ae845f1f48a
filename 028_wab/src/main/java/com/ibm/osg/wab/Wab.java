package com.ibm.osg.wab;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Turns an extracted WAR directory into a WAB zip. Generated files are written into the WAR
 * directory itself before it is zipped.
 */
public class Wab
{
    public static final String WAB_PROPERTIES_FILE =
        "WEB-INF" + File.separator + "wab.properties";

    public static final String RESOURCE_LIST_FILE =
        "WEB-INF" + File.separator + "resource.lst";

    public static final String WAB_BUNDLE_ACTIVATOR =
        "com.ibm.osg.wab.DefaultWebApplicationActivator";

    private static final String PORTLET_WEBAPP_TYPE = "portlet";

    private static final String PORTLET_IMPORTS_FILE = 
        "portletImportPackages";

    private static final String WEBAPP_TLDS_EXTRACTED = 
        "webapp.tlds.extracted";

    private static final String BUNDLE_SYMBOLIC_NAME = 
        "Bundle-SymbolicName";

    private War war;
    private String contextPath;
    private boolean isPortlet;
    private File wabFile;
    private File warDir;
    private boolean useDefaultActivator;
    private boolean isSourceIncluded = false;

    private String[] importPackages = {
        "com.ibm.osg.webapp",                
        "com.ibm.osg.webapp.jsp",            
        "javax.servlet; specification-version=2.3",            
        "javax.servlet.http; specification-version=2.3",       
        "javax.servlet.jsp; specification-version=1.2",        
        "javax.servlet.jsp.tagext; specification-version=1.2",
        "org.apache.jasper.runtime"
    };

    private String[] defaultPortletImportPackages = {
        "com.ibm.wps.portlets",             
        "org.apache.jetspeed.portlet.event",
        "org.apache.jetspeed.portlet",      
        "org.apache.jetspeed.portlet.service",            
        "org.apache.jetspeed.portlets",       
        "org.apache.jetspeed.portletcontainer.tags",        
        "com.ibm.wps.engine.tags"       
    };

    private String[] defaultActivatorClasses = {
        "/com/ibm/osg/wab/DefaultWebApplicationActivator.class", 
        "/com/ibm/osg/wab/DefaultWebApplicationActivator$1.class" 
    };

    private String[] importServiceClasses = {
        "com.ibm.osg.webcontainer.WebContainer" 
    };

    /** 
     * Constructs with a WAR object
     * @param war the WAR object
     */
    public Wab(War war, String contextPath, boolean isPortlet)
    {
        this.war = war;
        this.contextPath = contextPath;
        this.isPortlet = isPortlet;
    }

    /**
     * Sets whether to include source (.jsp and .java) files.
     * @param include true to include source files.
     */
    public void setSourceIncluded(boolean include)
    {
        isSourceIncluded = include;
    }

    /**
     * Transforms WAR to WAB. This adds the resource list file (WEB-INF/resource.lst),
     * WAB properties file (WEB-INF/wab.properties) and manifest file
     * (META-INF/MANIFEST.MF), all under the WAR's extracted root directory,
     * then create a zip file under the passed in wabFile pathname.
     * @param wabFile the WAB file path name
     * @return true if successful
     */
    public boolean transformWarToWab(String wabFile)
    {
        try {
            this.wabFile = new File(wabFile);
            warDir = new File(war.getRootName());
            // TLDs are extracted before the resource list is written, so the new taglib files are
            // listed. wab.properties and the manifest are written after the list, so a newly
            // created one is not listed.
            extractTLDfiles();
            createResourceList();
            setServiceProperties();
            updateManifest();
            // updateManifest sets useDefaultActivator, so this check must come after it.
            if (useDefaultActivator) {
                copyDefaultActivator();
            }
            // Zipping runs last so that it picks up every file written above.
            wabZip(this.wabFile, warDir);
        } catch (IOException e) {
            Message.print("wab.error.fileIOError", wabFile, e.toString());
            return false;
        }

        return true;
    }

    /**
     * Creates the WAB resource list file under the WEB-INF warDir.
     */
    private void createResourceList() throws IOException
    {
        File rfile = new File(warDir, RESOURCE_LIST_FILE);
        BufferedWriter out = new BufferedWriter(
            new OutputStreamWriter(new FileOutputStream(rfile), "UTF-8"));
        try {
        FileIterator iter = new FileIterator(warDir);
        while (iter.hasNext()) {
            File file = (File)iter.next();
            String name = iter.relativeFileName(file);
            if (File.separator != "/") {
                name = name.replace(File.separatorChar, '/');
            }
            // Directories get a trailing '/' and every name gets a leading '/', e.g.
            // WEB-INF/web.xml becomes /WEB-INF/web.xml.
            if (file.isDirectory()) name += "/";
            if (!name.startsWith("/")) name = "/" + name;
            out.write(name);
            out.newLine();
        }
        } finally {
            out.close();
        }
    }

    /**
     * Sets the context path and API version property in the properties file.
     * This creates a new file if one does not exist.
     */
    private void setServiceProperties() throws IOException
    {
        File wabPropFile = war.getWebAppFile(WAB_PROPERTIES_FILE);
        Properties wabProp = new Properties();
        if (wabPropFile.exists()) {
            InputStream in = new BufferedInputStream(
                new FileInputStream(wabPropFile));
            wabProp.load(in);
            in.close();
        }
        // The context and API version are always overwritten. webapp.type is set only for
        // portlets, and webapp.tlds.extracted defaults to "true" only when absent.
        wabProp.setProperty("webapp.context", contextPath);
        if (isPortlet) {
            wabProp.setProperty("webapp.type",
                                PORTLET_WEBAPP_TYPE);
        }
        wabProp.setProperty("webapp.api.version",
            "1.0.0");
        if (wabProp.getProperty(WEBAPP_TLDS_EXTRACTED) == null) {
            wabProp.setProperty(WEBAPP_TLDS_EXTRACTED, "true");
        }
        OutputStream out = new BufferedOutputStream(
            new FileOutputStream(wabPropFile));
        wabProp.store(out, null);
        out.close();
    }

    /**
     * Updates META-INF/MANIFEST.MF. This will create new manifest
     * if one does not exist and add necessary elements.
     */
    private void updateManifest() throws IOException
    {
        File manifestFile = war.getWebAppFile(War.MANIFEST_FILE);
        Manifest manifest = new Manifest();
        if (manifestFile.exists()) {
            InputStream in = new BufferedInputStream(
                new FileInputStream(manifestFile));
            manifest.read(in);
            in.close();
        }

        Attributes att = manifest.getMainAttributes();
        if (att.getValue(Attributes.Name.MANIFEST_VERSION) == null) {
            att.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        }

        if (att.getValue("Bundle-Name") == null) {
           // contextPath must have a first character to drop, since an empty one throws. For
           // example, "/shop/admin" gives "shop.admin".
           String name = contextPath.substring(1).replace('/', '.'); 
           att.putValue("Bundle-Name", 
               "Web application " + name);
        }

        if (att.getValue("Bundle-Version") == null) {
            att.putValue("Bundle-Version", 
                "1.0.0");
        }
 
        if (att.getValue(BUNDLE_SYMBOLIC_NAME) == null) {
            // Bundle-Name is non-null here because it was filled in above. For example, "/shop"
            // with the default name gives "shop.Web_application_shop".
            StringBuffer sb = new StringBuffer(
                contextPath.substring(1).replace('/', '.').replace(' ', '_'));
            sb.append(".");
            sb.append(att.getValue("Bundle-Name").replace(' ','_')); 
            att.putValue(BUNDLE_SYMBOLIC_NAME, sb.toString());
        }

        // - If the Bundle-Activator is not set, then add the default one
        useDefaultActivator = 
            (att.getValue("Bundle-Activator") == null);
        if (useDefaultActivator) {            
            att.putValue("Bundle-Activator", WAB_BUNDLE_ACTIVATOR);
        }
        // - add the WAR root if it does not exist
        String cp = att.getValue("Bundle-ClassPath");
        if (cp != null) {
            // Puts the bundle root first, e.g. "lib/a.jar" becomes ".,lib/a.jar".
            if (!cp.startsWith(".,")) cp = ".," + cp;
        } else {
            cp = ".";
        }
        // - add any lib jar file if it does not exist
        Set cpSet = getListSet(cp, false);
        File[] jlist = war.getLibFiles();
        for (int i = 0; i < jlist.length; i++) {
            // Separators are normalized to '/' so the path matches the existing entries. A jar is
            // appended only if its path is not already listed after trimming.
            String jarfile = war.relativeFileName(jlist[i]);
            // replace the separator with "/" 
            jarfile = jarfile.replace('\\', '/');
            if (!cpSet.contains(jarfile)) {
                cp = cp+","+jarfile;
            }
        }
        att.putValue("Bundle-ClassPath", cp);
 
        // - check for the import package
        String importPk = att.getValue("Import-Package");
        if (importPk == null) importPk = "";
        Set pkgNames = getListSet(importPk, true);
        for (int i = 0; i < importPackages.length; i++) {
            // - check if it is already there,
            if (!pkgNames.contains(stripSpecification(importPackages[i]))) {
                // - add it
                if (importPk.length() > 0) {
                    importPk += ",";
                }
                importPk += importPackages[i];
            }
        }
        // - add the portlet import if is is portlet
        if (isPortlet) {
            String[] portletImportPk = getPortletImportPkgs();
            for (int i = 0; i < portletImportPk.length; i++) {
                if (!pkgNames.contains(stripSpecification(portletImportPk[i]))) {
                    // importPk already holds at least the base packages here, so the leading comma
                    // always follows an entry.
                    importPk += "," + portletImportPk[i];
                }
            }
        }

        att.putValue("Import-Package", importPk);

        // - check for the import service
        String importSvcs = att.getValue("Import-Service");
        if (importSvcs == null) importSvcs = "";
        Set svcNames = getListSet(importSvcs, false);
        for (int i = 0; i < importServiceClasses.length; i++) {
            // - check if it is already there,
            if (!svcNames.contains(importServiceClasses[i])) {
                // - add it
                if (importSvcs.length() > 0) {
                    importSvcs += ",";
                }
                importSvcs += importServiceClasses[i];
            }
        }
        att.putValue("Import-Service", importSvcs);

        File metaInfDir = war.getWebAppFile("META-INF");
        // The manifest is written under META-INF, which may not exist in the WAR yet.
        if (!metaInfDir.isDirectory()) {
            metaInfDir.mkdirs();
        }
        OutputStream out = new BufferedOutputStream(
            new FileOutputStream(manifestFile));
        manifest.write(out);
        out.close();
    }

    /**
     * Returns set containing entries from list.
     * @param list the comma separated list
     * @param isStripped if true, strips specification from each entry
     * @return the set
     */
    private Set getListSet(String list, boolean isStripped)
    {
        Set cpSet = new HashSet();
        if (list != null && list.length() > 0) {
            StringTokenizer st = new StringTokenizer(list, ",");
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                if (isStripped) s = stripSpecification(s);
                // Trimmed after stripping, e.g. " javax.servlet; specification-version=2.3"
                // becomes "javax.servlet".
                cpSet.add(s.trim());
            }
        }
        return cpSet;
    }

    /**
     * Strips off package specifications: e.g. wps.jar; version="[3.0,3.0]"
     */
    private String stripSpecification(String pkgName)
    {
        // Keeps only the text before the first ';'. getListSet does the trimming.
        int k = pkgName.indexOf(';');
        if (k != -1) {
            pkgName = pkgName.substring(0, k);
        }
        return pkgName;
    }

    /**
     * Returns portlet import packages. These are takeen from the file
     * portletImportPackages under the wab.home diretory. If any IO errors, 
     * returns defaults.
     */
    private String[] getPortletImportPkgs()
    {
        // A readable file replaces the defaults entirely, one entry per line, with blank lines
        // kept as entries. An empty file gives an empty array, not the defaults. A missing
        // wab.home or an IOException gives the defaults.
        String[] importPk = null;
        String wabHome = System.getProperty("wab.home");
        if (wabHome != null) {
            try {
                BufferedReader in = new BufferedReader(
                    new FileReader(new File(wabHome, PORTLET_IMPORTS_FILE)));                                                                         
                try {
                ArrayList list = new ArrayList();
                String line;
                while ((line = in.readLine()) != null) {
                    list.add(line); 
                }
                importPk = (String[])(list.toArray(new String[list.size()]));
                } finally {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
        if (importPk == null) importPk = defaultPortletImportPackages;     
        return importPk;
    }

    /**
     * Extract TLD files from the webapp/lib/*.jar files and adds them to 
     * WEB-INF.
     */
    private void extractTLDfiles()
    {
        File[] libFiles = war.getLibFiles();
        for (int i = 0; i < libFiles.length; i++) {
            JarFile jarFile;
            try {
                jarFile = new JarFile(libFiles[i]);
            } catch (IOException e) {
                // An unreadable jar is skipped. A failed copy below skips only that entry.
                e.printStackTrace();
                continue;
            }

            Enumeration entries = jarFile.entries();
            int ntld = 0;
            while (entries.hasMoreElements()) {
                JarEntry jarEntry = (JarEntry)entries.nextElement();
                String name = jarEntry.getName();
                // Copies only .tld entries at any depth under META-INF/.
                if (!name.startsWith("META-INF/") || !name.endsWith(".tld")) {
                    continue;
                }
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = jarFile.getInputStream(jarEntry);
                    // Names combine the lib jar index with a per-jar count of copied TLDs, so
                    // names never collide across jars. For example, the second TLD of the third
                    // jar becomes WEB-INF/taglib2-1.tld.
                    File tldFile = new File(warDir, 
                        "WEB-INF/taglib" + i + "-" + ntld + ".tld");
                    out = new FileOutputStream(tldFile);
                    FileUtil.streamCopy(in, out);
                    in.close();
                    out.close();
                    ntld++;
                } catch (IOException e) {
                    e.printStackTrace();
                    try { if (out != null) out.close(); } catch (IOException e2) { }
                    try { if (in != null) in.close(); } catch (IOException e2) { }
                    continue;
                }
            }
            try {
                jarFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the default activator from from our jar to WEB-INF/classes
     */
    private void copyDefaultActivator() throws IOException
    {
        for (int i = 0; i < defaultActivatorClasses.length; i++) {
            // The paths start with '/', so getResourceAsStream looks them up from the class path
            // root. They are appended to CLASSES_DIR as they stand.
            File f = war.getWebAppFile(War.CLASSES_DIR + 
                defaultActivatorClasses[i]);
            if (!f.getParentFile().isDirectory()) {
                f.getParentFile().mkdirs();
            }
            InputStream in = getClass().getResourceAsStream(
                defaultActivatorClasses[i]);
            OutputStream out = new FileOutputStream(f);
            FileUtil.streamCopy(in, out);
            in.close();
            out.close();
        }
    }

    /**
     * Wab zip. This zip the files under dir in the wab context format:
     * files under WEB-INF and META-INF are zipped normally, except that
     * files under WEB-INF/classes are placed at the zip root;
     * files under other directories are zipped under the WEB-DATA 
     * directory in the zip file.
     * @param outFile the output zip file
     * @param dir the directory to zip
     */
    private void wabZip(File outFile, File dir) throws IOException
    {
        OutputStream out = new BufferedOutputStream(
            new FileOutputStream(outFile));
        ZipOutputStream zipOut = new ZipOutputStream(out);
        try {
        // The WEB-DATA/ directory entry is always written first, even if no file goes under it.
        ZipEntry wabData = new ZipEntry("WEB-DATA/");
        zipOut.putNextEntry(wabData);
        zipOut.closeEntry();

        FileIterator iter = new FileIterator(dir);
        while(iter.hasNext()) {
            File file = (File)iter.next();
            String name = iter.relativeFileName(file); 
            if (File.separator != "/") {
                name = name.replace(File.separatorChar, '/');
            }
            if (file.isDirectory()) name += "/";
            // .jsp files are dropped everywhere unless sources are included. .java files are
            // dropped only under WEB-INF/classes.
            if (!isSourceIncluded && name.endsWith(".jsp")) {
                continue;
            }
            if (name.startsWith("WEB-INF/") || name.startsWith("META-INF/")) {
                if (name.startsWith("WEB-INF/classes/")) {
                    // The classes directory itself would map to an empty name. Its contents move
                    // to the zip root, e.g. WEB-INF/classes/a/B.class becomes a/B.class.
                    if (name.equals("WEB-INF/classes/")) continue;
                    if (!isSourceIncluded && name.endsWith(".java")) {
                        continue; 
                    }
                    name = name.substring("WEB-INF/classes/".length());
                }
            } else {
                // Everything outside WEB-INF and META-INF goes under WEB-DATA, e.g. index.html
                // becomes WEB-DATA/index.html.
                name = "WEB-DATA/" + name;
            }
            ZipEntry ze = new ZipEntry(name);
            zipOut.putNextEntry(ze);
            if (!file.isDirectory()) {
                InputStream in = new BufferedInputStream(
                    new FileInputStream(file));
                try {
                    FileUtil.streamCopy(in, zipOut);
                } finally {
                    in.close();
                }
            }
            zipOut.closeEntry();
        }
            
        zipOut.close();
        zipOut = null;
        } finally {
            if (zipOut != null) out.close();
        }
    }
}
