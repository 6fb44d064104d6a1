/*
 * Keeps one shared table of EthernetConnect objects, keyed by a string made from the address, the
 * port, "@" and the client's identity hash code. getEthernetConnect reuses a live entry, or closes
 * and replaces a missing or lost one through removeEthernetConnect. The key-based
 * removeEthernetConnect closes by the full key; the object-based one drops an entry by value.
 */
package com.alnolix.comm;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import jpos.JposException;

import org.apache.log4j.Logger;

/**
 * This class is manager of open ethernet connections.
 */
public final class NetManager
{
	private static Hashtable etherConnect = null;

	static
	{
		if(etherConnect == null)
		{
			etherConnect = new Hashtable();
		}
	}

	public static java.lang.Object addEthernetConnect(java.lang.Object key, EthernetConnect value)
	{
		return etherConnect.put(key,value);
	}

	/**
	 * Each client has its own connection, kept under the address, the port and the client. A
	 * connection found lost is closed and made again. A connection that cannot be made throws.
	 */
	public static synchronized java.lang.Object getEthernetConnect(String ipAddress, int Port, Object client) throws JposException
	{
		EthernetConnect temp = null;
		StringBuffer newIP = new StringBuffer();
		newIP.append(ipAddress);
		newIP.append(Port);
		newIP.append('@').append(System.identityHashCode(client));
		String key = newIP.toString();

		temp = (EthernetConnect)etherConnect.get(key);		
		if(temp == null || !temp.isEConnected())
		{
			// Removing first closes a stale connection, and drops it even if the new one fails to
			// open.
			removeEthernetConnect(ipAddress, Port, client, true, Logger.getLogger(NetManager.class));
			temp = new EthernetConnect(ipAddress,Port);
			NetManager.addEthernetConnect(key,temp);
		}
		return temp;
	}

	/**
	 * Drops the client's connection, closing it when bClose is true. Returns true if there was one.
	 */
	public static synchronized boolean removeEthernetConnect(String ipAddress, int Port, Object client, boolean bClose, Logger logger)
	{
		// This key must be built exactly as getEthernetConnect builds it.
		EthernetConnect temp = (EthernetConnect)etherConnect.remove(ipAddress + Port + "@" + System.identityHashCode(client));
		if (temp != null && bClose)
		{
			try
			{
				temp.close();
			}
			catch(Exception e)
			{
				// A failed close is only logged; the entry is still gone and true is returned.
				logger.warn("Could not close Ethernet connection", e);
			}
		}
		return temp != null;
	}

	public static boolean removeEthernetConnect(java.lang.Object key1,java.lang.String key2, int Port)
	{
		StringBuffer newIP = new StringBuffer();
		newIP.append(key2);
		newIP.append(Port);
		key2 = newIP.toString();
		boolean ret = false;
		// First tries the bare address-plus-port key, which has no client suffix.
		if ((etherConnect.containsValue(key1)) && (key1.equals(etherConnect.get(key2))))
		{
			etherConnect.remove(key2);
			ret = true;
		}
		else if (etherConnect.containsValue(key1))
		{
			// Iterating a Hashtable view needs the table's own lock.
			synchronized (etherConnect)
			{
				for (Iterator it = etherConnect.entrySet().iterator(); it.hasNext() && !ret;)
				{
					Map.Entry entry = (Map.Entry)it.next();
					if (key1.equals(entry.getValue()) && String.valueOf(entry.getKey()).startsWith(key2 + "@"))
					{
						it.remove();
						ret = true;
					}
				}
			}
		}

		return ret;
	}

	public static boolean matchConnect(java.lang.Object key1,EthernetConnect key2)
	{
		// A key with no entry makes get return null, so this call throws NullPointerException.
		return etherConnect.get(key1).equals(key2);
	}

	public static boolean isEthernetConnectEmpty()
	{
		return etherConnect.isEmpty();
	}

	public static Enumeration enumEthernetConnectElements()
	{
		return etherConnect.elements();
	}

	public static Enumeration enumEthernetConnectKeys()
	{
		return etherConnect.keys();
	}

	public static java.util.Set getEthernetConnectEntrySet()
	{
		return etherConnect.entrySet();
	}
}
