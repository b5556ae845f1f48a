/*
 * Runs when a context starts. It clears the configured flag, builds one XmlMapper rule set for
 * web.xml, feeds it the container's default descriptor and then the application's own, reads tag
 * library descriptors for listeners and installs an authenticator valve. The ok flag carries
 * failure between these steps: each later step runs only while ok is still true, and the context
 * is marked configured only if it stays true. setParserFactory must be called before the start
 * event; otherwise each parse throws, and parse catches the exception, logs it and clears ok. Log
 * lines go to the context's logger when there is one, and otherwise to standard output.
 */
package com.ibm.osg.webcontainer.startup;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Stack;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.servlet.ServletContext;
import javax.xml.parsers.SAXParserFactory;

import org.apache.catalina.Authenticator;
import org.apache.catalina.Context;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.Logger;
import org.apache.catalina.Pipeline;
import org.apache.catalina.Valve;
import org.apache.catalina.core.ContainerBase;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.deploy.LoginConfig;
import org.apache.catalina.deploy.SecurityConstraint;
import org.apache.catalina.util.StringManager;
import org.apache.catalina.util.xml.SaxContext;
import org.apache.catalina.util.xml.XmlAction;
import org.apache.catalina.util.xml.XmlMapper;
import org.xml.sax.SAXParseException;

/**
 * Configures a context when it starts: the container's default web.xml (unless the web
 * application excludes the defaults), the application's /WEB-INF/web.xml, the listeners of its tag
 * libraries and the authenticator its login configuration asks for. The descriptors are parsed
 * with the SAX parser factory the container was given.
 */
public final class ContextConfig implements LifecycleListener {

    /**
     * A relative name, so getClass().getResourceAsStream finds it in this class's package on the
     * class path.
     */
    private static final String DEFAULT_WEB_XML = "web.xml";

    /**
     * A path within the application's resources, read through its ServletContext.
     */
    private static final String APPLICATION_WEB_XML = "/WEB-INF/web.xml";

    /**
     * Messages are looked up by key in this package's bundle.
     */
    private static final StringManager sm =
        StringManager.getManager("com.ibm.osg.webcontainer.startup");

    /**
     * Set from each lifecycle event and read by every later step.
     */
    private Context context = null;

    /**
     * Above 0, extra log lines are written; the value is also passed to each XmlMapper.
     */
    private int debug = 0;

    /**
     * Reset to true at each start and cleared by any failing step.
     */
    private boolean ok = false;

    private boolean excludeDefaults;

    private boolean tldsExtracted;

    /**
     * Stays null until setParserFactory is called.
     */
    private SAXParserFactory parserFactory = null;

    /**
     * @param excludeDefaults true to read only the application's web.xml, without the defaults
     * @param tldsExtracted true when the tag library descriptors of the application's jars are
     *        already extracted to /WEB-INF, so the jars need no scan
     */
    public ContextConfig(boolean excludeDefaults, boolean tldsExtracted) {
        this.excludeDefaults = excludeDefaults;
        this.tldsExtracted = tldsExtracted;
    }

    public int getDebug() {
        return (this.debug);
    }

    public void setDebug(int debug) {
        this.debug = debug;
    }

    public void setParserFactory(SAXParserFactory parserFactory) {
        this.parserFactory = parserFactory;
    }

    public void lifecycleEvent(LifecycleEvent event) {
        try {
            // The context is recorded from every event, not only from start.
            context = (Context) event.getLifecycle();
        } catch (ClassCastException e) {
            // Only a Context can be configured; an event from any other lifecycle is logged and
            // dropped.
            log(sm.getString("contextConfig.cce", event.getLifecycle()), e);
            return;
        }
        // Other event types only record the context.
        if (event.getType().equals(Lifecycle.START_EVENT))
            start();
    }

    /**
     * Synchronized so that two starts on this listener do not interleave their use of ok and
     * context.
     */
    private synchronized void start() {
        if (debug > 0)
            log(sm.getString("contextConfig.start"));
        // Cleared first, so a context whose configuration fails stays unconfigured.
        context.setConfigured(false);
        // A failure left by an earlier start must not block this one.
        ok = true;

        // The welcome files of each descriptor replace those read before.
        XmlMapper mapper = createWebMapper();
        // With excludeDefaults set, the container's descriptor is skipped; the application's
        // descriptor is read either way.
        if (!excludeDefaults) {
            replaceWelcomeFiles();
            // When the default web.xml is not on the class path, the stream is null and parse
            // returns without clearing ok.
            parse(mapper, getClass().getResourceAsStream(DEFAULT_WEB_XML), "contextConfig.defaultParse");
        }
        InputStream stream = context.getServletContext().getResourceAsStream(APPLICATION_WEB_XML);
        // A missing application web.xml is logged but is not a failure, so the context can still
        // start with the defaults alone.
        if (stream == null) {
            log(sm.getString("contextConfig.applicationMissing"));
        } else {
            replaceWelcomeFiles();
            parse(mapper, stream, "contextConfig.applicationParse");
        }
        // This runs after both descriptors because it reads the taglib entries that web.xml
        // declared.
        if (ok)
            tldConfig();
        // This needs the security constraints and the login-config read from the descriptors.
        if (ok)
            authenticatorConfig();

        if (ok)
            context.setConfigured(true);
        else
            log(sm.getString("contextConfig.unavailable"));
    }

    /**
     * Reads one deployment descriptor into the context and closes it.
     */
    private void parse(XmlMapper mapper, InputStream stream, String errorKey) {
        // A null stream leaves ok untouched.
        if (stream == null)
            return;
        try {
            // The root is set again before each parse; SetPublicIdAction and
            // SetDistributableAction read it through getRoot.
            mapper.setRoot(context);
            // With the context at the bottom of the object stack, top-level rules call their
            // methods on the context.
            mapper.getObjectStack().push(context);
            // The mapper is the SAX handler, so its rules fire as the parser reports elements.
            parserFactory.newSAXParser().parse(stream, mapper);
        } catch (SAXParseException e) {
            log(sm.getString(errorKey), e);
            // A parse error also reports where in the document it occurred.
            log(sm.getString("contextConfig.position", "" + e.getLineNumber(), "" + e.getColumnNumber()));
            ok = false;
        } catch (Exception e) {
            log(sm.getString(errorKey), e);
            ok = false;
        } finally {
            try {
                // The stream is closed whatever the outcome, and an error while closing is
                // ignored; an Unclosed stream ignores the close.
                stream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Only StandardContext supports this; for other contexts nothing changes.
     */
    private void replaceWelcomeFiles() {
        if (context instanceof StandardContext)
            ((StandardContext) context).setReplaceWelcomeFiles(true);
    }

    private XmlMapper createWebMapper() {
        XmlMapper mapper = new XmlMapper();
        mapper.setDebug(debug);
        // The public identifiers of the 2.2 and 2.3 web-app DTDs are mapped to resources bundled
        // with the servlet API.
        mapper.registerDTDRes("-//Sun Microsystems, Inc.//DTD Web Application 2.2//EN",
                              "/javax/servlet/resources/web-app_2_2.dtd");
        mapper.registerDTDRes("-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN",
                              "/javax/servlet/resources/web-app_2_3.dtd");

        // The public id is recorded as soon as the web-app element starts.
        mapper.addRule("web-app", new SetPublicIdAction());
        setter(mapper, "web-app/context-param", "addParameter", "param-name", "param-value");
        // A methodSetter with 0 parameters passes the element's text to the method.
        mapper.addRule("web-app/display-name", mapper.methodSetter("setDisplayName", 0));
        // The element's presence alone sets the flag; its content is not read.
        mapper.addRule("web-app/distributable", new SetDistributableAction());

        child(mapper, "web-app/ejb-local-ref", "org.apache.catalina.deploy.ContextLocalEjb", "addLocalEjb");
        properties(mapper, "web-app/ejb-local-ref", new String[] {
            "description", "setDescription", "ejb-ref-name", "setName", "ejb-ref-type", "setType",
            "local-home", "setHome", "local", "setLocal", "ejb-link", "setLink" });
        child(mapper, "web-app/ejb-ref", "org.apache.catalina.deploy.ContextEjb", "addEjb");
        properties(mapper, "web-app/ejb-ref", new String[] {
            "description", "setDescription", "ejb-ref-name", "setName", "ejb-ref-type", "setType",
            "home", "setHome", "remote", "setRemote", "ejb-link", "setLink" });
        child(mapper, "web-app/env-entry", "org.apache.catalina.deploy.ContextEnvironment", "addEnvironment");
        properties(mapper, "web-app/env-entry", new String[] {
            "env-entry-description", "setDescription", "env-entry-name", "setName",
            "env-entry-type", "setType", "env-entry-value", "setValue" });
        child(mapper, "web-app/error-page", "org.apache.catalina.deploy.ErrorPage", "addErrorPage");
        properties(mapper, "web-app/error-page", new String[] {
            "error-code", "setErrorCode", "exception-type", "setExceptionType", "location", "setLocation" });
        child(mapper, "web-app/filter", "org.apache.catalina.deploy.FilterDef", "addFilterDef");
        properties(mapper, "web-app/filter", new String[] {
            "description", "setDescription", "display-name", "setDisplayName",
            "filter-class", "setFilterClass", "filter-name", "setFilterName",
            "icon/large-icon", "setLargeIcon", "icon/small-icon", "setSmallIcon" });
        setter(mapper, "web-app/filter/init-param", "addInitParameter", "param-name", "param-value");
        child(mapper, "web-app/filter-mapping", "org.apache.catalina.deploy.FilterMap", "addFilterMap");
        properties(mapper, "web-app/filter-mapping", new String[] {
            "filter-name", "setFilterName", "servlet-name", "setServletName", "url-pattern", "setURLPattern" });
        mapper.addRule("web-app/listener/listener-class", mapper.methodSetter("addApplicationListener", 0));
        // The LoginConfig reaches the context through setLoginConfig, and authenticatorConfig
        // reads it later.
        child(mapper, "web-app/login-config", "org.apache.catalina.deploy.LoginConfig", "setLoginConfig");
        properties(mapper, "web-app/login-config", new String[] {
            "auth-method", "setAuthMethod", "realm-name", "setRealmName",
            "form-login-config/form-login-page", "setLoginPage",
            "form-login-config/form-error-page", "setErrorPage" });
        setter(mapper, "web-app/mime-mapping", "addMimeMapping", "extension", "mime-type");
        setter(mapper, "web-app/resource-env-ref", "addResourceEnvRef",
               "resource-env-ref-name", "resource-env-ref-type");
        child(mapper, "web-app/resource-ref", "org.apache.catalina.deploy.ContextResource", "addResource");
        properties(mapper, "web-app/resource-ref", new String[] {
            "description", "setDescription", "res-auth", "setAuth", "res-ref-name", "setName",
            "res-sharing-scope", "setScope", "res-type", "setType" });

        child(mapper, "web-app/security-constraint", "org.apache.catalina.deploy.SecurityConstraint",
              "addConstraint");
        // This fires at the start of auth-constraint, while the SecurityConstraint created for the
        // enclosing element is on top of the stack.
        mapper.addRule("web-app/security-constraint/auth-constraint", new SetAuthConstraint());
        // A role-name inside auth-constraint adds a role; transport-guarantee sets the user data
        // constraint.
        properties(mapper, "web-app/security-constraint", new String[] {
            "auth-constraint/role-name", "addAuthRole", "display-name", "setDisplayName",
            "user-data-constraint/transport-guarantee", "setUserConstraint" });
        // Collections are created while the constraint is on the stack, so addCollection is called
        // on the constraint.
        child(mapper, "web-app/security-constraint/web-resource-collection",
              "org.apache.catalina.deploy.SecurityCollection", "addCollection");
        properties(mapper, "web-app/security-constraint/web-resource-collection", new String[] {
            "http-method", "addMethod", "url-pattern", "addPattern", "web-resource-name", "setName" });
        // One parameter, filled by the role-name child below.
        mapper.addRule("web-app/security-role", mapper.methodSetter("addSecurityRole", 1));
        mapper.addRule("web-app/security-role/role-name", mapper.methodParam(0));

        // Creation is registered before the hand-off to addChild, as in child, and the wrapper is
        // added as an org.apache.catalina.Container.
        mapper.addRule("web-app/servlet", new WrapperCreate(context));
        mapper.addRule("web-app/servlet", mapper.addChild("addChild", "org.apache.catalina.Container"));
        setter(mapper, "web-app/servlet/init-param", "addInitParameter", "param-name", "param-value");
        // load-on-startup is passed on as a string through setLoadOnStartupString.
        properties(mapper, "web-app/servlet", new String[] {
            "jsp-file", "setJspFile", "load-on-startup", "setLoadOnStartupString",
            "run-as/role-name", "setRunAs", "servlet-class", "setServletClass", "servlet-name", "setName" });
        setter(mapper, "web-app/servlet/security-role-ref", "addSecurityReference", "role-name", "role-link");
        // This fills the mappings that DefaultServlet checks with findServletMapping when it looks
        // for a welcome file.
        setter(mapper, "web-app/servlet-mapping", "addServletMapping", "url-pattern", "servlet-name");
        // The session-timeout text is passed as an int, as the type array asks.
        mapper.addRule("web-app/session-config",
                       mapper.methodSetter("setSessionTimeout", 1, new String[] { "int" }));
        mapper.addRule("web-app/session-config/session-timeout", mapper.methodParam(0));
        // tldConfig later reads these through findTaglibs and findTaglib.
        setter(mapper, "web-app/taglib", "addTaglib", "taglib-uri", "taglib-location");
        // Each welcome-file element appends one name; replaceWelcomeFiles has set the flag before
        // each descriptor is parsed.
        mapper.addRule("web-app/welcome-file-list/welcome-file", mapper.methodSetter("addWelcomeFile", 0));
        return mapper;
    }

    /**
     * An element that creates an object of the class and hands it to the method of the object
     * above it.
     */
    private void child(XmlMapper mapper, String path, String className, String method) {
        // The first rule creates the object; the second hands it to the named method of the object
        // beneath it, with the class name as the parameter type.
        mapper.addRule(path, mapper.objectCreate(className));
        mapper.addRule(path, mapper.addChild(method, className));
    }

    /**
     * Pairs of sub-element and the one-argument method that takes its text.
     */
    private void properties(XmlMapper mapper, String path, String[] pairs) {
        // pairs alternates element name and method, so its length must be even; e.g.
        // {"description", "setDescription"} yields a rule on path + "/description".
        for (int i = 0; i < pairs.length; i += 2)
            mapper.addRule(path + "/" + pairs[i], mapper.methodSetter(pairs[i + 1], 0));
    }

    /**
     * An element whose two sub-elements are the arguments of one method call.
     */
    private void setter(XmlMapper mapper, String path, String method, String first, String second) {
        // The method runs with two arguments collected from the sub-elements; e.g. context-param
        // calls addParameter(param-name text, param-value text).
        mapper.addRule(path, mapper.methodSetter(method, 2));
        mapper.addRule(path + "/" + first, mapper.methodParam(0));
        mapper.addRule(path + "/" + second, mapper.methodParam(1));
    }

    /**
     * Adds the application listeners that the tag library descriptors declare: those the web.xml
     * names, those directly in /WEB-INF and, unless they were extracted already, those in the
     * jars of /WEB-INF/lib.
     */
    private void tldConfig() {
        // A separate mapper with one rule, so tag library descriptors contribute only their
        // listeners.
        XmlMapper mapper = new XmlMapper();
        mapper.setDebug(debug);
        mapper.registerDTDRes("-//Sun Microsystems, Inc.//DTD JSP Tag Library 1.1//EN",
                              "/javax/servlet/jsp/resources/web-jsptaglibrary_1_1.dtd");
        mapper.registerDTDRes("-//Sun Microsystems, Inc.//DTD JSP Tag Library 1.2//EN",
                              "/javax/servlet/jsp/resources/web-jsptaglibrary_1_2.dtd");
        mapper.addRule("taglib/listener/listener-class", mapper.methodSetter("addApplicationListener", 0));

        // An ordered list without duplicates; the locations named in web.xml come first.
        ArrayList paths = new ArrayList();
        String taglibs[] = context.findTaglibs();
        for (int i = 0; i < taglibs.length; i++) {
            String location = context.findTaglib(taglibs[i]);
            // A relative location is taken under /WEB-INF, e.g. "tlds/x.tld" becomes
            // "/WEB-INF/tlds/x.tld".
            if (!location.startsWith("/"))
                location = "/WEB-INF/" + location;
            if (!paths.contains(location))
                paths.add(location);
        }
        // Only .tld files directly in /WEB-INF are added, not those in subfolders.
        addPaths(paths, "/WEB-INF", ".tld");
        if (!tldsExtracted)
            addPaths(paths, "/WEB-INF/lib", ".jar");

        ServletContext servletContext = context.getServletContext();
        // The loop stops at the first failure.
        for (int i = 0; ok && i < paths.size(); i++) {
            String path = (String) paths.get(i);
            InputStream stream = servletContext.getResourceAsStream(path);
            // A path that yields no stream is skipped silently.
            if (stream == null)
                continue;
            // Any path not ending in .jar is parsed as a descriptor.
            if (!path.endsWith(".jar")) {
                parse(mapper, stream, "contextConfig.tldParse");
                continue;
            }
            // A jar can still be listed here through a taglib-location in web.xml; it is closed
            // unread because its descriptors were already extracted.
            if (tldsExtracted) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
                continue;
            }
            try {
                JarInputStream jar = new JarInputStream(stream);
                JarEntry entry;
                // Entries are read in order, and ok is checked so that a failed parse ends the
                // scan.
                while (ok && (entry = jar.getNextJarEntry()) != null) {
                    String name = entry.getName();
                    // Only .tld files under META-INF are read, including those in its subfolders.
                    if (name.startsWith("META-INF/") && name.endsWith(".tld"))
                        parse(mapper, new Unclosed(jar), "contextConfig.tldParse");
                }
            } catch (IOException e) {
                // An unreadable jar fails the configuration.
                log(sm.getString("contextConfig.tldJarException", path), e);
                ok = false;
            } finally {
                try {
                    // Closing the underlying stream releases the jar too.
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Adds the resources directly in the folder whose names end with the suffix.
     */
    private void addPaths(ArrayList paths, String folder, String suffix) {
        // Only direct entries are listed; e.g. "c.tld" in "/WEB-INF" becomes "/WEB-INF/c.tld".
        DirContext resources = context.getResources();
        try {
            NamingEnumeration names = resources.list(folder);
            while (names.hasMore()) {
                String path = folder + "/" + ((NameClassPair) names.next()).getName();
                if (path.endsWith(suffix) && !paths.contains(path))
                    paths.add(path);
            }
        } catch (NamingException e) {
            // No such folder.
        }
    }

    /**
     * Adds the authenticator valve that the login configuration asks for, when the application has
     * security constraints and has no authenticator yet.
     */
    private synchronized void authenticatorConfig() {
        // With no constraints there is nothing to protect, so no valve is added.
        SecurityConstraint constraints[] = context.findConstraints();
        if ((constraints == null) || (constraints.length == 0))
            return;
        LoginConfig loginConfig = context.getLoginConfig();
        if (loginConfig == null) {
            // A missing login-config is replaced by method "NONE" and stored, so the lookup below
            // has a method.
            loginConfig = new LoginConfig("NONE", null, null, null);
            context.setLoginConfig(loginConfig);
        }
        // Valves are reached here only through ContainerBase's pipeline.
        if (!(context instanceof ContainerBase))
            return;
        Pipeline pipeline = ((ContainerBase) context).getPipeline();
        // An authenticator already set as the basic valve or among the valves is kept, and none is
        // added.
        if (pipeline.getBasic() instanceof Authenticator)
            return;
        Valve valves[] = pipeline.getValves();
        for (int i = 0; i < valves.length; i++) {
            if (valves[i] instanceof Authenticator)
                return;
        }
        if (context.getRealm() == null) {
            // Authentication needs a realm, so a missing realm fails the configuration.
            log(sm.getString("contextConfig.missingRealm"));
            ok = false;
            return;
        }

        String authenticatorName = null;
        try {
            ResourceBundle authenticators =
                ResourceBundle.getBundle("org.apache.catalina.startup.Authenticators");
            // The bundle maps each auth method to a class name; an unknown method throws
            // MissingResourceException, and so does a missing bundle.
            authenticatorName = authenticators.getString(loginConfig.getAuthMethod());
        } catch (MissingResourceException e) {
            log(sm.getString("contextConfig.authenticatorMissing", loginConfig.getAuthMethod()));
            ok = false;
            return;
        }
        try {
            // The class needs a public no-argument constructor.
            Valve authenticator = (Valve) Class.forName(authenticatorName).newInstance();
            pipeline.addValve(authenticator);
            if (debug > 0)
                log(sm.getString("contextConfig.authenticatorConfigured", loginConfig.getAuthMethod()));
        } catch (Throwable t) {
            log(sm.getString("contextConfig.authenticatorInstantiate", authenticatorName), t);
            ok = false;
        }
    }

    /**
     * Each line is prefixed with the context's name; with no context or no logger, the line goes
     * to standard output.
     */
    private void log(String message) {
        Logger logger = null;
        if (context != null)
            logger = context.getLogger();
        if (logger != null)
            logger.log("ContextConfig[" + context.getName() + "]: " + message);
        else
            System.out.println("ContextConfig[" + (context == null ? null : context.getName()) + "]: " + message);
    }

    /**
     * Same as the method above, with the throwable's stack trace when printing to standard output.
     */
    private void log(String message, Throwable throwable) {
        Logger logger = null;
        if (context != null)
            logger = context.getLogger();
        if (logger != null) {
            logger.log("ContextConfig[" + context.getName() + "] " + message, throwable);
        } else {
            System.out.println("ContextConfig[" + (context == null ? null : context.getName()) + "]: " + message);
            throwable.printStackTrace(System.out);
        }
    }

    /**
     * One entry of a jar being read: the parser's close does not close the jar.
     */
    private static final class Unclosed extends java.io.FilterInputStream {
        Unclosed(InputStream in) {
            super(in);
        }

        /**
         * A no-op, so the jar stays readable for its next entry; tldConfig closes the underlying
         * stream.
         */
        public void close() {
        }
    }
}


/**
 * Hands the public identifier of the document to the context.
 */
final class SetPublicIdAction extends XmlAction {

    /**
     * The root is the context that parse set before parsing.
     */
    public void start(SaxContext context) throws Exception {
        Context root = (Context) context.getRoot();
        root.setPublicId(context.getPublicId());
    }
}


/**
 * Marks the context as distributable.
 */
final class SetDistributableAction extends XmlAction {

    /**
     * Triggered by the distributable element's start.
     */
    public void start(SaxContext context) throws Exception {
        Context root = (Context) context.getRoot();
        root.setDistributable(true);
    }
}


/**
 * An auth-constraint element, even an empty one, makes the constraint require authentication.
 */
final class SetAuthConstraint extends XmlAction {

    /**
     * The SecurityConstraint created for the enclosing element is on top of the stack; the flag is
     * set even when no role-name follows.
     */
    public void start(SaxContext context) {
        Stack stack = context.getObjectStack();
        SecurityConstraint securityConstraint = (SecurityConstraint) stack.peek();
        securityConstraint.setAuthConstraint(true);
    }
}
