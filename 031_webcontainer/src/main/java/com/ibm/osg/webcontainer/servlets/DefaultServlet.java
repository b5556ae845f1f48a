/*
 * Serves GET and POST alike: it resolves the requested path inside the application, sends a folder
 * named without its trailing slash back with a redirect, hands a folder to a welcome file, and
 * otherwise copies the resource's bytes to the response. The path comes from the include
 * attributes when the request is an include, and otherwise from the servlet path plus the path
 * info. The welcome files and the context come from servlet context attributes; when either is
 * absent, a folder request that nothing else matches ends in 404.
 */
package com.ibm.osg.webcontainer.servlets;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.ibm.osg.webcontainer.core.StandardContext;

import org.apache.catalina.Context;
import org.apache.catalina.Globals;

/**
 * Serves the static resources of a web application, as the container's default web.xml maps it to
 * "/". A request for a folder goes to the first of the context's welcome files that the folder
 * holds or that the application maps to a servlet.
 */
public class DefaultServlet extends HttpServlet {

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // An included request names its resource in the include attributes.
        String path = (String) request.getAttribute("javax.servlet.include.servlet_path");
        // Both values come from the same include, so they describe one included resource.
        String pathInfo = (String) request.getAttribute("javax.servlet.include.path_info");
        // Only the included servlet path decides which source is used; when it is null, any
        // included path info is replaced by the request's own.
        if (path == null) {
            path = request.getServletPath();
            pathInfo = request.getPathInfo();
        }
        // With the servlet mapped to "/", the servlet path usually holds the whole path and the
        // path info is null, so path stays e.g. "/docs/a.html".
        if (pathInfo != null)
            path = path + pathInfo;
        // An empty path is the context root requested without its slash (e.g. "/plain" gives "").
        // A path whose "path/" lists resources is a folder, so relative links in its welcome page
        // would resolve against the wrong base.
        if (path.length() == 0
                || (!path.endsWith("/") && getServletContext().getResourcePaths(path + "/") != null)) {
            // The request URI keeps the context path; the query string is not carried over.
            response.sendRedirect(request.getRequestURI() + "/");
            return;
        }

        if (path.endsWith("/")) {
            // The list's order sets the precedence: the first welcome file that matches wins.
            String[] welcomeFiles = (String[]) getServletContext().getAttribute(Globals.WELCOME_FILES_ATTR);
            Context context = (Context) getServletContext().getAttribute(StandardContext.CONTEXT_ATTR);
            for (int i = 0; welcomeFiles != null && i < welcomeFiles.length; i++) {
                // A welcome file counts when it exists as a resource or when its full path maps to
                // a servlet, even with no file behind it.
                if (getServletContext().getResource(path + welcomeFiles[i]) != null
                        || (context != null && context.findServletMapping(path + welcomeFiles[i]) != null)) {
                    // A forward rather than a redirect keeps the folder's URL in the client.
                    RequestDispatcher rd = getServletContext().getRequestDispatcher(path + welcomeFiles[i]);
                    rd.forward(request, response);
                    // The forward has produced the response, so nothing more may be written.
                    return;
                }
            }
            response.sendError(HttpServletResponse.SC_NOT_FOUND, request.getRequestURI());
            return;
        }

        // Null means no such resource, which is answered with 404 below.
        InputStream in = getServletContext().getResourceAsStream(path);
        if (in == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, request.getRequestURI());
            return;
        }
        try {
            // The type comes from the path's extension; an unknown extension leaves the content
            // type unset.
            String contentType = getServletContext().getMimeType(path);
            if (contentType != null)
                response.setContentType(contentType);
            OutputStream out = response.getOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at the end of the stream, which ends the copy.
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
        } finally {
            // The input is closed even when writing fails; the output stream is left to the
            // container.
            in.close();
        }
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // POST is served exactly like GET.
        doGet(request, response);
    }
}
