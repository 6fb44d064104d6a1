/*
 * Small replacement for the javax.comm API, which no registry serves. It hands the work on to
 * jSerialComm (com.fazecast:jSerialComm) and holds only the members this program calls.
 */
package javax.comm;

import java.io.File;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Names a serial port and hands out its ownership. The ports are those jSerialComm lists, plus any
 * path that exists as a file (a pseudo-terminal made by socat, say): such a path is listed once it
 * has been looked up by name, or when it is named in the system property javax.comm.ports
 * (several paths are joined with the path separator, e.g. -Djavax.comm.ports=/tmp/ttyV0).
 * Ownership is kept within this program only.
 */
public class CommPortIdentifier {

	public static final int PORT_SERIAL = 1;

	private static final Map<String, CommPortIdentifier> s_Identifiers = new LinkedHashMap<String, CommPortIdentifier>();

	private final String m_sName;
	private String m_sOwner;
	private final Vector<CommPortOwnershipListener> m_Listeners = new Vector<CommPortOwnershipListener>();

	private CommPortIdentifier(String sName) {
		m_sName = sName;
	}

	private static CommPortIdentifier identifier(String sName) {
		CommPortIdentifier id = s_Identifiers.get(sName);
		if (id == null) {
			id = new CommPortIdentifier(sName);
			s_Identifiers.put(sName, id);
		}
		return id;
	}

	/**
	 * jSerialComm's ports by their path (/dev/ttyS0) or, where there is no path, their system name
	 * (COM1).
	 */
	private static Map<String, CommPortIdentifier> listed() {
		Map<String, CommPortIdentifier> ports = new LinkedHashMap<String, CommPortIdentifier>();
		for (com.fazecast.jSerialComm.SerialPort port : com.fazecast.jSerialComm.SerialPort.getCommPorts()) {
			String sName = port.getSystemPortPath().startsWith("/") ? port.getSystemPortPath() : port.getSystemPortName();
			ports.put(sName, identifier(sName));
		}
		return ports;
	}

	public static synchronized Enumeration getPortIdentifiers() {
		Map<String, CommPortIdentifier> ports = listed();
		for (String sName : System.getProperty("javax.comm.ports", "").split(File.pathSeparator)) {
			if (sName.length() > 0 && new File(sName).exists()) {
				ports.put(sName, identifier(sName));
			}
		}
		for (String sName : s_Identifiers.keySet()) {
			if (!ports.containsKey(sName) && new File(sName).exists()) {
				ports.put(sName, identifier(sName));
			}
		}
		return Collections.enumeration(ports.values());
	}

	public static synchronized CommPortIdentifier getPortIdentifier(String sName) throws NoSuchPortException {
		if (sName != null && (new File(sName).exists() || listed().containsKey(sName))) {
			return identifier(sName);
		}
		throw new NoSuchPortException("No such port: " + sName);
	}

	public String getName() {
		return m_sName;
	}

	public int getPortType() {
		return PORT_SERIAL;
	}

	public synchronized String getCurrentOwner() {
		return m_sOwner;
	}

	/**
	 * Opens the port for sAppName. If another owner in this program holds it, that owner's listeners
	 * are asked to give it up, and the call waits up to nTimeout ms for it.
	 */
	public synchronized SerialPort open(String sAppName, int nTimeout) throws PortInUseException {
		if (m_sOwner != null) {
			fire(CommPortOwnershipListener.PORT_OWNERSHIP_REQUESTED);
			long lEnd = System.currentTimeMillis() + nTimeout;
			for (long lLeft = nTimeout; m_sOwner != null && lLeft > 0; lLeft = lEnd - System.currentTimeMillis()) {
				try {
					wait(lLeft);
				} catch (InterruptedException e) {
					break;
				}
			}
			if (m_sOwner != null) {
				throw new PortInUseException(m_sName + " is owned by " + m_sOwner);
			}
		}
		com.fazecast.jSerialComm.SerialPort port;
		try {
			port = com.fazecast.jSerialComm.SerialPort.getCommPort(m_sName);
		} catch (RuntimeException e) {
			throw new PortInUseException("Could not open " + m_sName + ": " + e.getMessage());
		}
		if (!port.openPort()) {
			throw new PortInUseException("Could not open " + m_sName + ", error " + port.getLastErrorCode());
		}
		m_sOwner = sAppName;
		fire(CommPortOwnershipListener.PORT_OWNED);
		return new SerialPort(this, port);
	}

	/**
	 * Called by SerialPort.close.
	 */
	synchronized void release() {
		if (m_sOwner != null) {
			m_sOwner = null;
			notifyAll();
			fire(CommPortOwnershipListener.PORT_UNOWNED);
		}
	}

	private void fire(int nType) {
		for (CommPortOwnershipListener listener : new Vector<CommPortOwnershipListener>(m_Listeners)) {
			listener.ownershipChange(nType);
		}
	}

	public void addPortOwnershipListener(CommPortOwnershipListener listener) {
		if (!m_Listeners.contains(listener)) {
			m_Listeners.add(listener);
		}
	}

	public void removePortOwnershipListener(CommPortOwnershipListener listener) {
		m_Listeners.remove(listener);
	}
}
