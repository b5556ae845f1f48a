package com.ibm.pvc.osgiagent.core;

/**
 * A listener for the events of the OSGi agent. Each registered EventService service is told of
 * every event that the agent, or a bundle working for it, sends.
 */
public interface EventService {

    public void eventCallBack(OSGiEventObject eventObject);
}
