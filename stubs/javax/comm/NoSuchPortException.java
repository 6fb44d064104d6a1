/*
 * Small replacement for the javax.comm API, which no registry serves. It hands the work on to
 * jSerialComm (com.fazecast:jSerialComm) and holds only the members this program calls.
 */
package javax.comm;

/**
 * Thrown when no serial port has the name asked for.
 */
public class NoSuchPortException extends Exception {

	public NoSuchPortException(String sMessage) {
		super(sMessage);
	}
}
