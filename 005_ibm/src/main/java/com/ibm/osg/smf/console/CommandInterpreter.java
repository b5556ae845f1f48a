package com.ibm.osg.smf.console;

/**
 * Given to a command: its arguments and the console's output.
 */
public interface CommandInterpreter {

    /**
     * Returns the next argument of the command line, or null when there is none.
     */
    public String nextArgument();

    public void print(Object o);

    public void println();

    public void println(Object o);
}
