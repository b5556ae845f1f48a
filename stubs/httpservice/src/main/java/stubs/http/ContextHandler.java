/*
 * Stand-in for the ServletContext an OSGi HttpService implementation gives the servlets of one
 * HttpContext.
 */
package stubs.http;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;

import javax.servlet.ServletContext;

import org.osgi.service.http.HttpContext;

/**
 * Answers getMimeType, getResource and getResourceAsStream from the HttpContext (the MIME type
 * from the server when the HttpContext has none) and every other call from the server's context.
 */
public class ContextHandler implements InvocationHandler {

	private ServletContext server;

	private HttpContext context;

	ContextHandler(ServletContext server, HttpContext context) {
		this.server = server;
		this.context = context;
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String name = method.getName();
		if (name.equals("getMimeType")) {
			String type = context.getMimeType((String) args[0]);
			return type != null ? type : server.getMimeType((String) args[0]);
		}
		if (name.equals("getResource"))
			return context.getResource((String) args[0]);
		if (name.equals("getResourceAsStream")) {
			URL url = context.getResource((String) args[0]);
			return url == null ? null : url.openStream();
		}
		try {
			return method.invoke(server, args);
		} catch (InvocationTargetException e) {
			throw e.getTargetException();
		}
	}
}
