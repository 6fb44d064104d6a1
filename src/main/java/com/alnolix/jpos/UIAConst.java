package com.alnolix.jpos;

/**
 * Constants only. Interface fields are implicitly public static final, so implementing classes use
 * them unqualified. For the byte[] literals, final fixes only the reference, so writing into one
 * changes it for every user; copy before altering a frame. Bytes written as 0x80 or higher are
 * negative in Java, so UIA_RC_NO_DATA == 0xF0 is false; compare with another byte, or mask an int
 * first, as (b & 0xFF) == 0xF0.
 */
public interface UIAConst {


	// For the values of magneticStripeReaderCapabilities
	// This sadly is only provided for device using the ctinit interface.
	// for other devices this value needs to be directly implemented in the .config file.

	public static final int ENABLE_MSR	= 0x0001;	// Magnetic Stripe Reader available.

	/**
	 * Each reader has its own bit, so capabilities combine with |.
	 */
	public static final int ENABLE_RFID	= 0x0002;	// Contactless reader available.

	public static final int ENABLE_SMC	= 0x0004;	// Smart Card Reader available.

	// Device combination of ENABLE_MSR, ENABLE_RFID and/or ENABLE_SMC

	public static final int ENABLE_MSR_RFID = ENABLE_MSR | ENABLE_RFID;
	/**
	 * The combined masks are MSR_RFID = 0x0003, MSR_SMC = 0x0005, RFID_SMC = 0x0006 and
	 * MSR_RFID_SMC = 0x0007. Test a single reader with (caps & ENABLE_SMC) != 0, since equality
	 * fails once several bits are set.
	 */
	public static final int ENABLE_MSR_SMC  = ENABLE_MSR | ENABLE_SMC;
	public static final int ENABLE_RFID_SMC  = ENABLE_RFID  | ENABLE_SMC;
	public static final int ENABLE_MSR_RFID_SMC  = ENABLE_MSR | ENABLE_RFID | ENABLE_SMC;


	//	To decide which properties are to be sent to the low level.

	public static final String  LD_STR_COLSIZE_PATTERN  =  "LD%sCOLSIZE";
	/**
	 * %s accepts any text, so String.format(LD_STR_ROWSIZE_PATTERN, "2") gives "LD2ROWSIZE".
	 */
	public static final String  LD_STR_ROWSIZE_PATTERN =  "LD%sROWSIZE";
	public static final String  LD_STR_HORSIZE_PATTERN  =  "LD%sHORSIZE";
	public static final String  LD_STR_VERSIZE_PATTERN  =  "LD%sVERSIZE";

	/**
	 * %d needs an integer argument: String.format(LD_INT_COLSIZE_PATTERN, 2) gives "LD2COLSIZE",
	 * while passing a String throws IllegalFormatConversionException. For the same number, both
	 * pattern families build the same key.
	 */
	public static final String  LD_INT_COLSIZE_PATTERN = "LD%dCOLSIZE";
	public static final String  LD_INT_ROWSIZE_PATTERN = "LD%dROWSIZE";
	public static final String  LD_INT_HORSIZE_PATTERN = "LD%dHORSIZE";
	public static final String  LD_INT_VERSIZE_PATTERN = "LD%dVERSIZE";

	/**
	 * Entries are separated by ';' and each is "language,country". The four entries match the four
	 * *_PRMPT_LANG constants below.
	 */
	public static final String AVBL_LANG_LIST = "en,US;fr,CA;en,CA;es,US";
	public static final String SPANISH_PRMPT_LANG = "es,US";
	public static final String ENGLISH_PRMPT_LANG = "en,US";
	public static final String ENGLISHCA_PRMPT_LANG = "en,CA";
	public static final String FRENCH_PRMPT_LANG = "fr,CA";
	// This is a string corresponding to the primary language for PIN prompts.
	// If secondary language uses a supplemental call to the device. It is not handled here.
	public static final String SPANISH_PRIMARY_LANG = "es";
	/**
	 * Each primary language is the part before the comma of a *_PRMPT_LANG entry, as "en" from
	 * "en,US".
	 */
	public static final String ENGLISH_PRIMARY_LANG = "en";
	public static final String FRENCH_PRIMARY_LANG = "fr";

	//  list of properties got from jpos.config.
	// make sure proper entry is done in jpos.config. matching what's found below.
	// parseTrack2 may be affected by the status of the same property in a superclass,
	//	if the status of this property is set to true then it can cause the forcing of parsetr2
	//	status be forced to true either in Direct IO or ctem format. only one of them may be applicable.
	//  use string String.valueOf(UIA_RSP_KEYMASK) instead of (char)UIA_RSP_KEYMASK because the values will become negative
public static final String JPOSCONFIG_PROP_PARSETR2 = "forceT2Parsing";
// if true parseTr2 value is forced to be false;
public static final String JPOSCONFIG_PROP_DISABLEMSR = "disableMsr";
public static final String JPOSCONFIG_PROP_ULOG = "ulog";
public static final String JPOSCONFIG_PROP_FONT = "font";
public static final String JPOSCONFIG_PROP_ATTR = "attribute";
public static final String JPOSCONFIG_PROP_PINTO1 = "pinTimeout1";
public static final String JPOSCONFIG_PROP_PINTO2 = "pinTimeout2";
public static final String JPOSCONFIG_PROP_SIGSTART = "sigStart";
public static final String JPOSCONFIG_PROP_SIGTOTAL = "sigTotal";
public static final String JPOSCONFIG_PROP_FOREGRNDCLR = "foreground";
public static final String JPOSCONFIG_PROP_BACKGRNDCLR = "background";
public static final String JPOSCONFIG_PROP_BACKLIGHT = "backLight";
public static final String JPOSCONFIG_PROP_MAXSIGSIZE = "maxSigSize";
public static final String JPOSCONFIG_PROP_MSRBEEP = "msrBeep";
public static final String JPOSCONFIG_PROP_KEYBEEP = "beep";
public static final String JPOSCONFIG_PROP_PINGTO = "timeOut";
public static final String JPOSCONFIG_PROP_CONFIGLOG = "ConfigLog";
public static final String JPOSCONFIG_PROP_CONFIGPATH= "ConfigPath";
public static final String JPOSCONFIG_PROP_CLRSCRN = "clearScreen";
public static final String JPOSCONFIG_PROP_VALIDATEFILE="validateFile"; // if true validates the .bmp file and then draws the file on the screen.
public static final String JPOSCONFIG_PROP_SIGFORMAT = "sigFormat";
public static final String JPOSCONFIG_PROP_FIRE_PROGRESS_EVENT = "FireProgressEvent";
public static final String JPOSCONFIG_PROP_CURRENT_PROMPT_LANGUAGE = "currentPromptLanguage";

public static final String JPOSCONFIG_PROP_DISPLAYFORMACTION_CLAIM = "DisplayFormActionClaim";
public static final String JPOSCONFIG_PROP_DISPLAYFORMACTION_DEVICEENABLE = "DisplayFormActionDeviceEnable";
public static final String JPOSCONFIG_PROP_DISPLAYFORMACTION_DEVICEDISABLE = "DisplayFormActionDeviceDisable";
public static final String JPOSCONFIG_PROP_DISPLAYFORMACTION_DEVICEDATAEVENT = "DisplayFormActionDataEvent";
public static final String JPOSCONFIG_PROP_DISPLAYFORMACTION_DEVICEERROREVENT = "DisplayFormActionErrorEvent";
public static final String JPOSCONFIG_PROP_DISPLAYFORMACTION_RELEASE = "DisplayFormActionRelease";

/**
 * The two formats differ only in the digit after '='.
 */
public static final String UIA_4BYTERAW_SIGFORMAT 			= "SIG_FORMAT=0"; // <format name="rawSig" value="0" />
public static final String UIA_3BYTEASCII_SIGFORMAT 			= "SIG_FORMAT=1";


/////////////  list of properties got from io2.iml
public static final String  UIA_VAR_CARDNUMBER = "CARDNUMBER=";
/**
 * Names end in '=' so a value can be appended directly, as "KEYINDEX=" + 3 giving "KEYINDEX=3".
 */
public static final String  UIA_VAR_KEYINDEX = "KEYINDEX=";
public static final String  UIA_VAR_PROMPTINDEX = "PROMPTINDEX=";
public static final String  UIA_VAR_PINENCRYPTION = "PINENCRYPTION=";
public static final String  UIA_VAR_s_PINCARDNUMBER = "s_PINCARDNUMBER=";
public static final String  UIA_VAR_RSA_ENCRYPT = "RSA_ENCRYPT=";
public static final String  UIA_VAR_RSA_KEY = "RSA_KEY=";
public static final String  UIA_VAR_PINFIRSTTIMEOUT = "PINFIRSTTIMEOUT=";
public static final String  UIA_VAR_PININTERKEYTIMEOUT = "PININTERKEYTIMEOUT=";
/**
 * When set to zero it displays the swipe card prompt and when set to any other value other than zero it removes the swipe card prompt from screen.
 */
public static final String  UIA_VAR_CARDPROMPT = "CARDPROMPT=";
public static final String  UIA_VAR_MSRBADBEEP="MSRBADBEEP=";
public static final String  UIA_VAR_MSRGOODBEEP="MSRGOODBEEP=";
public static final String  UIA_VAR_CURRENTPROMPTLANG="CURRENTLANGUAGE=";
public static final String  UIA_VAR_FORMATSPECIFIERINDEX="FORMATSPECIFIERINDEX=";
public static final String  UIA_VAR_FORMATSPECIFIER="FORMATSPECIFIER=";
public static final String  UIA_VAR_TONE1_TIMER="TONE1TIMER=";
public static final String  UIA_VAR_TONE1_FREQUENCY="TONE1FREQUENCY=";
public static final String  UIA_VAR_TONE2_TIMER="TONE2TIMER=";
public static final String  UIA_VAR_TONE2_FREQUENCY="TONE2FREQUENCY=";
/**
 * Unlike the entries above, these two names carry no trailing '='.
 */
public static final String UIA_VAR_HASDOWNLOADSTATUS 	= "ro_HASDOWNLOADSTATUS"; // boolean flag for fc95 form can download in problem for telium;
public static final String UIA_VAR_PINPROMPTLIST 		= "ro_PINPROMPTLIST";

/**The maximum allowable length of the signature */
public static final String UIA_VAR_SIG_MAX_LEN = "SIGMAXLEN=";
/**
 PIN_MIN
 Minimum allowable length of PIN when using the IMSS PIN entry function provided by the Ingenico UIA system.
 Also can be used with EMV EPP PIN entry function.
 */

public static final String UIA_VAR_PIN_MIN = "PINMINKEY=";

/**
 PIN_MAX
 Maximum allowable length of PIN when using the IMSS PIN entry function provided by the Ingenico UIA system.
 Also can be used with EMV EPP PIN entry function.
 */

public static final String UIA_VAR_PIN_MAX = "PINMAXKEY=";



	// Flag for security purpose in order to force the algorith
	// This name of property can be used only with GetProperty
public static final String GETIDS_PROP_NAME_DH_ENABLED 			= "DH_ENABLED";
	// This name of property can be used only with GetProperty
public static final String GETIDS_PROP_NAME_DH_SESSION 			= "DH_SESSION";

	// This name of property can be used only with GetProperty
public static final String GETSTATS_PROP_NAME_TERMINAL_SERIAL_NUMBER 			= "TERM_SERIAL#";


/////////////  end of properties list;


// UIA dependencies
/////////////////////
public static final byte UIA_RSP_HASCTRLBTN = (byte)0x01;
/**
 * The response flags are single bits. A value with several set is their OR, as HASCTRLBTN |
 * HASSIGBOX = 0x11, so test each one with &.
 */
public static final byte UIA_RSP_HASCHKBOX = (byte)0x02;
public static final byte UIA_RSP_HASRADIO = (byte)0x04;
public static final byte UIA_RSP_KEYMASK = (byte)0x08;
public static final byte UIA_RSP_HASSIGBOX = (byte)0x10;

public static final char UIA_VAR_DEFAULT_SEPARATOR = '\n';

/**
 * This lead byte opens every 0x05-framed literal below.
 */
public static final byte UIA_MSG_LEAD_BYTE = 0X05;
public static final byte UIA_RSP_LEAD_BYTE	= 0X00;


// function codes
// comunication
public static final byte UIA_FC_GET_SIG   	= (byte) 0x02;
public static final byte UIA_FC_GET_NEXT  	= (byte) 0x05;
public static final byte UIA_FC_IDS			= (byte) 0x08;
public static final byte UIA_FC_IDS2		= (byte) 0x0C;
public static final byte UIA_FC_GETSTATS 	= (byte) 0x0D;
public static final byte UIA_FC_ABORT_MAG  	= (byte) 0x0A;
public static final byte UIA_FC_CONFIG	 	= (byte) 0x0B;

// Validation
public static final byte UIA_FC_FORM       	= (byte) 0x11;
public static final byte UIA_FC_POLL_FORM  	= (byte) 0x12;
public static final byte UIA_FC_NUM_ENTRY	= (byte) 0x15;
public static final byte UIA_FC_BUFF_NUMERIC_ENTRY    	= (byte) 0x17;
public static final byte UIA_FC_BUFF_ALPNUM_ENTRY    	= (byte) 0x18;
public static final byte UIA_FC_POLL_ENTRY 	= (byte) 0x16;
public static final byte UIA_FC_COMPUTE_MAC	= (byte) 0x1A;
public static final byte UIA_FC_VERIFY_MAC 	= (byte) 0x1B;

// Presentation
public static final byte UIA_FC_SHOW  		= (byte) 0x21;
public static final byte UIA_FC_LOOP  		= (byte) 0x23;
public static final byte UIA_FC_DEL_FORMS  	= (byte) 0x93;
/**
 * This is a parameter, not a function code. Its value 0xFF is also used by UIA_FC_SINGLE_BTN and
 * UIA_RC_BAD_CHECKSUM, so its meaning comes only from its position in the frame.
 */
public static final byte UIA_PARM_DELALL_FORMS = (byte)0xFF;


// DynamicText
public static final byte UIA_FC_CLR_SCROLL	= (byte) 0x30;
public static final byte UIA_FC_CLR_SCRN   	= (byte) 0x31;
public static final byte UIA_FC_TEXT   		= (byte) 0x32;
public static final byte UIA_FC_SETVAR   	= (byte) 0xA1;
public static final byte UIA_FC_GETVAR   	= (byte) 0xA2;

public static final byte UIA_FC_FONT   		= (byte) 0x33;

public static final byte UIA_FC_DEL_TEXT   	= (byte) 0x35;
public static final byte UIA_FC_UPDATE_CURSOR   = (byte) 0x36;
public static final byte UIA_FC_TEXT_AT  	= (byte) 0x34;


// MSR
public static final byte UIA_FC_ENABLE_MSR  = (byte) 0x41;
public static final byte UIA_FC_POLL_MSR    = (byte) 0x42;
/**
 * No cast is needed because 0x67 fits in a byte. It matches the third byte of UIA_MSG_X67.
 */
public static final byte UIA_FC_POLL_SMC    = 0x67;


public static final byte UIA_FC_STORE_BMP	  = (byte) 0x51;

// PIN
public static final byte UIA_FC_MS_PIN 		= (byte) 0x61;
public static final byte UIA_FC_DUKPT_PIN 	= (byte) 0x62;
public static final byte UIA_FC_POLL_PIN	= (byte) 0x63;

// Utility
public static final byte UIA_FC_TURNAROUND 	= (byte) 0x71;
public static final byte UIA_FC_LAST_ERROR 	= (byte) 0x81;
public static final byte UIA_FC_DUMP_LOG  	= (byte) 0x82;
public static final byte UIA_FC_SET_DATIME  = (byte) 0x84;
public static final byte UIA_FC_BEEP  		= (byte) 0x85;

// File
public static final byte UIA_FC_SAVE_FILE = (byte)0x91 ; 		// 0x91;
public static final byte UIA_FC_RUN_FILE  = (byte)0x92 ; 		// 0x92;
/**
 * This is the same value as UIA_FC_DEL_FORMS, so a code read back cannot tell the two apart, and
 * they cannot share one switch.
 */
public static final byte UIA_FC_DEL_FILE  = (byte)0x93 ; 		// 0x93;
public static final byte UIA_FC_RETR_FILE = (byte)0x94 ; 		// 0x94;
public static final byte UIA_FC_FILE_STATUS = (byte)0x95 ; 		// UTILTY

public static final byte UIA_FC2_FORM_VERSION = (byte) 0x03;
public static final byte UIA_FC2_DOWNLOAD_STATUS = (byte) 0x04;

public static final byte UIA_FC_SINGLE_BTN  		= (byte) 0xFF;

public static final byte UIA_FC_EMV_PIN 	= (byte) 0xA5;

public static final byte UIA_FC2_MS_PIN				= (byte) 0x20;
public static final byte UIA_FC2_LOAD_MS_KEY			= (byte) 0x30;
public static final byte UIA_FC2_MS_ABORT				= (byte) 0x51;

public static final byte UIA_FC2_DUKPT_PIN			= (byte) 0x70;
public static final byte UIA_FC2_DUKPT_ABORT			= (byte) 0x72;

// return codes
public static final byte UIA_RC_PIN_CANC   = (byte) 0x3B;
public static final byte UIA_RC_PIN_CLR	  = (byte)0x3d;
public static final byte UIA_RC_SUCCESS    = (byte) 0x00;
public static final byte UIA_RC_MORE_DATA  = (byte) 0x80;
public static final byte UIA_RC_NO_DATA    = (byte) 0xF0;
public static final byte UIA_RC_CTRL_NOT_DISP = (byte) 0xFA;
public static final byte UIA_RC_NOT_FOUND  = (byte) 0xF6;
public static final byte UIA_RC_SECURITY_FAILED = (byte) 0xF7;
public static final byte UIA_RC_VERIFICATION_FAILED = (byte) 0x12;
public static final byte UIA_RC_NO_KEY		= (byte) 0xF1;
public static final byte UIA_RC_TIMEO      = (byte) 0xF2;
public static final byte UIA_RC_BAD_PARAM  = (byte) 0xF4;
public static final byte UIA_RC_SYSTEM  	= (byte) 0xF8;
public static final byte UIA_RC_SIGBUFF_FULL  = (byte) 0xF9;
public static final byte UIA_RC_BAD_STX_CMD 	  = (byte) 0xFC;
public static final byte UIA_RC_UNKNOWN_CMD  = (byte) 0xFD;
/**
 * UIA_RC_BAD_CRC below has this same value, and UIA_RC_VERIFICATION_FAILED equals
 * UIA_RC_VERIF_FAIL. Two names with one value cannot both be case labels in one switch, because
 * the compiler rejects the duplicate label.
 */
public static final byte UIA_RC_BAD_CHECKSUM   = (byte) 0xFF;
public static final byte UIA_RC_POWERUP		= (byte) 0xEF;
public static final byte UIA_RC_KEYPAD_CANC  = (byte) 0xED;
public static final byte UIA_RC_IN_PROGRESS  = (byte) 0xE2;



// MSR statuses
public static final byte UIA_MSR_ERR_TR1   = (byte) 0xF1;
/**
 * UIA_MSR_ERR_TR1 and this value equal UIA_RC_NO_KEY and UIA_RC_TIMEO. The MSR statuses mix raw
 * values with ASCII letters, where 'a' is 0x61.
 */
public static final byte UIA_MSR_ERR_TR2   = (byte) 0xF2;
public static final byte UIA_MSR_ERR_TR3   = (byte) 's';
public static final byte UIA_MSR_GOOD_TR1   = (byte) 'a';
public static final byte UIA_MSR_GOOD_TR2   = (byte) 'b';
public static final byte UIA_MSR_GOOD_TR3   = (byte) 'c';
public static final byte UIA_MSR_END_OF_DATA   = (byte) 'o';

// Track related error codes returned from the device.
public static final byte UIA_MSR_HIDDEN_BAD_LRC   = (byte) 0x01;
public static final byte UIA_MSR_HIDDEN_BAD_LRC_PARITY  = (byte) 0x02;
public static final byte UIA_MSR_HIDDEN_BAD_DATA_PARITY   = (byte) 0x03;
public static final byte UIA_MSR_HIDDEN_BAD_END_OF_TR   = (byte) 0x04;
public static final byte UIA_MSR_HIDDEN_BAD_START_OF_TR   = (byte) 0x05;
public static final byte UIA_MSR_HIDDEN_NO_TRACK_FOUND   = (byte) 0x06;
public static final byte UIA_MSR_HIDDEN_INTERNAL_ERROR   = (byte) 0x07;




// fonts
public static final byte UIA_FONT_FXD_8_16	= (byte)0x02;
public static final byte UIA_FONT_FXDB_8_16 = (byte)0x03;
public static final byte UIA_FONT_FXD_6_8	= (byte)0x08;
public static final byte UIA_FONT_VAR6		= (byte)0x00;
public static final byte UIA_FONT_VAR8		= (byte)0x01;
public static final byte UIA_FONT_ROMAN16	= (byte)0x05;
public static final byte UIA_FONT_SANS20	= (byte)0x06;
public static final byte UIA_FONT_SANS29	= (byte)0x09;
/**
 * This is an alias of UIA_FONT_FXD_8_16 (0x02), so changing that constant changes the default too.
 */
public static final byte UIA_FONT_DEFAULT	= UIA_FONT_FXD_8_16;



// Parameter codes for FC_CONFIG


// ********************** utility/Custom *****************************
public static final byte UIA_PARM_CONFIG_PIN_1ST_BTN_TIMEO	= (byte)0xFA;
/**
 * These custom parameter codes sit at 0xF8 to 0xFE, apart from the standard 0x01 to 0x0A codes
 * below, so both sets share the one parameter byte without clashing.
 */
public static final byte UIA_PARM_CONFIG_PIN_INTERBTN_TIMEO	= (byte)0xF8;
public static final byte UIA_PARM_CONFIG_BACKLIGHT			= (byte)0xF9;
public static final byte UIA_PARM_CONFIG_MAX_SIG_SIZE 			= (byte)0xFE;
// *****************************************************************



public static final byte UIA_PARM_CONFIG_LOGGING  	= 0x01;
public static final byte UIA_PARM_CONFIG_SIG_IST_TIMEO  	= 0x02;
public static final byte UIA_PARM_CONFIG_SIG_TOTAL_TIMEO  	= 0x03;
public static final byte UIA_PARM_CONFIG_FOREGRND	= 0x04;
public static final byte UIA_PARM_CONFIG_BACKGRND	= 0x05;
public static final byte UIA_PARM_CONFIG_FONT	= 0x06;
public static final byte UIA_PARM_CONFIG_KEYMASK	= 0x07;
public static final byte UIA_PARM_CONFIG_KEYBEEP	= 0x08;
public static final byte UIA_PARM_CONFIG_RESET_DEVICE	= 0x09;
public static final byte UIA_PARM_CONFIG_MSRBEEP	= 0x0A;

public static final byte UIA_PARM_FC95_ALLFILES	= 0x02;
public static final byte UIA_PARM_FC95_ICG 		= 0x01;
public static final byte UIA_PARM_TURNAROUND 	= 0x62;

public static final byte UIA_KE_DH_G 			= 0x01;
public static final byte UIA_KE_DH_P 			= 0x02;
public static final byte UIA_KE_DH_U 			= 0x03;
public static final byte UIA_KE_DH_V 			= 0x04;
public static final byte UIA_KE_DH_ENABLED 		= 0x05;
public static final byte UIA_KE_DH_ENABLED_VALUE0 = 0x00;
public static final byte UIA_KE_DH_ENABLED_VALUE1 = 0x01;

/**
 * The download status values run contiguously from 0x00 to 0x04.
 */
public static final byte UIA_DS_COMPLETE		=0x00;

public static final byte UIA_DS_ABORTED		=0x01;

public static final byte UIA_DS_IN_PROGRESS	=0x02;

public static final byte UIA_DS_PROCESSING	=0x03;

public static final byte UIA_DS_ERROR			=0x04;


//Message Literals
public static final byte[] UIA_MSG_X71 = {(byte)0x05, (byte)0x05, (byte)0x71, (byte)0x62, (byte)0x13};
/**
 * Every 0x05-led literal here keeps one layout. The first byte is UIA_MSG_LEAD_BYTE, the second is
 * the total frame length, the third is the function code, and the last is the XOR of all bytes
 * before it. For this frame: 0x05 ^ 0x04 ^ 0x08 = 0x09. Editing any byte means recomputing both
 * the length byte and the XOR byte.
 */
public static final byte[] UIA_MSG_X08 =  {(byte)0x05, (byte)0x04, (byte)0x08, (byte)0x09};
public static final byte[] UIA_MSG_X0C =  {(byte)0x05, (byte)0x04, (byte)0x0C, (byte)0x0D};
public static final byte[] UIA_MSG_X0D = { (byte)0x05, (byte)0x04, (byte)0x0D, (byte)0x0C};
public static final byte[] UIA_MSG_X2F = { (byte)0x05, (byte)0x04, (byte)0x2F, (byte)0x2E};
/**
 * This frame starts with 0x02 rather than UIA_MSG_LEAD_BYTE, so the length and XOR layout of the
 * other literals does not hold for it.
 */
public static final byte[] UIA_RBA_MSG_07 = { (byte)0x02, (byte)'0', (byte)'7', (byte)'.', (byte)0x03, (byte)'*'};
public static final byte[] UIA_MSG_X81 = { (byte)0x05, (byte)0x04, (byte)0x81, (byte)0x80};
public static final byte[] UIA_MSG_X02 = { (byte)0x05, (byte)0x04, (byte)0x02, (byte)0x03};
public static final byte[] UIA_MSG_X05 = { (byte)0x05, (byte)0x04, (byte)0x05, (byte)0x04};
public static final byte[] UIA_MSG_X31 = {(byte)0x05, (byte)0x04, (byte)0x31, (byte)0x30};
public static final byte[] UIA_MSG_X30 = {(byte)0x05, (byte)0x04, (byte)0x30, (byte)0x31};
public static final byte[] UIA_MSG_X12 = {(byte)0x05, (byte)0x04, (byte)0x12, (byte)0x13};
public static final byte[] UIA_MSG_X16 = {(byte)0x05, (byte)0x04, (byte)0x16, (byte)0x17};
public static final byte[] UIA_MSG_X0A = {(byte)0x05, (byte)0x04, (byte)0x0A, (byte)0x0B};
public static final byte[] UIA_MSG_X42 = {(byte)0x05, (byte)0x04, (byte)0x42, (byte)0x43};


public static final byte[] UIA_MSG_X67 = {(byte)0x05, (byte)0x04, (byte)0x67, (byte)0x66};

/**
 * This six-byte frame has length byte 0x06 and check byte 0x05 ^ 0x06 ^ 0xFF ^ 0x10 ^ 0x00 = 0xEC.
 * The enable variant below differs only in the fifth byte, which moves its check byte by one to
 * 0xED.
 */
public static final byte[] UIA_MSG_XEC_DISABLE_FUNCKEYS = {(byte)0x05, (byte)0x06, (byte)0xff, (byte)0x10, (byte)0x00, (byte)0xec};	//disables the function keys(MSR SWIPE)
public static final byte[] UIA_MSG_XFF_ENABLE_FUNCKEYS =  {(byte)0x05, (byte)0x06, (byte)0xff, (byte)0x10, (byte)0x01, (byte)0xed};

//=============================================================================
public static final byte UIA_RC_BAD_CRC = (byte)0xFF ;			// Bad CRC

// Return codes
public static final byte UIA_RC_VERIF_FAIL 	=	(byte)0x12;	// Verification failed, try again
public static final byte  UIA_PARM_FORM_VERSION 	=	(byte)0x03;
//=============================================================================
// SBC codes
public static final byte UIA_SBC_DEFAULT = (byte)0x00 ;
/**
 * The function key codes F1 to F4 are consecutive, 0x40 to 0x43.
 */
public static final byte UIA_SBC_F1 		 = (byte)0x40 ;
public static final byte UIA_SBC_F2 		 = (byte)0x41 ;
public static final byte UIA_SBC_F3 		 = (byte)0x42 ;
public static final byte UIA_SBC_F4 		 = (byte)0x43 ;
public static final byte UIA_SBC_DOWN 		 = (byte)0x3C ;
public static final byte UIA_SBC_UP 		 = (byte)0x3F ;
/**
 * UIA_SBC_CANCEL and UIA_SBC_CLEAR hold the same values as UIA_RC_PIN_CANC (0x3B) and
 * UIA_RC_PIN_CLR (0x3D).
 */
public static final byte UIA_SBC_CANCEL     = (byte)0x3B ;
public static final byte UIA_SBC_CLEAR      = (byte)0x3D ;
public static final byte UIA_SBC_ENTER      = (byte)0x3A ;


}
