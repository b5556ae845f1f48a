/*
 * Maps package names to ExportedPackage records for one PackageAdmin. The copy constructor clones
 * the Hashtable shallowly, so a copy can gain or lose names without changing the source, but both
 * share the same ExportedPackage objects.
 */
package com.ibm.osg.smf;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The table of exported packages by package name.
 */
public class Exporters {
    protected PackageAdmin packageAdmin;

    protected Hashtable packages;

    public Exporters(PackageAdmin packageAdmin, int size) {
	this.packageAdmin = packageAdmin;
	packages = new Hashtable(size);
    }

    /**
     * Copies the table.
     */
    public Exporters(Exporters exporters) {
	packageAdmin = exporters.packageAdmin;
	packages = (Hashtable) exporters.packages.clone();
    }

    public ExportedPackage getPackage(String name) {
	return (ExportedPackage) packages.get(name);
    }

    public void setPackage(String name, ExportedPackage pkg) {
	packages.put(name, pkg);
    }

    public void removePackage(String name) {
	packages.remove(name);
    }

    public Enumeration elements() {
	return packages.elements();
    }

    public int size() {
	return packages.size();
    }
}
