package com.alnolix.api.jpos.config;

/**
 * JposEntry properties of a device on Ethernet (deviceBus=Ethernet), as MessageHandler_Base reads
 * them. Together they name one connection.
 */
public interface EthernetConst {

	public static final String[] ETHERNET_PROPS = { "ipaddress", "port" };
}
