package com.ibm.osg.service.ecuimpl;

import com.ibm.osg.service.ecu.ECUUpdateService;
import com.ibm.osg.service.osgiagent.ECUService;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.StringTokenizer;

public class ECUServiceImpl implements ECUService {
  //private ECU impl data attributes
  
  //A handle to the ECUBundleActivator parent which owns the 
  //dictionary that is the repository
  private ECUBundleActivator parent = null;

  String[] ecu_id =   {"1000","2000","3000","4000","5000"};
  String[] ecu_hw_type = {"PDLM","ALBM","TCM","IPCM","MAPM"};
  String[] ecu_hw_desc = {"Power Door Lock Module", "Anti Lock Brake Module", "Transmission Control Module", "Injector Pump Control Module", "Manifold Absolute Pressure Module"};
  String[] ecu_hw_version = {"1","1","1","1","1"};
  String[] ecu_image_load_name = {"", "", "", "", ""};
  String[] ecu_image_load_version = {"", "", "", "", ""};
  /**
     This constructor gets instantiated by the 
     ECUBundleActivator.  THis is done because
     it must have access to it's dictionary object.
     @param parent the ECUBundleActivator that owns the dictionary.
  */
  public ECUServiceImpl(ECUBundleActivator parent) {
    
    this.parent = parent;
  }
  
  /**
     Sets up initial configuration of service.
     @param dictionary that will contain properties for service
     @return Dictionary configuration dictionary for service
  */
  public Dictionary init(Dictionary dict) {
    //for convenience
    String indexLabel = null;
  
    for (int x = 0; x < 5; x++) {
	indexLabel = new Integer(x).toString();
	dict.put(indexLabel + "/"
		 + "ID",
		 ecu_id[x]);
	dict.put(indexLabel + "/"
		 + "Desc",
		 ecu_hw_desc[x]);
	dict.put(indexLabel + "/"
		 + "HW_Type",
		 ecu_hw_type[x]);
	dict.put(indexLabel + "/"
		 + "HW_VERSION",
		 ecu_hw_version[x]);
	dict.put(indexLabel + "/"
		 + "IMAGE_LOAD_NAME",
		 ecu_image_load_name[x]);
	dict.put(indexLabel + "/"
		 + "IMAGE_LOAD_VERSION",
		 ecu_image_load_version[x]);

    }
  
    return dict;
  }
  
  public void setProperties(Dictionary dict) {
    parent.setDictionary(dict);
  }
    
  public Dictionary getProperties() {
    return parent.getDictionary();
  }

  public void installFlash(String filename) {

  }

  public Dictionary processECUUpdateService(ECUUpdateService ecuUpdateService) {
      //for convenience
      Dictionary dictionary = null;

      //get ECU update service properties
      String hwType = ecuUpdateService.getHWType();
      String hwVersion = ecuUpdateService.getHWVersion();
      String softwareName = ecuUpdateService.getSoftwareName();
      String softwareVersion = ecuUpdateService.getSoftwareVersion();
      ecuUpdateService.getDownload();

      //FIXME !!! we should be verifying the integrity of the input file
      //here


      //get current EUC data
      dictionary = getProperties();

      //loop through looking for a match
      String key = null;
      String value = null;
      String token = null;
      String ecunumber = null;
      boolean updatesuccess = false;
      for (Enumeration e = dictionary.keys(); e.hasMoreElements();) {
	  key = (String) e.nextElement();
	  StringTokenizer st = new StringTokenizer(key,"/");
	  if (st.countTokens() != 2)
	      continue;
	  value = (String) dictionary.get(key);
	  ecunumber = st.nextToken();
	  token = st.nextToken();
	  System.out.println("ecunumber: " + ecunumber + " key: " + token + " value: " + value);
	  if (token.equals("HW_Type") && 
	      value.equals(hwType)) {
	      //check for version
	      //first get current hw version
	      String tmpverValue = (String) dictionary.get(ecunumber + "/" + "HW_VERSION");
	      if (tmpverValue.equals(hwVersion) == false) {     
		  //force an update
		  updatesuccess = true;
		  
		  //update - set image load name 
		  dictionary.put(ecunumber + "/" + "HW_VERSION",hwVersion);
		  dictionary.put(ecunumber + "/" + "IMAGE_LOAD_NAME",softwareName);
		  dictionary.put(ecunumber + "/" + "IMAGE_LOAD_VERSION",softwareVersion);
		  
		  //break out
		  break;
	      }
	  }
      }
      
      if (updatesuccess == false) {
	  dictionary = null;
      }
      
      return dictionary;
  }
    
    
}
