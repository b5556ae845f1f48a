package com.ibm.osg.smf.console;

import com.ibm.osg.smf.Msg;
import com.ibm.osg.smf.SMF;
import com.ibm.osg.smf.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.StringTokenizer;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * The framework console. Each line read is a command and its arguments. The built-in commands
 * are <code>help</code> (prints the help of every command provider) and <code>close</code>
 * (shuts the framework down and ends the console); any other command is the method
 * <code>_command(CommandInterpreter)</code> of the first CommandProvider service, by ranking,
 * that has it.
 */
public class Console implements Runnable {
    protected SMF smf;

    protected InputStream in;

    protected PrintStream out;

    protected boolean closed;

    /**
     * @param in the commands, read by run(); may be null when only execute is used.
     * @param out where the commands print.
     */
    public Console(SMF smf, InputStream in, PrintStream out) {
	this.smf = smf;
	this.in = in;
	this.out = out;
    }

    /**
     * Reads and executes commands until <code>close</code> or the end of the input.
     */
    public void run() {
	BufferedReader reader = new BufferedReader(new InputStreamReader(in));
	while (!closed) {
	    out.print(Msg.formatter.getString("CONSOLE_PROMPT"));
	    out.flush();
	    String line;
	    try {
		line = reader.readLine();
	    } catch (IOException e) {
		break;
	    }
	    if (line == null)
		break;
	    execute(line);
	}
    }

    /**
     * Returns true once <code>close</code> has run.
     */
    public boolean isClosed() {
	return closed;
    }

    /**
     * Executes one command line.
     */
    public void execute(String line) {
	StringTokenizer tokens = new StringTokenizer(line);
	if (!tokens.hasMoreTokens())
	    return;
	String command = tokens.nextToken();
	if (command.equals("close")) {
	    closed = true;
	    smf.close();
	    return;
	}
	BundleContext context = smf.getBundleContext();
	if (context == null)
	    return;
	ServiceReference[] references = getProviders(context);
	if (command.equals("help")) {
	    out.println(Msg.formatter.getString("CONSOLE_HELP"));
	    for (int i = 0; i < references.length; i++) {
		CommandProvider provider = (CommandProvider) context.getService(references[i]);
		if (provider != null) {
		    try {
			out.println(provider.getHelp());
		    } finally {
			context.ungetService(references[i]);
		    }
		}
	    }
	    return;
	}
	Class[] parameters = new Class[] { CommandInterpreter.class };
	for (int i = 0; i < references.length; i++) {
	    Object provider = context.getService(references[i]);
	    if (provider == null)
		continue;
	    try {
		Method method;
		try {
		    method = provider.getClass().getMethod("_" + command, parameters);
		} catch (NoSuchMethodException e) {
		    continue;
		}
		try {
		    method.invoke(provider, new Object[] { new Interpreter(tokens) });
		} catch (InvocationTargetException e) {
		    e.getTargetException().printStackTrace(out);
		} catch (IllegalAccessException e) {
		    e.printStackTrace(out);
		}
		return;
	    } finally {
		context.ungetService(references[i]);
	    }
	}
	out.println(Msg.formatter.getString("CONSOLE_UNKNOWN_COMMAND", command));
    }

    /**
     * Returns the command providers, highest service.ranking first (then lowest service.id).
     */
    protected ServiceReference[] getProviders(BundleContext context) {
	ServiceReference[] references;
	try {
	    references = context.getServiceReferences(CommandProvider.class.getName(), null);
	} catch (InvalidSyntaxException e) {
	    references = null;
	}
	if (references == null)
	    return new ServiceReference[0];
	Util.sort(references);
	return references;
    }

    /**
     * Hands the rest of a command line to a command.
     */
    protected class Interpreter implements CommandInterpreter {
	protected StringTokenizer arguments;

	protected Interpreter(StringTokenizer arguments) {
	    this.arguments = arguments;
	}

	public String nextArgument() {
	    return arguments.hasMoreTokens() ? arguments.nextToken() : null;
	}

	public void print(Object o) {
	    out.print(o);
	}

	public void println() {
	    out.println();
	}

	public void println(Object o) {
	    out.println(o);
	}
    }
}
