package com.ibm.osg.service.ecu;

import java.io.InputStream;

/**
*
* This service is used by the ECU Service to provide updates to 
* itself.
*/

public interface ECUUpdateService {
    public String getHWType();
    public String getHWVersion();
    public String getDownloadFileName();
    public String getSoftwareName();
    public String getSoftwareVersion();
    /**
        Input stream that returns the download data being passed.
    */
    public InputStream getDownload();
     
	
}
