/*
 * Keeps one process-wide registry that lets several device services share one physical link. Each
 * JposEntry maps to a key built from its bus type and bus parameters. Services whose serviceClass
 * is in SERVICES_NAME_IMPL_LIST register as clients of the MultiCommunicatorConnect stored under
 * that key. startMultiCommunicator adds a client and marks the link connected, and
 * endMultiCommunicator removes it and drops the entry once no client remains. A background thread
 * pings the port of the first service registered for power reports every three seconds and pushes
 * any power state change to each registered service.
 */
package com.alnolix.jpos.services.telium;

import com.alnolix.api.jpos.config.EthernetConst;
import com.alnolix.api.jpos.config.HIDConst;
import com.alnolix.jpos.MessageHandler;
import com.alnolix.jpos.UIAConst;
import com.alnolix.jpos.services.BaseJposDeviceService;
import com.alnolix.jpos.services.MessageHandlerClient;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.config.RS232Const;

import org.apache.log4j.Logger;

public final class MultiCommunicatorManager implements UIAConst, JposConst {
	/**
	 * Joins the bus type to the parameter string in generateCommKey, while '@' separates the
	 * parameter values.
	 */
	public static final String KEY_DELIMITER_COMM = "-";
	public static final String KEY_DELIMITER_PARAM = "@";
	public static final String CONN_TYPE_RS232 = "CONN_TYPE_RS232";
	public static final String CONN_TYPE_USBHID = "CONN_TYPE_USBHID";
	public static final String CONN_TYPE_ETHERNET = "CONN_TYPE_ETHERNET";
	public static final String CONN_TYPE_UNKNOWN = "CONN_TYPE_UNKNOWN";

	/**
	 * Only entries whose serviceClass equals one of these names exactly take part in connection
	 * sharing.
	 */
	public static final String[] SERVICES_NAME_IMPL_LIST = {
			"com.alnolix.jpos.services.telium.LineDisplayService",
			"com.alnolix.jpos.services.telium.MSRService",
			"com.alnolix.jpos.services.telium.PINPadService",
			"com.alnolix.jpos.services.telium.SignatureCaptureService", };

	/**
	 * Maps each lower-case comm key to the connection its clients share.
	 */
	private static Hashtable<String, MultiCommunicatorConnect> m_ListOfConnect = null;
	private static Logger s_Logger = Logger
			.getLogger(MultiCommunicatorManager.class);
	private static MultiCommunicatorManager m_instance = null;
	private static Thread powerReportThread = null;
	/**
	 * Services that asked for power reports; its monitor is also the lock under which the polling
	 * thread and enable or disable change this vector and powerReportThread.
	 */
	private static Vector<BaseJposDeviceService> m_PowerReportVector = new Vector<BaseJposDeviceService>();
	private static boolean powerReportThreadSuspend = false;

	// Creates the connection table and the shared instance
	static {
		// Static fields initialize in textual order, so the table and the vector already exist
		// when the instance is built here.
		m_ListOfConnect = null;
		if (m_ListOfConnect == null) {
			m_ListOfConnect = new Hashtable<String, MultiCommunicatorConnect>();
		}
		if (m_instance == null) {
			m_instance = new MultiCommunicatorManager();
		}

	}

	public static MultiCommunicatorManager getInstance() {
		return m_instance;
	}

	/**
	 * Maps the deviceBus property, trimmed and compared case-insensitively, to a CONN_TYPE
	 * constant. Any other name gives CONN_TYPE_UNKNOWN, and a missing property makes trim throw
	 * NullPointerException.
	 */
	public String generateDeviceBusProtocolKeyName(JposEntry jposEntry) {
		String jposEntryDeviceBusKey = "deviceBus";
		String jposEntryDeviceBusName = (String) jposEntry
				.getPropertyValue(jposEntryDeviceBusKey);
		String strConnectCategoryName;

		if (jposEntryDeviceBusName.trim().equalsIgnoreCase("RS232")) {
			strConnectCategoryName = MultiCommunicatorManager.CONN_TYPE_RS232;
		} else if (jposEntryDeviceBusName.trim().equalsIgnoreCase("HID")) {
			strConnectCategoryName = MultiCommunicatorManager.CONN_TYPE_USBHID;
		} else if (jposEntryDeviceBusName.trim().equalsIgnoreCase("Ethernet")) {
			strConnectCategoryName = MultiCommunicatorManager.CONN_TYPE_ETHERNET;
		} else {
			strConnectCategoryName = MultiCommunicatorManager.CONN_TYPE_UNKNOWN;
		}
		return strConnectCategoryName;
	}

	/**
	 * An unknown bus yields an empty parameter string, so every unknown-bus entry gets the same
	 * key, "conn_type_unknown-".
	 */
	public String generateDeviceBusParametersKeyName(JposEntry jposEntry) {
		String jposEntryDeviceBusKey = "deviceBus";
		String jposEntryDeviceBusName = (String) jposEntry
				.getPropertyValue(jposEntryDeviceBusKey);
		String strConnectUniqueKey = "";

		if (jposEntryDeviceBusName.trim().equalsIgnoreCase("RS232")) {
			strConnectUniqueKey = generateDeviceBusParametersKeyName(jposEntry,
					RS232Const.RS232_PROPS);
		} else if (jposEntryDeviceBusName.trim().equalsIgnoreCase("HID")) {
			strConnectUniqueKey = generateDeviceBusParametersKeyName(jposEntry,
					HIDConst.HID_PROPS);
		} else if (jposEntryDeviceBusName.trim().equalsIgnoreCase("Ethernet")) {
			strConnectUniqueKey = generateDeviceBusParametersKeyName(jposEntry,
					EthernetConst.ETHERNET_PROPS);
		}
		return strConnectUniqueKey;
	}

	/**
	 * Joins the values of the given properties in order with '@', each trimmed, and lower-cases
	 * the result. String.valueOf turns a missing value into the text null, which is appended like
	 * any other, so values " COM1 ", 9600 and a missing one give "com1@9600@null". An empty list
	 * gives an empty string.
	 */
	public String generateDeviceBusParametersKeyName(JposEntry jposEntry,
			String[] props) {
		String strConnectUniqueKey = "";

		StringBuffer strConnUniKey = new StringBuffer();

		for (int i = 0; i < props.length; ++i) {
			String propName = props[i];

			Object propValue = jposEntry.getPropertyValue(propName);
			String propValStr = String.valueOf(propValue);
			if (propValStr != null) {
				strConnUniKey.append(propValStr.trim());
			}
			if (i < props.length - 1) {
				strConnUniKey.append(KEY_DELIMITER_PARAM);
			}
		}

		strConnectUniqueKey = strConnUniKey.toString();
		return strConnectUniqueKey.toLowerCase();
	}

	/**
	 * Example: deviceBus "RS232" with parameter part "com1@9600" gives
	 * "conn_type_rs232-com1@9600". The whole key is lower-cased, so case differences between
	 * entries do not split a connection.
	 */
	public String generateCommKey(JposEntry jposEntry) {
		StringBuffer commKey = new StringBuffer();
		commKey.append(this.generateDeviceBusProtocolKeyName(jposEntry));
		commKey.append(KEY_DELIMITER_COMM);
		commKey.append(this.generateDeviceBusParametersKeyName(jposEntry));
		return commKey.toString().toLowerCase();
	}

	public Object getConnect(JposEntry jposEntry,
			MessageHandlerClient controlObject,
			MessageHandler msgHdlrJposEntryWrapper) throws JposException {
		return addConnect(jposEntry, controlObject, msgHdlrJposEntryWrapper);
	}
	
	public synchronized boolean hasConnect(JposEntry jposEntry) {
		String commKey = generateCommKey(jposEntry);
		if(m_ListOfConnect.containsKey(commKey)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * True only when the key exists and this particular client is among that connection's clients.
	 */
	public synchronized boolean hasConnect(JposEntry jposEntry, MessageHandlerClient controlObject) {
		String commKey = generateCommKey(jposEntry);
		if(m_ListOfConnect.containsKey(commKey)) {
			MultiCommunicatorConnect commConnector = m_ListOfConnect.get(commKey);
			if(commConnector.getMsgHdlrJposEntryWrapper().containsClient(controlObject) == true) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Entries outside SERVICES_NAME_IMPL_LIST count as open because they never share a connection.
	 * Otherwise the client must be registered and the shared connection flagged connected.
	 */
	public synchronized boolean hasConnectOpen(JposEntry jposEntry, MessageHandlerClient controlObject) {
		if(this.IsImplementMultiCommunicator(jposEntry) == false) {
			return true;
		}
		String commKey = generateCommKey(jposEntry);
		if(m_ListOfConnect.containsKey(commKey)) {
			MultiCommunicatorConnect commConnector = m_ListOfConnect.get(commKey);
			if(commConnector.getMsgHdlrJposEntryWrapper().containsClient(controlObject) == true) {
				return commConnector.isConnected();
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Adds the client to the connection already stored under the key, or creates a connection with
	 * this client as its first and stores it.
	 */
	protected Object addConnect(JposEntry jposEntry,
			MessageHandlerClient controlObject,
			MessageHandler msgHdlrJposEntryWrapper) throws JposException {
		String commKey = generateCommKey(jposEntry);
		if (m_ListOfConnect.containsKey(commKey)) {
			MultiCommunicatorConnect commConnectExist = m_ListOfConnect.get(commKey);
			commConnectExist.getMsgHdlrJposEntryWrapper().addClient(controlObject);
			return commConnectExist;
		} else {
			MultiCommunicatorConnect commConnect = new MultiCommunicatorConnect();
			
			commConnect.getMsgHdlrJposEntryWrapper().addClient(controlObject);
			m_ListOfConnect.put(commKey, commConnect);
			return commConnect;
		}
	}

	/**
	 * Returns true in every case, including when no entry exists for the key. The entry leaves the
	 * table once its client count reaches zero.
	 */
	protected boolean removeConnect(JposEntry jposEntry,
			MessageHandlerClient controlObject,
			MessageHandler msgHdlrJposEntryWrapper, Logger s_Logger) {
		String commKey = generateCommKey(jposEntry);
		if(m_ListOfConnect.containsKey(commKey) == false) {
			return true;
		}
		MultiCommunicatorConnect commConnect = m_ListOfConnect.get(commKey);
		commConnect.getMsgHdlrJposEntryWrapper().removeClient(controlObject);
		if (commConnect.getMsgHdlrJposEntryWrapper().clientSize() <= 0) {
			m_ListOfConnect.remove(commKey);
		}
		return true;
	}

	/**
	 * Proceeds only when connectValue equals the connection stored under this entry's key;
	 * otherwise it returns false without changing anything.
	 */
	protected boolean removeConnect(Object connectValue, JposEntry jposEntry,
			MessageHandlerClient controlObject,
			MessageHandler msgHdlrJposEntryWrapper, Logger s_Logger) {
		String commKey = generateCommKey(jposEntry);
		boolean hasEnd = false;
		if (m_ListOfConnect.containsValue(connectValue)) {
			if (connectValue.equals(m_ListOfConnect.get(commKey))) {
				return this.removeConnect(jposEntry, controlObject,
						msgHdlrJposEntryWrapper, s_Logger);
			} 
		}
		return hasEnd;
	}

	/**
	 * A key with no entry makes get return null, so equals throws NullPointerException.
	 */
	public boolean matchConnect(Object key,
			MultiCommunicatorConnect searchConnect) {
		return m_ListOfConnect.get(key).equals(searchConnect);
	}

	public boolean isConnectEmpty() {
		return m_ListOfConnect.isEmpty();
	}

	public Enumeration enumConnectElements() {
		return m_ListOfConnect.elements();
	}

	public Enumeration enumConnectKeys() {
		return m_ListOfConnect.keys();
	}

	/**
	 * The entry set is backed by the table, so changes made through it alter the registry.
	 */
	public Set getConnectEntrySet() {
		return m_ListOfConnect.entrySet();
	}

	public void removeAllConnect() {
		m_ListOfConnect.clear();
	}

	/**
	 * Returns silently for null arguments, for entries outside the shared list, or for a client
	 * already registered, so a repeated start neither adds the client again nor touches the flag.
	 */
	public synchronized void startMultiCommunicator(JposEntry jposEntry,
			MessageHandlerClient controlObject,
			MessageHandler msgHdlrJposEntryWrapper) throws JposException {
		if (jposEntry == null || controlObject == null
				|| msgHdlrJposEntryWrapper == null) {
			return;
		}

		if (this.IsImplementMultiCommunicator(jposEntry) == false) {
			return;
		}

		if (this.hasConnect(jposEntry, controlObject) == true) {
			return;
		}

		this
				.addConnect(jposEntry, controlObject,
						msgHdlrJposEntryWrapper);
		
		// Looks the connection up again by key because addConnect's return value is not kept;
		// addConnect has just stored or reused it under this key.
		String commKey = generateCommKey(jposEntry);
		MultiCommunicatorConnect commConnector = m_ListOfConnect.get(commKey);
		
		// The flag is set when the first client starts, and again for a later client if it was
		// cleared in the meantime.
		if(commConnector.isConnected() == false) {
			commConnector.setConnected(true);
		}
		return;
	}

	/**
	 * Same guards as startMultiCommunicator except the already-registered check; removeConnect
	 * handles an unknown key or client itself.
	 */
	public synchronized void endMultiCommunicator(JposEntry jposEntry,
			MessageHandlerClient controlObject,
			MessageHandler MultiCommunicatorMsgHdlrJposEntryWrapper, Logger s_Logger) throws JposException {
		if (jposEntry == null || controlObject == null
				|| MultiCommunicatorMsgHdlrJposEntryWrapper == null) {
			return;
		}

		if (this.IsImplementMultiCommunicator(jposEntry) == false) {
			return;
		}
		this.removeConnect(jposEntry, controlObject,
				MultiCommunicatorMsgHdlrJposEntryWrapper, s_Logger);
		
		return;
	}

	/**
	 * Returns false when serviceClass is absent, not a String, null or not in the list. The
	 * ClassCastException or NullPointerException those cases raise is caught by the empty catch.
	 */
	public boolean IsImplementMultiCommunicator(JposEntry jposEntry) {
		boolean hasImplement = false;
		String serviceClassKey = "serviceClass";

		String serviceClassValue = null;
		if (jposEntry.hasPropertyWithName(serviceClassKey)) {
			Object serviceClassObject = null;
			try {
				serviceClassValue = (String) jposEntry
						.getPropertyValue(serviceClassKey);
				hasImplement = this.validateServicesName(serviceClassValue);
			} catch (Exception ex) {
			}
		}
		return hasImplement;
	}

	/**
	 * Exact, case-sensitive comparison; a null name throws NullPointerException, which
	 * IsImplementMultiCommunicator catches.
	 */
	public boolean validateServicesName(String serviceClass) {
		boolean hasService = false;
		for (int i = 0; i < MultiCommunicatorManager.SERVICES_NAME_IMPL_LIST.length; i++) {
			if (serviceClass.equals(MultiCommunicatorManager.SERVICES_NAME_IMPL_LIST[i])) {
				hasService = true;
				break;
			}
		}
		return hasService;
	}
	
	/**
	 * Disables each client service sharing the entry's connection. A JposException from one client
	 * is printed and the loop goes on to the next.
	 */
	public synchronized void disableAllClientConnection(JposEntry jposEntry) {
		if(jposEntry == null) {
			return;
		}
		if (this.IsImplementMultiCommunicator(jposEntry) == false) {
			return;
		}
		String commKey = generateCommKey(jposEntry);
		if (m_ListOfConnect.containsKey(commKey) == false) {
			return;
		}
		MultiCommunicatorConnect commConnect = m_ListOfConnect.get(commKey);

		for (int i = 0; i < commConnect.getMsgHdlrJposEntryWrapper().getMessageHandlerClientVector().size(); i++) {
			MessageHandlerClient client = (MessageHandlerClient) commConnect
					.getMsgHdlrJposEntryWrapper().getMessageHandlerClientVector().elementAt(i);
			try {
				((BaseJposDeviceService)client).setDeviceEnabled(false);
			} catch (JposException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Closes each client sharing the entry's connection in vector order, printing any
	 * JposException and continuing.
	 */
	public synchronized void closeAllClientConnection(JposEntry jposEntry) {
		if(jposEntry == null) {
			return;
		}
		if (this.IsImplementMultiCommunicator(jposEntry) == false) {
			return;
		}
		String commKey = generateCommKey(jposEntry);
		if (m_ListOfConnect.containsKey(commKey) == false) {
			return;
		}
		MultiCommunicatorConnect commConnect = m_ListOfConnect.get(commKey);

		for (int i = 0; i < commConnect.getMsgHdlrJposEntryWrapper().getMessageHandlerClientVector().size(); i++) {
			MessageHandlerClient client = (MessageHandlerClient) commConnect
					.getMsgHdlrJposEntryWrapper().getMessageHandlerClientVector().elementAt(i);
			try {
				((BaseJposDeviceService)client).close();
			} catch (JposException e) {
				e.printStackTrace();
			}
		}
	
	}
	
	/**
	 * Does nothing when no polling thread exists. Otherwise it removes the requester, and once the
	 * vector is empty the thread ends on its next pass, up to about three seconds later.
	 */
	public synchronized void disablePowerNotifyThread(BaseJposDeviceService requester) {
		if (powerReportThread == null) {
			return;
		}
		synchronized (m_PowerReportVector) {
			s_Logger.info("disable power notify for " + requester.getLogicalName());
			m_PowerReportVector.remove(requester);
			m_PowerReportVector.notifyAll();
		}
	}
	
	/**
	 * Registers the requester once and starts a polling thread if none is running. This method and
	 * disable lock the manager and then the vector, while the thread takes only the vector lock.
	 */
	public synchronized void enablePowerNotifyThread(BaseJposDeviceService requester) {
		synchronized (m_PowerReportVector) {
			if (m_PowerReportVector.contains(requester) == false) {
				m_PowerReportVector.add(requester);
			}
			m_PowerReportVector.notifyAll();
		}
		if (powerReportThread == null) {
			s_Logger.info("Power Report Thread start by " + requester.getLogicalName());
			powerReportThreadSuspend = false;
			Runnable task = new Runnable() {
				public void run() {
					boolean exit = false;
					int state;
					long sleepTime = 2000;
					while (exit == false) {
						synchronized (m_PowerReportVector) {
							// The thread ends when no service is registered. Clearing
							// powerReportThread here, under the vector lock, lets the next enable
							// start a new thread while this one still sleeps.
							if (m_PowerReportVector.isEmpty() == true) {
								exit = true;
								powerReportThread = null;
							} else {
								BaseJposDeviceService firstService = m_PowerReportVector
										.firstElement();
								if (firstService != null) {
									// Probe the port of the first registered service
									try {
										firstService.getMessageHandler().pingPort();
										// A ping that returns normally counts as online, and any
										// JposException counts as power off or offline.
										state = JPOS_SUE_POWER_ONLINE;
									} catch (JposException e) {
										state = JPOS_SUE_POWER_OFF_OFFLINE;
										s_Logger.debug(e.getMessage());
									}

									// The single ping result is applied to every registered
									// service. Only services whose stored state differs are
									// notified and updated, so each change is reported once per
									// service.
									for(int i = 0; i < m_PowerReportVector.size(); i++) {
										BaseJposDeviceService service = (BaseJposDeviceService)m_PowerReportVector.elementAt(i);
										if (state != service.PowerState()) {
											service.deviceStatusChanged(state);
											service.PowerState(state);
											s_Logger.info(service.getLogicalName()+" Power state changed to " + state);
											// Going offline also closes the message handler of
											// each service whose state changed.
											if(state == JPOS_SUE_POWER_OFF_OFFLINE) {
												try {
													service.getMessageHandler().close();
													s_Logger.info("Power Off, close port");
												} catch (JposException e) {
													e.printStackTrace();
												}
											}
										}
									}
								}
							}
						}
						try {
							// Sleeps outside the vector lock, so enable and disable are not held
							// up during the three seconds. An interrupt ends the loop.
							Thread.sleep(3000L);
						} catch (InterruptedException e) {
							exit = true;
							e.printStackTrace();
						}
					}
					// Clears the shared reference only if it still points at this thread, so a
					// newer thread started after the empty-vector check is kept.
					if (powerReportThread == Thread.currentThread()) {
						powerReportThread = null;
					}
				}
			};
			powerReportThread = new Thread(task, "TAG_INGENICO_Power Reporting Thread");
			powerReportThread.start();
		}
	}

	/**
	 * Stores the flag, which enablePowerNotifyThread sets back to false whenever it starts a new
	 * polling thread.
	 */
	public synchronized void suspendPowerNotifyThread(boolean suspend) {
		powerReportThreadSuspend = suspend;
	}

}
