package com.ibm.osg.smfadmin;

import com.ibm.osg.service.metatype.MetaTypeService;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.http.HttpService;
import org.osgi.service.log.LogService;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.service.permissionadmin.PermissionAdmin;
import org.osgi.service.startlevel.StartLevel;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.UserAdmin;
import org.osgi.service.wireadmin.WireAdmin;

/**
 * This class creates the UI that facilitates the user to administer the OSGi environment.
 */
public class SMFAdminBundle implements BundleActivator, ServiceListener, 
									   FrameworkListener{
  
  /**
   * Name of the {@link org.osgi.service.http.HttpService} class.
   */
  public static final String HTTP_SERVICE_CLASS = "org.osgi.service.http.HttpService";
  /**
   * Name of the {@link org.osgi.service.log.LogService} class.
   */
  public static final String LOG_SERVICE_CLASS = "org.osgi.service.log.LogService";
  /**
   * Name of the {@link org.osgi.service.log.LogReaderService} class.
   */
  public static final String LOG_READER_SERVICE_CLASS = "org.osgi.service.log.LogReaderService";
  /**
   * Name of the {@link org.osgi.service.packageadmin.PackageAdmin} class.
   */
  public static final String  PACKAGE_ADMIN_CLASS = "org.osgi.service.packageadmin.PackageAdmin";
  /**
   * Name of the {@link org.osgi.service.permissionadmin.PermissionAdmin} class.
   */
  public static final String PERMISSION_ADMIN_CLASS="org.osgi.service.permissionadmin.PermissionAdmin";  
  /**
   * Name of the {@link org.osgi.service.wireadmin.WireAdmin} class.
   */
  public static final String WIRE_ADMIN_CLASS = "org.osgi.service.wireadmin.WireAdmin";
  /**
   * Name of the {@link org.osgi.service.useradmin.UserAdmin} class. 
   */ 
  public static final String USER_ADMIN_CLASS	= "org.osgi.service.useradmin.UserAdmin";
  /**
   * Name of the {@link com.ibm.osg.service.metatype.MetaTypeService} class. 
   */
  public static final String METATYPE_SERVICE_CLASS = "com.ibm.osg.service.metatype.MetaTypeService";
  /**
   * Name of the {@link org.osgi.service.cm.ConfigurationAdmin} class. 
   */
  public static final String CMADMIN_SERVICE_CLASS = "org.osgi.service.cm.ConfigurationAdmin";
  /**
   * Name of the {@link org.osgi.service.startlevel.StartLevel} class. 
   */
  public static final String START_LEVEL_CLASS="org.osgi.service.startlevel.StartLevel";
  
  /**
   * The URI for the SMFAdmin main page.
   */
  static final String SMFADMIN_URI		= "/smfadmin";
  /**
   * The URI for static content.
   */
  static final String STATIC_URI		= "/staticcontent";
  /**
   * The URI for the main Bundles page.
   */
  static final String BUNDLEMAIN_URI	= "/bundlemain";
  /**
   * The URI for the left frame.
   */
  static final String LEFTFRAME_URI 	= "/leftframe";
  /**
   * The URI for the main logs page.
   */
  static final String LOGVIEW_URI 		= "/logview";	
  /**
   * The URI for the main services page.
   */
  static final String SERVICEMAIN_URI 	= "/servicemain";
  /**
   * The URI for the main usergroup page.
   */
  static final String USERADMIN_URI		=	"/useradmin";
  /**
   * The URI for the main wires page.
   */
  static final String WIREADMIN_URI		=	"/wireadmin";
    
  /**
   * The {@link org.osgi.framework.ServiceReference ServiceReference}
   * to the {@link org.osgi.service.log.LogService LogService}
   * @see #getLogService
   */
  static ServiceReference logRef;
  
  /**
   * The {@link org.osgi.framework.ServiceReference ServiceReference}
   * to the {@link org.osgi.service.packageadmin.PackageAdmin PackageAdmin}
   * @see #getPackageAdminService
   */
  static ServiceReference packageAdminRef;
  
  /**
   * The {@link org.osgi.framework.ServiceReference ServiceReference}
   * to the {@link org.osgi.service.permissionadmin.PermissionAdmin PermissionAdmin}
   * @see #getPermissionAdminService
   */
  static ServiceReference permRef;
  
  /**
   * The {@link org.osgi.framework.ServiceReference ServiceReference}
   * to the {@link org.osgi.service.useradmin.UserAdmin UserAdmin}
   * @see #getUserAdminService
   */
  static ServiceReference usrAdminRef;
  
  /**
   * The {@link org.osgi.framework.ServiceReference ServiceReference}
   * to the {@link org.osgi.service.wireadmin.WireAdmin WireAdmin}
   * @see #getWireAdminService
   */
  static ServiceReference wireAdminRef;
  
  /**
   * The {@link org.osgi.framework.ServiceReference ServiceReference}
   * to the {@link com.ibm.osg.service.metatype.MetaTypeService
   * MetaTypeService}
   * @see #getMetaTypeService()
   */
  static ServiceReference metaTypeRef;
  
  /**
   * The {@link org.osgi.framework.ServiceReference ServiceReference}
   * to the {@link org.osgi.service.cm.ConfigurationAdmin
   * ConfigurationAdmin}
   * @see #getConfigurationAdminService()
   */
  static ServiceReference configurationAdminRef;
  
  /**
   * The {@link org.osgi.framework.ServiceReference ServiceReference}
   * to the {@link org.osgi.service.startlevel.StartLevel
   * StartLevel}
   * @see #getStartLevelService()
   */
  static ServiceReference startLevelRef;
  
  /**
   * Vector containing all the 
   * {@link org.osgi.service.http.HttpService HttpService}s that
   * are currently registered.
   */
  static Vector httpRef;
  
  /**
   * Vector containing all the 
   * {@link org.osgi.service.log.LogReaderService LogReaderService}s that
   * are currently registered.
   */
  static Vector logReaderRef;
  
  /**
   * The {@link org.osgi.service.log.LogService LogService}
   */
  static LogService logService;
  
  /**
   * The {@link org.osgi.service.startlevel.StartLevel StartLevel}
   */
  static StartLevel startLevel;

  /**
   * Vector containing startlevels for which a check is initiated.
   */
  static Vector fwActiveSL = new Vector();
  
	/**
	 * Creates the SMFAdmin activator.
	 */
	public SMFAdminBundle(){
		// Both vectors are static but are replaced each time an activator is built, so anything
		// left from an earlier instance is dropped.
		httpRef = new Vector(1,1);
		logReaderRef = new Vector(1,1);
	}

	/**
	 * The {@link org.osgi.framework.BundleContext BundleContext}
	 * passed in itself as a parameter.
	 */
	BundleContext bc;
	/**
	 * The PackageAdmin available in the environment
	 */
	PackageAdmin packageAdminService;
	/**
	 * The PermissionAdmin available in the environment
	 */
	PermissionAdmin permissionAdminService;
	/**
	 * The UserAdmin available in the environment
	 */
	UserAdmin userAdmin;
	/**
	 * The WireAdmin available in the environment
	 */
	WireAdmin wireAdmin;
	
	MetaTypeService metaType;
	/**
	 * The Configuration Admin available in the environment
	 */
		
	ConfigurationAdmin configurationAdmin;
	
	/**
	 * The {@link com.ibm.osg.smfadmin.UserAdmn UserAdmn} 
	 * created within this bundle.
	 */
	private UserAdmn userAdmn;
	
	static Hashtable bundleSL = new Hashtable();

	/**
	 * The HttpService references must be collected before registerServlets(), which only walks
	 * httpRef. UserAdmn must exist before then because register() maps the same instance at
	 * USERADMIN_URI. The listeners are added only after the first lookups.
	 */
	public void start(BundleContext bc) throws Exception{
		this.bc = bc;

		// With a null filter every HttpService is returned. The framework returns null rather than
		// an empty array when none is registered.
		ServiceReference[] references = bc.getServiceReferences(HTTP_SERVICE_CLASS, null);
		if (references != null){
			for (int i=0; i<references.length; i++)
				httpRef.add(references[i]);
		}
		
		ServiceReference[] logReaderReferences = 
								bc.getServiceReferences(LOG_READER_SERVICE_CLASS, null);
		if (logReaderReferences != null){
			for (int i=0; i<logReaderReferences.length; i++)
				logReaderRef.add(logReaderReferences[i]);
		}
		
		userAdmn = new UserAdmn(this);
		
		getUserAdminService();
		getWireAdminService();
		registerServlets();
		getLogService();		
		getPackageAdminService();
		getPermissionAdminService();
		getMetaTypeService();
		getConfigurationAdminService();
		getStartLevelService();		
		bc.addServiceListener(this);
		bc.addFrameworkListener(this);
		
		// Register User Admin listener to listen to change events in the 
		// User Admin Service.
		bc.registerService("org.osgi.service.useradmin.UserAdminListener", 
        userAdmn, null);
	}
	
	/**
	 * The service listener is removed first so that unregistration events raised during teardown
	 * do not get services again. unregisterServlets() reads httpRef, so it has to run before
	 * httpRef is set to null.
	 */
	public void stop(BundleContext bc) throws Exception{
		bc.removeServiceListener(this);
		unregisterServlets();
		httpRef = null;
		ungetLogReaderService();
		ungetLogService();
		logRef = null;
		// The log reader vector was already cleared above, so this call walks an empty vector and
		// does nothing.
		ungetLogReaderService();
		ungetPackageAdminService();
		ungetPermissionAdminService();
		ungetUserAdminService();
		ungetWireAdminService();
		ungetMetaTypeService();
		ungetConfigurationAdminService();
		ungetStartLevelService();
		
	}
	
	/**
	 * Only the first object class matching a known name is handled, and then the method returns.
	 * Events other than REGISTERED and UNREGISTERING match no case, so the loop goes on to the
	 * next class.
	 */
	public void serviceChanged(ServiceEvent event){
		ServiceReference ref = event.getServiceReference();
		String[] clazzes = (String[])ref.getProperty(Constants.OBJECTCLASS);
		for (int i=0; i<clazzes.length; i++){
			if (clazzes[i].equals(LOG_SERVICE_CLASS)){
				switch (event.getType()){
					case ServiceEvent.REGISTERED:
						getLogService();
						return;
					// The service is released and then looked up again, so another registered
					// instance of the same class, if any, takes its place.
					case ServiceEvent.UNREGISTERING:
						ungetLogService();
						getLogService();
						return;
				}
			} else if (clazzes[i].equals(LOG_READER_SERVICE_CLASS)){
				switch (event.getType()){
					case ServiceEvent.REGISTERED:
						// Vector methods are synchronized on their own, but this block also orders
						// the change against the synchronized methods of this activator.
						synchronized(this){
							logReaderRef.add(ref);
						}
						return;
					case ServiceEvent.UNREGISTERING:
						synchronized(this){
							logReaderRef.remove(ref);
						}
						return;
				}
			} else if (clazzes[i].equals(HTTP_SERVICE_CLASS)){
				switch (event.getType()){
					case ServiceEvent.REGISTERED:
						// The reference is recorded and the servlets are registered on the new
						// HttpService inside one block, so stop-time unregistration sees a
						// matching state.
						synchronized(this){
							httpRef.add(ref);
							register(ref);
						}
						return;
					case ServiceEvent.UNREGISTERING:
						synchronized(this){
							httpRef.remove(ref);
							unregister(ref);
						}
						return;
				}
			} else if (clazzes[i].equals(USER_ADMIN_CLASS)){
				switch (event.getType()){
					case ServiceEvent.REGISTERED:
						getUserAdminService();						
						return;
					case ServiceEvent.UNREGISTERING:
						ungetUserAdminService();
						getUserAdminService();						
						return;
				}
			} else if (clazzes[i].equals(WIRE_ADMIN_CLASS)){
				switch (event.getType()){
					case ServiceEvent.REGISTERED:
						getWireAdminService();						
						return;
					case ServiceEvent.UNREGISTERING:
						ungetWireAdminService();
						getWireAdminService();						
						return;
				}				
			} else if (clazzes[i].equals(METATYPE_SERVICE_CLASS)){
				switch (event.getType()){
					case ServiceEvent.REGISTERED:
						getMetaTypeService();
						return;
					case ServiceEvent.UNREGISTERING:
						ungetMetaTypeService();
						getMetaTypeService();						
						return;
				} 
					
			} else if (clazzes[i].equals(CMADMIN_SERVICE_CLASS)){
				switch (event.getType()){
					case ServiceEvent.REGISTERED:
						getConfigurationAdminService();						
						return;
					case ServiceEvent.UNREGISTERING:
						ungetConfigurationAdminService();
						getConfigurationAdminService();						
						return;
				}					
			}
		}
	}
 
 	/**
 	 * This listens for FrameworkEvent.STARTLEVEL_CHANGED events.
 	 * @param event The FrameworkEvent	
 	 */
 	public void frameworkEvent(FrameworkEvent event) {
  		// Each STARTLEVEL_CHANGED event consumes the oldest pending entry, so fwActiveSL works as
  		// a FIFO of requested changes. The size check keeps remove(0) from throwing when a change
  		// arrives that nothing was waiting for.
  		if(	(event.getType() == FrameworkEvent.STARTLEVEL_CHANGED) && 
  				(fwActiveSL.size() > 0)) {
			fwActiveSL.remove(0);
		}		
 	}
  
	/**
	 * This does nothing while a LogService is held. When none is registered, logService stays null
	 * and logError() drops messages.
	 */
	synchronized void getLogService(){
		if (logService == null){
			logRef = bc.getServiceReference(LOG_SERVICE_CLASS);
			if (logRef != null){
				logService = (LogService)bc.getService(logRef);
			}
		}
	}
	
	synchronized void ungetLogService(){
		if (logService != null){
			if (logRef != null){
				bc.ungetService(logRef);
				logRef = null;
			}
			logService = null;
		}
	}
	
	/**
	 * A failure on one reference is swallowed so the rest are still released. The vector is always
	 * emptied afterwards.
	 */
	void ungetLogReaderService(){
		for (int i=0; i<logReaderRef.size(); i++){
			try{
				bc.ungetService((ServiceReference)logReaderRef.get(i));
			} catch (Throwable t){}
		}
		logReaderRef.clear();
	}
	
	void getPackageAdminService(){
		if (packageAdminService == null){
			packageAdminRef = bc.getServiceReference(PACKAGE_ADMIN_CLASS);
			if (packageAdminRef != null){
				packageAdminService = (PackageAdmin)bc.getService(packageAdminRef);
			}	
		}
	}
	
	void ungetPackageAdminService(){
		if (packageAdminService != null){
			if (packageAdminRef != null){
				bc.ungetService(packageAdminRef);
				packageAdminRef = null;
			}
			packageAdminService = null;	
		}
	}

	synchronized void getWireAdminService(){
		if (wireAdmin == null){
			wireAdminRef = bc.getServiceReference(WIRE_ADMIN_CLASS);
			if (wireAdminRef != null){
				wireAdmin = (WireAdmin)bc.getService(wireAdminRef);
			}	
		}
	}
	
	synchronized void ungetWireAdminService(){
		if (wireAdmin != null){
			if (wireAdminRef != null){
				bc.ungetService(wireAdminRef);
				wireAdminRef = null;
			}
			wireAdmin = null;	
		}
	}
	
	/**
	 * The role names are loaded into UserAdmn.userSSC and UserAdmn.groupSSC only when no UserAdmin
	 * was held before this call. Roles that are neither users nor groups are ignored.
	 */
	void getUserAdminService(){
		if (userAdmin == null){
			usrAdminRef = bc.getServiceReference(USER_ADMIN_CLASS);
			if (usrAdminRef != null){
				userAdmin = (UserAdmin)bc.getService(usrAdminRef);
			}
			PrivilegedExceptionAction pea = new PrivilegedExceptionAction(){
				public Object run() throws Exception{
					Role[] roles = userAdmin.getRoles(null);
					for (int i=0; i<roles.length; i++){
						int type = roles[i].getType();
						if (type == Role.USER){
							UserAdmn.userSSC.add(roles[i].getName());
						} else if (type == Role.GROUP){
							UserAdmn.groupSSC.add(roles[i].getName());
						}		
					}		
					return null;
				}
			};
		
			try{
				try{
					// This runs with this bundle's permissions, whatever code is on the calling
					// stack.
					AccessController.doPrivileged(pea);
				} catch (PrivilegedActionException pae){
					// The wrapper is unwrapped so that the original exception is the one logged.
					throw pae.getException();
				}
			} catch(Throwable t){ 
				logError("Exception in SMFAdmin Activator", t);
			}
		}
	}
	
	/**
	 * Releasing UserAdmin also empties the userRole and groupRole tables in UserAdmn.
	 */
	void ungetUserAdminService(){
		if (userAdmin != null){
			if (usrAdminRef != null){
				bc.ungetService(usrAdminRef);
				usrAdminRef = null;
			}
			userAdmin = null;	
			UserAdmn.groupRole.clear();
			UserAdmn.userRole.clear();
		}
	}
		
	void getPermissionAdminService(){
		if (permissionAdminService == null){
			permRef = bc.getServiceReference(PERMISSION_ADMIN_CLASS);
			if (permRef != null){
				permissionAdminService = (PermissionAdmin)bc.getService(permRef);
			}
		}
	}
	
	void ungetPermissionAdminService(){
		if (permissionAdminService != null){
			if (permRef != null){
				bc.ungetService(permRef);
				permRef = null;
			}
			permissionAdminService = null;
		}
	}

	/**
	 * Null entries in httpRef are skipped.
	 */
	void registerServlets(){
		for (int i=0; i<httpRef.size(); i++){
			ServiceReference ref = (ServiceReference)httpRef.get(i);
			if (ref != null){
				register(ref);				
			}
		}
	}
	
	/**
	 * Each HttpService gets new servlet instances, except the UserAdmn servlet, which is one
	 * shared object. If any registration throws, the remaining ones for that service are skipped,
	 * the earlier ones stay in place, and the error is only logged.
	 */
	void register(ServiceReference ref){
		HttpService hs = (HttpService)bc.getService(ref);
		if (hs != null){
			try{	
				hs.registerServlet(SMFADMIN_URI, new SMFAdmin(this), null, null);
				hs.registerServlet(BUNDLEMAIN_URI, new BundleMain(this), null, null);
				hs.registerServlet(LEFTFRAME_URI, new LeftFrame(this), null, null);
				hs.registerServlet(LOGVIEW_URI, new LogView(this), null, null);
				hs.registerServlet(SERVICEMAIN_URI, new ServiceMain(this), null, null);
				hs.registerServlet(USERADMIN_URI, userAdmn, null, null);
				hs.registerServlet(WIREADMIN_URI, new WireAdmn(this), null, null);				
				// Requests under STATIC_URI are served from "/images" inside this bundle, for
				// example STATIC_URI + "/asc.gif".
				hs.registerResources(STATIC_URI, "/images", null);
			} catch (Throwable t){
				logError("Exception while registering Servlets", t);
			}		
		}
	}

	void unregisterServlets(){
		for (int i=0; i<httpRef.size(); i++){
			ServiceReference ref = (ServiceReference)httpRef.get(i);
			if (ref != null){
				unregister(ref);
			}
		}
		httpRef.clear();
	}

	/**
	 * The aliases must stay in step with those passed to registerServlet and registerResources in
	 * register().
	 */
	void unregister(ServiceReference ref){
		HttpService hs = (HttpService)bc.getService(ref);
		if (hs != null){
			hs.unregister(SMFADMIN_URI);
			hs.unregister(BUNDLEMAIN_URI);
			hs.unregister(LEFTFRAME_URI);
			hs.unregister(LOGVIEW_URI);
			hs.unregister(SERVICEMAIN_URI);
			hs.unregister(USERADMIN_URI);
			hs.unregister(WIREADMIN_URI);			
			hs.unregister(STATIC_URI);

			if (ref != null){
				bc.ungetService(ref);
				bc.ungetService(ref);
			}
		}
	}	
	
	synchronized void getMetaTypeService(){
		if (metaType == null){
			metaTypeRef = bc.getServiceReference(METATYPE_SERVICE_CLASS);
			if (metaTypeRef != null){
				metaType = (MetaTypeService)bc.getService(metaTypeRef);
			}	
		}
	}
	
	synchronized void ungetMetaTypeService(){
		if (metaType != null){
			if (metaTypeRef != null){
				bc.ungetService(metaTypeRef);
				metaTypeRef = null;
			}
			metaType = null;	
		}
	}
		
	synchronized void getConfigurationAdminService(){
		if (configurationAdmin == null){
			configurationAdminRef = bc.getServiceReference(CMADMIN_SERVICE_CLASS);
			if (configurationAdminRef != null){
				configurationAdmin = (ConfigurationAdmin)bc.getService(configurationAdminRef);
			}	
		}
	}

	synchronized void ungetConfigurationAdminService(){
		if (configurationAdmin != null){
			if (configurationAdminRef != null){
				bc.ungetService(configurationAdminRef);
				configurationAdminRef = null;
			}
			configurationAdmin = null;	
		}
	}
	
	void getStartLevelService(){
		if (startLevel == null){
			startLevelRef = bc.getServiceReference(START_LEVEL_CLASS);
			if (startLevelRef != null){
				startLevel = (StartLevel)bc.getService(startLevelRef);
			}
		}		
	}
	
	void ungetStartLevelService(){
		if (startLevel != null){
			if (startLevelRef != null){
				bc.ungetService(startLevelRef);
				startLevelRef = null;
			}
			startLevel = null;
		}		
	}
	
	/**
	 * Errors are logged only while a LogService is held. Otherwise they are discarded.
	 */
	public static void logError(String message, Throwable t){
		if (logService != null){
			logService.log(LogService.LOG_ERROR, message, t);
		}
	}
}
