package com.ibm.osg.sample.handlesecurity;

import java.io.IOException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;
import org.osgi.service.http.HttpContext;
import org.osgi.service.useradmin.Authorization;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * HandleSecurity plugs into an HTTP Service implementation. An HTTP Service
 * implementation normally calls this service to control access to resources
 * registered with the HTTP Service. This service uses the default
 * authentication mechanism to restrict access to web resources.
 */
public class HandleSecurity implements HttpContext {

    /**
     * The fully qualified class name for the UserAdmin service.
     */
    protected static final String userAdminClazz = "org.osgi.service.useradmin.UserAdmin";

    /**
     * The service tracker used to track the UserAdmin service.
     */
    protected ServiceTracker userAdminTracker;

    /**
     * Create the HandleSecurity service.
     * 
     * @param context the valid bundle context for this service.
     */
    public HandleSecurity(final BundleContext context) {
        // The tracker is opened here so validate can call getService as soon as the object exists.
        userAdminTracker = new ServiceTracker(context, userAdminClazz, null);
        userAdminTracker.open();
    }

    /**
     * Handle security for an HTTP request. Basic authentication is performed
     * and the user is checked for a valid credential. The user password is
     * compared to the "password" credential of the user object.
     * 
     * @param request the HTTP request.
     * @param response the HTTP response.
     * @return <code>true</code> to continue processing; <code>false</code> to
     *         end the request.
     */
    public boolean handleSecurity(final HttpServletRequest request,
            final HttpServletResponse response) {
        // A missing header falls through to the 401 challenge.
        String authorizationHeader = request.getHeader("Authorization");
        if (authorizationHeader != null) {
            StringTokenizer tokenizer = new StringTokenizer(authorizationHeader);
            // The scheme is the first token and is compared case-sensitively with "Basic".
            String scheme = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : null;
            if ("Basic".equals(scheme) && tokenizer.hasMoreTokens()) {
                String credentials;
                try {
                    // Only the second token is decoded. Malformed Base64 is treated as having no
                    // credentials.
                    credentials = BASE64.decode(tokenizer.nextToken());
                } catch (IllegalArgumentException e) {
                    credentials = null;
                }
                // The split is at the first colon, so the password may contain colons and the user
                // name may be empty.
                int colon = (credentials == null) ? -1 : credentials.indexOf(':');
                if (colon >= 0) {
                    String user = credentials.substring(0, colon);
                    Authorization authorization = validate(user, credentials.substring(colon + 1));

                    if (authorization != null) {
                        // These attributes are set only after successful validation.
                        request.setAttribute(HttpContext.REMOTE_USER, user);
                        request.setAttribute(HttpContext.AUTHENTICATION_TYPE, scheme);
                        request.setAttribute(HttpContext.AUTHORIZATION, authorization);

                        return true;
                    }
                }
            }
        }

        // Authentication failed.
        response.setHeader("WWW-Authenticate", "Basic realm=\"SMF Handle Security Sample\"");
        try {
            // An IOException is ignored; false is still returned, so the request ends.
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        } catch (IOException e) {
            // Empty body
        }

        return false;
    }

    /**
     * Get a resource URL for the specified name. Null is always returned.
     * 
     * @param name the resource path name.
     * @return null.
     */
    public URL getResource(final String name) {
        return null;
    }

    /**
     * Get the MIME type for the specified resource name. Null is always
     * returned.
     * 
     * @param name the resource path name.
     * @return null.
     */
    public String getMimeType(final String name) {
        return null;
    }

    /**
     * Validate the user and their credential.
     * 
     * @param username the name of the user.
     * @param password the password credential.
     * @return an authorization object if the user is valid and the credential
     *         matches; <code>null</code> otherwise.
     */
    protected Authorization validate(final String username, final String password) {
        if (username == null || password == null) {
            return null;
        }

        /* Check that the UserAdmin service has been registered. */
        final UserAdmin useradmin = (UserAdmin) userAdminTracker.getService();
        // With no UserAdmin service registered, every login is rejected.
        if (useradmin == null) {
            return null;
        }

        /* Perform UserAdmin operations as a privileged action. */
        return (Authorization) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                /* Validate that the user is in the central database. */
                Role role = useradmin.getRole(username);
                // A null result and any role that is not a User both fail this test.
                if (!(role instanceof User)) {
                    return null;
                }

                /* Validate the user's password credential. */
                User user = (User) role;
                // Only the credential stored under the key "password" is compared.
                if (!user.hasCredential("password", password)) {
                    return null;
                }

                /* Create and return an authorization object. */
                return useradmin.getAuthorization(user);
            }
        });
    }

}
