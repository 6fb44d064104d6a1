package com.alnolix.jpos.services;

/*
 * This interface is implemented by services that communicate with an
 * Ingenico terminal through the MessageHandler, so the MessageHandler can
 * report status changes back to them.
 */
public interface MessageHandlerClient {
	
	/**
     * Update the device status.
	 */
	public void deviceStatusChanged(int newstate);
}
