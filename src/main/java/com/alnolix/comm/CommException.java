package com.alnolix.comm;

/**
 * Failure of a device connection. The message is what callers test: MessageHandler_Base maps
 * "Could not receive message from device" and "Could not write message to port" to
 * JPOS_E_OFFLINE and "Timeout On Read Data" to JPOS_E_TIMEOUT.
 */
public class CommException extends Exception {

	public CommException(String sMessage) {
		super(sMessage);
	}

	public CommException(String sMessage, Throwable cause) {
		super(sMessage, cause);
	}
}
