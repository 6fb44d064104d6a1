package com.alnolix.jpos;

import jpos.JposConst;

/**
 * Status values carried by device status changes.
 */
public interface DeviceStatusEventConst {

	public static final int JPOS_SUE_POWER_ONLINE = JposConst.JPOS_SUE_POWER_ONLINE;
	public static final int JPOS_SUE_POWER_OFFLINE = JposConst.JPOS_SUE_POWER_OFFLINE;
}
