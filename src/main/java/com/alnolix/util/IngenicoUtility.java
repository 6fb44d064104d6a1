package com.alnolix.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import jpos.JposException;

import org.apache.log4j.Logger;

/**
 * Stateless static helpers for LRC checksums, hex dumps, padding, dates and single-byte character
 * conversion.
 */
public class IngenicoUtility {

	public static void main(String[] args) {

			byte p[] = { 0x05, 0x04, 0x0D };
			// Prints "byte 12", which is the LRC 0x0C of these three bytes.
			System.out.println("byte "+calcCRC(p, p.length));
	}

	/**
	 * This function calculates the LRC (XOR of all bytes) of the given bytes.
	 * 
	 * @param bb -
	 *            byte array
	 * @param len -
	 *            number of bytes to use
	 * @return - lrc byte
	 */
	public static byte calcCRC(byte[] bb, int len) {
		byte lrc = 0;
		while (len > 0) {
			len--;
			// XOR is order-independent, so walking from the end gives the same result as walking
			// from the start. len must not exceed bb.length, and len 0 returns 0. For {0x05, 0x04,
			// 0x0D}: 0x0D ^ 0x04 = 0x09, then 0x09 ^ 0x05 = 0x0C.
			lrc ^= bb[len];
		}
		return lrc;
	}

	/**
	 * This function creates LRC according to existing LRC and new byte b.
	 * 
	 * @param lrc
	 *            -previous lrc byte
	 * @param b -
	 *            next byte
	 * @return - new lrc byte
	 */
	public static byte nextLRCByte(byte lrc, byte b) {
		// Folding each byte of a message through this in turn, starting from 0, gives the same
		// value as calcCRC over the whole message.
		return (byte) (lrc ^ b);
	}

	/**
	 * This function prints bytes.
	 * 
	 * @param bb -
	 *            byte array
	 * @param len
	 *            - length of array
	 */
	public static void printBytes(byte[] bb, int len) {

		for (int i = 0; i < len; i++) {

			StringBuffer val = new StringBuffer(Integer.toHexString((int) bb[i]));
			// Padding to three characters guarantees at least two remain for the substring.
			while (val.length() < 3) {

				val = val.insert(0, '0');
			}
			String hex2 = new String(val);
			// toHexString sign-extends negative bytes, so (byte) 0x80 gives "ffffff80". Keeping
			// only the last two characters yields "80". A small value such as 5 is first padded to
			// "005" and yields "05".
			hex2 = hex2.substring(hex2.length() - 2, hex2.length());

			System.out.print(hex2 + " ");
		}
		System.out.println("");
	}

	/**
	 * This function converts byte array to string.
	 * 
	 * @param bb -
	 *            byte array message
	 * @param len -
	 *            lenght of array
	 * @return - return string.
	 */
	public static String getMsgBytes_(byte[] bb, int len) {

		StringBuffer ReferenceData = new StringBuffer();
		for (int i = 0; i < len; i++) {

			StringBuffer val = new StringBuffer(Integer.toHexString((int) bb[i]));
			// Same two-digit formatting as printBytes. Each byte is followed by a space, including
			// the last one.
			while (val.length() < 3) {

				val = val.insert(0, '0');
			}
			String hex2 = new String(val);
			hex2 = hex2.substring(hex2.length() - 2, hex2.length());
			ReferenceData.append(hex2 + " ");
		}
		return ReferenceData.toString();
	}

	/**
	 * This function converts byte array to string. The length is taken from
	 * the second byte of the message.
	 * 
	 * @param bb -
	 *            byte array message
	 * @param dmy -
	 *            unused
	 * @return - return string.
	 */
	public static String getMsgBytes(byte[] bb, int dmy) {

		// The count comes from the second byte and starts at index 0, so the leading bytes are
		// included. A negative byte gives an empty string. A count larger than the array throws
		// ArrayIndexOutOfBoundsException. The second argument is never read.
		int len = bb[1];
		StringBuffer ReferenceData = new StringBuffer();
		for (int i = 0; i < len; i++) {

			StringBuffer val = new StringBuffer(Integer.toHexString((int) bb[i]));
			while (val.length() < 3) {

				val = val.insert(0, '0');
			}
			String hex2 = new String(val);
			hex2 = hex2.substring(hex2.length() - 2, hex2.length());
			ReferenceData.append(hex2 + " ");
		}
		return ReferenceData.toString();
	}

	/**
	 * This function converts byte into integer.
	 * 
	 * @param b -
	 *            input byte
	 * @return - integer value
	 * @throws Exception -
	 *             exception.
	 */
	public static int iByteToInt(byte b) throws Exception {

		try {

			byte[] bbytes = new byte[1];
			bbytes[0] = b;
			// The byte is wrapped so the unsigned conversion is shared with the array overload.
			return iByteToInt(bbytes);
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * This function converts the first byte of a byte array into an unsigned
	 * integer.
	 * 
	 * @param bArray
	 *            - input byte array.
	 * @return - integer value.
	 * @throws Exception -
	 *             exception.
	 */
	public static int iByteToInt(byte bArray[]) throws Exception {

		try {

			// Reads only the first byte, as 0..255: (byte) 0xF0 gives 240. An empty array makes
			// readUnsignedByte throw EOFException.
			return new DataInputStream(new ByteArrayInputStream(bArray)).readUnsignedByte();
		} catch (Exception ex) {

			throw ex;
		}
	}

	/**
	 * This function converts string to byte array.
	 * 
	 * @param str -
	 *            input string
	 * @return - byte array
	 */
	public static byte[] getAccntNumBytes(String str) {
		byte[] temp = null;
		// A null string throws NullPointerException here.
		if (str.length() < 13) {
			temp = leftPadString(str, 13, '0').getBytes();
		} else {
			temp = str.getBytes();
		}
		byte[] arr = new byte[12];
		// Keeps the 12 bytes that end one before the last: the final character is always dropped.
		// "1234567890123456" starts at 16 - 13 = 3 and yields "456789012345"; "12345" is first
		// padded to "0000000012345" and yields "000000001234". The offset is counted in bytes, so
		// it matches the characters only when each one encodes to a single byte.
		System.arraycopy(temp, temp.length - 13, arr, 0, 12);
		return arr;
	}

	/**
	 * This function checks wether given string contains only digits or not.
	 * 
	 * @param str -
	 *            input string.
	 * @return - return true if all characters are digits otherwise false.
	 */
	public static boolean isNumeric(String str) {
		for (int i = 0; i < str.length(); i++) {
			// Character.isDigit also accepts non-ASCII Unicode digits. An empty string returns
			// true.
			if (!Character.isDigit(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * This function returns the digit value.
	 * 
	 * @param ch -
	 *            input character.
	 * @return - return it's value.
	 */
	public static int isHex(char ch) {
		// Returns the value 0..15 of a hex digit in either case, and -1 for any other char.
		switch (ch) {

		case '0': {

			return 0;
		}
		case '1': {

			return 1;
		}
		case '2': {

			return 2;
		}
		case '3': {

			return 3;
		}
		case '4': {

			return 4;
		}
		case '5': {

			return 5;
		}
		case '6': {

			return 6;
		}
		case '7': {

			return 7;
		}
		case '8': {

			return 8;
		}
		case '9': {

			return 9;
		}
		case 'A':
		case 'a': {

			return 10;
		}
		case 'B':
		case 'b': {

			return 11;
		}
		case 'C':
		case 'c': {

			return 12;
		}
		case 'D':
		case 'd': {

			return 13;
		}
		case 'E':
		case 'e': {

			return 14;
		}
		case 'F':
		case 'f': {

			return 15;
		}
		default: {

			return -1;
		}
		}
	}

	/**
	 * This function returns calender value for given date.
	 * 
	 * @param date
	 *            - dATE object
	 * @return - Calender object
	 */
	public static Calendar getDateCalendar(Date date) {
		Calendar tempCalendar = Calendar.getInstance();
		tempCalendar.setTime(date);

		Calendar vCalendar = Calendar.getInstance();
		// clear() zeroes the time fields, so the result is midnight of the same day in the default
		// time zone, with zero milliseconds.
		vCalendar.clear();
		vCalendar.set(tempCalendar.get(Calendar.YEAR), tempCalendar.get(Calendar.MONTH), tempCalendar
				.get(Calendar.DAY_OF_MONTH));
		return vCalendar;
	}

	/**
	 * This function return date in string format.
	 * 
	 * @param cDate -
	 *            current date
	 * @return - string representation of date.
	 */
	public static String formatDate(Calendar cDate) {
		StringBuffer newDate = new StringBuffer();
		newDate.append(String.valueOf(cDate.get(Calendar.YEAR)));
		// Calendar.MONTH is zero-based, so one is added: a calendar in March gives "03".
		// The year is not padded, and the result has the form year, month, day with no separators.
		newDate.append(leftPadString(String.valueOf(cDate.get(Calendar.MONTH) + 1), 2, '0'));
		newDate.append(leftPadString(String.valueOf(cDate.get(Calendar.DATE)), 2, '0'));
		return newDate.toString();
	}

	/**
	 * This function returns boolean value in for of 't' or 'f'
	 * 
	 * @param b -
	 *            input boolean
	 * @return - corrosponding string value
	 */
	public static String getBooleanString(boolean b) {
		String retString = "f";
		if (b) {
			retString = "t";
		}
		return retString;
	}

	/**
	 * This function does right padding for given string.
	 * 
	 * @param s -
	 *            input string
	 * @param n -
	 *            of length n
	 * @param c -
	 *            padded with c.
	 * @return - new right padded string of length n
	 * @exception IllegalArgumentException -
	 *                if source string length more then n
	 */
	public static String rightPadString(String s, int n, char c) {
		// A negative n always throws here, since no length is below zero. Example: "ab", 5, '*'
		// gives "ab***".
		if (n < s.length()) { // cannot pad a string to be smaller than it's
			// original length
			throw new IllegalArgumentException("Source string " + "length (" + s.length() + ") "
					+ "must be less than or equal to pad length (" + n + ")");
		}
		// if s is equal to n then no padding occurs
		String retString = s;
		// A string already of length n is returned as is.
		if (s.length() != n) {
			int padLength = n - s.length();
			char[] padBuffer = new char[padLength];
			for (int i = 0; i < padLength; i++) {
				padBuffer[i] = c;
			}
			retString = new StringBuffer().append(s).append(new String(padBuffer)).toString();
		}
		return retString;
	}

	/**
	 * It will return left padding for given string.
	 * 
	 * @param s -
	 *            input string
	 * @param n -
	 *            length
	 * @param c -
	 *            characters
	 * @return - padded string
	 */
	public static String leftPadString(String s, int n, char c) {
		// A negative n always throws here. Example: "7", 3, '0' gives "007".
		if (s.length() > n) { // cannot pad a string to be smaller than it's
			// original length
			throw new IllegalArgumentException("Source string " + "length (" + s.length() + ") "
					+ "must be less than or equal to pad length (" + n + ")");
		}
		// if s is equal to n then no padding occurs
		String retString = s;
		if (s.length() != n) {
			int padLength = n - s.length();
			char[] padBuffer = new char[padLength];
			for (int i = 0; i < padLength; i++) {
				padBuffer[i] = c;
			}
			retString = new StringBuffer().append(new String(padBuffer)).append(s).toString();
		}
		return retString;
	}

	/**
	 * @param source
	 *            string to be converted to code page 850 bytes. Characters
	 *            without a mapping are converted to a space.
	 * @return - converted bytes
	 */
	public static byte[] getCp850Bytes(String source) {
		// Output is one byte per char, so a surrogate pair becomes two spaces.
		byte[] bytes = new byte[source.length()];
		int loc;
		for (int i = 0; i < source.length(); i++) {
			loc = source.charAt(i);
			// Chars below 128 pass through unchanged. Any other char goes through the table.
			if (loc < 128) {
				bytes[i] = (byte) loc;
			} else {
				// Several code points share one target byte, so the conversion cannot be reversed.
				// Java rejects duplicate case labels, which means a code point can appear only
				// once.
				switch (loc) {
				case 0x00A0:
					loc = 0xff;
					break;
				case 0x00A1:
					loc = 0xad;
					break;
				case 0x00A2:
					loc = 0xbd;
					break;
				case 0x00A3:
					loc = 0x9c;
					break;
				case 0x00A4:
					loc = 0xcf;
					break;
				case 0x00A5:
					loc = 0xbe;
					break;
				case 0x00A6:
					loc = 0xdd;
					break;
				case 0x00A7:
					loc = 0xf5;
					break;
				case 0x00A8:
					loc = 0xf9;
					break;
				case 0x00A9:
					loc = 0xb8;
					break;
				case 0x00AA:
					loc = 0xa6;
					break;
				case 0x00AB:
					loc = 0xae;
					break;
				case 0x00AC:
					loc = 0xaa;
					break;
				case 0x00AD:
					loc = 0xf0;
					break;
				case 0x00AE:
					loc = 0xa9;
					break;
				case 0x00AF:
					loc = 0xee;
					break;
				case 0x00B0:
					loc = 0xf8;
					break;
				case 0x00B1:
					loc = 0xf1;
					break;
				case 0x00B2:
					loc = 0xff;
					break;
				case 0x00B3:
					loc = 0xff;
					break;
				case 0x00B4:
					loc = 0xef;
					break;
				case 0x00B5:
					loc = 0xe6;
					break;
				case 0x00B6:
					loc = 0xf4;
					break;
				case 0x00B7:
					loc = 0xff;
					break;
				case 0x00B8:
					loc = 0xf7;
					break;
				case 0x00B9:
					loc = 0xff;
					break;
				case 0x00BA:
					loc = 0xa7;
					break;
				case 0x00BB:
					loc = 0xaf;
					break;
				case 0x00BC:
					loc = 0xac;
					break;
				case 0x00BD:
					loc = 0xab;
					break;
				case 0x00BE:
					loc = 0xf3;
					break;
				case 0x00BF:
					loc = 0xa8;
					break;
				case 0x00C0:
					loc = 0xb7;
					break;
				case 0x00C1:
					loc = 0xb5;
					break;
				case 0x00C2:
					loc = 0xb6;
					break;
				case 0x00C3:
					loc = 0xc7;
					break;
				case 0x00C4:
					loc = 0x8e;
					break;
				case 0x00C5:
					loc = 0x8f;
					break;
				case 0x00C6:
					loc = 0x92;
					break;
				case 0x00C7:
					loc = 0x80;
					break;
				case 0x00C8:
					loc = 0xd4;
					break;
				case 0x00C9:
					loc = 0x90;
					break;
				case 0x00CA:
					loc = 0xd2;
					break;
				case 0x00CB:
					loc = 0xd3;
					break;
				case 0x00CC:
					loc = 0xde;
					break;
				case 0x00CD:
					loc = 0xd6;
					break;
				case 0x00CE:
					loc = 0xd7;
					break;
				case 0x00CF:
					loc = 0xd8;
					break;
				case 0x00D0:
					loc = 0xd1;
					break;
				case 0x00D1:
					loc = 0xa5;
					break;
				case 0x00D2:
					loc = 0xe3;
					break;
				case 0x00D3:
					loc = 0xe0;
					break;
				case 0x00D4:
					loc = 0xe2;
					break;
				case 0x00D5:
					loc = 0xe5;
					break;
				case 0x00D6:
					loc = 0x99;
					break;
				case 0x00D7:
					loc = 0x9e;
					break;
				case 0x00D8:
					loc = 0x9d;
					break;
				case 0x00D9:
					loc = 0xee;
					break;
				case 0x00DA:
					loc = 0xe9;
					break;
				case 0x00DB:
					loc = 0xee;
					break;
				case 0x00DC:
					loc = 0x9a;
					break;
				case 0x00DD:
					loc = 0xee;
					break;
				case 0x00DE:
					loc = 0xe8;
					break;
				case 0x00DF:
					loc = 0xe1;
					break;
				case 0x00E0:
					loc = 0x85;
					break;
				case 0x00E1:
					loc = 0xa0;
					break;
				case 0x00E2:
					loc = 0x83;
					break;
				case 0x00E3:
					loc = 0xc6;
					break;
				case 0x00E4:
					loc = 0x84;
					break;
				case 0x00E5:
					loc = 0x86;
					break;
				case 0x00E6:
					loc = 0x91;
					break;
				case 0x00E7:
					loc = 0x87;
					break;
				case 0x00E8:
					loc = 0x8a;
					break;
				case 0x00E9:
					loc = 0x82;
					break;
				case 0x00EA:
					loc = 0x88;
					break;
				case 0x00EB:
					loc = 0x89;
					break;
				case 0x00EC:
					loc = 0x8d;
					break;
				case 0x00ED:
					loc = 0xa1;
					break;
				case 0x00EE:
					loc = 0x8c;
					break;
				case 0x00EF:
					loc = 0x8b;
					break;
				case 0x00F0:
					loc = 0xd0;
					break;
				case 0x00F1:
					loc = 0xa4;
					break;
				case 0x00F2:
					loc = 0x95;
					break;
				case 0x00F3:
					loc = 0xa2;
					break;
				case 0x00F4:
					loc = 0x93;
					break;
				case 0x00F5:
					loc = 0xe4;
					break;
				case 0x00F6:
					loc = 0x94;
					break;
				case 0x00F7:
					loc = 0xf6;
					break;
				case 0x00F8:
					loc = 0x9b;
					break;
				case 0x00F9:
					loc = 0x97;
					break;
				case 0x00FA:
					loc = 0xa3;
					break;
				case 0x00FB:
					loc = 0x96;
					break;
				case 0x00FC:
					loc = 0x81;
					break;
				case 0x00FD:
					loc = 0xee;
					break;
				case 0x00FE:
					loc = 0xe7;
					break;
				case 0x00FF:
					loc = 0x98;
					break;
				case 0x0131:
					loc = 0xd5;
					break;
				case 0x0192:
					loc = 0x9f;
					break;
				case 0x2017:
					loc = 0xf2;
					break;
				case 0x20AC:
					loc = 0xdf;
					break;
				case 0x2190:
					loc = 0x1a;
					break;
				case 0x2191:
					loc = 0x18;
					break;
				case 0x2193:
					loc = 0x19;
					break;
				case 0x2194:
					loc = 0x1d;
					break;
				case 0x21A8:
					loc = 0x17;
					break;
				case 0x2500:
					loc = 0xc4;
					break;
				case 0x2502:
					loc = 0xb3;
					break;
				case 0x250C:
					loc = 0xdd;
					break;
				case 0x2510:
					loc = 0xbf;
					break;
				case 0x2514:
					loc = 0xc0;
					break;
				case 0x2518:
					loc = 0xd9;
					break;
				case 0x251C:
					loc = 0xc3;
					break;
				case 0x2524:
					loc = 0xb4;
					break;
				case 0x252C:
					loc = 0xc2;
					break;
				case 0x2534:
					loc = 0xc1;
					break;
				case 0x253C:
					loc = 0xc5;
					break;
				case 0x2550:
					loc = 0xcd;
					break;
				case 0x2551:
					loc = 0xbb;
					break;
				case 0x2554:
					loc = 0xc9;
					break;
				case 0x2557:
					loc = 0xbb;
					break;
				case 0x255A:
					loc = 0xc8;
					break;
				case 0x255D:
					loc = 0xbc;
					break;
				case 0x2560:
					loc = 0xcc;
					break;
				case 0x2563:
					loc = 0xb9;
					break;
				case 0x2566:
					loc = 0xcc;
					break;
				case 0x2569:
					loc = 0xcc;
					break;
				case 0x256C:
					loc = 0xce;
					break;
				case 0x2580:
					loc = 0xdf;
					break;
				case 0x2584:
					loc = 0xdd;
					break;
				case 0x2588:
					loc = 0xdd;
					break;
				case 0x2591:
					loc = 0xb0;
					break;
				case 0x2592:
					loc = 0xb1;
					break;
				case 0x2593:
					loc = 0xb2;
					break;
				case 0x25A0:
					loc = 0xff;
					break;
				case 0x25B2:
					loc = 0x1e;
					break;
				case 0x25BC:
					loc = 0x1f;
					break;
				default: {
					// Any code point without an entry becomes a space.
					loc = 0x20;

				}

				}
				// Values above 0x7F are stored as negative bytes with the same bit pattern.
				bytes[i] = (byte) loc;
			}
		}
		return bytes;
	}

	/**
	 * @param source
	 *            string to be converted to UniCapt32 terminal bytes.
	 *            Characters without a mapping are converted to a space.
	 * @return - converted bytes
	 */
	public static byte[] getUniCapt32Bytes(String source) {
		byte[] bytes = new byte[source.length()];
		int loc = 0;
		for (int i = 0; i < source.length(); i++) {
			loc = source.charAt(i);
			if (loc < 128) {
				bytes[i] = (byte) loc;
			} else {
				// Same scheme as getCp850Bytes but a different table. The order of the cases does
				// not matter.
				switch (loc) {
				case 0x0131:
					loc = 0xb5;
					break;
				case 0x0192:
					loc = 0x9f;
					break;
				case 0x2017:
					loc = 0xf2;
					break;
				case 0x20AC:
					loc = 0xdf;
					break;
				case 0x2190:
					loc = 0x1a;
					break;
				case 0x2191:
					loc = 0x18;
					break;
				case 0x2193:
					loc = 0x19;
					break;
				case 0x2194:
					loc = 0x1d;
					break;
				case 0x21A8:
					loc = 0x17;
					break;
				case 0x2500:
					loc = 0xc4;
					break;
				case 0x2502:
					loc = 0xb3;
					break;
				case 0x250C:
					loc = 0xdd;
					break;
				case 0x2510:
					loc = 0xbf;
					break;
				case 0x2514:
					loc = 0xc0;
					break;
				case 0x2518:
					loc = 0xd9;
					break;
				case 0x251C:
					loc = 0xc3;
					break;
				case 0x2524:
					loc = 0xb4;
					break;
				case 0x252C:
					loc = 0xc2;
					break;
				case 0x2534:
					loc = 0xc1;
					break;
				case 0x253C:
					loc = 0xc5;
					break;
				case 0x2550:
					loc = 0xcd;
					break;
				case 0x2551:
					loc = 0xbb;
					break;
				case 0x2554:
					loc = 0xc9;
					break;
				case 0x2557:
					loc = 0xbb;
					break;
				case 0x255A:
					loc = 0xc8;
					break;
				case 0x255D:
					loc = 0xbc;
					break;
				case 0x2560:
					loc = 0xcc;
					break;
				case 0x2563:
					loc = 0xb9;
					break;
				case 0x2566:
					loc = 0xcc;
					break;
				case 0x2569:
					loc = 0xcc;
					break;
				case 0x256C:
					loc = 0xce;
					break;
				case 0x2580:
					loc = 0xdf;
					break;
				case 0x2584:
					loc = 0xdd;
					break;
				case 0x2588:
					loc = 0xdd;
					break;
				case 0x2591:
					loc = 0xb0;
					break;
				case 0x2592:
					loc = 0xb1;
					break;
				case 0x2593:
					loc = 0xb2;
					break;
				case 0x25A0:
					loc = 0xff;
					break;
				case 0x25B2:
					loc = 0x1e;
					break;
				case 0x25BC:
					loc = 0x1f;
					break;
				case 0x00C8:
					loc = 0xb4;
					break;
				case 0x00CA:
					loc = 0xb2;
					break;
				case 0x00CB:
					loc = 0xb3;
					break;
				case 0x00CF:
					loc = 0xb8;
					break;
				case 0x00D3:
					loc = 0xba;
					break;
				case 0x00DC:
					loc = 0xa2;
					break;
				case 0x00E7:
					loc = 0x92;
					break;
				case 0x00E8:
					loc = 0x95;
					break;
				case 0x00E9:
					loc = 0x8d;
					break;
				case 0x00EA:
					loc = 0x93;
					break;
				case 0x00EB:
					loc = 0x94;
					break;
				case 0x00EC:
					loc = 0x98;
					break;
				case 0x00ED:
					loc = 0xa6;
					break;
				case 0x00EE:
					loc = 0x97;
					break;
				case 0x00EF:
					loc = 0x96;
					break;
				case 0x00F2:
					loc = 0x9e;
					break;
				case 0x00F3:
					loc = 0xa7;
					break;
				case 0x00F4:
					loc = 0x9c;
					break;
				case 0x00F6:
					loc = 0x9d;
					break;
				case 0x00F9:
					loc = 0xa0;
					break;
				case 0x00FA:
					loc = 0xa8;
					break;
				case 0x00FB:
					loc = 0x9f;
					break;
				case 0x00FC:
					loc = 0x81;
					break;
				case 0x00FE:
					loc = 0xE7;
					break;
				case 0x00FF:
					loc = 0xA1;
					break;
				case 0x00C0:
					loc = 0xb7;
					break;
				case 0x00C1:
					loc = 0xb5;
					break;
				case 0x00C2:
					loc = 0xb6;
					break;
				case 0x00C3:
					loc = 0xc7;
					break;
				case 0x00C4:
					loc = 0x99;
					break;
				case 0x00C5:
					loc = 0x9a;
					break;
				case 0x00C6:
					loc = 0x82;
					break;
				case 0x00C7:
					loc = 0x80;
					break;
				case 0x00C9:
					loc = 0x9b;
					break;
				case 0x00CC:
					loc = 0xde;
					break;
				case 0x00CD:
					loc = 0xb6;
					break;
				case 0x00CE:
					loc = 0xb7;
					break;
				case 0x00D1:
					loc = 0xa5;
					break;
				case 0x00D2:
					loc = 0xe3;
					break;
				case 0x00D4:
					loc = 0xe2;
					break;
				case 0x00D5:
					loc = 0xe5;
					break;
				case 0x00D8:
					loc = 0x9d;
					break;
				case 0x00D9:
					loc = 0xC1;
					break;
				case 0x00DB:
					loc = 0xC0;
					break;
				case 0x00DD:
					loc = 0xc3;
					break;
				case 0x00E0:
					loc = 0x90;
					break;
				case 0x00E1:
					loc = 0xa5;
					break;
				case 0x00E2:
					loc = 0x8e;
					break;
				case 0x00E3:
					loc = 0xc6;
					break;
				case 0x00E4:
					loc = 0x8f;
					break;
				case 0x00E5:
					loc = 0x91;
					break;
				case 0x00E6:
					loc = 0x91;
					break;
				case 0x00F0:
					loc = 0xd0;
					break;
				case 0x00F1:
					loc = 0x8b;
					break;
				case 0x00F7:
					loc = 0xF6;
					break;
				case 0x00F5:
					loc = 0xe4;
					break;
				case 0x00FD:
					loc = 0xc2;
					break;
				case 0x00D7:
					loc = 0x9e;
					break;
				case 0x00D0:
					loc = 0xd1;
					break;
				case 0x00A2:
					loc = 0xbd;
					break;
				case 0x00A3:
					loc = 0xa4;
					break;
				case 0x00A0:
					loc = 0xff;
					break;
				case 0x00A1:
					loc = 0xaa;
					break;
				case 0x00A4:
					loc = 0xcf;
					break;
				case 0x00A5:
					loc = 0xaf;
					break;
				case 0x00A6:
					loc = 0xdd;
					break;
				case 0x00A7:
					loc = 0xf5;
					break;
				case 0x00A8:
					loc = 0xf9;
					break;
				case 0x00A9:
					loc = 0xb8;
					break;
				case 0x00AA:
					loc = 0xa6;
					break;
				case 0x00AB:
					loc = 0xae;
					break;
				case 0x00AC:
					loc = 0xaa;
					break;
				case 0x00AD:
					loc = 0xf0;
					break;
				case 0x00AE:
					loc = 0xa9;
					break;
				case 0x00AF:
					loc = 0xee;
					break;
				case 0x00B0:
					loc = 0xf8;
					break;
				case 0x00B1:
					loc = 0xf1;
					break;
				case 0x00B2:
					loc = 0xff;
					break;
				case 0x00B3:
					loc = 0xff;
					break;
				case 0x00B4:
					loc = 0xef;
					break;
				case 0x00B5:
					loc = 0xe6;
					break;
				case 0x00B6:
					loc = 0xf4;
					break;
				case 0x00B7:
					loc = 0xff;
					break;
				case 0x00B8:
					loc = 0xf7;
					break;
				case 0x00B9:
					loc = 0xff;
					break;
				case 0x00BA:
					loc = 0xa7;
					break;
				case 0x00BB:
					loc = 0xaf;
					break;
				case 0x00BC:
					loc = 0xac;
					break;
				case 0x00BD:
					loc = 0xab;
					break;
				case 0x00BE:
					loc = 0xf3;
					break;
				case 0x00BF:
					loc = 0xa9;
					break;
				case 0x00DA:
					loc = 0xbf;
					break;
				case 0x00DE:
					loc = 0xe8;
					break;
				case 0x00DF:
					loc = 0xbb;
					break;
				case 0x00F8:
					loc = 0xa3;
					break;
				default: {
					// Any code point without an entry becomes a space.
					loc = 0x20;

				}

				}
				bytes[i] = (byte) loc;
			}
		}
		return bytes;
	}

	/**
	 * Throws a JposException with the given code and text when the condition holds.
	 */
	public static void throwIfCondition(boolean bCondition, int nErrorCode, String sMessage) throws JposException {
		if (bCondition) {
			throw new JposException(nErrorCode, sMessage);
		}
	}

	/**
	 * Throws a JposException with the given code and text when the condition holds, keeping the
	 * cause.
	 */
	public static void throwIfCondition(boolean bCondition, int nErrorCode, String sMessage, Exception origException)
			throws JposException {
		if (bCondition) {
			throw new JposException(nErrorCode, sMessage, origException);
		}
	}

	/**
	 * Throws a JposException with the given code, extended code and text when the condition
	 * holds, keeping the cause.
	 */
	public static void throwIfCondition(boolean bCondition, int nErrorCode, int nErrorCodeExtended, String sMessage,
			Exception origException) throws JposException {
		if (bCondition) {
			throw new JposException(nErrorCode, nErrorCodeExtended, sMessage, origException);
		}
	}

	/**
	 * Throws a JposException with the given code when the reply is missing or shorter than
	 * nMinLength. A null message gives "Invalid response length from device.".
	 */
	public static void validateLength(byte[] bb, int nMinLength, int nErrorCode, String sMessage, Logger logger)
			throws JposException {
		if (bb == null || bb.length < nMinLength) {
			String sText = (sMessage == null) ? "Invalid response length from device." : sMessage;
			logger.fatal(sText);
			throw new JposException(nErrorCode, sText);
		}
	}

	/**
	 * Removes every character whose code is at least nFrom and below nTo. (s, 0, 10) drops NUL and
	 * the other control characters before the line feed, and keeps the line feeds.
	 */
	public static String cleanString(String s, int nFrom, int nTo) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch < nFrom || ch >= nTo) {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Joins three byte arrays in order.
	 */
	public static byte[] concateString(byte[] first, byte[] second, byte[] third) {
		return append(append(first, second), third);
	}

	/**
	 * Removes every occurrence of ch.
	 */
	public static String removeChar(String s, char ch) {
		return s.replace(String.valueOf(ch), "");
	}

	/**
	 * Removes every space, so "0A 1B" gives "0A1B".
	 */
	public static String removeSpaces(String s) {
		return removeChar(s, ' ');
	}

	/**
	 * Returns the bytes from nStart to nEnd, both included.
	 */
	public static byte[] subArray(byte[] bb, int nStart, int nEnd) {
		byte[] result = new byte[nEnd - nStart + 1];
		System.arraycopy(bb, nStart, result, 0, result.length);
		return result;
	}

	/**
	 * Returns first followed by second. A null array counts as empty; two nulls give null.
	 */
	public static byte[] append(byte[] first, byte[] second) {
		if (first == null) {
			return second;
		}
		if (second == null) {
			return first;
		}
		byte[] result = new byte[first.length + second.length];
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/**
	 * The LRC (XOR) of the first len bytes, as calcCRC.
	 */
	public static byte calcLRC(byte[] bb, int len) {
		return calcCRC(bb, len);
	}

	/**
	 * Returns a string of n copies of ch.
	 */
	public static String fill(char ch, int n) {
		char[] buf = new char[n];
		Arrays.fill(buf, ch);
		return new String(buf);
	}

	/**
	 * Reads a hexadecimal number, so "1F" gives 31.
	 */
	public static int hexStringToInteger(String s) {
		return Integer.parseInt(s.trim(), 16);
	}

	/**
	 * Reads pairs of hex digits into bytes, so "0A1B" gives {0x0A, 0x1B}.
	 */
	public static byte[] hexStringToByteArray(String s) {
		byte[] result = new byte[s.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return result;
	}

	/**
	 * Returns the language part of a "language,country" id, so "fr,CA" gives "fr".
	 */
	public static String getPrimaryLangID(String sLangId) {
		int nPos = sLangId.indexOf(',');
		return ((nPos == -1) ? sLangId : sLangId.substring(0, nPos)).trim();
	}

	/**
	 * One byte per char for the Telium display: chars up to 0xFF keep their value, so 0xF0 to
	 * 0xFF can be shown. Any other char becomes a space.
	 */
	public static byte[] getTeliumNonUnicodeBytes(String source) {
		byte[] bytes = new byte[source.length()];
		for (int i = 0; i < source.length(); i++) {
			char ch = source.charAt(i);
			bytes[i] = (byte) ((ch <= 0xFF) ? ch : 0x20);
		}
		return bytes;
	}

	/**
	 * Hex dump of the whole array, as getMsgBytes_.
	 */
	public static String getMsgBytes(byte[] bb) {
		return getMsgBytes_(bb, bb.length);
	}

}
