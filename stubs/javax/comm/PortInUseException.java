/*
 * Small replacement for the javax.comm API, which no registry serves. It hands the work on to
 * jSerialComm (com.fazecast:jSerialComm) and holds only the members this program calls.
 */
package javax.comm;

/**
 * Thrown when a port is owned by someone else, or the system will not open it.
 */
public class PortInUseException extends Exception {

	public PortInUseException(String sMessage) {
		super(sMessage);
	}
}
