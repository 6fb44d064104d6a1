package com.alnolix.eft;

import org.apache.log4j.Logger;

/**
 * This class is a container for the serial parameters (comm port, baud rate,
 * data bits, stop bits, and parity).  Default constructor assigns:
 * "", 19200, 0, 0, 8, 1, 0 respectively.
 */
public class SerialParameters
{
	private String portName;
	private int baudRate;
	private int flowControlIn;
	private int flowControlOut;
	private int databits;
	private int stopbits;
	private int parity;

	private static Logger logger = Logger.getLogger(SerialParameters.class);

	/**
	 * Default constructor.  WARNING!!! Does not set port name.
	 */
	public SerialParameters()
	{
		this("", 19200, 0, 0, 8, 1, 0);
	}

	/**
	 * Constructor takes a port name and sets default parameters.
	 * @param portName The present port name.
	 * @param baudRate The baud rate.
	 */
	public SerialParameters(String portName,
									int baudRate)
	{
		this(portName, baudRate, 0, 0, 8, 1, 0);
	}

	/**
	 * Constructor takes all values.
	 * @param portName The present port name.
	 * @param baudRate The baud rate.
	 * @param flowControlIn The flow control in mode ( either none, rts/cts, or xon/xoff).
	 * @param flowControlOut The flow control out mode ( either none, rts/cts, or
	 *                       xon/xoff).
	 * @param databits The data bits.
	 * @param stopbits The stop bits.
	 * @param parity The parity.
	 */
	public SerialParameters(String portName, int baudRate,
									int flowControlIn, int flowControlOut,
									int databits, int stopbits, int parity)
	{

		logger.debug("Inside SerialParameters constructor");
		try { 
		this.portName			= portName;
		logger.debug("SP75");
		this.baudRate			= baudRate;
		logger.debug("SP77");
		this.flowControlIn	= flowControlIn;
		logger.debug("SP79");
		this.flowControlOut	= flowControlOut;
		logger.debug("SP81");
		this.databits			= databits;
		logger.debug("SP783");
		this.stopbits			= stopbits;
		logger.debug("SP85");
		this.parity				= parity;
		logger.debug("SP87");
		} catch (Exception ex ) { 
			logger.fatal("Caught Exception in SerialParameres 89", ex );
		}
	}

	/**
	 * Sets the port name.
	 * @param s The port name.
	 */
	public void setPortName(String s)
	{
		portName = s;
	}

	/**
	 * returns the port name.
	 * @return String The port name.
	 */
	public String getPortName()
	{
		return portName;
	}

	/**
	 * Sets the baudRate.
	 * @param baudRate The baudRate.
	 */
	public void setBaudRate(int baudRate)
	{
		this.baudRate = baudRate;
	}

	/**
	 * Sets the BaudRate.
	 * @param s The baudRate as String.
	 */
	public void setBaudRate(String s)
	{
			// Throws NumberFormatException for non-numeric text.
			baudRate = Integer.parseInt(s);
	}

	/**
	 * Returns the BaudRate.
	 * @return int The baudrate.
	 */
	public int getBaudRate()
	{
		return baudRate;
	}

	/**
	 * Returns the BaudRate.
	 * @return String The baudrate as a string.
	 */
	public String getBaudRateString()
	{
		return Integer.toString(baudRate);
	}

	/**
	 * Sets the flow control in mode.
	 * @param flow The flow control.
	 */
	public void setFlowControlIn(int flow)
	{
		flowControlIn = flow;
	}

	/**
	 * Sets the flow control in mode.
	 * @param s The flow control as a string.
	 */
	public void setFlowControlIn(String s)
	{
		flowControlIn = stringToFlow(s);
	}

	/**
	 * Returns the flow control in mode.
	 * @return int The flow control.
	 */
	public int getFlowControlIn()
	{
		return flowControlIn;
	}

	/**
	 * Returns the flow control in mode.
	 * @return String The flow control as a string.
	 */
	public String getFlowControlInString()
	{
		return flowToString(flowControlIn);
	}

	/**
	 * Sets the flow control out mode.
	 * @param flow The flow control.
	 */
	public void setFlowControlOut(int flow)
	{
		flowControlOut = flow;
	}

	/**
	 * Sets the flow control out mode.
	 * @param s The flow control as a string.
	 */
	public void setFlowControlOut(String s)
	{
		flowControlOut = stringToFlow(s);
	}

	/**
	 * Returns the flow control out mode.
	 * @return int The flow control.
	 */
	public int getFlowControlOut()
	{
		return flowControlOut;
	}

	/**
	 * Returns the flow control out mode.
	 * @return String The flow control as a string.
	 */
	public String getFlowControlOutString()
	{
		return flowToString(flowControlOut);
	}

	/**
	 * Set the databits.
	 * @param databits The databits.
	 */
	public void setDatabits(int databits)
	{
		this.databits = databits;
	}

	/**
	 * Set the databits.
	 * @param s The databits as a string.
	 */
	public void setDatabits(String s)
	{
		// Only "5" to "8" are accepted; any other string leaves databits unchanged, and null
		// throws NullPointerException.
		if (s.equals("5"))
			databits = 5;
		if (s.equals("6"))
			databits = 6;
		if (s.equals("7"))
			databits = 7;
		if (s.equals("8"))
			databits = 8;
	}

	/**
	 * Returns the databits.
	 * @return int The databits.
	 */
	public int getDatabits()
	{
		return databits;
	}

	public String getDatabitsString()
	{
		// Values outside 5 to 8 are shown as "8", while the stored int keeps its value.
		switch(databits)
		{
			case 5: return "5";
			case 6: return "6";
			case 7: return "7";
			case 8: return "8";
			default: return "8";
		}
	}

	/**
	 * Sets the stopbits.
	 * @param stopbits The stopbits.
	 */
	public void setStopbits(int stopbits)
	{
		this.stopbits = stopbits;
	}

	/**
	 * Sets the stopbits.
	 * @param s The stopbits as a string.
	 */
	public void setStopbits(String s)
	{
		// Stop bits 1.5 is stored as code 3, not as a fraction; unknown strings leave the field
		// unchanged.
		if (s.equals("1"))
			stopbits = 1;
		if (s.equals("1.5"))
			stopbits = 3;
		if (s.equals("2"))
			stopbits = 2;
	}

	/**
	 * Returns the stopbits.
	 * @return int The stopbits.
	 */
	public int getStopbits()
	{
		return stopbits;
	}

	public String getStopbitsString()
	{
		// Code 3 is shown as "1.5"; unknown codes are shown as "1".
		switch(stopbits)
		{
			case 1: return "1";
			case 2: return "2";
			case 3: return "1.5";
			default: return "1";
		}
	}

	/**
	 * Sets the parity.
	 * @param parity The parity.
	 */
	public void setParity(int parity)
	{
		this.parity = parity;
	}

	/**
	 * Sets the parity.
	 * @param s The parity as a string.
	 */
	public void setParity(String s)
	{
		// Names are case-sensitive; "none" or "even" leave the parity unchanged.
		if (s.equals("None"))
			parity = 0;
		if (s.equals("Even"))
			parity = 2;
		if (s.equals("Odd"))
			parity = 1;
	}

	/**
	 * Returns the parity.
	 * @return int The parity.
	 */
	public int getParity()
	{
		return parity;
	}

	/**
	 * Returns the parity.
	 * @return String The parity as a string.
	 */
	public String getParityString()
	{
		switch(parity)
		{
			case 0: return "None";
			case 1: return "Odd";
			case 2: return "Even";
			// Unknown codes are shown as "None", though the field keeps its value.
			default: return "None";
		}
	}

	/**
	 * Unlike the other string setters, an unknown name here resets flow control to 0 (None)
	 * instead of leaving it unchanged.
	 */
	private int stringToFlow(String s)
	{
		if (s.equals("None"))
			return 0;
		else if (s.equals("Xon/Xoff Out"))
			return 8;
		else if (s.equals("Xon/Xoff In"))
			return 4;
		else if (s.equals("RTS/CTS In"))
			return 1;
		else if (s.equals("RTS/CTS Out"))
			return 2;
		else return 0;
	}

	String flowToString(int flow)
	{
		// Only single codes have names; a combined value such as 3 (RTS/CTS in and out) is shown
		// as "None".
		switch(flow)
		{
			case 0:
				return "None";
			case 8:
				return "Xon/Xoff Out";
			case 4:
				return "Xon/Xoff In";
			case 1:
				return "RTS/CTS In";
			case 2:
				return "RTS/CTS Out";
			default: return "None";
		}
	}

	/**
	 * Returns a string describing the parameters.
	 */
	public String toString()
	{
		// Prints the raw numeric codes, so stop bits 1.5 appear as 3 and Even parity as 2.
		StringBuffer sb = new StringBuffer();
		sb.append("\nSerial Parameters:\n");
		sb.append("Port name:\t");
		sb.append(portName);
		sb.append("\nBaud rate:\t");
		sb.append(baudRate);
		sb.append("\nData bits:\t");
		sb.append(databits);
		sb.append("\nStop bits:\t");
		sb.append(stopbits);
		sb.append("\nParity:\t\t");
		sb.append(parity);
		sb.append("\nHash code:\t");
		sb.append(this.hashCode());
		sb.append("\n");

		return sb.toString();
	}
}
