package com.alnolix.jpos;

import java.util.EventObject;

/**
 * A change of the device's link, sent by a connection to its DeviceStatusListener. The status is
 * a JavaPOS power state, e.g. 2001 (JPOS_SUE_POWER_ONLINE) or 2003 (JPOS_SUE_POWER_OFFLINE).
 */
public class DeviceStatusEvent extends EventObject {

	private int m_nStatus;

	public DeviceStatusEvent(Object source, int nStatus) {
		super(source);
		m_nStatus = nStatus;
	}

	public int getStatus() {
		return m_nStatus;
	}
}
