/*
 * Registers two command providers with the system context, one ranked 10 and one with no ranking,
 * then runs console lines through the harness. Help must list the higher-ranked provider first and
 * still offer close. A command must go to the higher-ranked provider, and an unknown command's
 * output must name it. Close must end the framework, leaving no context.
 */
package com.ibm.osg.smf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.osg.smf.console.CommandInterpreter;
import com.ibm.osg.smf.console.CommandProvider;
import com.ibm.osg.smf.harness.SMFHarness;

import java.util.Hashtable;

import org.junit.Test;

public class ConsoleTest {

    /**
     * Each instance prints its own name before the arguments, so the output shows which provider
     * received the command.
     */
    public static class Provider implements CommandProvider {
        final String name;

        Provider(String name) {
            this.name = name;
        }

        public String getHelp() {
            return name + " - echo the arguments";
        }

        public void _echo(CommandInterpreter ci) {
            ci.print(name);
            // nextArgument yields one argument per call and null at the end; "echo a  b" must
            // print "high a b", so the double space gives no empty argument.
            for (String arg; (arg = ci.nextArgument()) != null;)
                ci.print(" " + arg);
            ci.println();
        }
    }

    /** help lists the providers, a command goes to the highest ranked provider, close shuts down. */
    @Test
    public void dispatch() throws Exception {
        SMFHarness smf = SMFHarness.launch(null);
        try {
            Hashtable<String, Object> high = new Hashtable<>();
            high.put("service.ranking", 10);
            smf.context().registerService(CommandProvider.class.getName(), new Provider("low"), null);
            smf.context().registerService(CommandProvider.class.getName(), new Provider("high"), high);
            String help = smf.command("help");
            assertTrue(help, help.indexOf("high - echo") < help.indexOf("low - echo") && help.contains("close"));
            assertEquals("high a b", smf.command("echo a  b").trim());
            assertTrue(smf.command("nope").contains("nope"));
            smf.command("close");
            assertEquals(null, smf.context());
        } finally {
            smf.shutdown();
        }
    }
}
