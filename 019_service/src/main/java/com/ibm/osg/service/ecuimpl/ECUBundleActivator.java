package com.ibm.osg.service.ecuimpl;

import com.ibm.osg.service.ecu.ECUUpdateService;
import com.ibm.osg.util.LogTracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.PropertyResourceBundle;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
   
   This class is an A4V bundle for ECU operations.  This bundle 
   registers the com.ibm.osg.service.osgiagent.ECUService service.
   The impl for this service is in ECUServiceImpl.java.
 */
   public class ECUBundleActivator 
        implements BundleActivator,BundleListener,ServiceTrackerCustomizer {
    //context of bundle
    private BundleContext bc = null; 

    //constants for the ECU service registration properties
    private static final String VENDOR     = "IBM";
    private static final String DESC       = "ECU Service";
    private static final String PID        = "ECUService";
    private static final String ecuServiceClass    = "com.ibm.osg.service.osgiagent.ECUService";
    private static final String configAdminServiceClass = "org.osgi.service.cm.ConfigurationAdmin";
    private static final String ecuUpdateServiceClass = "com.ibm.osg.service.ecu.ECUUpdateService";
    
    //service registration 
    private ServiceRegistration ecuServiceRegistration = null;

    //instance of server impl
    private ECUServiceImpl ecuServiceImpl = null;

    //impl for config admin service
    private ConfigurationAdmin configAdminService = null;
    //tracker for config admin service
    private ServiceTracker configAdminServiceTracker = null;

    //log service tracker
    private LogTracker log = null;

    //impl for ECU Update service
    private ECUUpdateService ecuUpdateService = null;

    //tracker for ECU Update service
    private ServiceTracker ecuUpdateServiceTracker = null;

    /**
     * This method is called by the framework when the bundle is
     * started.
     *
     * @param A BundleContext object giving the context
     * accessible by the bundle.
     */
    public void start(BundleContext pbc) {
        bc = pbc;
        
        //for convenience
        PrintStream pstream = System.err;
           
        // Create the log tracker and the ECU service impl
        log = new LogTracker(bc,pstream);
        ecuServiceImpl = new ECUServiceImpl(this);
        bc.addBundleListener(this);

        //initialize service trackers
        configAdminServiceTracker = new ServiceTracker(bc,
                                                       configAdminServiceClass,
                                                       this);
        configAdminServiceTracker.open();

        //start tracking ecu update services
        ecuUpdateServiceTracker =
            new ServiceTracker(bc,ecuUpdateServiceClass,this);
        ecuUpdateServiceTracker.open();

	log.log("start() EXIT");
    }
      
  
    /**
     * This method is called by the framework when the bundle is 
     * (about to be) stopped.  This unregisters the ECU service.
     *
     * @param A BundleContext object.
     */
    public void stop(BundleContext context) {
	log.log("stop() ENTRY");
        //write properties to file
        writeProperties();
	  
	//unregister service
	if(ecuServiceRegistration != null)
	{
	    log.log("Unregister ECU service");
	    ecuServiceRegistration.unregister();
	}

	//remove eucinfo from config mgt
	removeDictionary();

	//close log
	log.close();
	ecuServiceRegistration = null;
	
	//stop listening service updates and close trackers
	bc.removeBundleListener(this);
	configAdminServiceTracker.close();
        ecuUpdateServiceTracker.close();
    }
  
    /**
     * This method is called by the framework to notify us of changes
     * to bundle objects.  This bundle listener is registered in the
     * start method.
     *
     * @param An object, actually a BundleEvent object given the 
     * circumstances for the change.
     */
    public void bundleChanged(BundleEvent event) {
	log.log("bundleChanged() entry");
	
	if ((event.getBundle() == bc.getBundle()) &&
	    (event.getType() == BundleEvent.STARTED)) {
	    log.log("Bundle started");
	}
      
	log.log("bundleChanged() exit");
    }

    /** 
        Called on an addingService event.  It checks to see if the 
        service that is being added is the Config Admin service and
        if so we either create a new dictionary or read the existing
        one if any.  Then we can register the ECU service.  If an
        ECU Update service is added, its image is processed.
        @param ServiceReference for service that has been registered
        @return Object of service registered
    */
    public Object addingService(ServiceReference serviceRef) {
	log.log("addingService - entry");
	//for convenience
	Object returnObject = null;
	
	//get service class
	String[] objClass = (String[])serviceRef.getProperty(Constants.OBJECTCLASS);
	
	//loop through all classes to find the key we want
	for (int i = 0; i < objClass.length; i++) {
	    if (objClass[i].equals(configAdminServiceClass)) {
		log.log(LogService.LOG_DEBUG, "Adding config admin service");
		//obtain a ref to the Config Admin service
		configAdminService = (ConfigurationAdmin)bc.getService(serviceRef);

		Dictionary dictionary = getDictionary();

		if (dictionary.isEmpty()) {
		    FileInputStream fis = null;
		    try {
			fis = new FileInputStream("ecu.properties");
			PropertyResourceBundle prop = new PropertyResourceBundle(fis);
			log.log("ecu properties file exists...");
			Enumeration e = prop.getKeys();
			while(e.hasMoreElements()) {
			  String sTmp = (String) e.nextElement();
			  dictionary.put(sTmp,prop.getString(sTmp));
			}
			//store the properties read from the file in the configuration
			setDictionary(dictionary);
			fis.close();
		    }
		    catch(Exception e) {
			try { if (fis != null) fis.close(); } catch (Exception ce) {}
			log.log("Could not find ecu properties file - creating properties");
			//post the configuration properties to the configuration admin
			dictionary.put(Constants.SERVICE_VENDOR,VENDOR);
			dictionary.put(Constants.SERVICE_DESCRIPTION,DESC);
			dictionary.put(Constants.SERVICE_PID,PID);
			//Populate ECU data
			dictionary = ecuServiceImpl.init(dictionary);
			setDictionary(dictionary);
		    }
		}
	    
		//register the ECU service
		ecuServiceRegistration = 
		    bc.registerService(ecuServiceClass,ecuServiceImpl,dictionary);
		
		//set it
		returnObject = configAdminService;
	    }
	    else if (objClass[i].equals(ecuUpdateServiceClass)) {
	        //found an instance of a ECU Update service - get a handle
		log.log("Adding ECU update service");
		ecuUpdateService = (ECUUpdateService)bc.getService(serviceRef);
		
		//process the image on the passed ECU Update service
		Dictionary dictionary = 
		    ecuServiceImpl.processECUUpdateService(ecuUpdateService);

		if (dictionary == null) {
		    log.log("ECU update service failed to update");
		}
		else {
		    //reset saved and live copies of dictionary
		    setDictionary(dictionary);
		    if (ecuServiceRegistration != null)
			ecuServiceRegistration.setProperties(dictionary);
		}
		

		//set it
		returnObject = ecuUpdateService;
	    }
	}
      
	log.log("addingService - exit");
	return returnObject;
    }

     /** 
        Logs when the service gets modified. (ServiceTrackerCustomizer method)
     
        @param ServiceReference for service that has been registered
        @param Object of service registered
    */
    public void modifiedService(ServiceReference serviceRef, Object object) {
	log.log("Modify service");
    }

    /** 
        Removes the Service.  We unregister any services we may have
        registered off ourselves in this service.  This only occurs 
        if we are removing the service holding the dicionary.  This 
        may occur when the config service is removed but a new 
        implementation may be added at which time the previously 
        stored dictionary is retrieved.
        @param ServiceReference for service that has been registered
        @param Object of service registered
    */
    public void removedService(ServiceReference serviceRef, Object object) {
	log.log("removedService - entry");
	//for convenience
	Object returnObject = null;
	
	//get service class
	String[] objClass = (String[])serviceRef.getProperty(Constants.OBJECTCLASS);
	
	//loop through all classes to find the key we want
	for (int i = 0; i < objClass.length; i++) {
	    if (objClass[i].equals(configAdminServiceClass)) {
		log.log("Removing config admin service");
		if(ecuServiceRegistration != null)
		{
		    //unregister the service off of the Config Admin Service
		    log.log("Unregister ECU service");
		    ecuServiceRegistration.unregister();
		    ecuServiceRegistration = null;
		}
		
		//unget the service
		bc.ungetService(serviceRef);
	    }
	    else if (objClass[i].equals(ecuUpdateServiceClass)) {
		log.log("Removing ECU update service");
		bc.ungetService(serviceRef);
	    }
	}
	 
	log.log("removedService - exit");
    }

    /**
       Returns the dictionary.  If no dictionary found creates one.
       @return java.util.Dictionary
     */
    public Dictionary getDictionary() {
        log.log("getDictionary()");

	//for convenience
	Configuration conf = null;
	Dictionary dict = null;
	
	try {
	    //get the Configuration
	    conf = null;

	    //get the bundle info to get the location
	    String loc = bc.getBundle().getLocation();

	    //note that if Configuration cannot be found then a new 
	    //Configuration object will be created on behalf of the 
	    //bundle
	    conf = configAdminService.getConfiguration(PID,loc);
	      
	    //get properties
	    dict = conf.getProperties();
	      
	    if (dict == null) {
		//create new properties
		log.log("Creating new config properties");
		dict = new Hashtable();
	    }
	    else {
		log.log("Found config data");
	    }

	}
	catch (Exception e) {
	    log.log("Exception: " + e.getMessage());
	}
	
	return dict;
    }
  
    /**
       Sets the dictionary.
       @param java.util.Dictionary
    */
    public void setDictionary(Dictionary dict) {
        log.log("setDictionary()");

	//for convenience
	Configuration conf = null;

	//get the bundle info to get the location
	String loc = bc.getBundle().getLocation();
      
	try {
	    //get the Configuration
	    conf = configAdminService.getConfiguration(PID,loc);
	      
	    //update
	    conf.update(dict);
	}
	catch (Exception e) {
	    log.log("Exception calling config update: " + e.getMessage());
	}
    }
    public void removeDictionary() {
        log.log("removeDictionary()");

	//for convenience
	Configuration conf = null;

	//get the bundle info to get the location
	String loc = bc.getBundle().getLocation();
      
	try {
	    //get the Configuration
	    conf = configAdminService.getConfiguration(PID,loc);
	      
	    //delete
	    conf.delete();
	}
	catch (Exception e) {
	    log.log("Exception calling config delete: " + e.getMessage());
	}
    }

    public void writeProperties() {
        log.log("writeProperties()");

	//for convenience
	Configuration conf = null;
	Dictionary dict = null;

	  //get the bundle info to get the location
	  String loc = bc.getBundle().getLocation();
	  
	try {
	    //get the Configuration
	    conf = configAdminService.getConfiguration(PID,loc);
	      
	    //get properties
	    dict = conf.getProperties();
	    if (dict != null) {
	        //create the properties file
		File propFile = new File("ecu.properties");
		propFile.delete();
		FileWriter fos = new FileWriter(propFile);
		
		for(Enumeration e = dict.keys(); e.hasMoreElements();)
		{
		    String key = (String) e.nextElement();
		    Object value = dict.get(key);
		    fos.write(key + " = " + value);
		    fos.write("\n");
		}
		fos.close();
	    }
	    else {
		log.log("no config data found for writeProperties()");
	    }
	    
	}
	catch (Exception e) {
	    log.log("Exception calling write properties: " + e.getMessage());
	}
    }  
}
