/*
 * Queries the javax.comm port registry for serial ports: toString builds a prompt listing every
 * serial port name, and isPortAvailable checks whether a given name is one of them.
 */
package com.alnolix.eft;

import java.util.Enumeration;

import javax.comm.CommPortIdentifier;

import org.apache.log4j.Logger;

/**
 * Get serial port names at run time
 */
public class SystemPorts
{
	private static Logger logger = Logger.getLogger(SystemPorts.class);
	
	public SystemPorts()
	{
	}

	public String toString()
	{
		Enumeration e;
		CommPortIdentifier portid;
		StringBuffer sb = new StringBuffer();
		sb.append("\n************************************************\n");
		sb.append("******   Enter a valid port name.           ****\n");
		sb.append("******Serial ports available on this system:****\n");

		e = CommPortIdentifier.getPortIdentifiers();
		while(e.hasMoreElements())
		{
			portid = (CommPortIdentifier) e.nextElement();
			// Type 1 is CommPortIdentifier.PORT_SERIAL, so parallel and other port types are left
			// out of the list.
			if (portid.getPortType() == 1) // serial port
			{
				sb.append(portid.getName());
				sb.append(' ');
			}
		}
		sb.append("\n***********************************************\n");

		return sb.toString();
	}

	public static boolean isPortAvailable(String portName)
	{
		try
		{
			boolean available;
			Enumeration e;
			CommPortIdentifier portid;

			available = false;
			e = CommPortIdentifier.getPortIdentifiers();
			while( e.hasMoreElements() )
			{
				portid = (CommPortIdentifier) e.nextElement();
				// The name must match exactly and is case-sensitive; the loop stops at the first
				// match.
				if (portid.getPortType() == 1 && 
					portName.equals( portid.getName()))
				{
						available = true;
						break;
				}
			}

			return(available);
		
		}catch(Exception e){
			
			// Any exception during the lookup, such as one from a null portName, is logged and the
			// method then reports false.
			logger.fatal("Could not check if port is available in this system",e);
		}
		
		return false;
	}
}
