package com.alnolix.jpos;

/**
 * Constants of the message handlers. MessageHandler_Base reads its constants from UIAConst,
 * JposConst and JposDeviceServiceConst, so none are declared here.
 */
public interface MessageHandlerConst {
}
