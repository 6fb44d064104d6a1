/*
 * Small replacement for the javax.comm API, which no registry serves. It hands the work on to
 * jSerialComm (com.fazecast:jSerialComm) and holds only the members this program calls.
 */
package javax.comm;

import java.util.EventListener;

/**
 * Told when a port is opened, closed, or asked for by another owner in this program.
 */
public interface CommPortOwnershipListener extends EventListener {

	public static final int PORT_OWNED = 1;
	public static final int PORT_UNOWNED = 2;
	public static final int PORT_OWNERSHIP_REQUESTED = 3;

	public void ownershipChange(int nType);
}
