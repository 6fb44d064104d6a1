package com.alnolix.comm;

import com.alnolix.jpos.DeviceStatusListener;
import com.alnolix.jpos.services.MessageHandlerClient;

public interface DeviceStreamIfc {

	/**
	 * Serial port read and write.
	 * 
	 * 
	 * @param baData
	 *            - The message to be written to the serial port.
	 * @return byte[] The data received from the serial port.
	 */
	public byte[] sendMsg(Object parms, byte[] baData, int nLen) throws CommException;

	/**
	 * Caller sets this to specify if COM port can be surrended when another
	 * application wants it.
	 * 
	 * @param bValue
	 *            - The Surrender values.
	 */
	public void setSurrender(boolean bValue);

	public void setTimeOut(int nValue);

	public int getTimeOut();

	/**
	 * Closes only when the argument is true.
	 */
	public void closeConnection(boolean b) throws CommException;

	/**
	 * Wait on the serial port event notifier.
	 * 
	 * 
	 * @param nCaller
	 * @return byte[] - The data from the serial port.
	 */
	public byte[] waitOnMsg(int nCaller) throws CommException, Exception;

	public void setAck(boolean bValue);

	public boolean getAck();

	public void addDeviceStatusListener(DeviceStatusListener ls);

	public void setClient(MessageHandlerClient m);

	public MessageHandlerClient getClient();
}
