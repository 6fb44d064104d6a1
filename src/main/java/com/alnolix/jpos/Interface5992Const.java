package com.alnolix.jpos;

/**
 * This interface provides a list of all constants used by the Interface5992
 * class.
 */
public interface Interface5992Const
{
	//start Ingenico-IP C-Tool comments fields
    /** Get Compressed Binary Signature Data */
		public static final byte	I92_FC_GET_COMPRESSED_SIG		= 0x02;
		/** Not documented */
		public static final byte	I92_FC_GET_SIG_BLOCK			= (byte)0x88;
		/** Send next data block */
		public static final byte	I92_FC_SEND_NEXT_DATA_BLOCK		= 0x05;
		/** Resend last data block */
		public static final byte	I92_FC_RESEND_LAST_DATA_BLOCK	= 0x06;
		/** Reset */
		public static final byte	I92_FC_RESET					= 0x09;
		/** Abort */
		public static final byte	I92_FC_ABORT					= 0x0a;
		/** Configure */
		public static final byte	I92_FC_CONFIGURE				= 0x0b;
		/** Paramameter - Backlight Time Out */
		public static final byte	I92_FC_CONFIGURE_BACKLIGHT		= (byte)0xf9;	// Backlight Time Out
		/** Parameter - PINPad first key time out */
		public static final byte	I92_FC_CONFIGURE_PINTO1			= (byte)0xfa;
		/** Parameter - PINPad inter key time out */
		public static final byte	I92_FC_CONFIGURE_PINTO2			= (byte)0xf8;
		/** Get ID */
		public static final byte	I92_FC_GET_ID					= 0x08;
		/** Carriage return */
		public static final byte	I92_FC_CARRIAGE_RETURN			= 0x0d;
		/** Enable touch screen form */
		public static final byte	I92_FC_ENABLE_FORM				= 0x11;
		/** Get control box data */
		public static final byte	I92_FC_GET_CTRLBOX_DATA			= 0x12;
		/** Get survey data */
		public static final byte	I92_FC_GET_SURVEYBOX_DATA		= 0x13;
		/** Send script request to get buffer data */
		public static final byte	I92_FC_GET_SCRIPTBOX_DATA		= 0x14;
		/** UNDOCUMENTED */
		public static final byte	I92_FC_DISPLAY_NUM_KEYPAD		= 0x15;		// Undocumented
		/** Get numeric keypad data */
		public static final byte	I92_FC_GET_KEYPAD_DATA			= 0x16;
		/** Display alpha keypad */
		public static final byte	I92_FC_DISPLAY_ALPHA_KEYBOARD	= 0x17;
		/** Not listed in Ingenico C-Tool */
		public static final byte	I92_FC_DISPLAY_ALPHA_KB_I6K		= 0x18;
		/** Display a stored form */
		public static final byte	I92_FC_DISPLAY_STORED_FORM		= 0x21;
		/** Loop Screens */
		public static final byte	I92_FC_LOOP_SCREENS				= 0x23;
		/** Display LCD Screen */
		public static final byte	I92_FC_DISPLAY_LCD_SCREEN		= 0x24;
		/** Delete forms */
		public static final byte	I92_FC_DELETE_FORMS				= 0x25;
		/** Clear the scroll text area */
		public static final byte	I92_FC_CLEAR_SCROLL_TEXT_AREA	= 0x30;
		/** Clear the screen */
		public static final byte	I92_FC_CLR_SCRN					= 0x31;
		/** TEXT */
		public static final byte	I92_FC_TEXT						= 0x32;	// Text
		/** Set Font Attributes */
		public static final byte	I92_FC_SET_FONT_ATTRIBUTES		= 0x33;
		/** TEXT AT */
		public static final byte	I92_FC_TEXT_AT					= 0x34;	// Text at position
		/** UNDOCUMENTED */
		public static final byte	I92_FC_DISPLAY_TEXT_STRING		= 0x1a;		// Undocumented
		/** Enable Magnetic card reader (MSR) */
		public static final byte	I92_FC_ENABLE_MSR				= (byte)0x41;
		/** Poll data from magnetic card reader */
		public static final byte	I92_FC_POLL_MSR_DATA			= (byte)0x42;
		/** Display Advertisement **/
		public static final byte	I92_FC_SEND_ADVERTISEMENT   	= (byte)0x51;
		/**  UNDOCUMENTED */
		public static final byte	I92_FC_4430_EMULATION			= (byte)0x61;  // Undocumented
		/** DUKPT PIN input */
		public static final byte	I92_FC_DUKPT_PIN_INPUT			= (byte)0x62;
		/** Get PIN data */
		public static final byte	I92_FC_GET_PIN_DATA				= (byte)0x63;
		/** Turnaround */
		public static final byte	I92_FC_TURNAROUND				= (byte)0x71;

		/** Parameter - Turnaround */
		public static final byte	I92_PARM_TURNAROUND				= (byte)0x62;


		/** Powerup parameter */
		public static final byte	I92_RC_POWERUP					= (byte)0xef;

		/** Command succeeded */
		public static final byte	I92_RC_SUCCESS					= (byte)0x00;
		/** More form data ready */
		public static final byte	I92_RC_MORE_DATA_READY			= (byte)0x80;
		/** Control not displayed */
		public static final byte	I92_RC_CONTROL_NOT_DISPLAYED	= (byte)0xfa;
		/** No data ready */
		public static final byte	I92_RC_NO_DATA_READY			= (byte)0xf0;
		/** Numeric keypad canceled */
		public static final byte	I92_RC_KEYPAD_CANCELED			= (byte)0xed;
		/** PIN input canceled */
		public static final byte	I92_RC_PIN_CANC					= (byte)0x3b;

		// MAC Function codes
		/** Clear display */
		public static final byte	I92_FC_CLEAR_DISPLAY			= (byte)0x31;
		/** Set scroll text */
		public static final byte	I92_FC_SET_SCROLL_TEXT			= (byte)0x15;

		// Advertisement code
		public static final byte[]	DATA_FX_ENABLE_1_2			= new byte[]{0x04,0x01};
		/**
		 * In every DATA_FX_ENABLE array the second byte is 0x01. Only the first byte tells the
		 * seven combinations apart, so each array must keep a distinct first byte.
		 */
		public static final byte[]	DATA_FX_ENABLE_1			= new byte[]{0x01,0x01};
		public static final byte[]	DATA_FX_ENABLE_2			= new byte[]{0x02,0x01};
		public static final byte[]	DATA_FX_ENABLE_2_3			= new byte[]{0x05,0x01};
		public static final byte[]	DATA_FX_ENABLE_3			= new byte[]{0x03,0x01};
		public static final byte[]	DATA_FX_ENABLE_1_3			= new byte[]{0x06,0x01};
		public static final byte[]	DATA_FX_ENABLE_1_2_3		= new byte[]{0x07,0x01};
		// end Ingenico-IP C-Tool comments fields


    /*
    MSR
    */
    /**
     * Card swipe start sentinal not found
     */
    public static final byte MSR_ERR_NO_START = 0x01;
    /**
     * Card swipe end sentinal not found
     */
    public static final byte MSR_ERR_NO_END = 0x03;
    /**
     * Bad Parity
     */
    public static final byte MSR_ERR_BAD_PARITY = 0x02;

    /**
     * Bad Linear Record Check for magnetic stripe
     */
    public static final byte MSR_ERR_BAD_LRC = 0x04;

    /**
     * Overflow of buffer
     */
    public static final byte MSR_ERR_OVERFLOW = 0x05;

    public static final byte MSR_ERR_NO_TRACK=0x05;
    /**
     * MSR not configured for the track requested
     */
    public static final byte MSR_ERR_NOT_CONFIG = 0x06;

    /**
    * Load a data entry (.ICK file) from command data byte array
    */
    public static final byte I92_FC_LOAD_ICK = 0x18;
    /**
     * Display data entry form
     */
    public static final byte I92_FC_DISPLAY_ICK = 0x19;

    /**
    * Request/Response for MAC Key Calc
    */
    public static final byte I92_FC_TRANS_MAC_CALC = 0x1a;
    /**
     * Request/Response for MAC Verification
     */
    public static final byte I92_FC_MAC_VERIFY = 0x1b;
    /**
     * Request/Response for Amount Verification
     */
    public static final byte I92_FC_TRANS_AMT_VERIFIY = 0x1c;

    /*
    X45XX Other Constants
    */
    public static final byte I92_FC_LOAD_DATA_ENTRY_FS = 0x20;
    /**
     * Same value, 0x18, as I92_FC_LOAD_ICK and I92_FC_DISPLAY_ALPHA_KB_I6K.
     */
    public static final byte I92_FC_LOAD_BINARY_FORM = 0x18;
    /**
     * Same value, 0x19, as I92_FC_DISPLAY_ICK.
     */
    public static final byte I92_FC_DISPLAY_DATA_ENTRY_FORM = 0x19;
    /**
     * The values 0x01 to 0x04 below repeat values used by other constants in this interface. For
     * example, 0x02 is also I92_FC_GET_COMPRESSED_SIG. A byte alone does not show which constant
     * it came from.
     */
    public static final byte I92_FC_CHARGE_RECEIPT = 0x01;
    public static final byte I92_FC_SURVEY = 0x02;
    public static final byte I92_FC_FORM = 0x03;
    public static final byte I92_FC_STORE_IN_FLASH = 0x04;
    /**
     * Same value, 0x0b, as I92_FC_CONFIGURE.
     */
    public static final byte I92_FC_SET_PARMS = 0x0b;
    /**
     * Same value, 0x05, as I92_FC_SEND_NEXT_DATA_BLOCK and FX_ENQ.
     */
    public static final byte I92_FC_SET_SIG_TYPE = 0x05;

    /**
     * Function code for auxiliary channel operations
     */
    public static final int AUX_FUNCTION = 0xff;
    /**
     * Function for enabling the auxiliary channel
     */
    public static final int[] AUX_ENABLE = new int[]{0x02};
    /**
     * Function for disabling the auxiliary channel
     */
    public static final int[] AUX_DISABLE = new int[]{0x03};
    /**
     * Function for sending data to an auxiliary channel
     */
    public static final int[] AUX_SEND = new int[]{0x04};
    /**
     * Function for receiving data from an auxiliary channel
     */
    public static final int[] AUX_RECEIVE = new int[]{0x05};

    /**
     * Auxiliary port one
     */
    public static final byte AUX_PORT_1 = 0x01;
    /**
     * Auxiliary port two
     */
    public static final byte AUX_PORT_2 = 0x02;
    /**
     * Auxiliary port three
     */
    public static final byte AUX_PORT_3 = 0x03;
    /**
     * Auxiliary port four
     */
    public static final byte AUX_PORT_4 = 0x04;

    /*
    Baud Rates
    */
    /**
     * 1200 Baud
     */
    public static final byte AUX_BAUD_1200 = 0x01;
    /**
     * 2400 Baud
     */
    public static final byte AUX_BAUD_2400 = 0x02;
    /**
     * 4800 Baud
     */
    public static final byte AUX_BAUD_4800 = 0x03;
    /**
     * 9600 Baud
     */
    public static final byte AUX_BAUD_9600 = 0x04;
    /**
     * 19200 Baud
     */
    public static final byte AUX_BAUD_19200 = 0x05;

    /**
    * Parity codes
    */
    public static final byte AUX_PARITY_NONE = 0x00; // No Parity
    public static final byte AUX_PARITY_EVEN = 0x01; // Even Parity
    public static final byte AUX_PARITY_ODD = 0x02; // Odd Parity

    /*
    Data bit codes
    */
    public static final byte AUX_DATABITS_7 = 0x07;
    /**
     * The baud codes are indices 0x01 to 0x05. Data bit codes are different: they equal the bit
     * count itself, so 0x08 means 8 data bits.
     */
    public static final byte AUX_DATABITS_8 = 0x08;
    public static final byte AUX_DATABITS_9 = 0x09;

    /*
    Stop bit codes
    */
    public static final byte AUX_STOPBITS_1 = 0x01; // One stop bit
    public static final byte AUX_STOPBITS_2 = 0x02; // Two stop bits

    /*
    Error codes
    */
    public static final byte FX_OPERATION_FAILURE = (byte) 0xf8;
    /**
     * As a Java byte, (byte) 0xfa is -6. A received byte compared with the int literal 0xfa (250)
     * never matches, so compare against these byte constants instead.
     */
    public static final byte FX_INVALID_PORT_STATE = (byte) 0xfa;
    public static final byte FX_INVALID_PARM = (byte) 0xec;
    public static final byte FX_BUFFER_OVERFLOW = (byte) 0xfb;

    /*
    Miscellaneous characters
    */
    public static final byte CHAR_FS = 0x1c;
    /**
     * Carriage return, the same 0x0d as I92_FC_CARRIAGE_RETURN but typed as char.
     */
    public static final char CHAR_CR = 0x0d;
    /**
     * CHAR_LINE below holds the same '\n', so splitting on either constant gives the same result.
     */
    public static final char CHAR_NL = '\n';
    /**
     * Message Line Delimiter Character
     */
    public static final char CHAR_LINE = '\n';

    /*
    Miscellaneous codes
    */
    public static final byte FX_STX = 0x02;
    public static final byte FX_ETX = 0x03;
    public static final byte FX_EQT = 0x04;
    /**
     * 0x05 is the first byte of every command array in these interfaces, for example I92_MSG_X02
     * and FX_DISABLE_KB.
     */
    public static final byte FX_ENQ = 0x05;
    public static final byte FX_ACK = 0x06;
    public static final byte FX_DC1 = 0x11;
    public static final byte FX_NAK = 0x15;
    /**
     * Line feed 0x0a, the same value as CHAR_NL and CHAR_LINE.
     */
    public static final byte FX_LF = 0x0a;
    /**
     * Same value, 0x1c, as CHAR_FS.
     */
    public static final byte FX_FIELD_SEPARATOR = 0x1c;

    /*-----------------authorization------------------*/

    /*
     * Offline Request/Response
     */
    public final static int OFFLINE_REQ_RESP = 0;

    /*
     * Online Request/Response
     */
    public final static int ONLINE_REQ_RESP = 1;

    
    /*
     * Program Load
     */
    public final static int PROGRAM_LOAD = 2;

    
    /*
     * Support Level Request
     */
    public final static int SUPPORT_LEVEL_REQ = 40;

    
    /*
     * First Record Request
     */
    public final static int FIRST_REC_REQ = 41;

    
    /*
     * First Record Response
     */
    public final static int FIRST_REC_RESP = 42;

    
    /*
     * Record Skip Request
     */
    public final static int REC_SKIP_REQ = 43;

    /*
     * Record Skip Response
     */
    public final static int REC_SKIP_RESP = 44;

    /*
     * Online Suspend Timeout
     */
    public final static int ONLINE_SUSPEND_TIMEOUT = 45;

    /*
     * Suspend Response Message
     */
    public final static int SUSPEND_RESP = 46;

    /*
     * Parameter Load Request
     */
    public final static int PARAM_LOAD_REQ = 59;

    /**
     * 99 and 100 collide with no other int code in this block, which uses 0 to 59 and 108 to 120.
     */
    public final static int GOT_NAKED = 99;

    public final static int GOT_ACKED = 100;

    
    /*
     * Parameter Load succeeded
     */
    public final static int PARAM_LOAD_SUCCESS = 51;

    /*
     * Parameter Load failed
     */
    public final static int PARAM_LOAD_FAILURE = 52;

    /*
     * Message category not understood
     */
    public final static int CAT_NOT_UNDERSTOOD = 108;

    
    /*
     * Request not understood
     */
    public final static int REQUEST_NOT_UNDERSTOOD = 110;

    
    /*
     * Request not valid
     */
    public final static int REQUEST_NOT_VALID = 120;

    
    // Message identifiers as ASCII digits
    public final static byte[] MI_OFFLINE_REQ_RESP = {48, 48};

    /**
     * As with MI_OFFLINE_REQ_RESP, the bytes are ASCII digits: {48, 49} is "01", matching
     * ONLINE_REQ_RESP = 1.
     */
    public final static byte[] MI_ONLINE_REQ_RESP = {48, 49};

    /**
     * This identifier and a few others end in '.' (46) and are three bytes long. Code that copies
     * an identifier must use the array length rather than assume two bytes.
     */
    public final static byte[] MI_PROGRAM_LOAD = {48, 50, 46};

    /**
     * {52, 48} is "40", the digits of SUPPORT_LEVEL_REQ. Likewise {52, 49} below is "41" for
     * FIRST_REC_REQ.
     */
    public final static byte[] MI_SUPPORT_LEVEL_REQ = {52, 48};

    public final static byte[] MI_FIRST_REC_REQ = {52, 49};

    public final static byte[] MI_FIRST_REC_RESP = {52, 50, 46};

    public final static byte[] MI_REC_SKIP_REQ = {52, 51};

    public final static byte[] MI_REC_SKIP_RESP = {52, 52, 46};

    public final static byte[] MI_SUSPEND_REQ = {52, 54};

    public final static byte[] MI_SUSPEND_RESP = {52, 55, 46};

    /**
     * ASCII "59", the digits of PARAM_LOAD_REQ.
     */
    public final static byte[] MI_PARAM_LOAD_REQ = {53, 57};

    public final static int ACK_NACK_TIMEOUT = 1000;

    public final static int ONLINE_RESPONSE_TIMEOUT = 6000;

    public final static int NORMAL_FIRST_BLOCK_RESPONSE_TIMEOUT = 15000;

    /**
     * Read in milliseconds, like the MessageHandler time outs, 2000000 is over 33 minutes. That is
     * far beyond NORMAL_FIRST_BLOCK_RESPONSE_TIMEOUT (15000).
     */
    public final static int EXTEND_FIRST_BLOCK_RESPONSE_TIMEOUT = 2000000;

    public final static int LAST_PARAM_RESPONSE_TIMEOUT = 60000;

    public final static int RESPONSE_TIMEOUT = 2000;

    public final static int SUPPORT_LEVEL_TO_ONLINE_DELAY = 5000;

    /**
     * One-byte message holding only FX_ACK.
     */
    public final static byte[] ACK = {FX_ACK};

    /**
     * Starts with FX_STX (2) and has FX_ETX (3) just before the last byte. That last byte, 40, is
     * the XOR of every byte after STX up to and including ETX: 52 ^ 48 ^ 46 ^ 48 ^ 49 ^ 3 = 40.
     * Changing the body means recomputing it.
     */
    public final static byte[] INGENICO_MESSAGE = {2, 52, 48, 46, 48, 49, 3, 40};

    // '00.0000' + ETX
    public final static byte[] OFFLINE_MESSAGE = {48, 48, 46, 48, 48, 48, 48, 3};

    /**
     * Disable the keyboard
     */
    public final static byte[] FX_DISABLE_KB = {FX_ENQ, 0x06, (byte) 0xff, 0x10, 0x00, (byte) 0xec};

    
    /**
     * Enable the keyboard for poll data
     */
    public final static byte[] FX_ENABLE_KB = {FX_ENQ, 0x06, (byte) 0xff, 0x10, 0x01, (byte) 0xed};

    /**
     * Poll the keyboard
     */
    public final static byte[] FX_POLL_KEYPAD_DATA =
    {
        0x05,
        0x04,
        0x16,
        0x17
    };
    
    /*
        Constants for X45xx series
     */
    public final static byte STATUS_SUCCESS = 0x00;

    /**
     * The I92_MSG_X.. arrays use the 4-byte layout of ING_CMD_X..: 0x05, the length 0x04, the code
     * named in the suffix, then the XOR of the first three bytes (0x05 ^ 0x04 ^ 0x02 = 0x03). This
     * array is identical to ING_SO_TR_SIG_DATA.
     */
    public final static byte[] I92_MSG_X02 =
    {
        0x05,
        0x04,
        0x02,
        0x03
    };

    /**
     * 0x05 ^ 0x04 ^ 0x05 = 0x04. The bytes are identical to ING_SO_TR_NEXT_BLOCK.
     */
    public final static byte[] I92_MSG_X05 =
    {
        0x05,
        0x04,
        0x05,
        0x04
    };

    /**
     * Identical to ING_SO_TR_CTRL_BOX_DATA.
     */
    public final static byte[] I92_MSG_X12 =
    {
        0x05,
        0x04,
        0x12,
        0x13
    };

    /**
     * Identical to ING_CMD_X0A.
     */
    public final static byte[] I92_MSG_X0A =
    {
        0x05,
        0x04,
        0x0a,
        0x0b
    };

    /**
     * Identical to ING_CMD_X31.
     */
    public final static byte[] I92_MSG_X31 =
    {
        0x05,
        0x04,
        0x31,
        0x30
    };

    /**
     * 0x05 ^ 0x04 ^ 0x88 = 0x89. Identical to ING_SO_TR_REAL_DATA.
     */
    public final static byte[] I92_MSG_X88 =
    {
        0x05,
        0x04,
        (byte) 0x88,
        (byte) 0x89
    };

    /**
     * Identical to ING_CMD_X08.
     */
    public final static byte[] I92_MSG_X08 =
    {
        0x05,
        0x04,
        0x8,
        0x9
    };

}
