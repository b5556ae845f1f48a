/*
 * Stand-in for org.eclipse.update.core.SiteManager of the Eclipse platform
 * (outside code). Only the members that the project's files call.
 */
package org.eclipse.update.core;

import java.io.File;
import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.update.configuration.ILocalSite;

import stubs.eclipse.EclipseActivator;
import stubs.eclipse.LocalSite;
import stubs.eclipse.Site;

/**
 * The local site (the configured sites) and the sites at file URLs.
 */
public class SiteManager {

	private SiteManager() {
	}

	/**
	 * Returns the local site: the folders named in the framework property
	 * org.eclipse.update.configuredSites (separated by commas).
	 */
	public static ILocalSite getLocalSite() {
		return new LocalSite(EclipseActivator.getContext().getProperty(LocalSite.SITES_PROPERTY));
	}

	/**
	 * Returns the site in the folder of a file URL.
	 */
	public static ISite getSite(URL url, IProgressMonitor monitor) {
		return new Site(url, new File(url.getPath()));
	}
}
