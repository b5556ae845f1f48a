package com.ibm.pvc.osgiagent.core;

import java.util.EventObject;

/**
 * An event of the OSGi agent: its id, message, status and data.
 */
public class OSGiEventObject extends EventObject {

    private String eventId;
    private String message;
    private String status;
    private String data;

    public OSGiEventObject(Object source, String eventId, String message, String status, String data) {
        super(source);
        this.eventId = eventId;
        this.message = message;
        this.status = status;
        this.data = data;
    }

    /**
     * Returns the message; an event sent without one gives its id, status and data as
     * "id:status:data".
     */
    public String getMessage() {
        if (message == null) {
            return eventId + ":" + status + ":" + data;
        }
        return message;
    }
}
