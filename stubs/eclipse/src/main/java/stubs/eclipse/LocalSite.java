/*
 * Stand-in for the Eclipse update manager's local site and its current configuration (outside
 * code).
 */
package stubs.eclipse;

import java.io.File;
import java.net.MalformedURLException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.configuration.IInstallConfiguration;
import org.eclipse.update.configuration.ILocalSite;

/**
 * The configured sites: the folders named in a framework property, separated by commas.
 */
public class LocalSite implements ILocalSite, IInstallConfiguration {

	public static final String SITES_PROPERTY = "org.eclipse.update.configuredSites";

	private String sites;

	public LocalSite(String sites) {
		this.sites = sites;
	}

	public IInstallConfiguration getCurrentConfiguration() {
		return this;
	}

	public IConfiguredSite[] getConfiguredSites() {
		Vector found = new Vector();
		if (sites != null) {
			StringTokenizer st = new StringTokenizer(sites, ",");
			while (st.hasMoreTokens()) {
				File folder = new File(st.nextToken().trim()).getAbsoluteFile();
				try {
					found.addElement(new Site(folder.toURI().toURL(), folder));
				} catch (MalformedURLException e) {
				}
			}
		}
		IConfiguredSite[] result = new IConfiguredSite[found.size()];
		found.copyInto(result);
		return result;
	}
}
