package com.ibm.osg.service.osgiagent;

import java.util.Dictionary;

/**
 * The vehicle's ECU inventory. The service's properties hold, for each ECU n, the keys n/ID,
 * n/Desc, n/HW_Type, n/HW_VERSION, n/IMAGE_LOAD_NAME and n/IMAGE_LOAD_VERSION.
 */
public interface ECUService {

    public Dictionary getProperties();

    public void setProperties(Dictionary properties);

    public void installFlash(String filename);
}
