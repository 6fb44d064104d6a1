package com.alnolix.jpos;

import com.alnolix.comm.CommParameters;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Registry of the RS232 connections. MessageHandler_Base stores each client's serial parameters
 * and one stream per port name, so handlers on the same port share that stream. A stream looks up
 * the parameters of the client it sends for.
 */
public final class CommManager {

	private static Map<Object, CommParameters> s_Parms = Collections.synchronizedMap(new HashMap<Object, CommParameters>());
	// A HID device may have no port name; its stream is then kept under null.
	private static Map<String, Object> s_Connects = Collections.synchronizedMap(new HashMap<String, Object>());

	private CommManager() {
	}

	public static void addRS232Parms(Object oClient, CommParameters parms) {
		s_Parms.put(oClient, parms);
	}

	/**
	 * Returns the parameters stored for the client, or null.
	 */
	public static Object getRS232Parms(Object oClient) {
		return s_Parms.get(oClient);
	}

	/**
	 * True when the client's parameters give the same port and line settings as current, so an
	 * open port can stay as it is.
	 */
	public static boolean matchParms(Object oClient, CommParameters current) {
		CommParameters parms = s_Parms.get(oClient);
		return parms != null && Objects.equals(parms.getPortName(), current.getPortName()) && parms.getBaudRate() == current.getBaudRate()
				&& parms.getDatabits() == current.getDatabits() && parms.getStopbits() == current.getStopbits()
				&& parms.getParity() == current.getParity();
	}

	public static void addRS232Connect(String sPortName, Object connect) {
		s_Connects.put(sPortName, connect);
	}

	public static Object getRS232Connect(String sPortName) {
		return s_Connects.get(sPortName);
	}

	public static boolean isRS232ConnectEmpty() {
		return s_Connects.isEmpty();
	}
}
