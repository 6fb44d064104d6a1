/*
 * Adapts DeviceStreamIfc to a shared USBHIDDeviceEntity, which it looks up through USBHIDManager
 * from the calling service's JposEntry on first use and then caches. sendMsg registers this
 * stream's client with the entity before each exchange, so closeConnection can later unregister it
 * and let the entity close the device when no clients remain. Timeout calls are passed on to the
 * entity once it exists. The constructor casts the control object to MessageHandlerClient, so it
 * must implement that interface.
 */
package com.alnolix.comm;

import com.alnolix.jpos.DeviceStatusListener;
import com.alnolix.jpos.services.BaseJposDeviceService;
import com.alnolix.jpos.services.MessageHandlerClient;
import com.alnolix.util.IngenicoUtility;

import java.util.Vector;

import jpos.config.JposEntry;

import org.apache.log4j.Logger;

public class USBHIDDeviceStream implements DeviceStreamIfc {

	private static Logger s_Logger = Logger
			.getLogger(USBHIDDeviceStream.class);

	private String m_ServiceName;
	private Object m_oControlName;
	private MessageHandlerClient m_oClient; // JPOS service
	private int m_nTimeout;

	private USBHIDDeviceEntity m_deviceEntity;

	private JposEntry m_jposentry;

	private boolean m_bAckOnly;
	private boolean m_bCanSurrenderPort;

	private Vector<DeviceStatusListener> m_deviceStatusListener;

	public USBHIDDeviceStream(String serviceName, Object oControlName) {
		m_ServiceName = serviceName;
		m_oControlName = oControlName;
		m_nTimeout = 5000;

		m_oClient = (MessageHandlerClient) oControlName;
		m_deviceStatusListener = new Vector<DeviceStatusListener>();

	}

	/**
	 * An object that is not a BaseJposDeviceService leaves the entity null, so later calls try the
	 * lookup again.
	 */
	private synchronized USBHIDDeviceEntity getHIDDeviceEntity(Object obj) throws CommException {

		if (m_deviceEntity == null) {
			if (obj instanceof BaseJposDeviceService) {
				m_jposentry = ((BaseJposDeviceService) obj).getJposEntry();
				m_deviceEntity = USBHIDManager.getInstance()
						.getHIDDeviceEntity(m_jposentry);
			}
		}
		return m_deviceEntity;

	}

	/**
	 * Acts only when surrender has been allowed through setSurrender; a failure to close is logged
	 * and not passed to the caller.
	 */
	public synchronized void ownershipChange(int jPosState) {

		if (m_bCanSurrenderPort) {
			s_Logger.info("TAG_INGENICO_. "
					+ ((m_bCanSurrenderPort) ? "Can Surrender Port"
							: "Cannot surrender port"));

			try {
				closeConnection(true);
				s_Logger.info("TAG_INGENICO_. COM Port surrendered");

			} catch (Exception e) {
				s_Logger.fatal(
						"TAG_INGENICO_. Exception while closing connection", e);
			}
		}
	}

	@Override
	public synchronized byte[] sendMsg(Object obj, byte[] data, int msgSize) throws CommException {

		USBHIDDeviceEntity hIDDeviceEntity = getHIDDeviceEntity(obj);

		if (hIDDeviceEntity == null) {
			throw new CommException("can not find device entity for this MessageHandlerClient");
		}

		// addClients ignores a client already registered, so repeated sends do not add duplicates.
		hIDDeviceEntity.addClients(m_oClient);

		byte[] respByte = hIDDeviceEntity.sendMsg(data, msgSize);

		if (s_Logger.isDebugEnabled()) {
			s_Logger.debug("get response: "
					+ IngenicoUtility.getMsgBytes_(respByte, respByte.length));
		}
		return respByte;
	}

	@Override
	public synchronized void setSurrender(boolean bSurrender) {
		m_bCanSurrenderPort = bSurrender;
	}

	@Override
	public synchronized void setTimeOut(int nTimeout) {
		// The value is kept even when no entity exists yet, but getHIDDeviceEntity does not pass
		// it on, so the entity keeps its own 10000 ms until this is called again.
		m_nTimeout = nTimeout;
		if (m_deviceEntity == null) {
			s_Logger.error("Cannot set timeout since device is not initialized");
			return;
		}
		m_deviceEntity.setTimeOut(nTimeout);
	}

	
	/**
	 * Returns 0 until the first sendMsg has found the entity; after that it reports the entity's
	 * value.
	 */
	public synchronized int getTimeOut() {
		if (m_deviceEntity == null) {
			s_Logger.error("Cannot get timeout since device is not initialized");
			return 0;
		}
		m_nTimeout = m_deviceEntity.getTimeOut();
		
		return m_nTimeout;

	}

	@Override
	public synchronized void closeConnection(boolean disconnect) throws CommException {
		USBHIDDeviceEntity hIDDeviceEntity = getHIDDeviceEntity(m_oClient);
		if (hIDDeviceEntity == null) {
			s_Logger.error("Cannot close connection since device is not initialized");
			return;
		}
		hIDDeviceEntity.close(m_oClient);

	}

	/**
	 * Returns null without reading; replies come only through sendMsg.
	 */
	@Override
	public synchronized byte[] waitOnMsg(int nTimeout) throws CommException, Exception {

		return null;
	}

	@Override
	public synchronized void setAck(boolean bOnlyAck) {
		m_bAckOnly = bOnlyAck;
	}

	@Override
	public synchronized boolean getAck() {
		return m_bAckOnly;
	}

	@Override
	public synchronized void addDeviceStatusListener(DeviceStatusListener l) {
		m_deviceStatusListener.add(l);

	}

	
	public synchronized void setClient(MessageHandlerClient oClient) {
		m_oClient = oClient;

	}

	
	public synchronized MessageHandlerClient getClient() {
		return m_oClient;

	}

}
