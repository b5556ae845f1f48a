/*
 * Stand-in for the Eclipse update manager's install, batch, unconfigure and uninstall operations
 * (outside code).
 */
package stubs.eclipse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IFeatureReference;
import org.eclipse.update.core.IIncludedFeatureReference;
import org.eclipse.update.core.IPluginEntry;
import org.eclipse.update.core.VersionedIdentifier;
import org.eclipse.update.operations.IBatchOperation;
import org.eclipse.update.operations.IInstallFeatureOperation;
import org.eclipse.update.operations.IOperation;
import org.eclipse.update.operations.IOperationFactory;
import org.eclipse.update.operations.IOperationListener;
import org.eclipse.update.operations.IVerificationListener;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * An operation on a configured site. Installing copies a feature (with the features it includes)
 * and its plug-ins into the site and configures it: its plug-ins are installed as bundles.
 * Unconfiguring uninstalls those bundles; uninstalling also deletes the feature and its plug-ins
 * from the site.
 */
public class Operation implements IInstallFeatureOperation, IBatchOperation {

	static final int INSTALL = 0;

	static final int BATCH = 1;

	static final int UNCONFIGURE = 2;

	static final int UNINSTALL = 3;

	private int kind;

	private Site target;

	private Feature feature;

	private IInstallFeatureOperation[] operations;

	Operation(int kind, IConfiguredSite target, IFeature feature, IInstallFeatureOperation[] operations) {
		this.kind = kind;
		this.target = (Site) target;
		this.feature = (Feature) feature;
		this.operations = operations;
	}

	/**
	 * Runs the operation; returns false: no restart is needed.
	 */
	public boolean execute(IProgressMonitor monitor, IOperationListener listener) throws Exception {
		if (kind == BATCH) {
			for (int i = 0; i < operations.length; i++) {
				operations[i].execute(monitor, listener);
			}
		} else if (kind == INSTALL) {
			install(feature);
		} else {
			unconfigure(feature);
			if (kind == UNINSTALL) {
				delete(feature);
			}
		}
		return false;
	}

	private void install(Feature source) throws Exception {
		File folder = new File(target.folder, "features" + File.separator + source.id + "_" + source.version);
		copy(source.folder, folder);
		IPluginEntry[] plugins = source.getPluginEntries();
		for (int i = 0; i < plugins.length; i++) {
			VersionedIdentifier vi = plugins[i].getVersionedIdentifier();
			File to = target.getPluginFile(vi.getIdentifier(), vi.getVersion().toString());
			copy(source.site.getPluginFile(vi.getIdentifier(), vi.getVersion().toString()), to);
			EclipseActivator.getContext().installBundle(to.toURI().toURL().toString());
		}
		IIncludedFeatureReference[] included = source.getIncludedFeatureReferences();
		for (int i = 0; i < included.length; i++) {
			install((Feature) included[i]);
		}
	}

	private void unconfigure(Feature installed) throws Exception {
		BundleContext context = EclipseActivator.getContext();
		IPluginEntry[] plugins = installed.getPluginEntries();
		for (int i = 0; i < plugins.length; i++) {
			VersionedIdentifier vi = plugins[i].getVersionedIdentifier();
			String location = target.getPluginFile(vi.getIdentifier(), vi.getVersion().toString())
					.toURI().toURL().toString();
			Bundle[] bundles = context.getBundles();
			for (int j = 0; j < bundles.length; j++) {
				if (location.equals(bundles[j].getLocation())) {
					bundles[j].uninstall();
				}
			}
		}
		IIncludedFeatureReference[] included = installed.getIncludedFeatureReferences();
		for (int i = 0; i < included.length; i++) {
			unconfigure((Feature) included[i]);
		}
	}

	private void delete(Feature installed) {
		IIncludedFeatureReference[] included = installed.getIncludedFeatureReferences();
		IPluginEntry[] plugins = installed.getPluginEntries();
		for (int i = 0; i < plugins.length; i++) {
			VersionedIdentifier vi = plugins[i].getVersionedIdentifier();
			target.getPluginFile(vi.getIdentifier(), vi.getVersion().toString()).delete();
		}
		delete(installed.folder);
		for (int i = 0; i < included.length; i++) {
			delete((Feature) included[i]);
		}
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}

	private static void copy(File from, File to) throws IOException {
		if (from.isDirectory()) {
			to.mkdirs();
			String[] names = from.list();
			for (int i = 0; i < names.length; i++) {
				copy(new File(from, names[i]), new File(to, names[i]));
			}
			return;
		}
		to.getParentFile().mkdirs();
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Makes the operations.
	 */
	public static class Factory implements IOperationFactory {

		public IInstallFeatureOperation createInstallOperation(IConfiguredSite targetSite,
				IFeature feature, IFeatureReference[] optionalFeatures,
				IFeature[] unconfiguredOptionalFeatures, IVerificationListener verifier) {
			// The optional features, the unconfigured optional features and the verifier are
			// ignored in this stub, so installing takes every included feature that the source
			// site holds. Eclipse's install operation uses the optional features to choose which
			// of them to install, and uses the verifier on the content it installs.
			return new Operation(INSTALL, targetSite, feature, null);
		}

		public IBatchOperation createBatchInstallOperation(IInstallFeatureOperation[] operations) {
			return new Operation(BATCH, null, null, operations);
		}

		public IOperation createUninstallOperation(IConfiguredSite targetSite, IFeature feature) {
			return new Operation(UNINSTALL, targetSite, feature, null);
		}

		public IOperation createUnconfigOperation(IConfiguredSite targetSite, IFeature feature) {
			return new Operation(UNCONFIGURE, targetSite, feature, null);
		}
	}
}
