package com.alnolix.jpos;

import com.alnolix.util.IngenicoUtility;

import jpos.JposException;

import org.apache.log4j.Logger;

/**
 * One UIA packet split into its fields. A terminal reply is 00 LL CC SS data LRC, or in the long
 * form 00 00 Llo Lhi CC SS data LRC. A host request (lead byte 05) has no status byte SS. The
 * length counts the whole packet, lead byte and LRC included, and the LRC is the XOR of all bytes
 * before it.
 */
public class UIAMessageMapper implements UIAConst {

	private static Logger s_Logger = Logger.getLogger(UIAMessageMapper.class);

	private byte[] m_Input;			// the packet as received
	private int m_nPacketLength;	// length from the header
	private byte m_CommandCode;		// CC, the command the reply answers
	private byte m_ResponseCode;	// SS: 0 ok, -128 (0x80) more data follows, -16 (0xF0) no data yet
	private byte[] m_Data;			// bytes between the header and the LRC, null when there are none

	private UIAMessageMapper() {
	}

	/**
	 * Splits a short or long form packet into its fields.
	 */
	public static UIAMessageMapper parseUIAPacket(byte[] input) {
		UIAMessageMapper mapper = new UIAMessageMapper();
		mapper.m_Input = input;
		mapper.m_nPacketLength = getPacketLength(input);
		// The long form has a 0 in byte 1 and the length in bytes 2 and 3.
		int nPos = ((input[1] & 0xFF) == 0) ? 4 : 2;
		mapper.m_CommandCode = input[nPos++];
		if (input[0] != UIA_MSG_LEAD_BYTE) {
			mapper.m_ResponseCode = input[nPos++];
		}
		int nDataLength = Math.min(mapper.m_nPacketLength, input.length) - 1 - nPos;
		if (nDataLength > 0) {
			mapper.m_Data = new byte[nDataLength];
			System.arraycopy(input, nPos, mapper.m_Data, 0, nDataLength);
		}
		return mapper;
	}

	/**
	 * True when the last byte of the packet, as its header gives the length, is the LRC of the
	 * bytes before it.
	 */
	public static boolean hasValidLRC(byte[] packet) {
		if (packet == null || packet.length < 4) {
			return false;
		}
		int nLength = getPacketLength(packet);
		return nLength > 1 && nLength <= packet.length
				&& IngenicoUtility.calcCRC(packet, nLength - 1) == packet[nLength - 1];
	}

	/**
	 * Builds the reply packet 00 LL CC SS data LRC, in the long form when the data is 250 bytes or
	 * more, as sendRcvMsg frames requests. Null data gives a packet with no data.
	 */
	public static byte[] generateUIAMessage(byte command, byte status, byte[] data) {
		if (data == null) {
			data = new byte[0];
		}
		int nPos = (data.length < 250) ? 2 : 4;
		byte[] packet = new byte[nPos + 3 + data.length];
		if (nPos == 2) {
			packet[1] = (byte) packet.length;
		} else {
			packet[2] = (byte) (packet.length & 0xFF);
			packet[3] = (byte) (packet.length >> 8);
		}
		packet[nPos++] = command;
		packet[nPos++] = status;
		System.arraycopy(data, 0, packet, nPos, data.length);
		packet[packet.length - 1] = IngenicoUtility.calcCRC(packet, packet.length - 1);
		return packet;
	}

	private static int getPacketLength(byte[] packet) {
		int nLength = packet[1] & 0xFF;
		if (nLength == 0) {
			nLength = ((packet[3] & 0xFF) << 8) | (packet[2] & 0xFF);
		}
		return nLength;
	}

	/**
	 * Throws a JposException with the given code when the LRC does not match.
	 */
	public void validateLRC(int nErrorCode, Logger logger) throws JposException {
		if (!hasValidLRC(m_Input)) {
			logger.fatal("Invalid LRC on device response");
			throw new JposException(nErrorCode, "Invalid LRC");
		}
	}

	public void validateLRC(int nErrorCode) throws JposException {
		validateLRC(nErrorCode, s_Logger);
	}

	public byte[] getInput() {
		return m_Input;
	}

	public int getPacketLength() {
		return m_nPacketLength;
	}

	public byte getCommandCode() {
		return m_CommandCode;
	}

	public byte getResponseCode() {
		return m_ResponseCode;
	}

	public byte[] getData() {
		return m_Data;
	}

	public int getDataLength() {
		return (m_Data == null) ? 0 : m_Data.length;
	}

	/**
	 * The first data byte, such as the reader result of an MSR poll (2 or 4: EMV card) or the key
	 * of a PIN poll; 0 when the packet has no data.
	 */
	public int getResultCode() {
		return (m_Data == null) ? 0 : m_Data[0];
	}

	/**
	 * The reader that sent card data, the first data byte of the MSR poll reply (2 EMV chip, 4 EMV
	 * contactless).
	 */
	public int getMSRSourceCode() {
		return getResultCode();
	}
}
