/*
 * Stand-in for an Eclipse update site and configured site (outside code).
 */
package stubs.eclipse;

import java.io.File;
import java.net.URL;
import java.util.Vector;

import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.core.ISite;
import org.eclipse.update.core.ISiteFeatureReference;

/**
 * A site folder: features/&lt;folder&gt;/feature.xml for each feature, and
 * plugins/&lt;id&gt;_&lt;version&gt;.jar for each plug-in.
 */
public class Site implements ISite, IConfiguredSite {

	private URL url;

	File folder;

	public Site(URL url, File folder) {
		this.url = url;
		this.folder = folder;
	}

	public URL getURL() {
		return url;
	}

	public ISite getSite() {
		return this;
	}

	/**
	 * Returns the site's features, configured or not.
	 */
	public ISiteFeatureReference[] getFeatureReferences() {
		Vector found = new Vector();
		File[] dirs = new File(folder, "features").listFiles();
		for (int i = 0; dirs != null && i < dirs.length; i++) {
			if (new File(dirs[i], Feature.MANIFEST).isFile()) {
				try {
					found.addElement(new Feature(this, dirs[i]));
				} catch (Exception e) {
					// not a readable feature
				}
			}
		}
		ISiteFeatureReference[] result = new ISiteFeatureReference[found.size()];
		found.copyInto(result);
		return result;
	}

	/**
	 * Returns the site's feature of that id and version, or null.
	 */
	Feature getFeature(String id, String version) {
		ISiteFeatureReference[] features = getFeatureReferences();
		for (int i = 0; i < features.length; i++) {
			Feature feature = (Feature) features[i];
			if (feature.id.equals(id) && feature.version.equals(version)) {
				return feature;
			}
		}
		return null;
	}

	/**
	 * The file of a plug-in in this site.
	 */
	File getPluginFile(String id, String version) {
		return new File(folder, "plugins" + File.separator + id + "_" + version + ".jar");
	}
}
