package com.alnolix.jpos;

/**
 * This interface contains all the constants used by the Ingenico JavaPOS
 * implementation. These constants are used across all the classes of the
 * Ingenico implementation, which is why they are collected here
 */
public interface IngenicoConst {
	 /**
     * Ingenico i6770
     */
    public static final int ING_DEVICE_I6770=0x1A72;
    /**
    * Ingenico i6550
    */
    public static final int ING_DEVICE_I6550=0x1996;
    /**
     * Ingenico i6580
     */
    public static final int ING_DEVICE_I6580=0x19B4;
    /**
     * Ingenico i6780
     */
    public static final int ING_DEVICE_I6780=0x1A7C;
    /**
     * Ingenico i6510
     */
    public static final int ING_DEVICE_I6510=0x196E;
    /**
     * Ingenico i3070
     */
    public static final int ING_DEVICE_I3070=0x0BFE;
    /**
    * Ingenico Ethernet Terminal
    */
    public static final int ING_DEVICE_ET1K=0x03E8;
    /**
    * I/O element number for the Electronic Journal
    */
    public static final int ING_JPOS_EL_IO=10;
    /**
    * Polling interval for the presence of electronic journal in milliseconds
    */
    public static final int JPOS_POLL_RATE=750;
    
    /**
     * Poll interval for the magnetic stripe reader. It holds the same 750 as JPOS_POLL_RATE but is
     * a separate constant, so either rate can change without the other.
     */
    public static final int MSR_POLL_RATE=750;
    /**
     * JavaPOS implementation version
     */
    public static final int JPOS_IMPL_VER = 1007306;
    /**
     * Default implementation for the ET1K device. This is all based on Ingenico
     * device
     */
    public static final int ING_IMPL_ET1K_DEF = 0;
    /**
     * Default implementation for the ET1K device in IBM 4690 sub system
     */
    public static final int ING_IMPL_ET1K_IBM4690 = 1;
    /**
     * Default implementation for IBM device used with IBM Linux
     */
    public static final int ING_IMPL_ET1K_IBMLIN = 2;
    /**
     * Default implementation for all Ingenico iPP device
     */
    public static final int ING_IMPL_I6K_DEF = 3;
    /**
     * Error message for failed message send/receive
     */
    public static final String ING_ERRORMSG_NORESP = "Could not receive message from device";
    /**
     * Error message for a failed write to the port. It pairs with ING_ERRORMSG_NORESP, which
     * covers the receive side.
     */
    public static final String ING_ERRORMSG_NOWRITE = "Could not write message to port";
	/**
     * Marker string used to flag that an acknowledge timeout is set
     */
    public static final String ING_MSGRESP_TIMEOUT = "timeOut2";
    /*
    Generic Error Response messages
    */
    /**
     * Generic response message when device is not opened
     */
    public static final String ING_JEMSG_CLOSED = "Device is not opened";
    /**
     * Generic response message when device is not claimed
     */
    public static final String ING_JEMSG_RELEASED = "Device is not claimed";
    /**
     * Generic response message when device is not enabled
     */
    public static final String ING_JEMSG_DISABLED = "Device is not enabled";
    /**
     * Generic response message when device is enabled
     */
    public static final String ING_JEMSG_ENABLED = "Device is still enabled";
    /**
     * Generic response message when device is claimed
     */
    public static final String ING_JEMSG_CLAIMED = "Device is still claimed";
    /**
     * Generic response message when device is busy
     */
    public static final String ING_JEMSG_BUSY = "Device is busy";
    /**
     * Generic response message when feature is not supported
     */
    public static final String ING_JEMSG_NOSUP = "Feature not supported";
    /**
     * Generic response message when CRC check failed
     */
    public static final String ING_JEMSG_CRC_INVALID = "CRC check failed";

    /**
     * Error Response message for loading .ICK file
     *
     */
    public static final String ING_JEMSG_ICK_DISPLAY = "Could not display data entry .ICK form";

    /**
     * Error Response message keypad
     *
     */
    public static final String ING_JEMSG_KEYPAD_DISPLAY = "Could not display numeric keypad";

    /**
     * Error message when an image file cannot be deleted. This text, like the other ING_JEMSG
     * strings, is repeated word for word by an SVC_JEMSG constant in JposDeviceServiceConst, so
     * editing one side leaves the two out of step.
     */
    public static final String ING_JEMSG_DEL_IMG = "Could not delete image file";

    /**
     * Error message when a file cannot be loaded.
     */
    public static final String ING_JEMSG_LOAD_FILE = "Could not load file";

    /**
     * Error message when closing an I/O stream fails.
     */
    public static final String ING_JEMSG_CLOSE_IO = "Could not close io stream";

    /**
     * Error message when the image file to use is not found.
     */
    public static final String ING_JEMSG_IMGFILE_NOEXIST = "Image file does not exist";
    /*
    Generic byte constants
    */
    /**
     * Binary terminator used when writing out string data to the ET1K device
     */
    public static final byte ING_NULL = (byte) 0x0;
    /*
    Special field delimiters for sending data to ET1K device
    */
    /**
    * Code used to send a reset message to the device
    */
    public static final int ING_SO_COMM_SEND_RESET = 0x00;
    /**
    * Code used to send a enable message to the device
    */
    public static final int ING_SO_COMM_SEND_ENABLE = 0x02;
    /**
    * Code used when a form with touch screen responses is displayed and
    * device is switched to poll mode.
    */
    public static final int ING_SO_COMM_POLL_DATA = 0x04;
    /**
    * Code used to send an abort message to the device
    */
    public static final int ING_SO_COMM_SEND_ABORT = 0x08;
    /**
    * Code used to send a poll message to the device
    */
    public static final int ING_SO_COMM_SEND_POLL_REQUEST = 0x01;
    /**
    * Code used to send the device to minimum power mode
    */
    public static final int ING_SO_COMM_IDLE = 0x10;
    /*
    The following constants are used to extract the 3rd and 4th byte in
    a block, they represent the action that is to be taken
    */
    /**
     * Code used to send a new block of data when there was an error in the
     * previous block
     */
    public static final int ING_SO_COMM_SEND_NEXT_DATA_BLOCK = 0x20;
    /**
     * Code used to send a signature request to get customer Signature
     */
    public static final int ING_SO_COMM_SEND_SIG_REQUEST = 0x40;
    /**
     * This is used to send other message requests
     */
    public static final int ING_SO_COMM_SEND_SCRIPT_REQUEST = 0x03;
    /**
     * This is used to request display of a survey form
     */
    public static final int ING_SO_COMM_SEND_SURVEY_REQUEST = 0x06;
    /**
     * This is used to send a keyed input request to the terminal
     */
    public static final int ING_SO_COMM_GET_KEYED_INPUT = 0x05;
    /**
            * This is used to send a functional Keyed input request to the terminal
            */
    public static final int ING_SO_COMM_GET_FUNCKEY_INPUT = 0x09;
    /**
     * This is used to send a signature data retrieval request
     */
    public final static byte[] ING_SO_TR_SIG_DATA =
    {
        0x05,
        0x04,
        0x02,
        0x03
    };
    /**
     * This is used to send a signature data bock retrieval request
     */
    public final static byte[] ING_SO_TR_NEXT_BLOCK =
    {
        0x05,
        0x04,
        0x05,
        0x04
    };
    /*
    Common terminal commands
    */
    /**
     * Clear the terminal display
     */
    public final static byte[] ING_SO_CLRSCRN =
    {
        0x05,
        0x04,
        0x31,
        0x30
    };
    /**
     * Retrieve the real signature data
     */
    public final static byte[] ING_SO_TR_REAL_DATA =
    {
        0x05,
        0x04,
        (byte) 0x88,
        (byte) 0x89
    };
    /**
     * Get the control box/ display form data
     */
    public final static byte[] ING_SO_TR_CTRL_BOX_DATA =
    {
        0x05,
        0x04,
        0x12,
        0x13
    };
    /**
     * Poll keyed input data
     */
    public final static byte[] ING_SO_POLL_KEYED_DATA =
    {
        0x05,
        0x04,
        0x16,
        0x17
    };
    /**
     * Send an abort message to the terminal
     */
    public final static byte[] ING_SO_ABORT =
    {
        0x05,
        0x04,
        0x0a,
        0x0b
    };
    /**
     * End block marker for binary data sent from the PC
     */
    public final static byte[] ING_SO_X11_END_BLOCK =
    {
        0x05,
        0x04,
        0x31,
        0x30
    };
    /**
     * This is used to abort a form
     */
    public final static byte[] ING_SO_ABORT_FORM =
    {
        0x05,
        0x04,
        0x0a,
        0x0b
    };

    /*
    Communication Connection types used with OPEN call
    */
    /**
    * Connect using RS232 communications protocol
    */
    public static final int ING_CONN_RS232 = 0;
    /**
    * Connect using Human Interface devices connection
    */
    public static final int ING_CONN_HID = 1;
    /**
     * Connect using Ethernet protocol
     */
    public static final int ING_CONN_ETHERNET = 2;

    /*
    Services
    */
    /**
    * Service key for logging level
    */
    public static final byte ING_CONFIG_LOG = 0x01;
    /**
    * Service key for Signature start time out
    */
    public static final byte ING_CONFIG_SIG_START_TO = 0x02;
    /**
    * Service key for Signature complete time out
    */
    public static final byte ING_CONFIG_SIG_COMPLETE_TO = 0x03;
    /**
     * Service key for text color
     */
    public static final byte ING_CONFIG_FOREGRND = 0x04;
    /**
     * Service key for background color
     */
    public static final byte ING_CONFIG_BACKGRND = 0x05;
    /**
     * Service key for default screen font
     */
    public static final byte ING_CONFIG_DEF_FONT = 0x06;
    /**
     * Service key for backlight time out
     */
    public static final byte ING_CONFIG_BACKLIGHT = (byte) 0xf9;
    /**
     * Service key for first keypress timeout
     */
    public static final byte ING_CONFIG_PIN_FIRSTKEY_TO = (byte) 0xfa;
    /**
     * Service key for inter-key input timeout
     */
    public static final byte ING_CONFIG_PIN_INTERKEY_TO = (byte) 0xf8;
    /**
     * Service key for maximum signature size, beyond this size the signature
     * is retrieved in blocks
     */
    public static final byte ING_CONFIG_MAX_SIG_SIZE = (byte) 0xfe;

    /*
    DirectIO commands
    */
    /**
    * Call to retrieve softids
    */
    public static final int ING_DIO_SOFTIDS = 0x08;
    /**
    * Call to retrieve device stats
    */
    public static final int ING_DIO_GETSTATS = 0x0d;
    /**
    * Call to retrieve terminal name
    */
    public static final int ING_DIO_TERMNAME = 0x0c;
    /**
    * Call to retrieve device configuration settings
    */
    public static final int ING_DIO_POLLSMC = 0x67;
    /**
     * Call to reboot device
     */
    public static final int ING_DIO_REBOOT = 0x09;
    /**
     * Call to abort current operation
     */
    public static final int ING_DIO_ABORT = 0X0a;
    /**
     * Call to clear screen
     */
    public static final int ING_DIO_CLRSCRN = 0X31;
    /**
     * Call to ping device
     */
    public static final int ING_DIO_PING = 0X71;
    /**
     * Call to delete logo image from the ET1K device
     */
    public static final int ING_DIO_DELTXT = 0X35;

    /** Response timeout in miliseconds */
    public static final int ING_RESP_TIMEOUT = 5000;
    /** Response timeout when downloading an image */
    public static final int ING_IMGDWLD_TIMEOUT = 300000;
    /**
    * Call to retrieve timeout settings
    */
    public static final int ING_DIO_CONFIG = 0x0b;
    /**
     * Sub Call to retrieve timeout settings
     */
    public static final byte ING_DIO_SETVAR = (byte) 0xa1;
    /**
    *Error code used to indicate an corruption during transmission from device to
    * PC. This is synthesized by the Ingenico layer when communication is not
    * restored after the CRC error is encountered during reception of a mesage
    * in the PC
    */
    public static final int ING_EDIO_BADLRC = 0xd6;

    /*
    Byte codes used in direct I/O calls to retrieve version of ET1K terminal
    software. The constant starts with X followed by the hex values in normal
    Intel order
    */
    /**
     * Code to retrieve the softids from the ET1K terminal
     */
    public final static byte[] ING_CMD_X08 =
    {
        0x05,
        0x04,
        0x8,
        0x9
    };
    /**
     * Code to retrieve the Name of the ET1K terminal
     */
    public final static byte[] ING_CMD_X0C =
    {
        0x05,
        0x04,
        0x0c,
        0x0d
    };
    /**
     * Code to retrieve stats of the ET1K terminal
     */
    public final static byte[] ING_CMD_X09 =
    {
        0x05,
        0x04,
        0x9,
        0x8
    };
    /**
     * Code to retrieve the Name of the I6xxx terminal
     */
    public final static byte[] ING_CMD_X0D =
    {
        0x05,
        0x04,
        0x0d,
        0x0c
    };
    
    /**
     * Command bytes for function code 0x0a, the value of ING_DIO_ABORT. Every 4-byte command here
     * has the same layout: 0x05, then 0x04 (equal to the array length), then the code, then the
     * XOR of the three bytes before it. Here 0x05 ^ 0x04 ^ 0x0a = 0x0b. The bytes are identical to
     * ING_SO_ABORT and ING_SO_ABORT_FORM.
     */
    public final static byte[] ING_CMD_X0A =
    {
        0x05,
        0x04,
        0x0a,
        0x0b
    };
    
    /**
     * Command bytes for function code 0x31, the value of ING_DIO_CLRSCRN. The bytes are identical
     * to ING_SO_CLRSCRN and ING_SO_X11_END_BLOCK. The last byte is 0x05 ^ 0x04 ^ 0x31 = 0x30.
     */
    public final static byte[] ING_CMD_X31 =
    {
        0x05,
        0x04,
        0x31,
        0x30
    };
    
    /**
     * Ping command for code 0x71 (ING_DIO_PING), written in decimal: 113 is 0x71. It is five bytes
     * long, and its second byte, 5, again equals the length. It has one extra byte, 98 (0x62),
     * before the last. The final 19 is the XOR of all earlier bytes: 5 ^ 5 ^ 113 ^ 98 = 19. Adding
     * or removing a byte means updating both the length byte and the last byte.
     */
    public final static byte[] ING_CMD_X71 =
    {5, 5,113, 98, 19};
    
    
    
}
