package com.ibm.osg.webcontainer.startup;

import com.ibm.osg.webapp.WebApplicationService;
import com.ibm.osg.webcontainer.core.StandardContext;
import com.ibm.osg.webcontainer.core.StandardEngine;
import com.ibm.osg.webcontainer.core.StandardHost;
import com.ibm.osg.webcontainer.logger.SMFLogger;
import com.ibm.osg.webcontainer.realm.UserAdminRealm;
import com.ibm.osg.webcontainer.util.PropertyChangeListener;
import com.ibm.osg.webcontainer.util.PropertyChangeSupport;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.servlet.jsp.JspFactory;
import javax.xml.parsers.SAXParserFactory;

import org.apache.catalina.Connector;
import org.apache.catalina.Container;
import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.Logger;
import org.apache.catalina.Realm;
import org.apache.catalina.authenticator.SingleSignOn;
import org.apache.catalina.connector.http.HttpConnector;
import org.apache.catalina.util.LifecycleSupport;
import org.apache.catalina.util.StringManager;
import org.apache.jasper.runtime.JspFactoryImpl;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Embeds one Catalina engine in the OSGi framework. Each WebApplicationService registration that
 * carries a "webapp.context" property becomes a context on the engine's first host. When the
 * registration goes away, that context is removed again.
 */
public class WebContainer implements Lifecycle, ServiceTrackerCustomizer {

    private SAXParserFactory parserFactory;
    private ServiceTracker webAppTracker;
    private BundleContext bc;
    private HttpConfiguration httpConfiguration;
    private File fileBase;
    
    private boolean crossContext = false;
    private boolean singleSignOn = false;
    
    public WebContainer(SAXParserFactory factory,
                        BundleContext context) {
        this(factory, context, new SMFLogger(context), new UserAdminRealm(context));
    }

    public WebContainer(SAXParserFactory parserFactory,
                        BundleContext bc,
                        org.apache.catalina.Logger logger,
                        org.apache.catalina.Realm realm) {
    	// A null factory falls back to the platform default from SAXParserFactory.newInstance(),
    	// so contexts always get a non-null parser factory.
    	if (parserFactory != null) {
	        this.parserFactory = parserFactory;
    	} else {
    		this.parserFactory = SAXParserFactory.newInstance();
    	}
        this.bc = bc;

        // The field initializers, including support, have already run at this point, so these
        // setters can fire property change events from inside the constructor.
        setLogger(logger);

        setRealm(realm);
        
        // The framework properties are read only once, here. A later change to them has no effect
        // on this instance.
        setDebug();
        setCrossContext();
        setSingleSignOn();
    }


    // ----------------------------------------------------- Instance Variables

    protected static final String enviroKeyDebug = "com.ibm.osg.webcontainer.debug";
    protected static final String enviroKeyCrossContext = "com.ibm.osg.webcontainer.crosscontext";
    protected static final String enviroKeySingleSignOn = "com.ibm.osg.webcontainer.singlesignon";
    
    /**
     * The set of connectors associated with this server.
     */
    protected Connector connectors[] = new Connector[0];


    /**
     * The debugging detail level for this component.
     */
    protected int debug = 0;


    /**
     * Use naming flag; false unless set otherwise by an instance.
     */
    protected boolean useNaming = false;


    /**
     * The top level container.
     */
    protected Engine engine;


    /**
     * Descriptive information about this server implementation.
     */
    protected static final String info =
        "com.ibm.osg.webcontainer.startup.WebContainer/1.0";


    /**
     * The set of "lifecycle listeners" registered for event notifications.
     */
    protected LifecycleSupport lifecycle = new LifecycleSupport(this);


    /**
     * The Logger to which we will send <code>log()</code> messages.
     */
    protected Logger logger = null;


    /**
     * Has this component been started yet?
     */
    protected boolean started = false;


    /**
     * The string manager for this package.
     */
    protected static StringManager sm =
        StringManager.getManager("com.ibm.osg.webcontainer.startup");


    /**
     * The Java class name of the socket factory implementation for
     * inbound SSL connectors.
     */
    protected String socketFactory = "org.apache.catalina.net.SSLSocketFactory"; 

    
    /**
     * Reference to Realm object for container-managed
     * authentication.
     */
    protected Realm realm = null;


    /**
     * The property change support for this component.
     */
    protected PropertyChangeSupport support = new PropertyChangeSupport(this);

    private void setDebug() {
		try {
			AccessController.doPrivileged(new PrivilegedExceptionAction()
			{
				public Object run() throws LifecycleException
				{
					String debugString = bc.getProperty(enviroKeyDebug);
					// A value that is not an integer, such as "high", is ignored and debug stays
					// at 0.
					if (debugString != null) {
						try {
							int debugLevel = Integer.parseInt(debugString);
							setDebug(debugLevel);

						}
						catch (NumberFormatException nfe) { 
						}
					}
					return null;
				}
			});
		}
		catch (PrivilegedActionException pae) { 
			pae.printStackTrace();
		}
	}

	private void setCrossContext() {
		try{
			AccessController.doPrivileged(new PrivilegedExceptionAction(){
				public Object run() {
					String crossContextString = bc.getProperty(enviroKeyCrossContext);
					if (crossContextString != null) {
						// Boolean.valueOf is true only for "true" in any letter case. Any other
						// value, such as "yes", turns cross-context off.
						setCrossContext(Boolean.valueOf(crossContextString).booleanValue());
					}
					return null;
				}
			});
		}
		catch (PrivilegedActionException pae) { 
			pae.printStackTrace(); 
		}
	}

	public void setCrossContext(boolean crossContext) {
		this.crossContext  = crossContext;
	}

	public boolean getCrossContext() {
		return crossContext;
	}
	
	private void setSingleSignOn() {
		try{
			AccessController.doPrivileged(new PrivilegedExceptionAction(){
				public Object run() {
					String ssoString = bc.getProperty(enviroKeySingleSignOn);
					if (ssoString != null) {
						// Same parsing as cross-context: only "true" in any letter case enables
						// single sign-on.
						setSingleSignOn(Boolean.valueOf(ssoString).booleanValue());
					}
					return null;
				}
			});
		}
		catch (PrivilegedActionException pae) { 
			pae.printStackTrace(); 
		}
	}

	public void setSingleSignOn(boolean singleSignOn) {
		this.singleSignOn  = singleSignOn;
	}

	public boolean getSingleSignOn() {
		return singleSignOn;
	}

	/**
	 * Return the debugging detail level for this component.
	 */
	public int getDebug() {
		
	return (this.debug);
	}


	/**
	 * Set the debugging detail level for this component.
	 *
	 * @param debug The new debugging detail level
	 */
	public void setDebug(int debug) {
		
	int oldDebug = this.debug;
	this.debug = debug;
	support.firePropertyChange("debug",
				   new Integer(oldDebug),
				   new Integer(this.debug));
	}

	/**
	 * Return the use naming flag for this server.
	 */
	public boolean isUseNaming() {
		
	return (this.useNaming);
	}


	/**
	 * Set the use naming flag for this server.
	 *
	 * @param useNaming The new use naming flag
	 */
	public void setUseNaming(boolean useNaming) {
		
	boolean oldUseNaming = this.useNaming;
	this.useNaming = useNaming;
	support.firePropertyChange("useNaming",
				   new Boolean(oldUseNaming),
				   new Boolean(this.useNaming));
	}

	/**
	 * Return the Logger to which we will send <code>log()</code> messages.
	 */
	public Logger getLogger() {
		
	return (this.logger);
	}


	/**
	 * Set the Logger to which we will send <code>log()</code> messages.
	 *
	 * @param logger The new Logger
	 */
	public void setLogger(Logger logger) {
		
	Logger oldLogger = this.logger;
	this.logger = logger;
	support.firePropertyChange("logger", oldLogger, this.logger);
	}


	/**
	 * Return the Realm used for container-managed authentication.
	 */
	public Realm getRealm() {
		return (this.realm);
	}


	/**
	 * Set the Realm used for container-managed authentication.
	 *
	 * @param realm The new Realm
	 */
	public void setRealm(Realm realm) {
		
	Realm oldRealm = this.realm;
	this.realm = realm;
	support.firePropertyChange("realm", oldRealm, this.realm);
	}


	/**
	 * Return the socket factory implementation for secure connectors.
	 */
	public String getSocketFactory() {
		
	return (this.socketFactory);
	}


	/**
	 * Set the socket factory implementation for secure connectors.
	 *
	 * @param socketFactory The new socket factory implementation
	 */
	public void setSocketFactory(String socketFactory) {
		
	this.socketFactory = socketFactory;
	}


	// ------------------------------------------------------------- Properties


	/**
	 * Add a new server connector to the set of defined connectors.
	 *
	 * @param connector The server connector to be added
	 */
	public synchronized void addConnector(Connector connector) {

		// Interesting debugging output if desired
		if (debug >= 1) {
			if (connector instanceof HttpConnector) {
			HttpConnector httpConnector = (HttpConnector) connector;
			logger.log("Adding connector for address '" +
				   (httpConnector.getAddress() == null
					? "ALL" : httpConnector.getAddress()) +
				   "' port='" +
				   httpConnector.getPort() + "'");
			} else {
			logger.log("Adding connector (" +
				   connector.getInfo() + ")");
			}
		}

	// Make sure that this Connector knows how to create appropriate
	// PrintWriter objects
	if (engine == null)
		throw new IllegalStateException
		(sm.getString("embedded.noEngines"));
	// The connector is bound to whichever engine is current. Because of this, addConnector throws
	// IllegalStateException until setEngine or init has run.
	connector.setContainer(engine);

	// Add this connector to our set of defined connectors
		Connector results[] =
		new Connector[connectors.length + 1];
		// The array is replaced, not mutated, so a loop holding the old reference keeps a
		// consistent view. Duplicates are not checked: adding the same connector twice stores it
		// twice.
		for (int i = 0; i < connectors.length; i++)
		results[i] = connectors[i];
		results[connectors.length] = connector;
		connectors = results;

	// If we have already started, initialize and start the new connector
	if (started) {
		// A connector added after start() is started at once. If it fails to start, the error is
		// logged and the connector stays in the list.
		try {
		connector.initialize();
		if (connector instanceof Lifecycle)
			((Lifecycle) connector).start();
		} catch (LifecycleException e) {
		logger.log("Connector.start", e);
		}
	}
	}

	/**
	 * Set the top level container (Engine) for this Server. Connectors
	 * attached to the previous Engine are removed and the previous Engine
	 * is stopped.
	 *
	 * @param engine The top level container
	 * @see #createEngine()
	 */
	public synchronized void setEngine(Engine engine) {
		
		// Interesting debugging output if desired
		if (debug >= 1)
			logger.log("Setting engine (" + engine.getInfo() + ")");
		
		// Stop any active Connectors and the old engine
		if (this.engine != null) {
			if (debug >= 1)
				logger.log(" Removing related Containers");
			// removeConnector swaps in a new, shorter array, so the scan restarts after every
			// removal instead of continuing over a stale index. Connectors bound to other
			// containers are kept.
			while (true) {
				int j = -1;
			    for (int i = 0; i < connectors.length; i++) {
					if (connectors[i].getContainer() == this.engine) {
						j = i;
						break;
					}
			    }
			    if (j < 0)
				break;
			    removeConnector(connectors[j]);
			}
			// The old engine is stopped only after its connectors are detached, so none of them
			// still points at a stopped engine.
			if (this.engine instanceof Lifecycle) {
				if (debug >= 1)
					logger.log(" Stopping this Engine");
				try {
					((Lifecycle) this.engine).stop();
				} catch (LifecycleException e) {
					logger.log("Engine.stop", e);
				}
			}
		}
		
		// Set up the new engine
		this.engine = engine;
		
		// Start the new Engine if we are already running
		if (!started)
			return;
		// Before start() has run, the new engine is only stored; start() starts it later.
		if (this.engine instanceof Lifecycle) {
		try {
			( (Lifecycle) this.engine).start();
		}
		catch (LifecycleException e) {
			logger.log("Engine.start", e);
		}
		}
	}

	
	/**
	 * Add a PropertyChangeListener to the component.
	 *
	 * @param listener The listener to add
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		
	support.addPropertyChangeListener(listener);
	}


	/**
	 * Factory method, to create and return a new Context instance, using
	 * the facilities of this embedded container.
	 *
	 * @param path Context path of the context to create
	 * @param webApp Web application service backing this context
	 * @param excludeDefaults Whether the default web application settings are excluded
	 * @param tldsExtracted Whether the tag library descriptors are already extracted
	 */
	public StandardContext createContext(String path, 
					 WebApplicationService webApp, 
					 boolean excludeDefaults, 
					 boolean tldsExtracted) {

		// Interesting debugging output if desired
		if (debug >= 1)
			logger.log("Creating context '" + path + "'");
		
		// Create a new StandardContext instance with the server's config
		StandardContext context = new StandardContext();
	// fileBase is set only by init(), so a context created before init() gets null here.
	context.setWorkDirBase(fileBase);
		// Set the debugging level
		context.setDebug(debug);

	// set the webapp properties
	context.setWebApplication(webApp);

	// Set the path
	context.setPath(path);
    
    // The flag is copied when the context is created. Changing crossContext later does not affect
    // contexts that already exist.
    context.setCrossContext(crossContext);
		
	// Configure our web app parsing to use a standard parser
	ContextConfig contextConfig = 
		new ContextConfig(excludeDefaults, tldsExtracted);
	contextConfig.setParserFactory(parserFactory);
	contextConfig.setDebug(debug);
	// Registered as a lifecycle listener, so it receives the context's lifecycle events with this
	// parser factory and debug level.
	context.addLifecycleListener(contextConfig);
	
		return (context);

	}


	/**
	 * Factory method to create and return a new Engine instance, using the
	 * configuration parameters known by this instance.  The returned Engine
	 * instance still needs to have Hosts and Contexts added to it, and will
	 * then be ready for use as input to the <code>setEngine()</code> method.
	 */
	public Engine createEngine() {
		
		// Interesting debugging output if desired
		if (debug >= 1)
			logger.log("Creating engine");
		
		// Create a new StandardEngine instance with the server's config
		StandardEngine engine = new StandardEngine();
		engine.setName("WebContainer");
		
		// Set the debugging level
		engine.setDebug(debug);
		
		// Hook up new loggers
		engine.setLogger(logger);
		
		// Set our container-managed Realm (if any)
		engine.setRealm(realm);
		
		return (engine);
		
	}

	/**
	 * Factory method to create and return a new Host instance, using the
	 * configuration parameters known by this instance.  The returned Host
	 * instance still needs to have Contexts added to it, and will then be
	 * ready to be added to the Engine for which it is intended.
	 *
	 * @param name Host name of this virtual host
	 *
	 * @see #createEngine()
	 * @see #setEngine(Engine)
	 */
	public Host createHost(
				   String name
	) {
		// Interesting debugging output if desired
		if (debug >= 1)
			logger.log("Creating host '" + name + "'");
		
		// Create a new StandardHost instance with the server's config
		StandardHost host = new StandardHost();
		
		// Set the debugging level
		host.setDebug(debug);
		
		// Set the name of this virtual host
		host.setName(name);

		// Add single sign-on to this Host
		if (singleSignOn) {
			// The valve is added only when the host is created. Hosts that already exist do not
			// pick up a later change to singleSignOn.
			host.addValve(new SingleSignOn());
		}       
		return (host);
		
	}

	// ------------------------------------------------------ Lifecycle Methods

	/**
	 * Return descriptive information about this server and its implementation.
	 */
	public String getInfo() {
		
	return (info);
	}


	/**
	 * Remove a server connector from the set of defined connectors.
	 *
	 * @param connector The server connector to be removed
	 */
	public synchronized void removeConnector(Connector connector) {
		
	// Interesting debugging output if desired
	if (debug >= 1) {
		if (connector instanceof HttpConnector) {
		HttpConnector httpConnector = (HttpConnector) connector;
		logger.log("Removing connector for address '" +
			   (httpConnector.getAddress() == null
				? "ALL" : httpConnector.getAddress()) +
			   "' port='" + httpConnector.getPort() + "'");
		} else {
		logger.log("Removing connector (" +
			   connector.getInfo() + ")");
		}
	}
	
	// Locate this Connector in our list of defined Connectors
	int j = -1;
	// The match is by identity. A connector that was never added leaves the list unchanged and is
	// not stopped.
	for (int i = 0; i < connectors.length; i++) {
		if (connector == connectors[i]) {
		j = i;
		break;
		}
	}
	if (j < 0)
		return;
	
	// Close and clean up this Connector, if necessary
	if (connector instanceof Lifecycle) {
		if (debug >= 1)
		logger.log(" Stopping this Connector");
		try {
		((Lifecycle) connector).stop();
		} catch (LifecycleException e) {
		logger.log("Connector.stop", e);
		}
	}
	
	// Remove this Connector from our internal list
	if (debug >= 1)
		logger.log(" Removing this Connector");
	int n = 0;
	// j was found above, so length is at least 1 and the new array size cannot go negative.
	// Example: 3 connectors with j = 1 leaves indices 0 and 2 in a 2-element array.
	Connector results[] = new Connector[connectors.length - 1];
		for (int i = 0; i < connectors.length; i++) {
		if (i != j)
			results[n++] = connectors[i];
		}
		connectors = results;

	}

	/**
	 * Remove an existing Context from the set of defined Contexts
	 * of the Hosts of the top level Engine.
	 *
	 * @param context Context to be removed
	 */
	public synchronized void removeContext(Context context) {
		
		// Interesting debugging output if desired
		if (debug >= 1)
			logger.log("Removing context[" + context.getPath() + "]");
		
		// Verify that this Context belongs to one of our Hosts
		boolean found = false;
		// This requires an engine, otherwise it throws NullPointerException. Only contexts under
		// hosts of the current engine are removed; any other context is a no-op.
		Container hosts[] = engine.findChildren();
		for (int i = 0; i < hosts.length; i++) {
			Container contexts[] = hosts[i].findChildren();
			for (int j = 0; j < contexts.length; j++) {
				if (context == (Context) contexts[j]) {
					found = true;
					break;
				}
			}
			if (found)
				break;
		}
		if (!found)
			return;
		
		if (debug >= 1)
			logger.log(" Removing this Context");
		context.getParent().removeChild(context);
		
		}

	/**
	 * Remove an existing Host (virtual host) from the set of defined Hosts
	 * associated with the top level Engine.
	 *
	 * @param host Host to be removed
	 */
	public synchronized void removeHost(Host host) {
		
		// Interesting debugging output if desired
		if (debug >= 1)
			logger.log("Removing host[" + host.getName() + "]");
		
		// Verify that this Host belongs to our Engine
		boolean found = false;
		// The match is by identity against the engine's direct children. A host belonging to
		// another engine is left alone.
		Container engines[] = engine.findChildren();
		for (int i = 0; i < engines.length; i++) {
			if (host == (Host) engines[i]) {
				found = true;
				break;
			}
		}
		if (!found)
			return;
		
		if (debug >= 1)
			logger.log(" Removing this Host");
		host.getParent().removeChild(host);
		
	}

	/**
	 * Remove a PropertyChangeListener from the component.
	 *
	 * @param listener The listener to remove
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener) {
	support.removePropertyChangeListener(listener);
	}


	/**
	 * Add a lifecycle event listener to this component.
	 *
	 * @param listener The listener to add
	 */                                          
	public void addLifecycleListener(LifecycleListener listener) {
	lifecycle.addLifecycleListener(listener);
	}


	/**
	 * Remove a lifecycle event listener from this component.
	 *
	 * @param listener The listener to remove
	 */                                      
	public void removeLifecycleListener(LifecycleListener listener) {
	lifecycle.removeLifecycleListener(listener);
	}

	/**
	 * The order matters: the engine starts before the connectors, and the web application tracker
	 * opens last. That way, applications are added only to a running engine.
	 */
	public void start() throws LifecycleException {
		try{
		AccessController.doPrivileged(new PrivilegedExceptionAction()
		{
			public Object run() throws LifecycleException
			{
				// set webcontainer jsp factory for the jsp servlet
				JspFactory.setDefaultFactory(new JspFactoryImpl());
				
				// Validate and update our current component state
				if (debug >= 1)
					logger.log("Starting embedded server");
				if (started)
					throw new LifecycleException
						(sm.getString("embedded.alreadyStarted"));
				lifecycle.fireLifecycleEvent(START_EVENT, null);
				started = true;
				
				// Naming is not initialized
				if (useNaming) {
				}
				
				// Start our defined Engine first
				if (engine instanceof Lifecycle) {
					((Lifecycle) engine).start();
				}
				 
				 
				// Start our defined Connectors second
				for (int i = 0; i < connectors.length; i++) {
					// Each connector is started separately, so one failing connector does not keep
					// the rest from starting.
					try {
						if (connectors[i] instanceof Lifecycle) {
								((Lifecycle) connectors[i]).start();
				}
				} catch (Exception e) {
							logger.log(e, "Error starting connectory " + connectors[i]);
						}
					}
				
				// Track web application services
				webAppTracker =
					new ServiceTracker(bc, 
								"com.ibm.osg.webapp.WebApplicationService", 
								WebContainer.this);
				// open() calls addingService for applications that are already registered, so they
				// deploy now as well.
				webAppTracker.open();
				httpConfiguration = 
					new HttpConfiguration(bc, WebContainer.this);
				
				return null;
			}
		});
		}
			catch (PrivilegedActionException pae) {
				throw (LifecycleException) pae.getException();
			}
		return;
	}

	/**
	 * The tracker and HTTP configuration are released before the started check, so they are freed
	 * even when the container is not running. Closing the tracker calls removedService for each
	 * tracked application while the engine is still up.
	 */
	public void stop() throws LifecycleException {
		
	try{
		AccessController.doPrivileged(new PrivilegedExceptionAction()
		{
			public Object run() throws LifecycleException
			{
	// Release the http configuration and the web application tracker
	if (httpConfiguration != null) {
		httpConfiguration.close();
		httpConfiguration = null;
		}
	if (webAppTracker != null) {
		webAppTracker.close();
		webAppTracker = null;
		}
		
	// Validate and update our current component state
	if (debug >= 1)
		logger.log("Stopping embedded server");
	if (!started)
		throw new LifecycleException
		(sm.getString("embedded.notStarted"));
	lifecycle.fireLifecycleEvent(STOP_EVENT, null);
	started = false;
	
	// Stop our defined Connectors first
	for (int i = 0; i < connectors.length; i++) {
		if (connectors[i] instanceof Lifecycle) {
		try {
			
			((Lifecycle) connectors[i]).stop();
			} catch (LifecycleException e) {
			logger.log(e, "Error stopping connectory " + connectors[i]);
				}
			}
		}
	
		// Stop our defined Engines second
		if (engine instanceof Lifecycle) {
		try {
			((Lifecycle) engine).stop();
		} catch (LifecycleException e) {
			logger.log(e, "Error stopping engine" + engine);
		}
		}
	
	// set default Jsp factory to null
	JspFactory.setDefaultFactory(null);
			
			return null;
		}
	});
	}
		catch (PrivilegedActionException pae) { }
		return;
	}
	

	public void init() {
		try{
			AccessController.doPrivileged(new PrivilegedExceptionAction()
			{
				public Object run()
				{
					// The directory lives in this bundle's persistent storage. mkdir creates only
					// the last path element.
					fileBase = bc.getDataFile("WebContainer");
					if (!fileBase.exists()){
						fileBase.mkdir();
					}
			// Exactly one host, "localhost", is created, and it is also the default host.
			// addingService and removedService rely on it being the engine's first child. init()
			// must run before start() and before addConnector.
			Engine engine = createEngine();
			engine.setDefaultHost("localhost");
			Host host = createHost("localhost");
			engine.addChild(host);
						
			setEngine(engine);
			return null;
				}
			});
		}catch (PrivilegedActionException pae) {
		} 
	}

    /**
     * The returned service object becomes the tracked object, and a null return means
     * ServiceTracker does not track the registration. A registration without "webapp.context" is
     * still returned, so its removal is still reported.
     */
    public Object addingService(final ServiceReference reference) {

	Object contextObject = null;

	try{
		contextObject =
		AccessController.doPrivileged(new PrivilegedExceptionAction()
		{
			public Object run()
			{
				String propertyContext = (String)reference.getProperty("webapp.context");
				String propertyExclude = (String)reference.getProperty("webapp.exclude.defaults");
				boolean excludeDefaults = false;
				if (propertyExclude != null){
					// Only "true" in any letter case sets these flags; an absent or other value
					// means false.
					excludeDefaults = Boolean.valueOf(propertyExclude).booleanValue();
				}

				String propertyTldsExtracted = (String)reference.getProperty("webapp.tlds.extracted");
				boolean tldsExtracted = false;
				if (propertyTldsExtracted != null){
					tldsExtracted = Boolean.valueOf(propertyTldsExtracted).booleanValue();
				}

				WebApplicationService webApp = null;
				
				if (propertyContext != null){
					webApp = 
						(WebApplicationService)bc.getService(reference);
						logger.log(sm.getString("WebContainer.Adding_Web_Application__58", propertyContext));
					StandardContext context = 
						createContext(propertyContext, webApp, excludeDefaults, tldsExtracted);
				
					try{
					Container[] hosts = 
						engine.findChildren();
					//assume first host
					if (hosts[0] instanceof Host){
						// The context goes to the first host only; after init() that host is
						// "localhost".
						hosts[0].addChild(context);
					}
				
				}

					catch (Exception e) {
					logger.log(new StringBuffer().append("Error creating webapp context ").append(context).append(" for ").append(webApp).toString(), e);
					e.printStackTrace();
					// The failure is reported back to the application service, and the context is
					// not added.
					webApp.deploymentException(e);
					}
				}
				else {
					webApp = 
						(WebApplicationService)bc.getService(reference);
					logger.log(sm.getString("WebContainer.Error_WebApplicationService__61", webApp, "webapp.context") );
					if (webApp != null) {
						// Without a context path there is nothing to deploy, so the application is
						// told why.
						webApp.deploymentException(new Exception("The property webapp.context must be defined."));
					}
				}
				return webApp;
			}
		});
	}catch (PrivilegedActionException pae) { }
	return contextObject;
    }

    public void modifiedService(ServiceReference reference, Object contextObject) {
    }
    
    public void removedService(final ServiceReference reference, Object contextObject) {
	try{
		AccessController.doPrivileged(new PrivilegedExceptionAction()
		{
			public Object run()
			{
				String propertyContext = (String)reference.getProperty("webapp.context");
				logger.log(new StringBuffer().append("Trying to remove Web Application ").append(propertyContext).toString());
				if (propertyContext != null){
					try{
						Container[] hosts = engine.findChildren();
						//assume first host
						Context context = null;
						if (hosts[0] instanceof Host){
							// map may return a context whose path differs from the requested one.
							// The exact path check below makes sure only the context registered
							// under this path is removed.
							context = ((Host)hosts[0]).map(propertyContext);
						}

						if ((context != null) && context.getPath().equals(propertyContext)){
							context.getParent().removeChild(context);
							logger.log(new StringBuffer().append("Removed Web Application ").append(propertyContext).toString());	
						}
					}catch (Exception e) {
						logger.log(new StringBuffer().append("Error removing webapp context ").append(propertyContext).toString(), e);
					}
				}

				bc.ungetService(reference);
				return null;
			}
		});
	}catch (PrivilegedActionException pae) { }
    }
}
