/*
 * Keeps one process-wide table of attached USB HID devices whose vendor id is 0x0b00. Each device
 * is stored as a USBHIDDeviceEntity under a lowercase "vid_pid_serial" key, and a JPOS device
 * service gets the matching entity from the properties of its JposEntry. getInstance builds the
 * table from the device list read when the instance is created, and deviceAdded and deviceRemoved
 * update both the table and that cached list on hot-plug. A shutdown hook closes the entities
 * still held. When deviceRemoved or closedevice empties the table, the native HIDManager is
 * released and the singleton is cleared, so the next getInstance rebuilds from a fresh listing.
 */
package com.alnolix.comm;

import com.codeminders.hidapi.ClassPathLibraryLoader;
import com.codeminders.hidapi.HIDDeviceInfo;
import com.codeminders.hidapi.HIDManager;
import com.alnolix.jpos.DeviceStatusEventConst;
import com.alnolix.jpos.JposDeviceServiceConst;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;

import jpos.config.JposEntry;

import org.apache.log4j.Logger;

/**
 * A simple USB HID Manager implementation that
 * shuts down when this program is terminated.
 *
 */
public class USBHIDManager
		implements JposDeviceServiceConst, DeviceStatusEventConst{
	
	/**
	 * Property names that getHIDDeviceEntity looks up in the JposEntry.
	 */
	public static final String vendorId = "vendorId";
	public static final String productId = "productId";
	public static final String serialNum = "serialNum";
	
	private static USBHIDManager m_hidmanager = null;
	private Hashtable<String,USBHIDDeviceEntity> m_jposentry_device= new Hashtable<String,USBHIDDeviceEntity>();
	private HIDManager m_HIDManager = HIDManager.getInstance();
	/**
	 * The device list is read once, as a field initializer before the constructor body runs, and
	 * is refreshed only by deviceAdded and deviceRemoved; all lookups scan this cached array.
	 */
	private HIDDeviceInfo[] m_deviceinfo_list = m_HIDManager.listDevices();
	static {
		// Runs when the class is initialized, so the native library is loaded before any instance
		// field calls HIDManager.getInstance.
		ClassPathLibraryLoader.loadNativeHIDLibrary();
	}
	private static Logger s_Logger = Logger.getLogger(USBHIDManager.class);
	public void attachShutDownHook() {
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				try {
					if(null != m_jposentry_device){
						Iterator<USBHIDDeviceEntity> it = m_jposentry_device.values().iterator();
						while ( it.hasNext()) {
							USBHIDDeviceEntity device = it.next();
							device.close();
						}	
					}
				} catch (CommException e) {}
			}
		});
	}
	
	/**
	 * Ids are appended in decimal: vid 0x0b00, pid 0x0073 and serial "AB12" give "2816_115_ab12",
	 * and a null serial gives "2816_115_null".
	 */
	private static String generateKey(int vid, int pid, String num){
		StringBuffer key = new StringBuffer();
		key.append(vid);
		key.append("_");
		key.append(pid);
		key.append("_");
	    key.append(num);
	    return key.toString().toLowerCase();
	}
	
	/**
	 * The vid comes from the entry, otherwise 0x0b00. The pid comes from the entry, otherwise from
	 * the first listed device with that vid. The serial comes from the entry, otherwise from the
	 * first listed device matching both vid and pid. Returns null when nothing is registered under
	 * the resulting key, and the id properties must hold Integer values for the casts to succeed.
	 */
	public synchronized USBHIDDeviceEntity getHIDDeviceEntity(JposEntry jposEntry) throws CommException{
		USBHIDDeviceEntity device = null;
		int vid_i= 0x0b00, pid_i = 0x0073;
		if(jposEntry.hasPropertyWithName(vendorId))
			vid_i = ((Integer)jposEntry.getPropertyValue(vendorId)).intValue();
		if(jposEntry.hasPropertyWithName(productId))
			pid_i = ((Integer)jposEntry.getPropertyValue(productId)).intValue();
		else
		{
			String productName = (String)jposEntry.getPropertyValue("productName");
			// the id derived from the product name is not used; the attached device list decides
			int namePid = pid_i;
			if (productName.lastIndexOf("iSC350") != -1 )
				namePid = 0x0073;
			else if (productName.lastIndexOf("iSC250") != -1)
				namePid = 0x0074;
			else if (productName.lastIndexOf("iSC480") != -1 )
				namePid = 0x0073;
			else if (productName.lastIndexOf("iPP350") != -1 )
				namePid = 0x0072;
			else if (productName.lastIndexOf("iPP320") != -1)
				namePid = 0x0071;
			// If no listed device has the vendor id, pid_i keeps its default 0x0073.
			for(int i=0;i<m_deviceinfo_list.length;i++){
				if(m_deviceinfo_list[i].getVendor_id() == vid_i){
					pid_i = m_deviceinfo_list[i].getProduct_id();
					break;
				}
			}
		}
		
		String serialNumberString = null;
		// With no matching device, serialNumberString stays null and the key ends in "null", which
		// matches only an entity registered with a null serial.
		if(!jposEntry.hasPropertyWithName(serialNum)){		
			for(int i=0;i<m_deviceinfo_list.length;i++){
				if(m_deviceinfo_list[i].getVendor_id() == vid_i &&
				   m_deviceinfo_list[i].getProduct_id() == pid_i ){
					serialNumberString = m_deviceinfo_list[i].getSerial_number();
					break;
				}
			}
		}else{
			// Trimming drops surrounding spaces, and generateKey lowercases the result, so "  AB12
			// " still matches a device reporting "ab12".
			serialNumberString = jposEntry.getPropertyValue(serialNum).toString().trim();
		}
		String key = generateKey(vid_i,pid_i,serialNumberString);
		device = m_jposentry_device.get(key);
		return device;
	}
	
	/**
	 * Registers each listed device with vendor 0x0b00; a later device with the same key replaces
	 * the earlier one in the table.
	 */
	protected USBHIDManager() throws IOException {
		for(int i=0;i<m_deviceinfo_list.length;i++){
			if(m_deviceinfo_list[i].getVendor_id()==0x0b00){
				String key = generateKey(m_deviceinfo_list[i].getVendor_id(),
						m_deviceinfo_list[i].getProduct_id(),
						m_deviceinfo_list[i].getSerial_number());
				USBHIDDeviceEntity hiddeviceentity = new USBHIDDeviceEntity(m_deviceinfo_list[i]);
				m_jposentry_device.put(key,hiddeviceentity);

				s_Logger.debug("Find attached device: "+key);
			}
		}
		
		s_Logger.debug("init usbhid manager");
		attachShutDownHook();
	}



	/**
	 * The cached list is refreshed first so that later lookups without ids can find the new
	 * device. If creating the entity throws IOException, the device is not registered.
	 */
	public void deviceAdded(HIDDeviceInfo info) {
		try {
			m_deviceinfo_list = m_HIDManager.listDevices();
			if(info.getVendor_id() == 0x0b00){
				String key = generateKey(info.getVendor_id(),
						info.getProduct_id(),
						info.getSerial_number());
				USBHIDDeviceEntity hiddeviceentity = new USBHIDDeviceEntity(info);
				m_jposentry_device.put(key,hiddeviceentity);
				hiddeviceentity.USBHIDDeviceEntityStatusChanged(JPOS_SUE_POWER_ONLINE);
			}
		} catch (IOException e) {}
	}

	/**
	 * The entity is told it went offline before it is closed. The finally block removes the key
	 * even when close throws.
	 */
	public void deviceRemoved(HIDDeviceInfo info) {
		try {
			m_deviceinfo_list = m_HIDManager.listDevices();
			if(info.getVendor_id() == 0x0b00){
				String key = generateKey(info.getVendor_id(),
						info.getProduct_id(),
						info.getSerial_number());
				USBHIDDeviceEntity hiddeviceentity = m_jposentry_device.get(key);
				if(hiddeviceentity == null)
					return;
				try {
					hiddeviceentity.USBHIDDeviceEntityStatusChanged(JPOS_SUE_POWER_OFFLINE);
					hiddeviceentity.close();
				} catch (CommException e) {
					e.printStackTrace();
				}finally{
					m_jposentry_device.remove(key);
					if(m_jposentry_device.isEmpty()){
						// Releasing the native manager and clearing the singleton makes the next
						// getInstance construct a new instance, which rescans the devices.
						m_HIDManager.release();
						m_hidmanager = null;
					}
				}
			}
		} catch (IOException e) {}
	}

	/**
	 * Creation is lazy and guarded by the class lock; an IOException from the constructor is
	 * wrapped in a CommException.
	 */
	public synchronized static USBHIDManager getInstance() throws CommException {
		if (m_hidmanager == null){
			try {
				m_hidmanager = new USBHIDManager();
			} catch(IOException e) {
				throw new CommException(e.toString(), e);
			}			
		}
		return m_hidmanager;
	}
	
	/**
	 * Only drops the table entry and does not call close on the entity; emptying the table
	 * triggers the same release as deviceRemoved.
	 */
	public synchronized void closedevice(HIDDeviceInfo info){
		if(info.getVendor_id() == 0x0b00){
			String key = generateKey(info.getVendor_id(),
					info.getProduct_id(),
					info.getSerial_number());
			m_jposentry_device.remove(key);
			if(m_jposentry_device.isEmpty()){
				m_HIDManager.release();	
				m_hidmanager = null;
			}
		}
	}
}
