/*
 * Holds the EFT package's shared constants: control bytes, message identifier prefixes, receive
 * type codes and prebuilt message byte arrays. EFTReader uses EFT_LINE_FEED to count blocks, and
 * MessageMaker starts its messages with FX_ENQ.
 */
package com.alnolix.eft;

/**
 * Interface fields are implicitly public, static and final, so classes read them as EftConst.NAME;
 * the arrays' contents can still change, since final fixes only the reference.
 */
public interface EftConst {

	/**
	 * Interface to contain any constant values shared
	 * by the EFT download classes.
	 **/


	final static int EFT_MAX_RETRIES = 10;
	final static int EFT_ACK_NAK_TO = 10000;

	final static int EFT_ONLINE_RESP_TO = 6000;

	final static int EFT_MAX_RECEIVE_BYTES = 255;

	final static byte EFT_NULL = 0;
	final static byte EFT_STX = 2;
	final static byte EFT_ETX = 3;
	final static byte EFT_EQT = 4;
	final static byte EFT_ENQ = 5;
	final static byte EFT_ACK = 6;
	final static byte EFT_DC1 = (byte)0x11;
	final static byte EFT_NAK = 21;
	/**
	 * EFTReader counts one block for each of these bytes, so a last line with no trailing line
	 * feed is not counted.
	 */
	final static byte EFT_LINE_FEED = (byte)0x0A;
	final static byte EFT_FIELD_SEPARATOR = 0x1C;

	final static String EFT_00 = "00.";
	final static String EFT_01 = "01.";
	final static String EFT_02 = "03.";
	final static String EFT_59 = "59.";
	final static String EFT_46 = "46.";
	final static String EFT_40 = "40.";
	
	// Receive message types
	final static int OFFLINE_REQ_RESP = 0;
	final static int ONLINE_REQ_RESP = 1;
	final static int PROGRAM_LOAD = 2;
	final static int SUPPORT_LEVEL_REQ = 40;
	final static int FIRST_REC_REQ = 41;
	final static int REC_SKIP_REQ = 43;
	final static int ONLINE_SUSPEND_TO = 45;
	final static int PARAM_LOAD_REQ = 59;
	final static int PARAM_LOAD_FIN = 69;
	final static int GOT_ERR = 98;
	final static int GOT_NAK = 99;
	final static int GOT_ACK = 100;
	/**
	 * Lies outside the 0 to 100 range of the other codes, so it cannot clash with a message type.
	 */
	final static int GOT_NULL = -1;

	/**
	 * Some prefixes end with the period and others stop after the two digits, so they are two or
	 * three bytes long.
	 */
	final static byte[] MI_OFFLINE_REQ_RESP = {(byte)'0', (byte)'0'};
	final static byte[] MI_ONLINE_REQ_RESP = {(byte)'0', (byte)'1'};
	final static byte[] MI_PROGRAM_LOAD = {(byte)'0', (byte)'2', (byte)'.'};
	final static byte[] MI_SUPPORT_LEVEL_REQ = {(byte)'4', (byte)'0'};
	final static byte[] MI_FIRST_REC_RESP = {(byte)'4', (byte)'2', (byte)'.'};
	final static byte[] MI_REC_SKIP_RESP = {(byte)'4', (byte)'4', (byte)'.'};
	final static byte[] MI_SUSPEND_RESP = {(byte)'4', (byte)'6', (byte)'.'};
	final static byte[] MI_PARAM_LOAD_REQ = {(byte)'5', (byte)'9'};
	final static byte[] ACK = {0x6};


	// Message fragments
	final static byte FX_NULL = 0;
	/**
	 * These have the same values as the EFT_ control bytes above but are declared separately, so
	 * changing one set leaves the other unchanged.
	 */
	final static byte FX_STX = 2;
	final static byte FX_ETX = 3;
	final static byte FX_EQT = 4;
	final static byte FX_ENQ = 5;
	final static byte FX_ACK = 6;
	final static byte FX_DC1 = (byte)0x11;
	final static byte FX_NAK = 21;
	final static byte FX_LF = 0x0A;
	final static byte FX_FS = 0x1C;

	final static byte[] PRO_SUP_CMD = {FX_STX,(byte)'4',(byte)'0',(byte)'.',
	(byte)'0',(byte)'1',FX_ETX,(byte)'('};

	final static byte[] OFFLINE_MESSAGE = {(byte)'0',(byte)'0',(byte)'.',
	(byte)'0',(byte)'0',(byte)'0',(byte)'0',FX_ETX};

	/**
	 * Holds the same eight bytes as PRO_SUP_CMD.
	 */
	final static byte[] one = {FX_STX, (byte)'4', (byte)'0', (byte)'.', (byte)'0', (byte)'1', FX_ETX, (byte)'('};
	final static byte[] two = {FX_ACK, FX_STX, (byte)'0',(byte)'1',(byte)'.',(byte)'0',(byte)'0',(byte)'0',(byte)'0',(byte)'0',(byte)'0',(byte)'0',(byte)'0',FX_ETX, (byte)','};
	final static byte[] header = {0,0,0,(byte)'0',(byte)'0',(byte)'0',(byte)'0',(byte)'0',(byte)'0',(byte)'0',(byte)'1'};


}
