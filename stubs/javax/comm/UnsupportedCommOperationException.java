/*
 * Small replacement for the javax.comm API, which no registry serves. It hands the work on to
 * jSerialComm (com.fazecast:jSerialComm) and holds only the members this program calls.
 */
package javax.comm;

/**
 * Thrown when the port refuses a setting.
 */
public class UnsupportedCommOperationException extends Exception {

	public UnsupportedCommOperationException(String sMessage) {
		super(sMessage);
	}
}
