/*
 * Keeps one process-wide registry of open USB HID devices on top of the hidapi HIDManager, whose
 * native library is loaded when the class initialises. Devices are keyed by vendor id, product id
 * and serial number. getInstance lazily builds the single instance, which takes a snapshot of the
 * attached devices. getHIDDeviceEntity derives a key from a JposEntry, filling in missing
 * identifiers from defaults or that snapshot, and opens and caches the device on a miss.
 * refreshDevice, deviceAdded and deviceRemoved keep the cache and the list in step with closes and
 * plug events.
 */
package com.alnolix.comm;

import com.codeminders.hidapi.ClassPathLibraryLoader;
import com.codeminders.hidapi.HIDDevice;
import com.codeminders.hidapi.HIDDeviceInfo;
import com.codeminders.hidapi.HIDDeviceNotFoundException;
import com.codeminders.hidapi.HIDManager;
import com.alnolix.jpos.DeviceStatusEventConst;
import com.alnolix.jpos.JposDeviceServiceConst;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Semaphore;

import jpos.config.JposEntry;

import org.apache.log4j.Logger;

/**
 * <B>Description:</B><br>
 * Manages USB HID devices.
 * 
 * <B>Relation:</B><br>
 * communication part for Ingenico API
 * 
 */


public class USBHIDManager implements
	JposDeviceServiceConst, DeviceStatusEventConst{
	
	
	public static final String vendorId = "vendorId";
	public static final String productId = "productId";
	public static final String serialNum = "serialNum";
    private boolean bchanged = false;
		
	private static USBHIDManager m_hidmanager;	
	private HIDManager m_manager;
	/**
	 * Open device handles keyed by generateKey text; each entry stays until refreshDevice or
	 * deviceRemoved takes it out.
	 */
	private Hashtable<String, HIDDevice> m_jposentry_device;
    /**
     * Snapshot of the attached devices, used to infer missing product ids and serial numbers.
     */
    private List<HIDDeviceInfo> m_deviceinfo_list = new ArrayList<HIDDeviceInfo>();
	private static Logger s_Logger = Logger.getLogger(USBHIDManager.class);
	
	static{
        // The native hidapi library has to be loaded before the constructor makes its first
        // HIDManager call.
        ClassPathLibraryLoader.loadNativeHIDLibrary();
    }
	
	/**
	 * Numbers are written in decimal and the whole key is lowercased, so vid 0x0B00, pid 0x73 and
	 * serial "AB1" give "2816_115_ab1"; serials therefore compare case-insensitively through this
	 * key.
	 */
	private static String generateKey(int vid, int pid, String serialNum) {
		
		StringBuffer key = new StringBuffer();
		key.append(vid);
		key.append("_");
		key.append(pid);
		key.append("_");
		key.append(serialNum);
		return key.toString().toLowerCase();
	
	}
		
	/**
	 * generateJposEntryKey runs first because it also writes any missing vendorId, productId and
	 * serialNum into the entry that the open step reads back. A blank serial becomes null, so
	 * openById matches by vendor and product alone. Every failure surfaces as CommException, and
	 * only an IOException is reported as a device that cannot be opened.
	 */
	public synchronized HIDDevice getHIDDeviceEntity(JposEntry keyentry ) throws CommException {
		HIDDevice hiddev = null;
		String key = generateJposEntryKey(keyentry);
		hiddev = m_jposentry_device.get(key);
		if (hiddev == null) {
			try {
			  int vid = (Integer) keyentry.getPropertyValue(vendorId);
			  int pid = (Integer) keyentry.getPropertyValue(productId);
			  String sn = keyentry.getPropertyValue(serialNum).toString().trim();
			  if (sn.length() == 0) sn = null;
			  
			  hiddev =  m_manager.openById(vid, pid, sn);
			  if (hiddev == null) {
				  throw new IOException("cannot open device");
			  }
			  // Only successfully opened devices are cached, so a failed open is tried again on
			  // the next lookup.
			  m_jposentry_device.put(key, hiddev);
			} catch (HIDDeviceNotFoundException e) {
				s_Logger.error(e.getMessage());
				throw new CommException("Device is detached");
			}catch (java.io.IOException e) {
				s_Logger.error(e.getMessage());
				throw new CommException("Device can not be openned");
			} catch (Exception e) {
				s_Logger.error(e.getMessage());
				throw new CommException("Device is detached");
			}
		}   

	    return hiddev;

	}

	protected USBHIDManager() throws IOException {	
		lock = new Object();
		m_manager = HIDManager.getInstance();
		m_jposentry_device = new Hashtable<String, HIDDevice>();
		m_deviceinfo_list = new ArrayList<HIDDeviceInfo>(Arrays.asList(m_manager.listDevices()));
		if(m_deviceinfo_list != null)
		    s_Logger.info("device list: " + m_deviceinfo_list);
		bchanged = false;
		s_Logger.debug("init usbhid manager");
	
	}
	
	/**
	 * The handle is removed from the cache without being closed. If listing fails, the previous
	 * device list is kept.
	 */
	public synchronized void refreshDevice(JposEntry entry){
		
		String key = generateKey((Integer) entry.getPropertyValue(vendorId),
		                      (Integer) entry.getPropertyValue(productId),
		                      entry.getPropertyValue(serialNum).toString().trim());
		m_jposentry_device.remove(key);
		try {
			m_deviceinfo_list = new ArrayList<HIDDeviceInfo>(Arrays.asList(m_manager.listDevices()));
		} catch (IOException e) {
			s_Logger.error("cannot get device list, refresh device failed");
		}
		bchanged = false;
	}
	
	public synchronized void deviceAdded(HIDDeviceInfo dev) {
		s_Logger.info("device plug: " + dev);
		m_deviceinfo_list.add(dev);
	}
	
	/**
	 * The key uses the reported serial, or an empty one, so only a handle cached under that exact
	 * identity is closed. The first listed device with the same identity is then removed from the
	 * list; a listed device without a serial number raises a NullPointerException, which is logged
	 * and skipped.
	 */
	public synchronized void deviceRemoved(HIDDeviceInfo dev) {		
		s_Logger.info("device unplug: " + dev);
		int vendor_id = dev.getVendor_id();
		int product_id = dev.getProduct_id();
		String serialNum = dev.getSerial_number();
		if (serialNum == null) {
			serialNum = "";
		}
		String key = generateKey(vendor_id, product_id, serialNum);
		if (m_jposentry_device.containsKey(key)) {
			HIDDevice hiddev = m_jposentry_device.remove(key);
			try {
			  hiddev.close();
			} catch (IOException e) {
			}
		}
		for(int i = 0; i < m_deviceinfo_list.size(); i++) {
			int vid = m_deviceinfo_list.get(i).getVendor_id();
			int pid = m_deviceinfo_list.get(i).getProduct_id();
			try {
			    if(generateKey(vid, pid, m_deviceinfo_list.get(i).getSerial_number().trim()).equalsIgnoreCase(key)) {
			    	m_deviceinfo_list.remove(i);
			    	break;
			    }
			} catch (NullPointerException ex) {
				s_Logger.warn("cannot remove device: " + vid + " : " + pid);
				continue;
			}
		} 

	}

  private static Object lock =  new Object();  
  private static Semaphore m_Sem  = new Semaphore(1);
  /**
   * Lazily creates the single manager. If listing devices fails during construction, a
   * CommException is thrown and the next call tries again.
   */
  public static synchronized USBHIDManager getInstance () throws  CommException{
    if(m_hidmanager == null){
        try {
	        m_hidmanager = new USBHIDManager();
        } catch (IOException e) {        	
         throw new CommException(e.toString(), e);       	
        }       
	}        
		return m_hidmanager;           
	}
	
  /**
   * Missing identifiers are filled in and written back to the entry. vendorId defaults to 0x0B00,
   * productId is chosen from substrings of productName, and serialNum comes from the first listed
   * device with matching vendor and product ids, or is left empty.
   */
  private String generateJposEntryKey(JposEntry keyentry) {
	   
	  int vid = 0x0B00;
	  int pid = 0x0073;
	  if (keyentry.hasPropertyWithName(vendorId)) {
		  vid = (Integer) keyentry.getPropertyValue(vendorId);
	  } else {
	      keyentry.addProperty(vendorId, vid);
	  }
	  if (!keyentry.hasPropertyWithName(productId)) {
		  String name = (String) keyentry.getPropertyValue("productName");
		  int trypid = pid;
		  if (name.lastIndexOf("iSC350") != -1 ) {
			  trypid = 0x73;
		  }
		  else if (name.lastIndexOf("iSC250") != -1) {
			  trypid = 0x74;
		  }
		  else if (name.lastIndexOf("iSC480") != -1) {
			  trypid = 0x73;
		  }
		  else if (name.lastIndexOf("iPP350") != -1) {
			  trypid = 0x72;
		  }
		  else if (name.lastIndexOf("iPP320") != -1) {
		      trypid = 0x71;
		  }
		  else if (name.lastIndexOf("iUP250") != -1) {
		      trypid = 0x76;
		  }
		    
	    
	    // The key's product id comes from the first listed device with the same vendor id, falling
	    // back to 0x0073. The entry, however, receives the id chosen from the product name, so the
	    // two can differ.
	    for (int i = 0; i < m_deviceinfo_list.size(); i++) {
			   if(m_deviceinfo_list.get(i).getVendor_id() == vid) {
				  pid = m_deviceinfo_list.get(i).getProduct_id();
				  break;
			   }
		   }
	    
        keyentry.addProperty(productId, trypid);
	  }
	  else {
	      pid = (Integer) keyentry.getPropertyValue(productId);
	  }
	  
	  String sn = "";
	  if (!keyentry.hasPropertyWithName(serialNum)) {
		 for(int i = 0; i < m_deviceinfo_list.size(); i++) {
		   if(m_deviceinfo_list.get(i).getVendor_id() == vid && m_deviceinfo_list.get(i).getProduct_id() == pid) {
			  sn = m_deviceinfo_list.get(i).getSerial_number();
			  break;
		   }
		 }
		 
		 keyentry.addProperty(serialNum, sn);
	  } else {
		 sn = keyentry.getPropertyValue(serialNum).toString().trim();
	  }
	  
	  return generateKey(vid, pid, sn);
	
	}
  	
}
