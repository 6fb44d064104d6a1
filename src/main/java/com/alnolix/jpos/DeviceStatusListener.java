package com.alnolix.jpos;

import java.util.EventListener;

/**
 * Told by a connection (DeviceStream, EthernetConnect) when the device is attached or lost.
 */
public interface DeviceStatusListener extends EventListener {

	public void deviceStatusChanged(DeviceStatusEvent e);
}
