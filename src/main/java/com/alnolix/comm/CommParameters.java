package com.alnolix.comm;

/**
 * Descriptive Name: Defines the default serial communications parameters.
 * Discription: 	This class defines the serial parameters required to 
 *					establish a successful serial connection between the 
 *					computer and the device.
 */

public class CommParameters{
	private String m_sPortName;
	private int	m_nBaudRate;
	private int m_nDataBits;
	private int m_StopBits;
	private int	m_nParity;
	private int	m_nTimeout;
	
	public CommParameters(){
		// Defaults: empty port name, 9600 baud, 8 data bits, 1 stop bit, parity 0 (none) and a
		// 10000 ms timeout. The port name must be set with setPortName before the port is opened
		// by name.
		this("", 9600, 8, 1, 0, 10000);
	}
	
	public CommParameters(String sPortName, int nBaudRate, int nDataBits, int StopBits, int nParity, int nTimeout){
		m_sPortName = sPortName;
		m_nBaudRate = nBaudRate;
		m_nDataBits = nDataBits;
		m_StopBits 	= StopBits;
		m_nParity 	= nParity;
		m_nTimeout 	= nTimeout;
	}
	/**
	 * Each string setter decodes its own argument. An unrecognised data-bit, stop-bit or parity
	 * string leaves that field at the Java default 0, because nothing is assigned first. A null
	 * string throws NullPointerException, and a non-numeric baud rate throws
	 * NumberFormatException.
	 */
	public CommParameters(String m_sPortName, String sBaudRate, String  sDataBits, String sStopBits, String sParity, int nTimeOut){
		this.m_sPortName = m_sPortName;
		setBaudRate(sBaudRate);
		setDatabits(sDataBits);
		setStopbits(sStopBits);
		setParity(sParity);
		setTimeOut(nTimeOut);
	}
	public void setPortName(String sPortName){
		m_sPortName = sPortName;
	}
	/**
	 * Method Name: String getPortName()
	 * Parameters: None.
	 * Description: Returns the port name.
	 */
	public String getPortName(){
		return (m_sPortName);
	}
	/**
	 * Method Name: void setTimeOut(int nTimeOut)
	 * Parameters: Timeout value.
	 * Description: Sets the communication timeout value (in milliseconds).
	 * 				This is the maximum amount of time the application will wait
	 *				for a response from the device.
	 */
	public void setTimeOut(int nTimeOut){
		m_nTimeout = nTimeOut;
	}
	/**
	 * Method Name: void setTimeOut(String sTimeout)
	 * Parameters: Timeout value.
	 * Description: Sets the communication timeout value (in milliseconds).
	 * 				This is the maximum amount of time the application will wait
	 *				for a response from the device.
	 *				(Integer.parseInt(sTimeOut)
	 */			
	public void setTimeOut(String sTimeout){
		// Integer.parseInt throws NumberFormatException for text such as "10s" or " 500", so the
		// timeout must be plain digits.
		m_nTimeout = Integer.parseInt(sTimeout);
	}
	/**
	 * Method Name: int getTimeOut()
	 * Parameters: None.
	 * Description: Returns the timeout value (in milliseconds).
	 */
	public int getTimeOut(){
		return(m_nTimeout);
	}

	/**
	 * Method Name: void setBaudRate(int nBaudRate)
	 * Parameters: baud rate value (bits per second).
	 * Description: Sets the Baud rate.
	 */			
	public void setBaudRate(int nBaudRate){
		m_nBaudRate = nBaudRate;
	}	
	/**
	 * Method Name: void setBaudRate(String sBaudRate)
	 * Parameters: baud rate value (bits per second).
	 * Description: Sets the Baud rate.
	 *				(Integer.parseInt(sBaudRate)
	 */			
	public void setBaudRate(String sBaudRate){
		// Same parsing rule as the timeout: only plain digits such as "9600" are accepted.
		m_nBaudRate = Integer.parseInt(sBaudRate);
	}	
	/**
	 * Method Name: int getBaudRate()
	 * Parameters: None.
	 * Description: Returns the Baud Rate (bits per second) for the port.
	 */
	public int getBaudRate(){
		return (m_nBaudRate);
	}
	/**
	 * Method Name: String getBaudRateString()
	 * Parameters: None.
	 * Description: Returns the Baud Rate (bits per second) for the port as
	 *				a string.
	 */
	public String getBaudRateString(){
		return (Integer.toString(m_nBaudRate));
	}
	/**
	 * Method Name: void setDatabits(int nDataBits)
	 * Parameters: Number of data bits.
	 * Description: Sets the number of data bits (5, 6, 7 or 8).
	 */		
	public void setDatabits(int nDataBits){
		m_nDataBits = nDataBits;
	}	
	/**
	 * Method Name: void setDatabits(String Databits)
	 * Parameters: Number of data bits.
	 * Description: Sets the number of data bits ("5", "6", "7" or "8").
	 *              Converts the String to the integer value; any other
	 *              value leaves the setting unchanged.
	 */		
	public void setDatabits(String Databits){
		// Matching is exact and case-sensitive. Any other value, such as "9" or " 8", is ignored
		// without error.
		if (Databits.equals("5")){
			m_nDataBits = 5;
		}
		if (Databits.equals("6")){
			m_nDataBits = 6;
		}
		if (Databits.equals("7")){
			m_nDataBits = 7;
		}
		if (Databits.equals("8")){
			m_nDataBits = 8;
		}
	}	
	/**
	 * Method Name: int getDatabits()
	 * Parameters: None.
	 * Description: Returns the number of data bits.
	 * 
	 */			
	public int getDatabits(){
		return (m_nDataBits);
	}
	/**
	 * Method Name: void setStopbits(int nStopBits)
	 * Parameters: Stop bits.
	 * Description: Sets the stop bit value (1, 2, or 3 for 1.5 stop bits).
	 */			
	public void setStopbits(int nStopBits){
		m_StopBits = nStopBits;		
	}	
	/**
	 * Method Name: void setStopBits(String Stopbits)
	 * Parameters: Number for stop bits.
	 * Description: Sets the stop bit (1, 2, 1.5).  Converts the String to
	 *				the integer value (1.5 is stored as 3).
	 */		
	public void setStopbits(String Stopbits){
		// "1.5" is stored as 3, which equals javax.comm SerialPort.STOPBITS_1_5, so the value can
		// go straight to setSerialPortParams. Strings such as "1.0" are ignored.
		if (Stopbits.equals("1")){
			m_StopBits = 1;
		}
		if (Stopbits.equals("1.5")){
			m_StopBits = 3;
		}
		if (Stopbits.equals("2")){
			m_StopBits = 2;
		}
	}	
	/**
	 * Method Name: int getStopbits()
	 * Parameters: None.
	 * Description: Returns the number of decoded stop bits.
	 */			
	public int getStopbits(){
		return (m_StopBits);
	}
	/**
	 * Method Name: void setParity(int nParity)
	 * Parameters: Parity value
	 *             None = 0
	 *			   Odd  = 1
	 *			   Even = 2
	 */			
	public void setParity(int nParity){
		m_nParity = nParity;
	}	
	/**
	 * Method Name: void setParity(String sParity)
	 * Parameters: Parity value
	 * Description: Sets the parity value ("None", "Odd", "Even").
	 *				Converts the String to the integer value.
	 */		
	public void setParity(String sParity){
		// The codes 0, 1 and 2 equal javax.comm PARITY_NONE, PARITY_ODD and PARITY_EVEN. Matching
		// is case-sensitive, so "none" or "EVEN" leave the parity unchanged.
		if (sParity.equals("None")){
			m_nParity = 0;
		}
		if (sParity.equals("Even")){
			m_nParity = 2;
		}
		if (sParity.equals("Odd")){
			m_nParity = 1;
		}
	}		
	public int getParity(){
		return (m_nParity);
	}
	/** 
	 * Returns in readbable form a string which contains 
	 * serial port parameter data
	 * @return serial port parameters
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("\nComm Parameters\n");
		sb.append("Port name:\t");
		sb.append(m_sPortName);
		sb.append("\nBaud rate:\t");
		sb.append(m_nBaudRate);
		sb.append("\nData bits:\t");
		sb.append(m_nDataBits);
		sb.append("\nStop bits:\t");
		sb.append(m_StopBits);
		sb.append("\nParity:\t\t");
		sb.append(m_nParity);
		sb.append("\nHash code:\t");
		sb.append(this.hashCode());
		sb.append("\n");
		return (sb.toString());
	}
}
