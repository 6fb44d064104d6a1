/*
 * Small replacement for the javax.comm API, which no registry serves. It hands the work on to
 * jSerialComm (com.fazecast:jSerialComm) and holds only the members this program calls.
 */
package javax.comm;

import java.util.EventListener;

/**
 * Receives the events of an open serial port, on the port's event thread.
 */
public interface SerialPortEventListener extends EventListener {

	public void serialEvent(SerialPortEvent ev);
}
