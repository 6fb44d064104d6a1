package com.alnolix.jpos.app;

/**
 * This class is intended to translate error codes to human
 * readable strings. See the JavaPOS specification for the 
 * error codes.
 */
public final class ErrorTranslations 
{
	/**
	 * Translates JavaPOS error codes to human readable strings.
	 * @param aiErrorCode The error code as returned by a jpos method call.
	 * @return A description of the error code.
	 */
	public static String sTranslateReturnCode( int aiErrorCode )
	{
		// Only the codes 101 to 114 are mapped, each to the name of its JavaPOS constant.
		switch( aiErrorCode )
		{
		case 113: return "JPOS_E_BUSY"; 
		case 102: return "JPOS_E_CLAIMED"; 
		case 101: return "JPOS_E_CLOSED";
		case 105: return "JPOS_E_DISABLED";
		case 110: return "JPOS_E_EXISTS";
		case 114: return "JPOS_E_EXTENDED";
		case 111: return "JPOS_E_FAILURE";
		case 106: return "JPOS_E_ILLEGAL";
		case 109: return "JPOS_E_NOEXIST";
		case 107: return "JPOS_E_NOHARDWARD";
		case 104: return "JPOS_E_NOSERVICE";
		case 103: return "JPOS_E_NOTCLAIMED";
		case 108: return "JPOS_E_OFFLINE";
		case 112: return "JPOS_E_TIMEOUT";
		}
		// Any code outside 101 to 114 ends up here, so the result is never null.
		return "UNKNOWN ERROR";
	}
	
	/**
	 * Translates an extended error code to a human readable format.
	 * @param aiErrorCode The extended error code, as returned by 
	 * jpos.JposException.getErrorCodeExtended().
	 * @return A description of the extended error code.
	 */
	public static String sTranslateExtendedCode( int aiErrorCode )
	{
		// Only the codes 201 to 204 and 111 are mapped. For 111 this gives the same text as
		// sTranslateReturnCode.
		switch( aiErrorCode )
		{
		case 201: return "JPOS_EMSR_START";
		case 202: return "JPOS_EMSR_END";
		case 203: return "JPOS_EMSR_PARITY";
		case 204: return "JPOS_EMSR_LRC";
		case 111: return "JPOS_E_FAILURE";
		}
		// Every unmapped code ends up here, so the result is never null.
		return "UNKNOWN EXTENDED ERROR";
	}
}
