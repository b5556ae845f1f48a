package com.ibm.osg.smf.console;

/**
 * A service that adds commands to the console. It is registered under
 * "com.ibm.osg.smf.console.CommandProvider"; each public method
 * <code>_name(CommandInterpreter)</code> is the console command <code>name</code>.
 * Providers with a higher service.ranking are asked first.
 */
public interface CommandProvider {

    /**
     * Returns the help text of the provider's commands.
     */
    public String getHelp();
}
