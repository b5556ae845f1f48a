package com.ibm.oti.vm;

/**
 * Stand-in for the J9 VM's com.ibm.oti.vm.VM: it holds the resource manager. The manager in
 * place is asked (checkReplacementWith) before another one replaces it. A plain VM tells nobody
 * when a thread or a socket is created or a file written, so the stand-in calls none of the
 * manager's other checks.
 */
public final class VM {

	private static ResourceManager resourceManager;

	private VM() {
	}

	public static synchronized void setResourceManager(ResourceManager rm) {
		if (resourceManager != null)
			resourceManager.checkReplacementWith(rm);
		resourceManager = rm;
	}
}
