/*
 * Gathers the numeric codes, byte frames, bit masks, message and format strings, and configuration
 * key names that the device services compare against and send, so every user reads each value from
 * one place. Apart from creating arrays, only two initializers compute anything: a getBytes call
 * and the packet-length arithmetic at the end. Several sets repeat the same numbers under other
 * names, such as ING_DIO_* and JPOS_FC_* command codes, or ING_CONFIG_* bytes and JPOS_CS_CONFIG_*
 * ints, so changing one value usually needs the same change in its twin.
 */
package com.alnolix.jpos;

/**
 * Every interface field is implicitly public, static and final, so BUFFER_SIZE_1K is as constant
 * as the rest; primitive and String fields set from constant expressions are inlined into the
 * classes that read them, so changing one needs those classes recompiled.
 */
public interface IngenicoConst {

    final int ING_DEVICE_ET1K = 1000;
    final int ING_DEVICE_I6770 = 6770;
    final int ING_DEVICE_I6550 = 6550;
    final int ING_DEVICE_I6580 = 6580;
    final int ING_DEVICE_I6780 = 6780;
    final int ING_DEVICE_I6510 = 6510;
    final int ING_DEVICE_I3070 = 3070;

    final String JPOSCONFIG_PROP_LINEDISPHTM = "linedisplay";
    
    final int LD_MAX_WINDOWS = 5;
    final int JPOS_POLL_RATE = 750;
    final int MSR_POLL_RATE = 350;
    final int JPOS_IMPL_VER = 1007306;
    final int JPOS_IMPL_VER_T = 1013101;
    /**
     * 4000 stays below MAX_PACKET_DATA_LENGTH at the end of this interface, which is 1024 * 8 - 8
     * = 8184.
     */
    final int ING_SAVE_FILE_BUFFER_SIZE = 4000;

    // implementation numbers for EasyTouch1000 devices
    final int ING_IMPL_ET1K_DEF = 0; // default
    /**
     * Implementation numbers 0 to 3 are unique across both device families, with the i6K default
     * continuing at 3 after the three EasyTouch1000 values, so one int names family and variant
     * together.
     */
    final int ING_IMPL_ET1K_IBM4690 = 1; // IBM 4690 specific support
    final int ING_IMPL_ET1K_IBMLIN = 2;
    
    // implementation number for i6K devices
    final int ING_IMPL_I6K_DEF = 3;

    final String ING_ERRORMSG_NORESP = "Could not receive message from device";
    /**
     * Takes one int through String.format; an argument of 0 yields text ending in "Byte count is
     * 0".
     */
    final String ING_ERRORMSG_NODATA = "Could not receive message from device. Byte count is %d";
    final String ING_ERRORMSG_NOWRITE = "Could not write message to port";
    final String ING_ERRORMSG_TIMEOUT = "Timeout On Read Data";
    final String ING_MSGRESP_TIMEOUT = "timeOut2";
    final String ING_JEMSG_CLOSED = "Device is not opened";
    final String ING_JEMSG_RELEASED = "Device is not claimed";
    final String ING_JEMSG_DISABLED = "Device is not enabled";
    final String ING_JEMSG_ENABLED = "Device is still enabled";
    final String ING_JEMSG_CLAIMED = "Device is still claimed";
    final String ING_JEMSG_BUSY = "Device is busy";
    final String ING_JEMSG_NOSUP = "Feature not supported";
    final String ING_JEMSG_CRC_INVALID = "CRC check failed";
    final String ING_JEMSG_ICK_DISPLAY = "Could not display data entry .ICK form";
    final String ING_JEMSG_KEYPAD_DISPLAY = "Could not display numeric keypad";
    final String ING_JEMSG_DEL_IMG = "Could not delete image file";
    final String ING_JEMSG_LOAD_FILE = "Could not load file";
    final String ING_JEMSG_CLOSE_IO = "Could not close io stream";
    final String ING_JEMSG_IMGFILE_NOEXIST = "Image file does not exist";
    final String ING_PROP_5992_COMPATIBLE_FLAG = "5992_Compatible";
    final String ING_PROP_RETRIEVE_FILE_DIR = "retrieveFileDirectory";
    final String ING_PROP_POWER_REPORTING_FLAG = "EnablePowerReporting";
    final String ING_FILE_OBJECT_NULL_OR_EMPTY = "File object is null or empty";
    /**
     * %02X prints at least two uppercase hex digits, so 5 becomes 0x05 and 0xE6 stays 0xE6; an int
     * outside 0 to 255, such as a sign-extended byte, prints more digits.
     */
    final String ING_JEMSG_DIO_ERROR_FORMAT = "Error status from device: 0x%02X";
    /**
     * MM is month and mm would be minutes; HH runs 0 to 23, and every field is zero-padded, so a
     * four-digit year gives exactly 19 characters.
     */
    final String ING_DATETIME_FORMAT = "MM/dd/yyyy HH:mm:ss";
    /**
     * Zone ID accepted by TimeZone.getTimeZone; used with the pattern above it gives times that do
     * not shift with a local daylight-saving rule.
     */
    final String ING_DATETIME_GMT_TIMEZONE = "GMT";    
    /**
     * (byte)0xFF holds -1, so it equals a raw byte read from a buffer directly but equals the int
     * 0xFF only after masking that byte with 0xFF.
     */
    final byte ING_DATETIME_SEPARATOR = (byte)0xFF;

    final String SECUR_PROMPT_FILE   = "securprompt.xml";
    final String CUST_PROMPT_FILE    = "custprompt.xml";
    final String MANIFEST_FILE       = "manifest";
    final String MANIFESTFRM_FILE    = "manifestfrm";
    final String MANIFESTCRC32_FILE  = "manifestcrc32";
    final String TONE1_TIMER         = "tone1Timer";
    final String TONE1_FREQUENCY     = "tone1Frequency";
    final String TONE2_TIMER         = "tone2Timer"; 
    final String TONE2_FREQUENCY     = "tone2Frequency";

    // Definitions
    final byte ING_NULL = 0x00;

    // Special Operations
    final int ING_SO_COMM_SEND_RESET = ING_NULL;
    /**
     * ING_SO_COMM_SEND_RESET, JPOS_PK_TERMINAL_TO_HOST, JPOS_FC_DEFAULT, JPOS_CS_CONFIG_VALUE_OFF
     * and JPOS_RC_SUCCESS all take ING_NULL widened from byte to int 0, so changing ING_NULL moves
     * all five.
     */
    final int ING_SO_COMM_SEND_ENABLE = 2;
    final int ING_SO_COMM_POLL_DATA = 4;
    final int ING_SO_COMM_SEND_ABORT = 8;
    final int ING_SO_COMM_SEND_POLL_REQUEST = 01;
    final int ING_SO_COMM_IDLE = 16;
    final int ING_SO_COMM_SEND_NEXT_DATA_BLOCK = 32;
    final int ING_SO_COMM_SEND_SIG_REQUEST = 64;
    /**
     * 3, 5, 6 and 9 equal OR combinations of the single-bit states (3 = 1|2, 5 = 1|4, 6 = 2|4, 9 =
     * 1|8), so telling 3 apart from 1 and 2 takes an equality test, not a bit test.
     */
    final int ING_SO_COMM_SEND_SCRIPT_REQUEST = 3;
    final int ING_SO_COMM_SEND_SURVEY_REQUEST = 6;
    final int ING_SO_COMM_GET_KEYED_INPUT = 5;
    final int ING_SO_COMM_GET_FUNCKEY_INPUT = 9;

    // Packet direction
    final int JPOS_PK_TERMINAL_TO_HOST = ING_NULL;
    /**
     * 5 is the first byte of every ING_SO_* and ING_CMD_* frame below.
     */
    final int JPOS_PK_HOST_TO_TERMINAL = 5;

    // Device Commands
    final int JPOS_FC_DEFAULT = ING_NULL;
    /**
     * Codes up to 255 match the function byte at index 2 of the frames below, for example
     * JPOS_FC_ID 8 in ING_CMD_X08 and JPOS_FC_TURNARROUND 113 (0x71) in ING_CMD_X71.
     */
    final int JPOS_FC_DEBUG = 01;
    final int JPOS_FC_GET_SIG = 02;
    final int JPOS_FC_GET_NEXT = 05;
    final int JPOS_FC_ID = 8;
    final int JPOS_FC_RESET_DEVICE = 9;
    final int JPOS_FC_ABORT_MAG = 10;
    final int JPOS_FC_CONFIG = 11;
    final int JPOS_FC_ID2 = 12;
    final int JPOS_FC_HEALTH_STATS = 13;
    final int JPOS_FC_FORM = 17;
    final int JPOS_FC_TRANSMIT_CHECKBOX_DATA = 18;
    final int JPOS_FC_TRANSMIT_SURVEY_DATA = 19;
    final int JPOS_FC_CLEAR_ENTRY = 21;
    final int JPOS_FC_POLL_ENTRY = 22;
    final int JPOS_FC_FORMATTED_ENTRY = 23;
    final int JPOS_FC_KEYBOARD_ENTRY = 24;
    final int JPOS_FC_COMPUTE_MAC = 26;
    final int JPOS_FC_VERIFY_MAC = 27;
    final int JPOS_FC_VERIFY_AMOUNT = 28;
    final int JPOS_FC_SHOW = 33;
    final int JPOS_FC_LOOP = 35;
    final int JPOS_FC_DELETE = 37;
    final int JPOS_FC_CLEAR_LD = 48;
    final int JPOS_FC_CLEAR = 49;
    final int JPOS_FC_TEXT = 50;
    final int JPOS_FC_FONT = 51;
    final int JPOS_FC_TEXT_AT = 52;
    final int JPOS_FC_TEXT_DELETE = 53;
    final int JPOS_FC_TEXT_CURSOR = 54;
    final int JPOS_FC_START_MAG = 65;
    final int JPOS_FC_POLL_MAG = 66;
    final int JPOS_FC_STORE_BITMAP = 81;
    final int JPOS_FC_MS_PIN = 97;
    final int JPOS_FC_DUKPT_PIN = 98;
    final int JPOS_FC_POLL_PIN = 99;
    final int JPOS_FC_START_SMART = 102;
    final int JPOS_FC_POLL_SMART = 103;
    final int JPOS_FC_ABORT_SMART = 104;
    final int JPOS_FC_INSTALL_FIRMWARE = 106;
    final int JPOS_FC_TURNARROUND = 113;
    final int JPOS_FC_LAST_ERROR = 129;
    final int JPOS_FC_DUMP_LOG = 130;
    final int JPOS_FC_SET_DATE_TIME = 132;
    final int JPOS_FC_BEEP = 133;
    final int JPOS_FC_GET_REAL_TIME_SIG_DATA = 136;
    final int JPOS_FC_SAVE_FILE = 145;
    final int JPOS_FC_RUN_FILE = 146;
    final int JPOS_FC_DELETE_FILE = 147;
    final int JPOS_FC_RETRIEVE_FILE = 148;
    final int JPOS_FC_FILE_STATUS = 149;
    final int JPOS_FC_CLEAR_REGION = 150;
    final int JPOS_FC_STOP_ANIMATION = 151;
    final int JPOS_FC_SET_VARIABLE = 161;
    final int JPOS_FC_GET_VARIABLE = 162;
    final int JPOS_FC_KEY_STTAUS = 163;
    final int JPOS_FC_LIGHT_CONTROL = 166;
    final int JPOS_FC_KEY_EXCHANGE = 167;
    /**
     * 512 is above 255, so unlike the other command codes it cannot sit in a single frame byte;
     * ING_DIO_UPDATE_POLL_STATE carries the same 0x200.
     */
    final int JPOS_FC_UPDATE_POLL_STATE = 512;
    /**
     * 0xef is 239 and is the function byte of ING_CMD_TMS_TRIGGER and the value of
     * ING_DIO_TMS_TRIGGER.
     */
    final int JPOS_FC_TMS_TRIGGER = 0xef;
    
    // Single button
    final int JPOS_FC_SINGLE_BUTTON = 0xff;

    // Sub Command Bytes for Function 2
    final int JPOS_FC2_FORM_EXIST = 01;
    final int JPOS_FC2_FORM_COMPLETE = 02;

    final int JPOS_FC2_SINGLE_BUTTON = 0x10;

    final int JPOS_FC2_MS_PIN_START = 0x20;
    final int JPOS_FC2_MS_PIN_INJECT_SESSION_KEY = 0x30;
    final int JPOS_FC2_MS_PIN_ABORT = 0x51;

    final int JPOS_FC2_DUKPT_PIN_START = 0x70;
    final int JPOS_FC2_DUKPT_PIN_ABORT = 0x72;

    final int JPOS_CS_CONFIG_LOGGING = 01;
    final int JPOS_CS_CONFIG_SIG_1ST_TIMEOUT = 02;
    final int JPOS_CS_CONFIG_SIG_TOTAL_TIMEOUT = 03;
    final int JPOS_CS_CONFIG_FOREGROUND = 04;
    final int JPOS_CS_CONFIG_BACKGROUND = 05;
    final int JPOS_CS_CONFIG_FONT = 06;
    final int JPOS_CS_CONFIG_KEYMASK = 07;
    /**
     * Leading-zero literals such as 01 to 07 are octal in Java and equal their decimal digits only
     * because each is below 8; 08 or 09 would not compile, so 8 and 9 appear without the zero.
     */
    final int JPOS_CS_CONFIG_KEYBEEP = 8;
    final int JPOS_CS_CONFIG_RESET_DEVICE = 9;
    final int JPOS_CS_CONFIG_MSRBEEP = 10;
    final int JPOS_CS_CONFIG_CONTACTLESS = 11;
    /**
     * These high sub-codes reappear as ING_CONFIG_* bytes, but as ints they are positive (0xfa is
     * 250), while (byte)0xfa is -6, so the two forms match only after masking the byte with 0xFF.
     */
    final int JPOS_CS_CONFIG_PIN_1ST_BUTTON_TIMEOUT = 0xfa;
    final int JPOS_CS_CONFIG_PIN_INTERBUTTON_TIMEOUT = 0xf8;
    final int JPOS_CS_CONFIG_BACKLIGHT = 0xf9;
    final int JPOS_CS_CONFIG_MAX_SIG_SIZE = 0xfe;

    final int JPOS_CS_CONFIG_VALUE_OFF = ING_NULL;
    final int JPOS_CS_CONFIG_VALUE_ON = 01;

    // Response Codes
    final int JPOS_RC_SUCCESS = ING_NULL;
    final int JPOS_RC_SMC_INSERTED = 05;
    final int JPOS_RC_SMC_REMOVED = 6;
    final int JPOS_RC_SMC_SSA_CLOSED = 7;
    /**
     * Codes from 0x80 up are positive ints here (0x80 is 128), but the same bit pattern in a Java
     * byte is negative (-128), so a response byte must be masked with 0xFF before it can equal one
     * of them.
     */
    final int JPOS_RC_MORE_DATA = 0x80;
    final int JPOS_RC_OBSOLETE = 0xe1;
    final int JPOS_RC_NO_DATA = 0xf0;
    final int JPOS_RC_NOT_FOUND = 0xf6;
    final int JPOS_RC_NOT_PRESENT = 0xfa;
    final int JPOS_RC_MISSING_MS_DUKPT_KEY = 03;
    final int JPOS_RC_INVALID_ROW_COL = 0x40;
    final int JPOS_RC_BOX_OVERFLOW_ON_RIGHT = 0x41;
    final int JPOS_RC_BOX_OVERFLOW_ON_BOTTOM = 0x42;
    final int JPOS_RC_TEXT_TRUNCATED = 0x45;
    final int JPOS_RC_NO_OS_LOADED = 0x70;
    final int JPOS_RC_SCRIPT_RUNNING = 0x81;
    final int JPOS_RC_SCRIPT_COMPLETE = 0x82;
    final int JPOS_RC_NO_APP_LOADED = 0x90;
    final int JPOS_RC_DIGITIZER_ERROR = 0xDD;
    final int JPOS_RC_MSR_BUSY_ALREADY_ENABLE = 0xE0;
    final int JPOS_RC_INVALID_HOST_DATA_FLD = 0xE6;
    final int JPOS_RC_INVALID_HARDWARE_CONFIG = 0xE7;
    final int JPOS_RC_INVALID_REC_TYPE = 0xE8;
    final int JPOS_RC_INVALID_PAGE = 0xE9;
    final int JPOS_RC_INVALID_PAGE_OFFET = 0xEA;
    final int JPOS_RC_INVALID_DATA_FLD_PARAM = 0xEC;
    final int JPOS_RC_INSUFFICIENT_MEMEORY = 0xEE;
    final int JPOS_RC_CANCEL_KEY_PRESS = 0xED;
    final int JPOS_RC_POWER_FAILURE = 0xEF;
    final int JPOS_RC_VERIFICATION_FAILED = 0x12;
    final int JPOS_RC_NO_KEY = 0xF1;
    final int JPOS_RC_TIMEOUT = 0xF2;
    final int JPOS_RC_BAD_PARAMETER = 0xF4;
    final int JPOS_RC_SECURITY_FAIL = 0xF7;
    final int JPOS_RC_SYSTEM = 0xF8;
    final int JPOS_RC_SIGCAP_BUF_FULL = 0xF9;
    final int JPOS_RC_BAD_STX_COMMAND = 0xFC;
    final int JPOS_RC_UNKNOWN_COMMAND = 0xFD;
    /**
     * 0xFF is also the value of JPOS_FC_SINGLE_BUTTON and JPOS_DATA_START_FILE_INDICATOR, so which
     * set a 0xFF belongs to depends on where it was read, not on the number.
     */
    final int JPOS_RC_BAD_CHECKSUM = 0xFF;

    // Response Codes for Function 2
    final int JPOS_RC_FC2_SECURITY_ENABLE = 01;
    final int JPOS_RC_FC2_SECURITY_DISABLE = 02;

    // Single Button Keys
    final int JPOS_SBC_DEFAULT = 0;
    /**
     * F1 to F4 run on from 0x40, so key Fn is 0x40 + n - 1; F3 gives 0x42.
     */
    final int JPOS_SBC_F1 = 0x40;
    final int JPOS_SBC_F2 = 0x41;
    final int JPOS_SBC_F3 = 0x42;
    final int JPOS_SBC_F4 = 0x43;
    /**
     * The navigation keys fill decimal 58 to 63 out of declaration order, with 62 unused.
     */
    final int JPOS_SBC_DOWN = 60;
    final int JPOS_SBC_UP = 63;
    final int JPOS_SBC_CANCEL = 59;
    final int JPOS_SBC_CLEAR = 61;
    final int JPOS_SBC_ENTER = 58;

    /**
     * The enable flags are distinct bits (1, 2, 4), so MSR with CPEM gives 3, and all three
     * receive flags together give 7.
     */
    final int JPOS_MSC_STARTCMD_SEND_ENABLE_MSR = 01;
    final int JPOS_MSC_STARTCMD_SEND_ENABLE_CPEM = 02;
    final int JPOS_MSC_STARTCMD_RECV_ENABLE_MSR = 01;
    final int JPOS_MSC_STARTCMD_RECV_ENABLE_CPEM = 02;
    final int JPOS_MSC_STARTCMD_RECV_ENABLE_SMARTCARD = 04;

    /**
     * Poll sources are a plain sequence 0 to 3, not bits; CPEM is 2 as a start flag but 1 as a
     * poll source, so the two sets cannot be swapped.
     */
    final int JPOS_MSC_POLLCMD_RECV_SOURCE_MSR = 00;
    final int JPOS_MSC_POLLCMD_RECV_SOURCE_CPEM = 01;
    final int JPOS_MSC_POLLCMD_RECV_SOURCE_SMARTCARD = 02;
    final int JPOS_MSC_POLLCMD_RECV_SOURCE_MANUALENTRY = 03;

    // Start File Indicator
    final int JPOS_DATA_START_FILE_INDICATOR = 0xff;

    // Read Error Codes
    final int JPOS_MSR_ERR_TRACK_1 = 0xf1;
    final int JPOS_MSR_ERR_TRACK_2 = 0xf2;
    /**
     * 0xf1 and 0xf2 are above 127, so, as with the response codes, a raw byte matches them only
     * after masking with 0xFF, while 0x73 matches unmasked.
     */
    final int JPOS_MSR_ERR_TRACK_3 = 0x73;  // Must be lower case 's'

    // Good Read Indicators
    final int JPOS_MSR_GOOD_TRACK_1  = (byte)'a';
    /**
     * Casting an ASCII character through byte keeps its code because it is below 128, so 'b'
     * stores 98.
     */
    final int JPOS_MSR_GOOD_TRACK_2  = (byte)'b';
    final int JPOS_MSR_GOOD_TRACK_3  = (byte)'c';

    // Start Sentinels
    final int JPOS_MSR_START_SENTINEL_TRACK_1 = (byte)'%';
    /**
     * Tracks 2 and 3 share ';' (59), so the start sentinel alone cannot tell those tracks apart;
     * '%' (37) is shared by track 1 and the six-bit track 3 form.
     */
    final int JPOS_MSR_START_SENTINEL_TRACK_2 = (byte)';';
    final int JPOS_MSR_START_SENTINEL_TRACK_3 = (byte)';';

    // Field Separators
    final int JPOS_MSR_FIELD_SEP_TRACK_1 = (byte)'^';
    /**
     * Track 1 separates fields with '^' (94); tracks 2 and 3 share '=' (61).
     */
    final int JPOS_MSR_FIELD_SEP_TRACK_2 = (byte)'=';
    final int JPOS_MSR_FIELD_SEP_TRACK_3 = (byte)'=';

    // End Sentinels
    final int JPOS_MSR_END_SENTINEL_TRACK_1 = (byte)'?';
    final int JPOS_MSR_END_SENTINEL_TRACK_2 = (byte)'?';
    final int JPOS_MSR_END_SENTINEL_TRACK_3 = (byte)'?';

    // Other Track 3 Bytes
    final int JPOS_MSR_START_SENTINEL_TRACK_3_SIXBIT = (byte)'%';

    // End of data indicator
    final int JPOS_MSR_END_OF_DATA = (byte)'o';

    // Track read result codes
    final int JPOS_RC_GOOD_READ = 0;
    /**
     * These track results reuse numbers from the device response codes above: 0 is also
     * JPOS_RC_SUCCESS, 3 is JPOS_RC_MISSING_MS_DUKPT_KEY, and 5 to 7 are the smart-card codes, so
     * the shared prefix does not make the two sets comparable.
     */
    final int JPOS_RC_READ_ERROR = 1;
    final int JPOS_RC_PARITY_ERROR = 2;
    final int JPOS_RC_LRC_ERROR = 3;
    final int JPOS_RC_NO_END_SENTINEL = 4;
    final int JPOS_RC_NO_START_SENTINEL = 5;
    final int JPOS_RC_NO_TRACK_DATA = 6;
    final int JPOS_RC_MISSING_FIELD_SEP = 7;
    final int JPOS_RC_NOT_BANKING = 8;
    final int JPOS_RC_TRACK_PARSE_ERROR = 9;
    final int JPOS_RC_TOO_MANY_CARDS = 10;

    final String TAG_INGENICO = "TAG_INGENICO_";
    final String MSR_TRACK_ERROR_STR = "[Error]";
    /**
     * getBytes without a charset uses the platform default; "[Error]" is seven ASCII characters,
     * giving seven bytes under any ASCII-compatible default. This field is set when the interface
     * initializes, so readers are not compiled with its value inlined.
     */
    final byte[] MSR_TRACK_ERROR_STR_BYTES = MSR_TRACK_ERROR_STR.getBytes();

    final String LIGHT_CONTROL_EMPTY_STRING = "";

    /**
     * The five *_EMPTY names take their value from LIGHT_CONTROL_EMPTY_STRING, so changing that
     * one field changes all of them.
     */
    final String LIGHT_CONTROL_LT_EMPTY = LIGHT_CONTROL_EMPTY_STRING;
    final String LIGHT_CONTROL_LT_DISPLAY = "DISPLAY";
    final String LIGHT_CONTROL_LT_KEYBOARD = "KEYBOARD";
    final String LIGHT_CONTROL_LT_MSR = "MSR";
    final String LIGHT_CONTROL_LT_SMART = "SMART";
    final String LIGHT_CONTROL_LT_DISPLAY_DEFAULT = "DISPLAY_DEFAULT";
    final String LIGHT_CONTROL_LT_KEYBOARD_DEFAULT = "KEYBOARD_DEFAULT";
    final String LIGHT_CONTROL_LT_MSR_POLL_DEFAULT = "MSR_POLL_DEFAULT";
    final String LIGHT_CONTROL_LT_MSR_ERROR_DEFAULT = "MSR_ERROR_DEFAULT";
    final String LIGHT_CONTROL_LT_SMART_DEFAULT = "SMART_DEFAULT";
    final String LIGHT_CONTROL_SC_EMPTY = LIGHT_CONTROL_EMPTY_STRING;
    final String LIGHT_CONTROL_SC_ON = "ON";
    final String LIGHT_CONTROL_SC_OFF= "OFF";
    final String LIGHT_CONTROL_SC_RED = "RED";
    final String LIGHT_CONTROL_SC_GREEN = "GREEN";
    final String LIGHT_CONTROL_AT_EMPTY = LIGHT_CONTROL_EMPTY_STRING;
    final String LIGHT_CONTROL_AT_L_TO_R = "L_TO_R";
    final String LIGHT_CONTROL_AT_R_TO_L = "R_TO_L";
    final String LIGHT_CONTROL_AT_BLINK = "BLINK";
    final String LIGHT_CONTROL_AT_NONE = "NONE";
    final String LIGHT_CONTROL_DURATION_EMPTY = LIGHT_CONTROL_EMPTY_STRING;
    final String LIGHT_CONTROL_INTENSITY_EMPTY = LIGHT_CONTROL_EMPTY_STRING;

    final String RNI_SERVICE_NAME_SERIAL_PORT = "SerialPort";
    final String RNI_SERVICE_NAME_USBHID = "usbhid";

    final String JPOS_KEY_EXCHANGE_HASH_VERIFICATION_SUCCEED = "Hash Verification of terminal number [%s] succeed";
    final String JPOS_KEY_EXCHANGE_ERROR_MSG_DH_NOT_AVAILABLE_MISSING1PARAM = "Diffie-Hellman is not available on the terminal. %s is missing on 0x%02X command";
    /**
     * Takes two strings and then an int for 0x%02X; MISSING1PARAM takes one string and the int;
     * String.format given fewer arguments throws MissingFormatArgumentException.
     */
    final String JPOS_KEY_EXCHANGE_ERROR_MSG_DH_NOT_AVAILABLE_MISSING2PARAM = "Diffie-Hellman is not available on the terminal. %s and %s are missing on 0x%02X command";
    final String JPOS_KEY_EXCHANGE_ERROR_MSG_FAILED_TO_ENABLE_DH = "Diffie-Hellman key exchange failure on the terminal. Failed to enable DH, Error code 0x%02X";
    final String JPOS_KEY_EXCHANGE_ERROR_MSG_FAILED_TO_DISABLE_DH = "Diffie-Hellman key exchange failure on the terminal. Failed to disable DH, Error code 0x%02X";
    final String JPOS_KEY_EXCHANGE_ERROR_MSG_FAILED_TO_RETRIEVE_DATA_DURING_DH = "Diffie-Hellman key exchange failure on the terminal. Failed to retrieve data when executing command 0x%02X";
    final String JPOS_KEY_EXCHANGE_ERROR_MSG_FAILED_TO_RETRIEVE_DH_PARAM_MISSING = "Diffie-Hellman key exchange failure on the terminal. Failed to retrieve param %d, public data is missing";
    /**
     * Takes three ints in order: the parameter number, the length received and the length
     * expected.
     */
    final String JPOS_KEY_EXCHANGE_ERROR_MSG_FAILED_TO_RETRIEVE_DH_PARAM_LENGTH_MISMATCH = "Diffie-Hellman key exchange failure on the terminal. Failed to retrieve param %d, public data length is %d, it should be %d";
    /**
     * Both %s slots take the terminal number, the plain value first and the decrypted one second.
     */
    final String JPOS_KEY_EXCHANGE_ERROR_MSG_FAILED_TERMINAL_NUMBER_MISMATCH = "Diffie-Hellman key exchange failure on the terminal. Terminal number mismatch, Non encrypted is [%s] while result from encrypted is [%s]";
    final String JPOS_KEY_EXCHANGE_ERROR_MSG_FAILED_NOT_CONFIGURED_FOR_HASH_VERIFICATION = "Not Configured for Hash Verification";
    final String JPOS_KEY_EXCHANGE_ERROR_MSG_FAILED_NOT_CONFIGURED_FOR_DH = "Not Configured for Diffie Hellman";
    final String JPOS_KEY_EXCHANGE_ERROR_MSG_FAILED_NO_HASH_RECEIVED = "No Hash Received";
    final String JPOS_KEY_EXCHANGE_ERROR_MSG_FAILED_HASH_RECEIVED_ERROR_DECODING = "Hash Received but with error decoding";
    final String JPOS_KEY_EXCHANGE_ERROR_MSG_FAILED_DH_NOT_IMPLEMENTED = "Diffie-Hellman key exchange not implemented";

    final String JPOSENTRY_PROP_VALUE_FALSE = "false";
    final String JPOSENTRY_PROP_VALUE_TRUE = "true";
    final String JPOSENTRY_PROP_VALUE_0 = "0";
    final String JPOSENTRY_PROP_VALUE_1 = "1";
    final String JPOSENTRY_PROP_VALUE_DH_SEED_LENGTH_512_BITS = "512";
    final String JPOSENTRY_PROP_VALUE_DH_SEED_LENGTH_1024_BITS = "1024";
    /**
     * Key lengths are bit counts held as strings: 128, 192 and 256 bits are 16, 24 and 32 byte AES
     * keys.
     */
    final String JPOSENTRY_PROP_VALUE_DH_AES_KEY_LENGTH_128_BITS = "128";
    final String JPOSENTRY_PROP_VALUE_DH_AES_KEY_LENGTH_192_BITS = "192";
    final String JPOSENTRY_PROP_VALUE_DH_AES_KEY_LENGTH_256_BITS = "256";
    /**
     * Standard transformation names for javax.crypto.Cipher.getInstance; the NoPadding forms need
     * input whose length is a multiple of 16 bytes, and the CBC forms need a 16-byte IV that ECB
     * does not use.
     */
    final String JPOSENTRY_PROP_VALUE_DH_AES_KEY_MODE_CBC_PKCS5PADDING = "AES/CBC/PKCS5Padding";
    final String JPOSENTRY_PROP_VALUE_DH_AES_KEY_MODE_ECB_PKCS5PADDING = "AES/ECB/PKCS5Padding";
    final String JPOSENTRY_PROP_VALUE_DH_AES_KEY_MODE_CBC_NOPADDING = "AES/CBC/NoPadding";
    final String JPOSENTRY_PROP_VALUE_DH_AES_KEY_MODE_ECB_NOPADDING = "AES/ECB/NoPadding";
    /**
     * Fully qualified class names kept as strings, so the compiler does not check them; moving or
     * renaming a service class needs the matching string changed here.
     */
    final String JPOSENTRY_PROP_VALUE_JPOS_SERVICES_I6K = "com.alnolix.jpos.services.i6k";
    final String JPOSENTRY_PROP_VALUE_JPOS_SERVICES_I6K_LD = "com.alnolix.jpos.services.i6k.LineDisplayService";
    final String JPOSENTRY_PROP_VALUE_JPOS_SERVICES_I6K_FORM = "com.alnolix.jpos.services.i6k.FormService";
    final String JPOSENTRY_PROP_VALUE_JPOS_SERVICES_I6K_MSR = "com.alnolix.jpos.services.i6k.MSRService";
    final String JPOSENTRY_PROP_VALUE_JPOS_SERVICES_I6K_PINPAD = "com.alnolix.jpos.services.i6k.PINPadService";
    final String JPOSENTRY_PROP_VALUE_JPOS_SERVICES_I6K_SIG = "com.alnolix.jpos.services.i6k.SignatureCaptureService";

    /**
     * The telium set has no FormService entry, unlike the i6k set.
     */
    final String JPOSENTRY_PROP_VALUE_JPOS_SERVICES_TELIUM = "com.alnolix.jpos.services.telium";
    final String JPOSENTRY_PROP_VALUE_JPOS_SERVICES_TELIUM_LD = "com.alnolix.jpos.services.telium.LineDisplayService";
    final String JPOSENTRY_PROP_VALUE_JPOS_SERVICES_TELIUM_MSR = "com.alnolix.jpos.services.telium.MSRService";
    final String JPOSENTRY_PROP_VALUE_JPOS_SERVICES_TELIUM_PINPAD = "com.alnolix.jpos.services.telium.PINPadService";
    final String JPOSENTRY_PROP_VALUE_JPOS_SERVICES_TELIUM_SIG = "com.alnolix.jpos.services.telium.SignatureCaptureService";

    final String JPOSENTRY_PROP_NAME_CONFIGPATH = "ConfigPath"; 
    final String JPOSENTRY_PROP_NAME_CLEARSCREEN = "clearScreen";
    final String JPOSENTRY_PROP_NAME_ENABLEDHKEYEXCHANGE = "EnableDHKeyExchange";
    final String JPOSENTRY_PROP_NAME_JPOSSPEC = "JposSpec";
    final String JPOSENTRY_PROP_NAME_OPTIMIZE = "optimize";
    final String JPOSENTRY_PROP_NAME_HASHVERIFICATION = "HashVerification";
    final String JPOSENTRY_PROP_NAME_DH_SEED_LENGTH = "DHSeedLength";
    final String JPOSENTRY_PROP_NAME_DH_AES_KEY_LENGTH = "DHAESKeyLength";
    final String JPOSENTRY_PROP_NAME_DH_AES_KEY_MODE = "DHKeyMode";
    final String JPOSENTRY_PROP_NAME_ATTRIBUTE = "attribute";
    final String JPOSENTRY_PROP_NAME_FONT = "font";
    final String JPOSENTRY_PROP_NAME_WINDOW0 = "Window0";
    final String JPOSENTRY_PROP_NAME_WINDOW1 = "Window1";
    final String JPOSENTRY_PROP_NAME_WINDOW2 = "Window2";
    final String JPOSENTRY_PROP_NAME_WINDOW3 = "Window3";
    final String JPOSENTRY_PROP_NAME_CLEARALLWIN = "ClearAllWindows";
    final String JPOSENTRY_PROP_NAME_NEWLINE = "EnableAddNewLine";
    final String JPOSENTRY_PROP_NAME_AMTVER = "amt_ver";
    final String JPOSENTRY_PROP_NAME_DUKPTPIN = "dukptPin";
    final String JPOSENTRY_PROP_NAME_MSPIN = "msPin";
    final String JPOSENTRY_PROP_NAME_MSMAC = "msMac";
    final String JPOSENTRY_PROP_NAME_PINPADSYSTEM = "PINPadSystem";
    final String JPOSENTRY_PROP_NAME_PPAD_MSG_AMOUNTOK = "PPAD_MSG_AMOUNTOK";
    final String JPOSENTRY_PROP_NAME_USEPINENTRYFORM = "usepinentryform";
    final String JPOSENTRY_PROP_NAME_RFID = "rfid";
    final String JPOSENTRY_PROP_NAME_CPEM = "cpem";
    final String JPOSENTRY_PROP_NAME_EMV = "emv";
    final String JPOSENTRY_PROP_NAME_ENABLEMSR = "EnableMsr";

    /**
     * Values 0 to 3 line up with JPOS_MSC_POLLCMD_RECV_SOURCE_* (MSR 0, 1, smart card 2, manual
     * entry 3); 4 has no counterpart there.
     */
    final int READER_MSR_POLL_SOURCE           = 0;
    final int READER_CLESS_POLL_SOURCE         = 1;
    final int READER_EMV_SMC_POLL_SOURCE       = 2;
    final int READER_HANDENTRY_POLL_SOURCE     = 3;
    final int READER_EMV_CLESS_POLL_SOURCE     = 4;

    /**
     * Each frame starts with 5, JPOS_PK_HOST_TO_TERMINAL, then a byte equal to the array length,
     * then a JPOS_FC_* code (0x02 is JPOS_FC_GET_SIG here); in each four- and five-byte frame the
     * last byte equals the XOR of the earlier ones: 0x05 ^ 0x04 ^ 0x02 = 0x03. Every user shares
     * one instance of each array; final pins the reference, not the elements.
     */
    final byte ING_SO_TR_SIG_DATA[] = {0x05, 0x04, 0x02, 0x03};//get signature
    final byte ING_SO_TR_NEXT_BLOCK[] = {0x05, 0x04, 0x05, 0x04};//GetNextBlock
    final byte ING_SO_CLRSCRN[] = {0x05, 0x04, 0x31, 0x30};//clear screen
    final byte ING_SO_TR_REAL_DATA[] = {0x05, 0x04, (byte) 0x88, (byte) 0x89};//for realtime sig
    final byte ING_SO_TR_CTRL_BOX_DATA[] = {0x05, 0x04, 0x12, 0x13};//get checkbox
    final byte ING_SO_TR_SURVEY_DATA[] = {0x05, 0x04, 0x13, 0x12};//get survey
    final byte ING_SO_POLL_KEYED_DATA[] = {0x05, 0x04, 0x16, 0x17};//poll entry
    final byte ING_SO_ABORT[] = {0x05, 0x04, 0x0a, 0x0b};//Abort
    /**
     * Holds the same bytes as ING_SO_CLRSCRN and ING_CMD_X31, as ING_SO_ABORT_FORM does with
     * ING_SO_ABORT and ING_CMD_X0A; each is a separate array, so == between them is false and
     * Arrays.equals is true.
     */
    final byte ING_SO_X11_END_BLOCK[] = {0x05, 0x04, 0x31, 0x30};
    final byte ING_SO_ABORT_FORM[] = {0x05, 0x04, 0x0a, 0x0b};//form abort

    //Connection
    final int ING_CONN_RS232 = 0;
    final int ING_CONN_HID = 1;
    final int ING_CONN_ETHERNET = 2;

    //Config
    final byte ING_CONFIG_LOG             = 0x01;
    final byte ING_CONFIG_SIG_START_TO    = 0x02;
    final byte ING_CONFIG_SIG_COMPLETE_TO = 0x03;
    final byte ING_CONFIG_FOREGRND        = 0x04;
    final byte ING_CONFIG_BACKGRND        = 0x05;
    final byte ING_CONFIG_DEF_FONT        = 0x06;
    /**
     * Mirrors JPOS_CS_CONFIG_PIN_1ST_BUTTON_TIMEOUT, but as a byte it holds -6 where that int
     * holds 250.
     */
    final byte ING_CONFIG_PIN_FIRSTKEY_TO = (byte)0xfa;
    final byte ING_CONFIG_PIN_INTERKEY_TO = (byte)0xf8;
    final byte ING_CONFIG_BACKLIGHT       = (byte)0xf9;
    final byte ING_CONFIG_MAX_SIG_SIZE    = (byte)0xfe;

    final int ING_RESP_TIMEOUT = 8000;

    // One, two and three bytes: a payload length, or the index of that byte in a reply
    final int ING_1_BYTE = 1;
    final int ING_2_BYTE = 2;
    final int ING_3_BYTE = 3;

    final int ING_IMGDWLD_TIMEOUT = 300000;

    // Commands
    final byte[] ING_CMD_X08  ={0x05, 0x04, 0x08, 0x09};  // Soft Id
    /**
     * The function byte matches a JPOS_FC_* code: 0x0C is JPOS_FC_ID2 (12), and 0x0D below is
     * JPOS_FC_HEALTH_STATS (13).
     */
    final byte[] ING_CMD_X0C  ={0x05, 0x04, 0x0C, 0x0D};  // Model Type
    final byte[] ING_CMD_X09  ={0x05, 0x04, 0x09, 0x08};  // Reset Device
    final byte[] ING_CMD_X0D  ={0x05, 0x04, 0x0D, 0x0C};  // Health Statistics
    final byte[] ING_CMD_X0A  ={0x05, 0x04, 0x0A, 0x0B};  // Abort Command
    final byte[] ING_CMD_X31  ={0x05, 0x04, 0x31, 0x30};  // Clear Screen
    /**
     * Length byte 6 matches the six elements; 0x36 is JPOS_FC_TEXT_CURSOR (54), and ING_CMD_X35
     * has the same layout for JPOS_FC_TEXT_DELETE (53).
     */
    final byte[] ING_CMD_X36  ={0x05, 0x06, 0x36, 0x00, 0x00, 0x00};  // Position text cursor
    /**
     * Five-byte frame for JPOS_FC_TURNARROUND and ING_DIO_PING (0x71); its last byte follows the
     * same XOR rule: 0x05 ^ 0x05 ^ 0x71 ^ 0xf0 = 0x81.
     */
    final byte[] ING_CMD_X71  ={0x05, 0x05, 0x71, (byte)0xf0, (byte)0x81};  // Ping
    final byte[] ING_CMD_X6A  ={0x05, 0x04, 0x6A, 0x6B};  // Install firmware
    final byte[] ING_CMD_X81  ={0x05, 0x04, (byte)0x81, (byte)0x80}; // Last error
    /**
     * Length byte 0x0F matches the fifteen elements, and the function byte 0xEF is
     * JPOS_FC_TMS_TRIGGER.
     */
    final byte[] ING_CMD_TMS_TRIGGER ={0x05, 0x0F, (byte)0xEF, 0x30, 0x31, 0x2E, 0x30, 0x54, 0x4D, 0x53, 0x30, 0x54, 0x4D, 0x53, (byte)0xCA};  // TMS trigger
    final byte[] ING_CMD_X35  ={0x05, 0x06, 0x35, 0x00, 0x00, 0x00};  // Delete text

    /**
     * Window n maps to bit n - 1, so the masks are ORs of those bits: CLRWIN24 is 0x2 | 0x8 = 0xA
     * and CLRWIN1234 is 0xF. Each is a one-element int array.
     */
    final int CLRWIN1[]  = {0x00000001};
    final int CLRWIN2[]  = {0x00000002};
    final int CLRWIN12[] = {0x00000003};
    final int CLRWIN23[] = {0x00000006};
    final int CLRWIN123[]= {0x00000007};
    final int CLRWIN24[] = {0x0000000A};
    final int CLRWIN34[] = {0x0000000C};
    final int CLRWIN234[]= {0x0000000E};
    final int CLRWIN1234[]={0x0000000F};

    /**
     * Each code equals the JPOS_FC_* code for the same operation: 0x08 is JPOS_FC_ID, 0x13 is
     * JPOS_FC_TRANSMIT_SURVEY_DATA (19), 0x67 is JPOS_FC_POLL_SMART (103), and 0 matches
     * JPOS_FC_DEFAULT.
     */
    final int ING_DIO_SEND_RAW_DATA = 0x0;
    final int ING_DIO_SOFTIDS = 0x08;
    final int ING_DIO_REBOOT = 0x09;
    final int ING_DIO_ABORT = 0x0a;
    final int ING_DIO_CONFIG = 0x0b;
    final int ING_DIO_TERMNAME = 0x0c;
    final int ING_DIO_GETSTATS = 0x0d;
    final int ING_DIO_GET_RADIO = 0x13;
    final int ING_DIO_GET_CHECKBOX = 0x12;
    final int ING_DIO_POLLSMC = 0x67;
    final int ING_DIO_CLEAR_LD = 0x30;
    final int ING_DIO_CLRSCRN = 0x31;
    final int ING_DIO_DISPLAY_TEXT = 0x32;
    final int ING_DIO_DELTXT = 0x35;
    final int ING_DIO_DISPLAY_TEXT_AT = 0x34;
    final int ING_DIO_POSITION_TEXT_CURSOR = 0x36;
    final int ING_DIO_SETVAR = 0xa1;
    final int ING_DIO_GET_UIA_VARIABLE = 0xa2;
    final int ING_DIO_PING = 0x71;
    final int ING_DIO_UPDATE_POLL_STATE = 0x200;
    final int ING_DIO_LIGHT_CONTROL = 0xa6;
    final int ING_DIO_KEY_EXCHANGE = 0xa7;
    final int ING_DIO_TMS_TRIGGER = 0xef;
    final int ING_DIO_INSTALL_FIRMWARE = 0x6a;
    final int ING_DIO_SAVE_FILE = 0x91;
    final int ING_DIO_RUN_FILE = 0x92;
    final int ING_DIO_DELETE_FILE = 0x93;
    final int ING_DIO_RETRIEVE_FILE = 0x94;
    final int ING_DIO_FILE_STATUS = 0x95;

    /**
     * Results are offsets from 99999: ERROR is 100000 and SUCCESS_NODATA is 100007. That puts them
     * above every byte value and every DIO code, the highest being 0x200, so a device status can
     * never equal one.
     */
    final int ING_DIO_RESPONSE_BASE = 99999;
    final int ING_DIO_RESPONSE_ERROR = ING_DIO_RESPONSE_BASE + 1;
    /**
     * SUCCESS alone is not base-relative; it is 0, the same number as ING_DIO_SEND_RAW_DATA.
     */
    final int ING_DIO_RESPONSE_SUCCESS = 0;
    final int ING_DIO_RESPONSE_SUCCESS_IN_PROGRESS = ING_DIO_RESPONSE_BASE + 2;
    final int ING_DIO_RESPONSE_SUCCESS_PACKET_IN_PROGRESS = ING_DIO_RESPONSE_BASE + 3;
    final int ING_DIO_ACTIVATION_REQUEST = ING_DIO_RESPONSE_BASE + 4;
    final int ING_DIO_RESPONSE_ACTIVATION_SUCCESS = ING_DIO_RESPONSE_BASE + 5;
    final int ING_DIO_RESPONSE_RESET_SUCCESS = ING_DIO_RESPONSE_BASE + 6;
    final int ING_DIO_TMS_TRIGGER_SUCCESS = ING_DIO_RESPONSE_BASE + 7;
    final int ING_DIO_RESPONSE_SUCCESS_NODATA = ING_DIO_RESPONSE_BASE + 8;

    final int ING_DIO_KEY_EXCHANGE_OPTION_GET_SN = 0;

    int BUFFER_SIZE_1K = 1024;
    /**
     * A compile-time constant, 1024 * 8 - 8 = 8184, inlined into readers like the other primitive
     * fields.
     */
    int MAX_PACKET_DATA_LENGTH = (BUFFER_SIZE_1K*8 - 8);
}
