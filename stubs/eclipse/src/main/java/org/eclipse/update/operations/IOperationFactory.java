/*
 * Stand-in for org.eclipse.update.operations.IOperationFactory of the Eclipse platform
 * (outside code). Only the members that the project's files call.
 */
package org.eclipse.update.operations;

import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IFeatureReference;

/**
 * Makes the operations.
 */
public interface IOperationFactory {

	public IInstallFeatureOperation createInstallOperation(IConfiguredSite targetSite,
			IFeature feature, IFeatureReference[] optionalFeatures, IFeature[] unconfiguredOptionalFeatures,
			IVerificationListener verifier);

	public IBatchOperation createBatchInstallOperation(IInstallFeatureOperation[] operations);

	public IOperation createUninstallOperation(IConfiguredSite targetSite, IFeature feature);

	public IOperation createUnconfigOperation(IConfiguredSite targetSite, IFeature feature);
}
