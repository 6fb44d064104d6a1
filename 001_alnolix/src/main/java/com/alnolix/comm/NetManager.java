package com.alnolix.comm;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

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

	public static java.lang.Object getEthernetConnect(String ipAddress, int Port)
	{
		EthernetConnect temp = null;
		StringBuffer newIP = new StringBuffer();
		newIP.append(ipAddress);
		newIP.append(Port);
		String key = newIP.toString();

		temp = (EthernetConnect)etherConnect.get(key);		
		if(temp == null)
		{
			try
			{
				temp = new EthernetConnect(ipAddress,Port);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			NetManager.addEthernetConnect(key,temp);
		}
		return temp;
	}

	/**
	 * Removes an entry only when key1 is the connection stored under the key built from key2 and
	 * Port, as in getEthernetConnect. Returns true only in that case.
	 */
	public static boolean removeEthernetConnect(java.lang.Object key1,java.lang.String key2, int Port)
	{
		StringBuffer newIP = new StringBuffer();
		newIP.append(key2);
		newIP.append(Port);
		key2 = newIP.toString();
		boolean ret = false;
		if ((etherConnect.containsValue(key1)) && (key1.equals(etherConnect.get(key2))))
		{
			etherConnect.remove(key2);
			ret = true;
		}

		return ret;
	}

	public static boolean matchConnect(java.lang.Object key1,EthernetConnect key2)
	{
		// key1 must be stored; otherwise get returns null and this throws NullPointerException.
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
