/*
 * Small replacement for the javax.comm API, which no registry serves. It hands the work on to
 * jSerialComm (com.fazecast:jSerialComm) and holds only the members this program calls.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

import com.fazecast.jSerialComm.SerialPortDataListener;

/**
 * An open serial port. Reads block until a byte comes, or, once enableReceiveTimeout is set, for
 * at most that time: read() then returns -1. Events come on jSerialComm's event thread.
 */
public class SerialPort {

	/** javax.comm stop bits 1, 2 and 3 (1.5) against jSerialComm's 1, 3 and 2; the map is its own inverse. */
	private static final int[] STOP_BITS = { 0, 1, 3, 2 };

	private final CommPortIdentifier m_Identifier;
	private final com.fazecast.jSerialComm.SerialPort m_Port;
	private SerialPortEventListener m_Listener;
	private volatile boolean m_bNotifyData;
	private volatile boolean m_bNotifyCarrier;
	private volatile boolean m_bNotifyBreak;
	private boolean m_bCarrier;
	private int m_nFlowControl;

	SerialPort(CommPortIdentifier identifier, com.fazecast.jSerialComm.SerialPort port) {
		m_Identifier = identifier;
		m_Port = port;
		m_Port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING
				| com.fazecast.jSerialComm.SerialPort.TIMEOUT_WRITE_BLOCKING, 0, 0);
	}

	public InputStream getInputStream() throws IOException {
		return new InputStream() {
			public int read() throws IOException {
				byte[] b = new byte[1];
				return read(b, 0, 1) > 0 ? (b[0] & 0xFF) : -1;
			}

			/** Returns 0 when the receive timeout passes without data. */
			public int read(byte[] b, int nOff, int nLen) throws IOException {
				if (nLen == 0) {
					return 0;
				}
				int n = m_Port.readBytes(b, nLen, nOff);
				if (n < 0) {
					throw new IOException("Could not read from " + m_Identifier.getName());
				}
				return n;
			}

			public int available() throws IOException {
				int n = m_Port.bytesAvailable();
				if (n < 0) {
					throw new IOException("Could not read from " + m_Identifier.getName());
				}
				return n;
			}
		};
	}

	public OutputStream getOutputStream() throws IOException {
		return new OutputStream() {
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			public void write(byte[] b, int nOff, int nLen) throws IOException {
				while (nLen > 0) {
					int n = m_Port.writeBytes(b, nLen, nOff);
					if (n <= 0) {
						throw new IOException("Could not write to " + m_Identifier.getName());
					}
					nOff += n;
					nLen -= n;
				}
			}
		};
	}

	public void setSerialPortParams(int nBaudRate, int nDataBits, int nStopBits, int nParity) throws UnsupportedCommOperationException {
		if (nDataBits < 5 || nDataBits > 8 || nStopBits < 1 || nStopBits > 3 || nParity < 0 || nParity > 4
				|| !m_Port.setComPortParameters(nBaudRate, nDataBits, STOP_BITS[nStopBits], nParity)) {
			throw new UnsupportedCommOperationException("Unsupported serial parameters " + nBaudRate + "," + nDataBits + ","
					+ nStopBits + "," + nParity);
		}
	}

	public int getBaudRate() {
		return m_Port.getBaudRate();
	}

	public int getDataBits() {
		return m_Port.getNumDataBits();
	}

	public int getStopBits() {
		return STOP_BITS[m_Port.getNumStopBits()];
	}

	public int getParity() {
		return m_Port.getParity();
	}

	/**
	 * nMode holds javax.comm's bits: 1 RTS/CTS in, 2 RTS/CTS out, 4 XON/XOFF in, 8 XON/XOFF out.
	 */
	public void setFlowControlMode(int nMode) throws UnsupportedCommOperationException {
		int nFlow = ((nMode & 1) != 0 ? com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_RTS_ENABLED : 0)
				| ((nMode & 2) != 0 ? com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_CTS_ENABLED : 0)
				| ((nMode & 4) != 0 ? com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED : 0)
				| ((nMode & 8) != 0 ? com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED : 0);
		if (!m_Port.setFlowControl(nFlow)) {
			throw new UnsupportedCommOperationException("Unsupported flow control " + nMode);
		}
		m_nFlowControl = nMode;
	}

	public int getFlowControlMode() {
		return m_nFlowControl;
	}

	public void enableReceiveTimeout(int nMillis) throws UnsupportedCommOperationException {
		if (!m_Port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING
				| com.fazecast.jSerialComm.SerialPort.TIMEOUT_WRITE_BLOCKING, nMillis, 0)) {
			throw new UnsupportedCommOperationException("Could not set the receive timeout");
		}
	}

	public void sendBreak(int nMillis) {
		m_Port.setBreak();
		try {
			Thread.sleep(nMillis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		m_Port.clearBreak();
	}

	public void notifyOnDataAvailable(boolean bEnable) {
		m_bNotifyData = bEnable;
	}

	public void notifyOnCarrierDetect(boolean bEnable) {
		m_bNotifyCarrier = bEnable;
	}

	public void notifyOnBreakInterrupt(boolean bEnable) {
		m_bNotifyBreak = bEnable;
	}

	/**
	 * Only one listener is allowed. It gets DATA_AVAILABLE, CD (carrier detect, with the old and new
	 * level) and BI, each only while its notifyOn... switch is on.
	 */
	public synchronized void addEventListener(SerialPortEventListener listener) throws TooManyListenersException {
		if (m_Listener != null) {
			throw new TooManyListenersException();
		}
		m_Listener = listener;
		m_bCarrier = m_Port.getDCD();
		m_Port.addDataListener(new SerialPortDataListener() {
			public int getListeningEvents() {
				return com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DATA_AVAILABLE
						| com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_CARRIER_DETECT
						| com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_BREAK_INTERRUPT;
			}

			public void serialEvent(com.fazecast.jSerialComm.SerialPortEvent event) {
				dispatch(event.getEventType());
			}
		});
	}

	private void dispatch(int nEvents) {
		SerialPortEventListener listener = m_Listener;
		if (listener == null) {
			return;
		}
		if ((nEvents & com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_CARRIER_DETECT) != 0 && m_bNotifyCarrier) {
			boolean bOld = m_bCarrier;
			m_bCarrier = m_Port.getDCD();
			if (bOld != m_bCarrier) {
				listener.serialEvent(new SerialPortEvent(this, SerialPortEvent.CD, bOld, m_bCarrier));
			}
		}
		if ((nEvents & com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_BREAK_INTERRUPT) != 0 && m_bNotifyBreak) {
			listener.serialEvent(new SerialPortEvent(this, SerialPortEvent.BI, false, true));
		}
		if ((nEvents & com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DATA_AVAILABLE) != 0 && m_bNotifyData) {
			listener.serialEvent(new SerialPortEvent(this, SerialPortEvent.DATA_AVAILABLE, false, true));
		}
	}

	public synchronized void close() {
		if (m_Port.isOpen()) {
			m_Listener = null;
			m_Port.removeDataListener();
			m_Port.closePort();
			m_Identifier.release();
		}
	}
}
