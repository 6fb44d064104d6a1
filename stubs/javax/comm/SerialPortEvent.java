/*
 * Small replacement for the javax.comm API, which no registry serves. It hands the work on to
 * jSerialComm (com.fazecast:jSerialComm) and holds only the members this program calls.
 */
package javax.comm;

import java.util.EventObject;

/**
 * One event of a serial port, with the line's value before and after it.
 */
public class SerialPortEvent extends EventObject {

	public static final int DATA_AVAILABLE = 1;
	public static final int OUTPUT_BUFFER_EMPTY = 2;
	public static final int CTS = 3;
	public static final int DSR = 4;
	public static final int RI = 5;
	public static final int CD = 6;
	public static final int OE = 7;
	public static final int PE = 8;
	public static final int FE = 9;
	public static final int BI = 10;

	private final int m_nEventType;
	private final boolean m_bOldValue;
	private final boolean m_bNewValue;

	public SerialPortEvent(SerialPort source, int nEventType, boolean bOldValue, boolean bNewValue) {
		super(source);
		m_nEventType = nEventType;
		m_bOldValue = bOldValue;
		m_bNewValue = bNewValue;
	}

	public int getEventType() {
		return m_nEventType;
	}

	public boolean getOldValue() {
		return m_bOldValue;
	}

	public boolean getNewValue() {
		return m_bNewValue;
	}

	public String toString() {
		return "SerialPortEvent type " + m_nEventType + " old " + m_bOldValue + " new " + m_bNewValue;
	}
}
