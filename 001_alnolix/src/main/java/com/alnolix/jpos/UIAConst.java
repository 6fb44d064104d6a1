package com.alnolix.jpos;

/**
 * Several byte values are shared between names, so a code can only be read together with the
 * command it answers. For example, 0xF1 is both UIA_RC_NO_KEY and UIA_MSR_ERR_TR1, and 0x93 is
 * both UIA_FC_DEL_FORMS and UIA_FC_DEL_FILE.
 */
public interface UIAConst
{

	//Reader enable bits
	public static final int ENABLE_MSR = 1;
	/**
	 * Single reader bits. The combined values below are their bitwise ORs: MSR | RFID = 1 | 2 = 3,
	 * and all three together give 7.
	 */
	public static final int ENABLE_RFID = 2;
	public static final int ENABLE_SMC = 4;
	public static final int ENABLE_MSR_RFID = 3;
	public static final int ENABLE_MSR_SMC = 5;
	public static final int ENABLE_RFID_SMC = 6;
	public static final int ENABLE_MSR_RFID_SMC = 7;

	//Available languages, semicolon (;) separated, each as language code
	//and country code separated by comma (,).
	public static final String AVBL_LANG_LIST = "en,US;fr,CA;en,CA;es,US";
	/**
	 * Each prompt language equals one entry of AVBL_LANG_LIST, in the same "code,country" form
	 * with no spaces.
	 */
	public static final String SPANISH_PRMPT_LANG = "es,US";
	public static final String ENGLISH_PRMPT_LANG = "en,US";
	public static final String ENGLISHCA_PRMPT_LANG = "en,CA";
	public static final String FRENCH_PRMPT_LANG = "fr,CA";
	
	//This is the constant for forcing track 2 parsing
	public static final String JPOSCONFIG_PROP_PARSETR2 = "forceT2Parsing";

	//This is the constant for disabling the magnetic stripe reader
	public static final String JPOSCONFIG_PROP_DISABLEMSR = "disableMsr";

	//This is the ulog switch constant
	public static final String JPOSCONFIG_PROP_ULOG = "ulog";

	//This is the constant for device font property
	public static final String JPOSCONFIG_PROP_FONT = "font";

	//This is the constant for device attribute property
	public static final String JPOSCONFIG_PROP_ATTR = "attribute";

	//This is the constant for device pin timeout1 property
	public static final String JPOSCONFIG_PROP_PINTO1 = "pinTimeout1";

	//This is the constant for device pin timeout2 property
	public static final String JPOSCONFIG_PROP_PINTO2 = "pinTimeout2";

	//This is the constant for device signature start property
	public static final String JPOSCONFIG_PROP_SIGSTART = "sigStart";

	//This is the constant for device signature total property
	public static final String JPOSCONFIG_PROP_SIGTOTAL = "sigTotal";

	//This is the constant for device foreground color property
	public static final String JPOSCONFIG_PROP_FOREGRNDCLR = "foreground";

	//This is the constant for device background color property
	public static final String JPOSCONFIG_PROP_BACKGRNDCLR = "background";

	//This is the constant for device backlight property
	public static final String JPOSCONFIG_PROP_BACKLIGHT = "backLight";

	//This is the constant for device maximum signature size property
	public static final String JPOSCONFIG_PROP_MAXSIGSIZE = "maxSigSize";

	//This constant for enabling the MSR beep
	public static final String JPOSCONFIG_PROP_MSRBEEP = "msrBeep";

	//This constant for enabling the key beep
	public static final String JPOSCONFIG_PROP_KEYBEEP = "beep";

	//This is the constant for the ping timeout
	public static final String JPOSCONFIG_PROP_PINGTO = "timeOut";

	//This is the constant for the config log
	public static final String JPOSCONFIG_PROP_CONFIGLOG = "ConfigLog";

	//This is the constant for the config path
	public static final String JPOSCONFIG_PROP_CONFIGPATH = "ConfigPath";

	//This is the constant for enabling clear screen
	public static final String JPOSCONFIG_PROP_CLRSCRN = "clearScreen";

	//This is the constant for enabling the validate file
	public static final String JPOSCONFIG_PROP_VALIDATEFILE = "validateFile";

	//This is the constant for format of the signature SUPPORTED by the device
	public static final String JPOSCONFIG_PROP_SIGFORMAT = "sigFormat";

	//Signature Format constants to be used to set the response
	public static final String UIA_4BYTERAW_SIGFORMAT = "SIG_FORMAT=0";
	/**
	 * These hold the full key=value text, not just the format number.
	 */
	public static final String UIA_3BYTEASCII_SIGFORMAT = "SIG_FORMAT=1";

	// control button mask
	public static final byte UIA_RSP_HASCTRLBTN = 1;

	// check box mask
	public static final byte UIA_RSP_HASCHKBOX = 2;

	// radio button mask
	public static final byte UIA_RSP_HASRADIO = 4;

	// key code mask
	public static final byte UIA_RSP_KEYMASK = 8;

	// signature box present mask
	public static final byte UIA_RSP_HASSIGBOX = 16;

	public static final byte UIA_MSG_LEAD_BYTE = 0x05;

	// Response messages lead with NULL byte.
	public static final byte UIA_RSP_LEAD_BYTE = 0x00;

	// Functions used
	public static final byte UIA_FC_GET_SIG = 0x02;

	public static final byte UIA_FC_GET_NEXT = 0x05;

	public static final byte UIA_FC_IDS = 0x08;

	public static final byte UIA_FC_IDS2 = 0x0C;

	public static final byte UIA_FC_ABORT_MAG = 0x0A;

	public static final byte UIA_FC_CONFIG = 0x0B;

	public static final byte UIA_FC_FORM = 0x11;

	public static final byte UIA_FC_POLL_FORM = 0x12;

	public static final byte UIA_FC_NUM_ENTRY = 0x15;

	public static final byte UIA_FC_BUFF_NUMERIC_ENTRY = 0x17;

	public static final byte UIA_FC_BUFF_ALPNUM_ENTRY = 0x18;

	public static final byte UIA_FC_POLL_ENTRY = 0x16;

	public static final byte UIA_FC_COMPUTE_MAC = 0x1A;

	public static final byte UIA_FC_VERIFY_MAC = 0x1B;

	public static final byte UIA_FC_SHOW = 0x21;

	public static final byte UIA_FC_LOOP = 0x23;

	/**
	 * Values above 0x7F need the (byte) cast and are negative in Java. Compare reply bytes against
	 * these constants, not against int literals such as 0x93, which never equal a byte.
	 */
	public static final byte UIA_FC_DEL_FORMS = (byte) 0x93;

	/**
	 * 0xFF also names UIA_FC_SINGLE_BTN, UIA_RC_BAD_CHECKSUM and UIA_RC_BAD_CRC. Which meaning
	 * applies depends on the field it is read from.
	 */
	public static final byte UIA_PARM_DELALL_FORMS = (byte) 0xFF;

	public static final byte UIA_FC_CLR_SCROLL = 0x30;

	public static final byte UIA_FC_CLR_SCRN = 0x31;

	public static final byte UIA_FC_TEXT = 0x32;

	public static final byte UIA_FC_SETVAR = (byte) 0xA1;

	public static final byte UIA_FC_FONT = 0x33;

	public static final byte UIA_FC_DEL_TEXT = 0x35;

	public static final byte UIA_FC_UPDATE_CURSOR = 0x36;

	public static final byte UIA_FC_TEXT_AT = 0x34;

	public static final byte UIA_FC_ENABLE_MSR = 0x41;

	public static final byte UIA_FC_POLL_MSR = 0x42;

	public static final byte UIA_FC_POLL_SMC = 0x67;

	public static final byte UIA_FC_STORE_BMP = 0x51;

	public static final byte UIA_FC_MS_PIN = 0x61;

	public static final byte UIA_FC_DUKPT_PIN = 0x62;

	public static final byte UIA_FC_POLL_PIN = 0x63;

	public static final byte UIA_FC_TURNAROUND = 0x71;

	public static final byte UIA_FC_LAST_ERROR = (byte) 0x81;

	public static final byte UIA_FC_DUMP_LOG = (byte) 0x82;

	public static final byte UIA_FC_SET_DATIME = (byte) 0x84;

	public static final byte UIA_FC_BEEP = (byte) 0x85;

	public static final byte UIA_FC_SAVE_FILE = (byte) 0x91;

	public static final byte UIA_FC_RUN_FILE = (byte) 0x92;

	public static final byte UIA_FC_DEL_FILE = (byte) 0x93;

	public static final byte UIA_FC_RETR_FILE = (byte) 0x94;

	public static final byte UIA_FC_FILE_STATUS = (byte) 0x95;

	/**
	 * 03 is an octal literal equal to 3. Java reads any integer literal with a leading zero as
	 * octal, so 08 would not compile.
	 */
	public static final byte UIA_FC2_FORM_VERSION = 03;

	public static final byte UIA_FC_SINGLE_BTN = (byte) 0xFF;

	public static final byte UIA_FC_EMV_PIN = (byte) 0xA5;

	public static final byte UIA_FC2_MS_PIN = 0x20;

	public static final byte UIA_FC2_LOAD_MS_KEY = 0x30;

	public static final byte UIA_FC2_MS_ABORT = 0x51;

	public static final byte UIA_FC2_DUKPT_PIN = 0x70;

	public static final byte UIA_FC2_DUKPT_ABORT = 0x72;

	// Return codes
	public final static byte UIA_RC_PIN_CANC = 0x3B;

	public final static byte UIA_RC_PIN_CLR = 0x3D;

	/**
	 * The config, font, open and compression replies are all tested against this status.
	 */
	public final static byte UIA_RC_SUCCESS = 0x00;

	public final static byte UIA_RC_MORE_DATA = (byte) 0x80;

	public final static byte UIA_RC_NO_DATA = (byte) 0xF0;

	public final static byte UIA_RC_CTRL_NOT_DISP = (byte) 0xFA;

	public final static byte UIA_RC_NOT_FOUND = (byte) 0xF6;

	public final static byte UIA_RC_SECURITY_FAILED = (byte) 0xF7;

	public final static byte UIA_RC_VERIFICATION_FAILED = 0x12;

	public final static byte UIA_RC_NO_KEY = (byte) 0xF1;

	public final static byte UIA_RC_TIMEO = (byte) 0xF2;

	public final static byte UIA_RC_BAD_PARAM = (byte) 0xF4;

	public final static byte UIA_RC_SYSTEM = (byte) 0xF8;

	public final static byte UIA_RC_SIGBUFF_FULL = (byte) 0xF9;

	public final static byte UIA_RC_BAD_STX_CMD = (byte) 0xFC;

	public final static byte UIA_RC_UNKNOWN_CMD = (byte) 0xFD;

	public final static byte UIA_RC_BAD_CHECKSUM = (byte) 0xFF;

	/**
	 * Status checked by pingPort and online. A power-up reply makes online report offline and
	 * makes the ping try again.
	 */
	public final static byte UIA_RC_POWERUP = (byte) 0xEF;

	public final static byte UIA_RC_KEYPAD_CANC = (byte) 0xED;

	// MSR specific return codes - beginning of MSR section
	public final static byte UIA_MSR_ERR_TR1 = (byte) 0xF1;

	/**
	 * 0xF1 and 0xF2 also name UIA_RC_NO_KEY and UIA_RC_TIMEO, so read these meanings only from MSR
	 * replies.
	 */
	public final static byte UIA_MSR_ERR_TR2 = (byte) 0xF2;

	public final static byte UIA_MSR_ERR_TR3 = (byte) 0x73;

	// MSR data
	public final static byte UIA_MSR_GOOD_TR1 = (byte) 0x61;

	public final static byte UIA_MSR_GOOD_TR2 = (byte) 0x62;

	public final static byte UIA_MSR_GOOD_TR3 = (byte) 0x63;

	public final static byte UIA_MSR_END_OF_DATA = (byte) 0x6F;

	// hidden MSR error flags
	public final static byte UIA_MSR_HIDDEN_BAD_LRC = 1;

	public final static byte UIA_MSR_HIDDEN_BAD_LRC_PARITY = 2;

	public final static byte UIA_MSR_HIDDEN_BAD_DATA_PARITY = 3;

	public final static byte UIA_MSR_HIDDEN_BAD_END_OF_TR = 4;

	public final static byte UIA_MSR_HIDDEN_BAD_START_OF_TR = 5;

	public final static byte UIA_MSR_HIDDEN_NO_TRACK_FOUND = 6;

	public final static byte UIA_MSR_HIDDEN_INTERNAL_ERROR = 7;

	// fonts ids
	public final static byte UIA_FONT_FXD_8_16 = 2;

	public final static byte UIA_FONT_FXDB_8_16 = 3;

	public final static byte UIA_FONT_FXD_6_8 = 8;

	public final static byte UIA_FONT_VAR6 = 0;

	public final static byte UIA_FONT_VAR8 = 1;

	public final static byte UIA_FONT_ROMAN16 = 5;

	public final static byte UIA_FONT_SANS20 = 6;

	public final static byte UIA_FONT_SANS29 = 9;

	/**
	 * Alias of UIA_FONT_FXD_8_16, value 2.
	 */
	public final static byte UIA_FONT_DEFAULT = UIA_FONT_FXD_8_16;

	// configuration parameter fields
	public final static byte UIA_PARM_CONFIG_PIN_1ST_BTN_TIMEO = (byte) 0xFA;

	public final static byte UIA_PARM_CONFIG_PIN_INTERBTN_TIMEO = (byte) 0xF8;

	/**
	 * These ids lead each id/value pair in a UIA_FC_CONFIG payload. The backlight and first-key
	 * PIN timeout are the ones configureDevice sends.
	 */
	public final static byte UIA_PARM_CONFIG_BACKLIGHT = (byte) 0xF9;

	public final static byte UIA_PARM_CONFIG_MAX_SIG_SIZE = (byte) 0xFE;

	public final static byte UIA_PARM_CONFIG_LOGGING = 1;

	public final static byte UIA_PARM_CONFIG_SIG_IST_TIMEO = 2;

	public final static byte UIA_PARM_CONFIG_SIG_TOTAL_TIMEO = 3;

	public final static byte UIA_PARM_CONFIG_FOREGRND = 4;

	public final static byte UIA_PARM_CONFIG_BACKGRND = 5;

	public final static byte UIA_PARM_CONFIG_FONT = 6;

	public final static byte UIA_PARM_CONFIG_KEYMASK = 7;

	public final static byte UIA_PARM_CONFIG_KEYBEEP = 8;

	public final static byte UIA_PARM_CONFIG_RESET_DEVICE = 9;

	public final static byte UIA_PARM_CONFIG_MSRBEEP = 10;

	// compact Flash specific parameters
	public final static byte UIA_PARM_FC95_ALLFILES = 0x02; /* UIA_FC_FILE_STATUS */

	public final static byte UIA_PARM_FC95_ICG = 0x01; /* UIA_FC_FILE_STATUS */

	/**
	 * Sent as the turnaround parameter and expected back in the status position of the reply. Any
	 * other value there is not a live turnaround.
	 */
	public final static byte UIA_PARM_TURNAROUND = 0x62;

	/********************************************************************
	 ****** command (message) ids
	 ********************************************************************/

	//turnaround
	public final static byte[] UIA_MSG_X71
		= { 0x05, 0x05, 0x71, 0x62, 0x13 };

	//device id
	public final static byte[] UIA_MSG_X08
		= { 0x05, 0x04, 0x08, 0x09 };

	/**
	 * In these frames the first byte is UIA_MSG_LEAD_BYTE, byte 1 equals the frame length and byte
	 * 2 is the UIA_FC_* code sent. For example, UIA_MSG_X71 has five bytes and byte 1 is 0x05.
	 * Keep these in step when adding or editing a frame.
	 */
	public final static byte[] UIA_MSG_X0C
		= { 0x05, 0x04, 0x0C, 0x0D };

	public final static byte[] UIA_MSG_X2F
		= { 0x05, 0x04, 0x2F, 0x2E };

	/**
	 * This frame does not start with UIA_MSG_LEAD_BYTE, and its second byte is not its length, so
	 * the layout above does not apply.
	 */
	public final static byte[] UIA_RBA_MSG_07
		= { 0x02, 0x30, 0x37, 0x2E, 0x03, 0x2A };

	//get signature
	public final static byte[] UIA_MSG_X02
		= { 0x05, 0x04, 0x02, 0x03 };

	//get next
	public final static byte[] UIA_MSG_X05
		= { 0x05, 0x04, 0x05, 0x04 };

	//clear screen
	public final static byte[] UIA_MSG_X31
		= { 0x05, 0x04, 0x31, 0x30 };

	//clear scroll
	public final static byte[] UIA_MSG_X30
		= { 0x05, 0x04, 0x30, 0x31 };

	//poll form
	public final static byte[] UIA_MSG_X12
		= { 0x05, 0x04, 0x12, 0x13 };

	//poll entry
	public final static byte[] UIA_MSG_X16
		= { 0x05, 0x04, 0x16, 0x17 };

	//abort mag
	public final static byte[] UIA_MSG_X0A
		= { 0x05, 0x04, 0x0A, 0x0B };

	//poll MSR
	public final static byte[] UIA_MSG_X42
		= { 0x05, 0x04, 0x42, 0x43 };

	//poll SMC
	public final static byte[] UIA_MSG_X67
		= { 0x05, 0x04, 0x67, 0x66 };

	//disable function keys
	public final static byte[] UIA_MSG_XEC_DISABLE_FUNCKEYS
		= { 0x05, 0x06, (byte) 0xFF, 0x10, 0x00, (byte) 0xEC };

	//enable function keys
	public final static byte[] UIA_MSG_XFF_ENABLE_FUNCKEYS
		= { 0x05, 0x06, (byte) 0xFF, 0x10, 0x01, (byte) 0xED };

	/**
	 * Same value as UIA_RC_BAD_CHECKSUM.
	 */
	public final static byte UIA_RC_BAD_CRC = (byte) 0xFF;

	/**
	 * Same value as UIA_RC_VERIFICATION_FAILED.
	 */
	public final static byte UIA_RC_VERIF_FAIL = 0x12;

	/**
	 * Same value as UIA_FC2_FORM_VERSION.
	 */
	public final static byte UIA_PARM_FORM_VERSION = 3;
	}
