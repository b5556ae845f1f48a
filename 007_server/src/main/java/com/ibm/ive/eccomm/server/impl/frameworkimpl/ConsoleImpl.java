package com.ibm.ive.eccomm.server.impl.frameworkimpl;

import com.ibm.ive.eccomm.server.framework.interfaces.Console;
import com.ibm.ive.eccomm.server.impl.ServerConstants;

import java.io.OutputStream;

/**
 * Output is written only while printLevel is above zero, and writes are dropped while out is null.
 * Subclasses supply the stream.
 */
public abstract class ConsoleImpl
    implements Console, ServerConstants
{
    protected OutputStream out = null;
    protected int printLevel = 0;
    
    /** Closes the output stream, if needed */
    synchronized public void close ()
    {
        printLevel = 0;
        // System.out is shared by the whole process, so it is never closed here. Other streams are
        // closed, and close errors are ignored.
        if (out != null && out != System.out)
        {
            try { out.close(); } catch (Exception e) {}
        }
        out = null;
    }

    
    /** Flushes the output stream */
    public void flush()
    {
        if (isEnabled() && out != null)
        {
            try { out.flush(); } catch (Exception e) {}
        }
    }


    /** Gets the current print level */
    public int getPrintLevel()
    {
        return printLevel;
    }


    /** Returns 'true' if the console is enabled for writing */
    public boolean isEnabled()
    {
        return (printLevel > 0);
    }


    /** Writes a message to the output stream */
    public void print(String msg)
    {
        if (isEnabled() && out != null)
        {
            try 
            { 
                // The message is encoded with the platform default charset and flushed on every
                // call. Write failures are dropped silently.
                out.write(msg.getBytes()); 
                out.flush();
            } catch (Exception e) {}
        }
    }


    /** Writes a newline character to the output stream */
    public void println ()
    {
        println ("");
    }


    /** Writes a message and a newline character to the output stream */
    public void println(String msg)
    {
        if (isEnabled())
            print(msg + "\n");
    }


    /** Sets the print level for the console and output stream */
    public void setPrintLevel(int level)
    {
        // Any positive level enables output; zero or a negative level disables it, as stop does.
        printLevel = level;
    }


    /** Starts the console by setting the print level to 1 */
    public void start()
    {
        printLevel = 1;
    }


    /** stops the console */
    public void stop()
    {
        printLevel = 0;
    }
}
