/*
 * Declares what callers use to talk to a device: send a message and get the reply, set the reply
 * timeout and ack-only mode, allow port surrender, close, and register a status listener.
 */
package com.alnolix.comm;

import com.alnolix.jpos.DeviceStatusListener;

/**
 * Descriptive Name: Interface for communication with the device.
 */
public interface DeviceStreamIfc{
	
	public byte[] sendMsg(Object oParms, byte[] byMessage, int nMessageLen)throws CommException;
	public void setSurrender(boolean bCanSurrender);
	public void setTimeOut(int nTimeout);
	public int	getTimeOut();
	public void closeConnection(boolean bClosePort)throws CommException;
	/**
	 * DeviceStream returns null here without waiting; replies come from sendMsg.
	 */
	public byte[] waitOnMsg(int nTimeOut) throws CommException, Exception;
	public void setAck(boolean bAckOnly);
	public boolean getAck();
	public void addDeviceStatusListener(DeviceStatusListener deviceStatusListener);
}
