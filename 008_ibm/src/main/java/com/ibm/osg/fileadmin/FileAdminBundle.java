/*
 * Registers the FileAdmin servlet at /fileadmin and an images alias with the OSGi HTTP service,
 * and keeps that registration in step with the service's lifecycle. start registers and then
 * listens for service events; stop stops listening and then unregisters. serviceChanged acts only
 * on events whose objectClass lists the HTTP service class, registering on REGISTERED and, on
 * UNREGISTERING, dropping the current registration and registering again against whatever
 * reference the context then returns. The two synchronized helpers share httpService and httpRef
 * to record whether a registration is held.
 */
package com.ibm.osg.fileadmin;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;

public class FileAdminBundle implements BundleActivator, ServiceListener {
	private BundleContext bc;
	private HttpService httpService = null;
	private ServiceReference httpRef = null;
	private static String httpsvcClass = "org.osgi.service.http.HttpService";

	private  static final String servletURI = "/fileadmin";
       	private  static final String imagesURI = "/images";

	private  static final String KEY_USERID = "/smfadmin/userid";
	private  static final String KEY_PASSWORD = "/smfadmin/password";
	private  static final String DEFAULT_USERID = "smfadmin";
	private  static final String DEFAULT_PASSWORD = "password";

	public void start(BundleContext bc) {
		this.bc = bc;
		registerServlet();
		bc.addServiceListener(this);
	}
	public void stop(BundleContext bc) {
		bc.removeServiceListener(this);
		unregisterServlet();
		this.bc = null;
	}

	public void serviceChanged(ServiceEvent evt) {
		try {
			ServiceReference sr = evt.getServiceReference();
			String[] clazzes = (String[]) sr.getProperty("objectClass");
			for (int i=0; i<clazzes.length; i++) {
				if (clazzes[i].equals(httpsvcClass)) {
					switch (evt.getType()) {
					case ServiceEvent.REGISTERED: {
						registerServlet();
					};
					return;
					case ServiceEvent.UNREGISTERING: {
						unregisterServlet();
						registerServlet();	
					};
					return;
					default:
					break;
					}
				}
			}
		} catch (Exception e) {
		}
	}

	 synchronized void registerServlet() {
		// A non-null httpService means a registration is already held, so repeated calls do
		// nothing.
		if (httpService==null) {
			httpRef = bc.getServiceReference(httpsvcClass);
			if (httpRef!=null) httpService = (HttpService) bc.getService(httpRef);
			if (httpService!=null) {
				try {
				        httpService.registerServlet(servletURI, new FileAdmin(), null, null);	
                                       	// Serves /images under the alias /fileadmin_/images, the
                                       	// path the servlet's pages use for their banner.
                                       	httpService.registerResources(servletURI+"_"+imagesURI, imagesURI, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	synchronized void unregisterServlet() {
		if (httpService!=null) {
			try {
				httpService.unregister(servletURI);
                              	httpService.unregister(servletURI+"_"+imagesURI);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Releases the service obtained in registerServlet, so the next registerServlet looks
			// it up afresh.
			if (httpRef!=null) {
				bc.ungetService(httpRef);
				httpRef = null;
			}
			httpService = null;
		}
	}
}
