package com.ibm.ive.eccomm.server.impl.frameworkimpl;

/** Console class that writes to stdout */

public class ConsoleImplStdout extends ConsoleImpl
{

    /** Constructor */
    public ConsoleImplStdout ()
    {
        // out is set at construction, so output appears as soon as a positive print level is set.
        initialize ();
    }
    
    
    /** Initializes the console output stream to stdout */
    public void initialize()
    {
        out = System.out;
    }


}
