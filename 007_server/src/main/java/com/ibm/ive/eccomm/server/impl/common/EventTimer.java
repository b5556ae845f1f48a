package com.ibm.ive.eccomm.server.impl.common;

/**
 * Utility class for creating timed events.  Clients of this class implement
 * the <em>EventTimerListener</em> interface, which is called by this class when
 * the alloted time (milliseconds) has elapsed.
 * @see EventTimerListener
 */
public class EventTimer extends Thread
{
    private EventTimerListener timerListener = null;
    private long milliseconds = 0;
    private Object object = null;
    
    /**
     * Constructs an EventTimer that, once started, repeatedly sleeps 
     * for the alloted time and then calls back the client.
     *
     * @see EventTimerListener
     * @param listener the class implementing the client callback
     * @param milliseconds number of milliseconds before the client callback
     *   is executed
     */
    public EventTimer (EventTimerListener listener, long milliseconds)
        throws Exception
    {
        this(listener, milliseconds, null);
    }

    
    /**
     * Constructs an EventTimer with an associated object.  The object
     * becomes a parameter in the listener callback method call, assisting
     * a single object to handle different event timers.
     * @param listener the class implementing the client callback
     * @param milliseconds number of milliseconds before the client callback
     *   is executed; values not above zero mean one minute
     * @param object the object passed back in the client callback method.
     */
    public EventTimer (EventTimerListener listener, long milliseconds, Object object)
        throws Exception
    {
        timerListener = listener;
        // A zero or negative interval falls back to one minute, so sleep never gets a negative
        // value; for example, -5 becomes 60000.
        if (milliseconds > 0)
            this.milliseconds = milliseconds;
        else
            this.milliseconds = 60000L;
        this.object = object;
    }


    /**
     * Implementation of the <em>run()</em> method for a Java Thread.
     * This method will loop and sleep (milliseconds) time, then call
     * the objects callback method, and repeat.
     */
    public void run ()
    {
        // The loop never ends, so callbacks repeat until the process exits. Each period is the
        // interval plus the time the previous callback took.
        while (true)
        {
            try
            {
                // An interrupt cuts the sleep short and is ignored, so the callback fires early
                // instead of the timer stopping.
                sleep (milliseconds);
            }
            catch (InterruptedException ie)
            {
            }
            
            // With a null listener the thread keeps looping without doing anything.
            if (timerListener != null)
            {
                timerListener.TimerEvent (object);
            }
        }
    }
}
