package com.alnolix.jpos;

/**
 * This interface contains the Constants used for implementing the JposDeviceService
 * interface. All classes and interfaces that are involved in the implementation
 * should cache these constants into their own interface because they could be
 * useful often in the code
 */
public interface JposDeviceServiceConst
{
    /**
     * File name of the amount verification form, with the extension kept as part of the name.
     */
    public static final String FORM_AMT_VERIFY="amt_ver.icg";
    /**
     * Encryption type names held as plain strings. Their exact text, including case and the slash
     * in "M/S", is the value.
     */
    public static final String SVC_ENCRYPTTYPE_DUKPT="DUKPT";
	public static final String SVC_ENCRYPTTYPE_MS="M/S";
	public static final String SVC_ENCRYPTTYPE_OFFLINEPIN="EMVPIN";
	
	/**
	 * Some model codes here are written in decimal and others in hex, yet all equal the model
	 * number. 1000 equals ING_DEVICE_ET1K (0x03E8), and I6770 = 6770 equals ING_DEVICE_I6770
	 * (0x1A72). Likewise I6580 is 0x19B4 = 6580. Either form compares equal.
	 */
	public static final int ET1K = 1000;
    /**
    * Ingenico i6770
    */
    public static final int I6770 = 6770;

    /**
     * Ingenico i6580
     */
    public static final int I6580=0x19B4;

    /**
    * Ingenico i6550
    */
    public static final int I6550=0x1996;

    /**
     * Ingenico i6510
     */
    public static final int I6510=0x196E;

    /**
     * Ingenico i3070, i6790 and i6780
     */
    public static final int I3070=0x0BFE,I6790=0x1A86,I6780=0x1A7C;

    /**
    * Default implementation that handles only DataEvents for userInput and file
    * output events
    */
    public static final int SVC_IMPL_DATAEVENT = 1;
    /**
    * Implementation that handles DirectIOEvents
    */
    public static final int SVC_IMPL_DIOEVENT = 2;
    /**
     * This implementation returns event when any error occurs
     */
    public static final int SVC_IMPL_ERROREVENT = 3;
    /**
    * Implementation that handles status update events
    */
    public static final int SVC_IMPL_SUEVENT = 4;
    
    /**
     * Default implementation
     */
    public static final int SVC_IMPL_DEFAULT = 0;
    /**
     * Default implementation for the ET1K device
     */
    public static final int SVC_IMPL_ET1K_DEF = 4;
    /**
    * Default implementation for the ET1K device in IBM 4690 sub system
    */
    public static final int SVC_IMPL_ET1K_IBM4690 = 1;
    /**
    * Default implementation for IBM device used with IBM Linux
    */
    public static final int SVC_IMPL_ET1K_IBMLIN = 2;
    /**
    * Default implementation for all Ingenico iPP device
    */
    public static final int SVC_IMPL_I6K_DEF = 3;

    /*
    Generic Error Response messages
    */
    /**
     * Generic response message when device is not opened
     */
    public static final String SVC_JEMSG_CLOSED = "Device is not opened";
    /**
     * Generic response message when device is not claimed
     */
    public static final String SVC_JEMSG_RELEASED = "Device is not claimed";
    /**
     * Generic response message when device is not enabled
     */
    public static final String SVC_JEMSG_DISABLED = "Device is not enabled";
    /**
     * Generic response message when device is enabled
     */
    public static final String SVC_JEMSG_ENABLED = "Device is still enabled";
    /**
     * Generic response message when device is claimed
     */
    public static final String SVC_JEMSG_CLAIMED = "Device is still claimed";
    /**
     * Generic response message when device is busy
     */
    public static final String SVC_JEMSG_BUSY = "Device is busy";
    /**
     * Generic response message when feature is not supported
     */
    public static final String SVC_JEMSG_NOSUP = "Feature not supported";
    /**
     * Generic response message when CRC check failed
     */
    public static final String SVC_JEMSG_CRC_INVALID = "CRC check failed";

    /**
     * Error Response message for loading .ICK file
     *
     */
    public static final String SVC_JEMSG_ICK_DISPLAY = "Could not display data entry .ICK form";

    /**
     * Error Response message keypad
     *
     */
    public static final String SVC_JEMSG_KEYPAD_DISPLAY = "Could not display numeric keypad";

    /**
     * The SVC_JEMSG texts repeat the ING_JEMSG texts in IngenicoConst word for word. Editing one
     * side leaves the pair out of step.
     */
    public static final String SVC_JEMSG_DEL_IMG = "Could not delete image file";

    /**
     * Error message when a file cannot be loaded.
     */
    public static final String SVC_JEMSG_LOAD_FILE = "Could not load file";

    /**
     * Error message when closing an I/O stream fails.
     */
    public static final String SVC_JEMSG_CLOSE_IO = "Could not close io stream";

    /**
     * Error message when the image file to use is not found.
     */
    public static final String SVC_JEMSG_IMGFILE_NOEXIST = "Image file does not exist";
    /*
    Generic byte constants
    */
    /**
     * Binary terminator used when writing out string data to the ET1K device
     */
    public static final byte SVC_NULL = (byte) 0x0;

    /**
     * Code used for the idle state
     */
    public static final int SVC_COMM_IDLE = 0x10;

    /**
     * Code used when a form with touch screen responses is displayed
     */
    public static final int SVC_COMM_POLL_DATA = 0x04;
    /**
     * This is used to send a keyed input request to the terminal
     */
    public static final int SVC_COMM_GET_KEYED_INPUT = 0x05;
    /**
            * This is used to send a functional Keyed input request to the terminal
            */
    public static final int SVC_COMM_GET_FUNCKEY_INPUT = 0x37;
    
}
