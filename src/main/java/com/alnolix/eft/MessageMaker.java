package com.alnolix.eft;

import com.alnolix.util.IngenicoUtility;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.util.Vector;

/**
 * A utility class to provide convenience methods for the rest of the package
 * to call upon to perform repetitive tasks.
 **/

public class MessageMaker{
	private static BufferedReader _input = new BufferedReader(new InputStreamReader(System.in),1);

	/**
	 * Reads a font from the standard input and makes
	 * a 30 message with that font.  This message
	 * is returned to the caller.
	 */
	public static byte[] setFont(){
		boolean done = false;
		int number = 0;

		while(!done){
			try{
				System.out.println("Enter font: 2=default 0=small 1=medium 3=bold 5=bold 7=large");
				String line = _input.readLine();
				if(line == null) return null;
				number = (new Integer(line)).intValue();
				done = true;
			}catch(IOException e){
				System.out.println("DEBUG:IOException\t"+e);
				System.exit(0);
			}catch(NumberFormatException e){
				System.out.println("Caught\t"+e);
			}
		}
		try{
			return make30Msg(number);
		}catch(Exception e){
			return null;
		}
	}

	static byte[] make30Msg(int fontNumber){
		if(fontNumber <0 || fontNumber >15)
			return null;
		byte[] message = new byte[5];
		int count = 0;
		message[count++] = EftConst.FX_ENQ;
		message[count++] = EftConst.FX_ENQ;
		message[count++] = '3';
		message[count++] = (byte)fontNumber;
		message[count] = IngenicoUtility.calcCRC(message, count);
		return message;
	}

	/**
	 * Reads a line of text from the standard input and makes
	 * a 32 display message from it.  The mode of the
	 * protocol is passed at the time of the make32Msg
	 * call for line termination.
	 */
	public static byte[] displayText(int protocol){
		String temp = null;
		try{
			temp = _input.readLine();
			return make32Msg(temp, protocol);
		}catch(IOException e){
			return null;
		}
	}

	static byte[] make32Msg(final String userIn, final int protocol) {
		final byte NL = 0x0A;
		final byte CR = 0x0D;
		final byte endByte;
		// protocol mode 1000 terminates lines with CR
		if(protocol == 1000) endByte = CR;
		else endByte = NL;
		byte[] msg = null;
		String temp = null;

		if(userIn.length() > 40){
			temp = userIn.substring(0,40);
		}else temp = userIn;
		int index = 0;
		byte[] textBytes = temp.getBytes();
		msg = new byte[textBytes.length+5];
		msg[index++] = EftConst.FX_ENQ;
		msg[index++] = (byte)msg.length;
		msg[index++] = '2';
		msg[index++] = endByte;
		System.arraycopy(textBytes, 0, msg, index, textBytes.length);

		msg[msg.length-1] = IngenicoUtility.calcCRC(msg, msg.length-1);
		return msg;
	}


	/**
	 * Reads the row, column, font and text from the
	 * standard input and makes a 34 displayTextAt message
	 * from them.
	 */
	public static byte[] displayTextAt(){
		String temp = null;
		boolean done = false;
		int row=0, column=0, font=0;

		while(!done){
			try{
				System.out.println("Enter row");
				String line = _input.readLine();
				if(line == null) return null;
				row = (new Integer(line)).intValue();
				System.out.println("Enter column");
				line = _input.readLine();
				if(line == null) return null;
				column = (new Integer(line)).intValue();
				System.out.println("Enter font: 2=default 0=small 1=medium 3=bold 5=bold 7=large");
				line = _input.readLine();
				if(line == null) return null;
				font = (new Integer(line)).intValue();
				System.out.println("Enter text");
				temp = _input.readLine();
				done = true;
			}catch(IOException e){
				System.out.println("DEBUG:IOException\t"+e);
				System.exit(0);
			}catch(NumberFormatException e){
				System.out.println("Caught\t"+e);
			}
		}
		try{
			return make34Msg(temp, row, column, font);
		}catch(Exception e){
			return null;
		}
	}

	static byte[] make34Msg(final String userIn, final int row, final int col,
	final int fontNumber) {
		final byte[] temp = userIn.getBytes();
		int index = 0;
		final byte[] msg = new byte[temp.length + 8];
		msg[index++] = EftConst.FX_ENQ;
		msg[index++] = (byte)msg.length;
		msg[index++] = '4';
		msg[index++] = (byte)temp.length;
		msg[index++] = (byte)row;
		msg[index++] = (byte)col;
		msg[index++] = (byte)fontNumber;
		System.arraycopy(temp, 0, msg, index, temp.length);
		msg[msg.length-1] = IngenicoUtility.calcCRC(msg, msg.length-1);
		return msg;
	}

	/**
	 * Opens a file (String) and reads a serialized Vector from it.
	 * Returns the Vector to the caller, or null if it could not be read.
	 */
	public static Vector getMessageBytes(final String inputFile)  {
		FileInputStream fis = null;

		try{
			fis = new FileInputStream(inputFile);
		}catch(FileNotFoundException e){
			e.printStackTrace();
			return null;
		}
		ObjectInputStream ois = null;

		try{
			ois = new ObjectInputStream(fis);
		}catch(IOException e){
			e.printStackTrace();
			try{
				fis.close();
			}catch(IOException ignored){
			}
			return null;
		}
		try{
			return (Vector)ois.readObject();
		}catch(IOException e){
			e.printStackTrace();
			return null;
		}catch(ClassNotFoundException e){
			e.printStackTrace();
			return null;
		}finally{
			try{
				ois.close();
			}catch(IOException ignored){
			}
		}
	}
}
