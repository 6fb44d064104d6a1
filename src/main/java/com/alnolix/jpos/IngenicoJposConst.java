/*
 * Declares integer constants for a JPOS payment device: extended error codes, amount-verification
 * and RSA result codes, debit screen modes and numbered display messages in French and Spanish.
 * Classes implementing the interface use these names directly. Values repeat across groups, for
 * example 214 appears four times, so a number alone does not tell which constant it is; the call
 * site's context decides.
 */
package com.alnolix.jpos;

public interface IngenicoJposConst {

	/**
	 * Ingenico Specific Response Error Codes defines for EDC
	 */
	public static final int IJPOS_EDIO_BADLRC = 214;	/* Invalid CheckSum*/

	/**
	 * Shares 212 with IJPOS_KEYEXCHANGE_ERR_FAILED_TO_RETRIEVE_DATA_DURING_DH.
	 */
	public static final int IJPOS_EMSR_NORFID = 212;
	
	/**
	 * Same value as IJPOS_EDIO_BADLRC and IJPOS_KEYEXCHANGE_ERR_FAILED_TO_ENABLE_DH.
	 */
	public static final int IJPOS_EMSR_NOSMC = 214; /* No Smart Card Present */
	public static final int IJPOS_EMSR_OFFLINEPIN = 215; /* OffLINE PIN */
	public static final int IJPOS_EMSR_DEVICE_READER_MAINTENANCE_FAILED = 299; /* Reader Maintenance failed*/
	public static final int IJPOS_EL_IO = 10;
	public static final int IJPOS_E_OFFLINEPIN = 300; /* OFFLINE PIN */

	/**
	 * Result codes 3 to 5, separate from the error range in the 200s.
	 */
	public static final int IPPAD_AMTVERIF_SUCCESS = 3;
	public static final int IPPAD_AMTVERIF_FAILURE = 4;
	public static final int IPPAD_RSA_SUCCESS = 5;

	/**
	 * Key errors take the consecutive values 201 to 209, and the key-exchange errors below
	 * continue the run from 210 to 223, overlapping the 212 to 215 values above.
	 */
	public static final int IJPOS_EPPAD_BAD_KEY = 201;
	public static final int IJPOS_EPPAD_ERR_NO_SUCH_KEY = 202;
	public static final int IJPOS_EPPAD_ERR_NO_MASTER_KEY = 203;
	public static final int IJPOS_EPPAD_ERR_WRONG_KEY_LENGTH = 204;
	public static final int IJPOS_EPPAD_ERR_INVLD_KEY_BLOCK = 205;
	public static final int IJPOS_EPPAD_ERR_MISSING_KEY_BLOCK = 206;
	public static final int IJPOS_EPPAD_ERR_INJECTING_KEY = 207;
	public static final int IJPOS_EPPAD_ERR_MAC_NO_VERIFY = 208;
	public static final int IJPOS_EPPAD_ERR_SSA_MAC_VERIFY = 209;
	
	
	public static final int IJPOS_KEYEXCHANGE_ERR_MISSING_DH_ENABLED = 210;
	public static final int IJPOS_KEYEXCHANGE_ERR_MISSING_DH_SESSION = 211;
	public static final int IJPOS_KEYEXCHANGE_ERR_FAILED_TO_RETRIEVE_DATA_DURING_DH = 212;
	public static final int IJPOS_KEYEXCHANGE_ERR_MISSING_DH_ENABLED_SESSION = 213;
	public static final int IJPOS_KEYEXCHANGE_ERR_FAILED_TO_ENABLE_DH = 214;
	public static final int IJPOS_KEYEXCHANGE_ERR_FAILED_TO_DISABLE_DH = 215;
	public static final int IJPOS_KEYEXCHANGE_ERR_FAILED_TO_RETRIEVE_DH_PARAM_MISSING = 216;
	public static final int IJPOS_KEYEXCHANGE_ERR_FAILED_TO_RETRIEVE_DH_PARAM_LENGTH_MISMATCH = 217;
	public static final int IJPOS_KEYEXCHANGE_ERR_FAILED_TERMINAL_NUMBER_MISMATCH = 218;
	public static final int IJPOS_KEYEXCHANGE_ERR_FAILED_NOT_CONFIGURED_FOR_HASH_VERIFICATION = 219;
	public static final int IJPOS_KEYEXCHANGE_ERR_FAILED_NOT_CONFIGURED_FOR_DH = 220;
	public static final int IJPOS_KEYEXCHANGE_ERR_FAILED_NO_HASH_RECEIVED = 221;
	public static final int IJPOS_KEYEXCHANGE_ERR_FAILED_HASH_RECEIVED_ERROR_DECODING = 222;
	public static final int IJPOS_KEYEXCHANGE_ERR_FAILED_DH_NOT_IMPLEMENTED = 223;
	
	/**
	 * The plain and screen variants share the values 1 and 2, so they can be passed
	 * interchangeably as numbers.
	 */
	public static final int IPPAD_DEBIT = 1;
	public static final int IPPAD_DEBIT_CREDIT = 2;

	public static final int IPPAD_SCRN_DEBIT = 1;
	public static final int IPPAD_SCRN_DEBIT_CREDIT = 2;

	/**
	 * FRENCH
	 */
	public static final int IPPAD_MSG_ENTERPIN_FR = 1;
	/**
	 * French messages are numbered 1 to 14 with no gaps.
	 */
	public static final int IPPAD_MSG_PLEASEWAIT_FR = 2;
	public static final int IPPAD_MSG_ENTERVALIDPIN_FR = 3;
	public static final int IPPAD_MSG_RETRIESEXCEEDED_FR = 4;
	public static final int IPPAD_MSG_APPROVED_FR = 5;
	public static final int IPPAD_MSG_DECLINED_FR = 6;
	public static final int IPPAD_MSG_CANCELED_FR = 7;
	public static final int IPPAD_MSG_AMOUNTOK_FR = 8;
	public static final int IPPAD_MSG_NOTREADY_FR = 9;
	public static final int IPPAD_MSG_IDLE_FR = 10;
	public static final int IPPAD_MSG_SLIDE_CARD_FR = 11;
	public static final int IPPAD_MSG_INSERTCARD_FR = 12;
	public static final int IPPAD_MSG_SELECTCARDTYPE_FR = 13;
	public static final int IPPAD_MSG_PAYPAL_FR = 14;
	
	/**
	 * Spanish 
	 */
	public static final int IPPAD_MSG_ENTERPIN_SP = 1;
	/**
	 * Spanish messages reuse the same numbers 1 to 14 as the French set, so the number itself
	 * carries no language.
	 */
	public static final int IPPAD_MSG_PLEASEWAIT_SP = 2;
	public static final int IPPAD_MSG_ENTERVALIDPIN_SP = 3;
	public static final int IPPAD_MSG_RETRIESEXCEEDED_SP = 4;
	public static final int IPPAD_MSG_APPROVED_SP = 5;
	public static final int IPPAD_MSG_DECLINED_SP = 6;
	public static final int IPPAD_MSG_CANCELED_SP = 7;
	public static final int IPPAD_MSG_AMOUNTOK_SP = 8;
	public static final int IPPAD_MSG_NOTREADY_SP = 9;
	public static final int IPPAD_MSG_IDLE_SP = 10;
	public static final int IPPAD_MSG_SLIDE_CARD_SP = 11;
	public static final int IPPAD_MSG_INSERTCARD_SP = 12;
	public static final int IPPAD_MSG_SELECTCARDTYPE_SP = 13;
	/**
	 * This value equals IPPAD_MSG_MAX_NUMBER, so valid message numbers in either language run from
	 * 1 to 14.
	 */
	public static final int IPPAD_MSG_PAYPAL_SP = 14;

	/**
	 * Highest message number
	 */
	public static final int IPPAD_MSG_MAX_NUMBER = 14;
	
}
