package com.ibm.oti.vm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the J9 VM's JXE image (com.ibm.oti.vm.Jxe). A JXE holds a ROM image that only
 * the J9 VM can load; this stand-in only gives access to the resources of the JXE file.
 */
public class Jxe {
	protected File file;

	public Jxe(File file) {
		this.file = file;
	}

	/**
	 * Returns the named resource of the JXE file, or null when it has none.
	 */
	public InputStream getResourceAsStream(String name) {
		try {
			final ZipFile zip = new ZipFile(file);
			ZipEntry entry = zip.getEntry(name);
			if (entry == null) {
				zip.close();
				return null;
			}
			return new java.io.FilterInputStream(zip.getInputStream(entry)) {
				public void close() throws IOException {
					super.close();
					zip.close();
				}
			};
		} catch (IOException e) {
			return null;
		}
	}

	public String toString() {
		return file.getPath();
	}
}
