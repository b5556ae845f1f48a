package com.ibm.oti.vm;

import java.security.ProtectionDomain;

/**
 * Stand-in for the J9 VM's JXE utilities (com.ibm.oti.vm.JxeUtil). ROM images can be loaded
 * only by the J9 VM, so loading one always fails here.
 */
public class JxeUtil {

	private JxeUtil() {
	}

	public static void romImageLoad(Jxe jxe, ClassLoader loader) {
		throw new UnsupportedOperationException("ROM image " + jxe + " can only be loaded by the J9 VM");
	}

	/**
	 * Returns 1 (unloaded); nothing was ever loaded.
	 */
	public static int romImageUnload(Jxe jxe, ClassLoader loader, int flags) {
		return 1;
	}

	public static Class romClassLoad(Jxe jxe, ClassLoader loader, String name, ProtectionDomain domain) {
		return null;
	}
}
