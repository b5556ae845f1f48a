package com.ibm.ive.eccomm.server.impl.common;

/**
 * Callback interface for use with EventTimer class.
 * @see EventTimer
 */
public interface EventTimerListener
{
    /** 
     * Method called by the <em>EventTimer</em> when the 
     * appropriate time has elapsed.
     * @param object the object passed in to the EventTimer constructor.
     */
    public void TimerEvent (Object object);
}
