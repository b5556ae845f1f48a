package com.ibm.osg.smf.harness;

import com.ibm.osg.smf.Constants;
import com.ibm.osg.smf.SMF;
import com.ibm.osg.smf.console.Console;
import com.ibm.osg.smf.platform.DefaultPlatform;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

/**
 * Runs SMF in the test's JVM, for the tests of every module.
 *
 * <pre>
 *   Properties props = new Properties();
 *   props.put("org.osgi.service.http.port", String.valueOf(SMFHarness.freePort()));
 *   SMFHarness smf = SMFHarness.launch(props);     // fresh temp storage, banner captured
 *   try {
 *       smf.start("stubs/logservice");              // installs and starts &lt;root&gt;/stubs/logservice/target/logservice.jar
 *       Bundle b = smf.start("012_simple");
 *       String help = smf.command("help");          // a console command line, its output
 *       assertTrue(smf.output().contains("Hi"));    // all that was printed since launch
 *   } finally {
 *       smf.shutdown();                             // closes SMF; the next test may launch again
 *   }
 * </pre>
 *
 * <p>While launched, System.out and System.err also go to the captured output. The framework
 * properties given are looked up before the system properties; the storage folder is a new
 * temporary folder, deleted at shutdown. Bundle jars are found below the project root: the
 * folder holding 005_ibm, found by walking up from user.dir.
 */
public class SMFHarness {
    /** The framework. */
    public final SMF smf;

    /** Its platform. */
    public final DefaultPlatform platform;

    /** Its storage folder. */
    public final File storage;

    protected final ByteArrayOutputStream captured = new ByteArrayOutputStream();

    protected final PrintStream savedOut = System.out;

    protected final PrintStream savedErr = System.err;

    protected SMFHarness(Properties props) throws IOException {
	storage = Files.createTempDirectory("smf").toFile();
	Properties all = new Properties();
	if (props != null)
	    all.putAll(props);
	all.put(Constants.KEY_BUNDLES_DATA_DIRECTORY, storage.getPath());
	System.setOut(new PrintStream(new Tee(savedOut), true));
	System.setErr(new PrintStream(new Tee(savedErr), true));
	platform = new DefaultPlatform(all);
	smf = new SMF(platform);
	smf.launch();
    }

    /**
     * Creates and launches SMF with the given framework properties (may be null).
     */
    public static SMFHarness launch(Properties props) throws IOException {
	return new SMFHarness(props);
    }

    /** The system bundle's context; null once the framework is closed. */
    public BundleContext context() {
	return smf.getBundleContext();
    }

    /**
     * Installs the bundle jar that the reactor built for the module, e.g. "012_simple".
     */
    public Bundle install(String modulePath) throws BundleException, IOException {
	return context().installBundle(bundleJar(modulePath).toURI().toURL().toString());
    }

    /**
     * Installs and starts the bundle jar of the module.
     */
    public Bundle start(String modulePath) throws BundleException, IOException {
	Bundle bundle = install(modulePath);
	bundle.start();
	return bundle;
    }

    /**
     * Runs one console command line and returns what it printed.
     */
    public String command(String line) {
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	PrintStream ps = new PrintStream(out, true);
	new Console(smf, null, ps).execute(line);
	ps.flush();
	return out.toString();
    }

    /** Everything printed to System.out and System.err since launch. */
    public String output() {
	synchronized (captured) {
	    return captured.toString();
	}
    }

    /**
     * Closes the framework, restores System.out/err and deletes the storage folder.
     */
    public void shutdown() {
	try {
	    smf.close();
	} finally {
	    System.setOut(savedOut);
	    System.setErr(savedErr);
	    delete(storage);
	}
    }

    /** The project root: the folder that holds 005_ibm. */
    public static File root() {
	File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
	while (dir != null && !new File(dir, "005_ibm").isDirectory())
	    dir = dir.getParentFile();
	if (dir == null)
	    throw new IllegalStateException("no 005_ibm above " + System.getProperty("user.dir"));
	return dir;
    }

    /** The jar of a module: &lt;root&gt;/&lt;path&gt;/target/&lt;last segment&gt;.jar. */
    public static File bundleJar(String modulePath) {
	String name = modulePath.substring(modulePath.lastIndexOf('/') + 1);
	return new File(root(), modulePath + "/target/" + name + ".jar");
    }

    /** A free TCP port on localhost. */
    public static int freePort() throws IOException {
	try (ServerSocket socket = new ServerSocket(0)) {
	    return socket.getLocalPort();
	}
    }

    /**
     * Reads the stream to its end, closes it and returns its text; "" for a null stream.
     */
    public static String read(InputStream in, String charset) throws IOException {
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	if (in != null)
	    copy(in, out);
	return out.toString(charset);
    }

    /**
     * Copies the stream to its end into out, and closes the stream.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
	try {
	    byte[] buf = new byte[4096];
	    for (int n; (n = in.read(buf)) > 0;)
		out.write(buf, 0, n);
	} finally {
	    in.close();
	}
    }

    /**
     * The status code of an HTTP answer, a space and its body (the error body from 400 on).
     */
    public static String response(HttpURLConnection c, String charset) throws IOException {
	int code = c.getResponseCode();
	return code + " " + read(code < 400 ? c.getInputStream() : c.getErrorStream(), charset);
    }

    /**
     * Runs the start command in a new JVM, in the folder dir, on this JVM's class path:
     * java -cp &lt;class path&gt; &lt;options&gt; com.ibm.osg.smf.SMF &lt;args&gt;, types the console
     * lines and returns the process; output(p) gives what it printed.
     */
    public static Process startCommand(File dir, String[] options, String[] args, String console) throws IOException {
	List<String> command = new ArrayList<String>();
	command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
	command.add("-cp");
	command.add(System.getProperty("java.class.path"));
	command.addAll(Arrays.asList(options));
	command.add("com.ibm.osg.smf.SMF");
	command.addAll(Arrays.asList(args));
	Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
	OutputStream in = p.getOutputStream();
	in.write(console.getBytes());
	in.flush();
	return p;
    }

    /**
     * What a process from startCommand printed, once it has ended (within 60 seconds).
     */
    public static String output(Process p) throws IOException, InterruptedException {
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	Thread reader = new Thread(() -> {
	    try {
		copy(p.getInputStream(), out);
	    } catch (IOException e) {
		// the process was ended
	    }
	});
	reader.start();
	boolean ended = p.waitFor(60, TimeUnit.SECONDS);
	if (!ended)
	    p.destroyForcibly();
	reader.join();
	String text = out.toString(System.getProperty("file.encoding"));
	if (!ended)
	    throw new AssertionError("the start command did not end:\n" + text);
	return text;
    }

    protected static void delete(File file) {
	File[] children = file.listFiles();
	if (children != null)
	    for (File child : children)
		delete(child);
	file.delete();
    }

    /** Copies what is written to the captured output and to the original stream. */
    protected class Tee extends OutputStream {
	protected final PrintStream original;

	protected Tee(PrintStream original) {
	    this.original = original;
	}

	public void write(int b) {
	    synchronized (captured) {
		captured.write(b);
	    }
	    original.write(b);
	}

	public void write(byte[] b, int off, int len) {
	    synchronized (captured) {
		captured.write(b, off, len);
	    }
	    original.write(b, off, len);
	}
    }
}
