package com.alnolix.api.jpos.config;

/**
 * JposEntry properties of a device on USB HID (deviceBus=HID), as USBHIDManager reads them.
 * Together they name one device.
 */
public interface HIDConst {

	public static final String[] HID_PROPS = { "vendorId", "productId", "serialNum" };
}
