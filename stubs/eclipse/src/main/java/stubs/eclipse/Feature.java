/*
 * Stand-in for an Eclipse feature and the references to it (outside code).
 */
package stubs.eclipse;

import java.io.File;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IIncludedFeatureReference;
import org.eclipse.update.core.IPluginEntry;
import org.eclipse.update.core.ISiteFeatureReference;
import org.eclipse.update.core.VersionedIdentifier;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A feature folder of a site, read from its feature.xml:
 * <pre>
 * &lt;feature id="..." version="..."&gt;
 *   &lt;includes id="..." version="..."/&gt;
 *   &lt;plugin id="..." version="..."/&gt;
 * &lt;/feature&gt;
 * </pre>
 * The feature is its own reference.
 */
public class Feature implements IFeature, ISiteFeatureReference, IIncludedFeatureReference {

	static final String MANIFEST = "feature.xml";

	Site site;

	File folder;

	String id;

	String version;

	private IPluginEntry[] plugins;

	private VersionedIdentifier[] includes;

	Feature(Site site, File folder) throws Exception {
		this.site = site;
		this.folder = folder;
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(folder, MANIFEST)).getDocumentElement();
		id = root.getAttribute("id");
		version = root.getAttribute("version");
		NodeList list = root.getElementsByTagName("plugin");
		plugins = new IPluginEntry[list.getLength()];
		for (int i = 0; i < plugins.length; i++) {
			plugins[i] = new PluginEntry(identifier((Element) list.item(i)));
		}
		list = root.getElementsByTagName("includes");
		includes = new VersionedIdentifier[list.getLength()];
		for (int i = 0; i < includes.length; i++) {
			includes[i] = identifier((Element) list.item(i));
		}
	}

	private static VersionedIdentifier identifier(Element element) {
		return new VersionedIdentifier(element.getAttribute("id"), element.getAttribute("version"));
	}

	public IFeature getFeature(IProgressMonitor monitor) {
		return this;
	}

	public VersionedIdentifier getVersionedIdentifier() {
		return new VersionedIdentifier(id, version);
	}

	public IPluginEntry[] getPluginEntries() {
		return plugins;
	}

	/**
	 * Returns the included features that the feature's site holds.
	 */
	public IIncludedFeatureReference[] getIncludedFeatureReferences() {
		Vector found = new Vector();
		for (int i = 0; i < includes.length; i++) {
			// An include that this feature's site does not hold is dropped from the result here,
			// whereas Eclipse returns a reference for every includes entry of feature.xml.
			Feature feature = site.getFeature(includes[i].getIdentifier(), includes[i].getVersion().toString());
			if (feature != null) {
				found.addElement(feature);
			}
		}
		IIncludedFeatureReference[] result = new IIncludedFeatureReference[found.size()];
		found.copyInto(result);
		return result;
	}

	/**
	 * A plug-in that the feature lists.
	 */
	static class PluginEntry implements IPluginEntry {

		private VersionedIdentifier identifier;

		PluginEntry(VersionedIdentifier identifier) {
			this.identifier = identifier;
		}

		public VersionedIdentifier getVersionedIdentifier() {
			return identifier;
		}
	}
}
