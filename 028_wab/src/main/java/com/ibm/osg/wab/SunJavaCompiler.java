package com.ibm.osg.wab;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An implementation of the ExternalJavaCompiler interface that
 * use Sun's javac compiler.
 */
public class SunJavaCompiler implements ExternalJavaCompiler
{
    static final int OUTPUT_BUFFER_SIZE = 1024;
    static final int BUFFER_SIZE = 512;

    String compilerPath = "javac";
    String classpath;
    OutputStream out;
    String outdir;

    String encoding;
    boolean classDebugInfo = false;
    boolean verbose = false;
    boolean deprecation = false;

    /**
     * Sets compiler path.
     * @param path the path for compiler
     */
    public void setCompilerPath(String path)
    {
         compilerPath = path;
    }

    /**
     * Sets encoding for input files.
     * @param encoding the  encoding of input files
     */
    public void setEncoding(String encoding)
    {
        this.encoding = encoding;
    }

    /**
     * Sets classpath.
     * @param path the classpath
     */
    public void setClasspath(String path)
    {
        classpath = path;
    }

    /**
     * Sets output directory for class files.
     * @param dir the output directory
     */
    public void setOutputDir(String dir)
    {
        outdir = dir;
    }

    /**
     * Sets output stream to write text messages to.
     * @param out the stream
     */
    public void setMsgOutput(OutputStream out)
    {
        this.out = out;
    }

    /**
     * Sets debug information on generated class files flag.
     * @param b true for debug on the generated files
     */
    public void setClassDebugInfo(boolean b)
    {
        classDebugInfo = b;
    }

    /**
     * Sets verbose option.
     * @param b true for verbose mode
     */
    public void setVerbose(boolean b)
    {
        verbose = b;
    }

    /**
     * Sets deprecation.
     * @param b true to turn on deprecation
     */
    public void setDeprecation(boolean b)
    {
        deprecation = b;
    }

    /**
     * Check if compiler is executable.
     * @return true if valid compiler
     */
    public boolean checkCompiler()
    {
        String[] args = new String[1];
        args[0] = compilerPath;
        try {
            // Only a failure to launch counts as an invalid compiler. The exit code and output of
            // the bare command are ignored.
            new ExecCommand(args, new NullOutputStream()).waitFor();
        } catch (Exception e) {
            // - an exception means that the compiler failed to execute
            return false;
        }
        return true;
    }

    /**
     * Perform a compile.
     * @param infile the input file
     */
    public boolean compile(String infile)
    {
        // The base 7 slots are compiler, -classpath, its value, -d, its value, -nowarn and infile.
        // -g adds one slot and -encoding adds two, so both set gives 10. The sizes must match
        // exactly, because infile fills the last slot.
        int cmdlen = 7;
        if (classDebugInfo) cmdlen++;
        if (encoding != null) cmdlen += 2;

        String[] args = new String[cmdlen];
        int i = 0;
        args[i++] = compilerPath;
        args[i++] = "-classpath";
        args[i++] = classpath;
        args[i++] = "-d";
        args[i++] = outdir;
        args[i++] = "-nowarn";
        if (classDebugInfo) args[i++] = "-g";
        if (encoding != null) {
            args[i++] = "-encoding";
            args[i++] = encoding;
        }
        args[i] = infile;

        // - execute the command and get back the error
        ByteArrayOutputStream errStream = new ByteArrayOutputStream(OUTPUT_BUFFER_SIZE);
        boolean ret = false;

        try {
            Process process = Runtime.getRuntime().exec(args);
            // - collect the error
            BufferedInputStream err = new BufferedInputStream(process.getErrorStream());
            StreamPumper pumper = new StreamPumper(this, err,errStream);
            pumper.start();

            // - wait for process to complete
            process.waitFor();
            int e = process.exitValue();

            // Joining after waitFor ensures every stderr byte is in errStream before it is copied.
            pumper.join();
            ret = (e==0);
            err.close();
            err = null;
            process.destroy();
            process = null;
            errStream.close();
            // Closing a ByteArrayOutputStream has no effect, so writeTo still works. setMsgOutput
            // must have been called before compile.
            errStream.writeTo(out);
        } catch (IOException e) {
            Message.print(
                "wab.error.compilerExecException", e.toString());
            return false;
        } catch (InterruptedException e)  {
            return false;
        }
        // The exit code decides: javac writes notes to stderr even with -nowarn.
        return ret;
    }

    /**
     * A StreamPumper pumps the input stream to the output stream.
     */
    static class StreamPumper extends Thread
    {
        private BufferedInputStream stream;
        private OutputStream out;
        private int SLEEP_TIME = 5;
        private boolean stopSignal = false;
        private boolean endOfStream;
        private final SunJavaCompiler compiler;

        /**
         * Constructs StreamPumper.
         * @param parent the associated JavaCompiler instance
         * @param in the input stream
         * @param out the output stream
         */
        public StreamPumper(SunJavaCompiler parent, BufferedInputStream in, OutputStream out)
        {
            super();
            compiler = parent;
            endOfStream = false;
            stream = in;
            this.out = out;
        }

        /**
         * pump to stream
         */
        public void pumpStream() throws IOException
        {
            byte[] buffer = new byte[BUFFER_SIZE];
            if (endOfStream) return;

            // Reads up to 512 bytes per pass. A read of 0 writes nothing and the loop tries again.
            int read = stream.read(buffer, 0, BUFFER_SIZE);
            if (read > 0) {
                out.write(buffer, 0, read);
            } else if (read == -1) {
                // - end of stream
                endOfStream = true;
            }
        }

        /**
         * Entry point for thread.
         */
        public void run()
        {
            try {
                // The loop ends only at end of stream, on an IOException or on an interrupt. It
                // sleeps 5 ms between reads.
                while (!endOfStream) {
                    pumpStream();
                    Thread.sleep(SLEEP_TIME);
                }
            } catch (InterruptedException ie) {
            } catch (IOException ioe) {
            }
        }
    }
}
