/*
 * Stand-in for the OSGi agent (outside code: the device-management client behind
 * OSGiAgentService, that no folder of the project provides).
 */
package stubs.osgiagent;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Registers the agent as the OSGiAgentService.
 */
public class AgentActivator implements BundleActivator {

	private Agent agent;

	public void start(BundleContext bc) throws Exception {
		agent = new Agent(bc);
		bc.registerService("com.ibm.pvc.osgiagent.core.OSGiAgentService", agent, null);
	}

	public void stop(BundleContext bc) {
		agent.close();
	}
}
