/*
 * Adds two console commands: one stores a snapshot of the installed bundles on a server, and one
 * loads a snapshot back into the framework. The help text is built once, from message keys, when
 * the class loads. Storing a snapshot is handed to a ServerConnection. Loading a snapshot first
 * fetches the bundle records, then shuts down the framework, uninstalls every bundle except the
 * one with id 0, installs and starts the records, and relaunches the framework in a finally block.
 * init must run before context or serverConnection is used, and both constructors call it first.
 */
package com.ibm.osg.smf.smfbd;

import com.ibm.osg.smf.SMF;
import com.ibm.osg.smf.console.CommandInterpreter;
import com.ibm.osg.smf.console.CommandProvider;
import com.ibm.osg.smf.platform.Platform;

import java.io.IOException;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

/**
 * This class is an implementation of the CommandProvider interface to provide additional command
 * functionality to manage snapshots via the smfbd command line.
 */
public class SnapShotCommandProvider implements CommandProvider {

    private static final String tab = "\t"; //$NON-NLS-1$

    private static final String newline = "\r\n"; //$NON-NLS-1$

    /**
     * Built in the static initializer through Msg.formatter, so the help text is in the locale
     * that was current when the class loaded.
     */
    final static String HELPTEXT = createHelpText();

    static final String defaultSnapShotDescription = Msg.formatter
            .getString("Command_Line_stored_snapshot_4"); //$NON-NLS-1$

    private ServerConnection serverConnection;

    private Platform platform;

    private BundleContext context;

    private SMF smf;

    /**
     * The text is one header line followed by the two commands, with a blank line between the
     * commands.
     */
    private static String createHelpText() {
        StringBuffer help = new StringBuffer(256);
        help.append(newline);
        addHeader("Snap_Shot_commands_1", help); //$NON-NLS-1$

        addCommand("storesnapshot", "storesnapshot_arguments", //$NON-NLS-1$ //$NON-NLS-2$
                "takes_a_current_snapshot_of_all_bundles_installed_and_stores_it_on_the_server_2", //$NON-NLS-1$
                help);
        help.append(newline);

        addCommand("loadsnapshot", "loadsnapshot_arguments", //$NON-NLS-1$ //$NON-NLS-2$
                "removes_all_currently_installed_bundles_and_replaces_them_with_bundles_included_in_the_named_snapshot_3", //$NON-NLS-1$
                help);
        return help.toString();
    }

    private static void addHeader(String key, StringBuffer help) {
        help.append("---"); //$NON-NLS-1$
        help.append(Msg.formatter.getString(key));
        help.append("---"); //$NON-NLS-1$
        help.append(newline);

    }

    private static void addCommand(String command, String argumentsKey, StringBuffer help) {
        help.append(tab);
        help.append(command);
        help.append(" - "); //$NON-NLS-1$
        help.append(Msg.formatter.getString(argumentsKey));
        help.append(newline);

    }

    /**
     * Produces, for example, a tab, "storesnapshot", a space, the arguments text, " - ", the
     * description text, and CRLF.
     */
    private static void addCommand(String command, String argumentsKey, String descriptionKey,
            StringBuffer help) {
        help.append(tab);
        help.append(command);
        help.append(" "); //$NON-NLS-1$
        help.append(Msg.formatter.getString(argumentsKey));
        help.append(" - "); //$NON-NLS-1$
        help.append(Msg.formatter.getString(descriptionKey));
        help.append(newline);
    }

    public SnapShotCommandProvider(SMF smf, Platform platform) {
        init(smf, platform);
        // This needs context, so it has to come after init. The service is registered with no
        // properties.
        context.registerService(CommandProvider.class.getName(), this, null);
    }

    // Does not register this provider as a service
    public SnapShotCommandProvider(SMF smf, Platform platform, boolean ignore) {
        // Sets up the same state as the other constructor, but without registering a service, so
        // the console will not find this provider on its own.
        init(smf, platform);
    }

    public void init(SMF smf, Platform platform) {
        this.smf = smf;
        context = smf.getBundleContext();
        this.platform = platform;
        // Uses the context assigned just above, so the order of these assignments matters.
        serverConnection = new ServerConnection(context, platform);
    }

    // Used by command line; public to allow dynamic discovery of command provider
    public void _storesnapshot(CommandInterpreter ci) throws Exception {
        String snapShotName = ci.nextArgument();
        if (snapShotName == null) {
            ci.println(Msg.formatter.getString("Usage__storesnapshot_<snapshot_name>_5")); //$NON-NLS-1$
            return;
        }
        // The description is optional. If it is missing it stays null, and storesnapshot swaps in
        // the default text.
        String description = ci.nextArgument();
        storesnapshot(snapShotName, description, true);
    }

    public void storesnapshot(String snapShotName, String description, boolean verbose)
            throws IOException, BundleException {
        if (description == null) description = defaultSnapShotDescription;
        serverConnection.storeSnapshot(snapShotName, description, verbose);
    }

    // Used by command line; public to allow dynamic discovery of command provider
    public void _loadsnapshot(CommandInterpreter ci) throws Exception {
        String snapshotName = ci.nextArgument();
        if (snapshotName == null) {
            ci.println(Msg.formatter.getString("Usage__loadsnapshot_<snapshot_name>_6"));//$NON-NLS-1$
            return;
        }
        loadsnapshot(snapshotName);
    }

    public void loadsnapshot(String snapShotName) throws IOException, BundleException {
        // The records are fetched before the shutdown, so if the lookup fails the framework keeps
        // running unchanged.
        BundleDownloadRecord[] bundles = serverConnection.getBundlesForSnapshot(snapShotName);
        // The framework is shut down before bundles are uninstalled and reinstalled.
        smf.shutdown();
        uninstallAllBundles();
        try {
            installBundles(bundles, true);
        } finally {
            // Runs in a finally block, so the framework is relaunched even when installing or
            // starting a bundle fails.
            smf.launch();
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.osg.smf.console.CommandProvider#getHelp()
     */
    public String getHelp() {
        return HELPTEXT;
    }

    /**
     * Each record is printed. Only records whose replaces URI is null or empty are installed; the
     * others are skipped. Every installed bundle is queued to be started.
     */
    private void installBundles(BundleDownloadRecord[] bundles, boolean startBundle)
            throws BundleException {
        Bundle bundle = null;

        //Keep the vectors of bundles we've installed and of bundles still waiting to be started.
        Vector installedBundles = new Vector();
        Vector pendingbundles = new Vector();
        try {

            for (int i = 0, goodcount = bundles.length; i < goodcount; i++) {
                serverConnection.println("RequiredBundle= " + bundles[i].getBundleURI() + //$NON-NLS-1$
                        " replaces= " + bundles[i].getReplacesURI()); //$NON-NLS-1$
                BundleDownloadRecord bundledownloadDescriptor = bundles[i];
                if (bundledownloadDescriptor.getReplacesURI() == null
                        || bundledownloadDescriptor.getReplacesURI().equals("")) { //$NON-NLS-1$
                    bundle = serverConnection.installPrereqBundle(bundles[i].getBundleURI());
                    installedBundles.addElement(bundle);

                    pendingbundles.addElement(bundle);
                }
            }
            if (startBundle) {
                //HERE, we try to activate each bundle in turn. Bundles that fail to start
                //are retried in another pass until either we run out of items
                //to activate, or we have a pass through the list where no further
                //bundle could be started, in which case we give up.
                int nextcount = pendingbundles.size() + 1;
                while (pendingbundles.size() > 0 && pendingbundles.size() < nextcount) {
                    nextcount = pendingbundles.size();
                    Vector newlist = new Vector(nextcount);
                    for (int i = 0; i < pendingbundles.size(); i++) {
                        try {
                            ((Bundle) pendingbundles.elementAt(i)).start();
                            serverConnection.println("Starting "
                                    + ((Bundle) pendingbundles.elementAt(i)).getLocation());
                        } catch (BundleException activateException) {
                            // A bundle that fails to start is kept for the next pass, since it may
                            // start once the others are running.
                            newlist.addElement(pendingbundles.elementAt(i));
                        }
                    }
                    pendingbundles = newlist;
                }
            }
        } catch (Exception e) {
            // Any failure, including one from installPrereqBundle, is wrapped in a BundleException
            // with the original as its cause.
            throw new BundleException("Error installing bundle", e);
        }
    }

    private void uninstallAllBundles() {
        Bundle[] bundles = (Bundle[]) context.getBundles();
        int number = bundles.length;
        if (number > 0) {
            for (int i = 0; i < number; i++) {
                Bundle bundle = bundles[i];
                // Id 0 is the OSGi system bundle, which stays installed. A failure to uninstall
                // any other bundle is printed, and the loop goes on.
                if (bundle.getBundleId() != 0) {
                    try {
                        bundle.uninstall();
                    } catch (BundleException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
