package com.alnolix.eft;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.comm.CommPortIdentifier;
import javax.comm.CommPortOwnershipListener;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

/**
 * This class implements the CommPortOwnershipListener interface.
 * RS232Connection handles the low level RS232 protocol through the javax.comm API
 * - Serial port properties (baud rate, parity etc...) are initialized here
 * - The serial port is opened and closed through this class
 * - The ownershipChange() method is implemented
 */
public class RS232Connection implements CommPortOwnershipListener {

	SerialPort 					 _SerialPort; 					 // used to interact with open COM port
	CommPortIdentifier 			 _CommPortIdentifier; 			 // used to get open COM port for ownership
	InputStream 				 _InputStream; 					 // stream used for reading from open COM port
	OutputStream 				 _OutputStream; 			 	 // stream used for writing to open COM port	
	SerialParameters			 _SerialParameters;				 // contains the properties for the serial port
	Downloader					 _Communicator;					 // the Downloader class		
	
	boolean 					 _open;							 // true if _SerialPort is open

	
	public RS232Connection(Downloader communicator, SerialParameters rs232Params){
		_Communicator = communicator;
		_SerialParameters = rs232Params;
		_open = false;
		
	}
	
	/**
	 * setSerialParameters
	 * Parameters: rs232Params as SerialParameters
	 * return: void
	 */ 	
	public void setSerialParameters(SerialParameters rs232Params){
		_SerialParameters = rs232Params;
	}

	
	/** 
	 * openConnection
	 * looks up the port named in the serial parameters through the
	 * CommPortIdentifier, opens it, sets the necessary parameters and
	 * gets its streams. This method also adds the port ownership listener.
	 */
	public void openConnection() {
		
		String portName = _SerialParameters.getPortName();
		_CommPortIdentifier = null;
		try {
			_CommPortIdentifier = CommPortIdentifier.getPortIdentifier(portName);
		} catch (NoSuchPortException e1) {
			System.out.println("Caught\t" + e1);
			throw new IllegalStateException("Could not open port " + portName, e1);
		}
		try {
			_SerialPort = (SerialPort)_CommPortIdentifier.open(this._Communicator.toString(), 30000);
			_open = true;
		}catch (PortInUseException piue) {
			System.out.println("Caught\t"+piue);
			throw new IllegalStateException("Could not open port " + portName, piue);
		}
		
		setConnectionParameters();
		
		try{
			_OutputStream = _SerialPort.getOutputStream();	
			_InputStream = _SerialPort.getInputStream();	

		}catch (IOException ioe) {
			_SerialPort.close();
			System.out.println("Caught\t"+ioe);
			_open = false;
			throw new IllegalStateException("Could not open port " + portName, ioe);
		}

		_SerialPort.notifyOnDataAvailable(true);
		_SerialPort.notifyOnBreakInterrupt(true);
		try{
			_SerialPort.enableReceiveTimeout(30);
		}catch(UnsupportedCommOperationException ucoe) {
			System.out.println("Caught\t"+ucoe);
		}		

		_CommPortIdentifier.addPortOwnershipListener(this);		
		System.out.println("RS232 Connection open.");
		System.out.println(this.toString());
	}

	/**
	 * setConnectionParameters
	 * Parameters: none
	 * return: void
	 */	
	public void setConnectionParameters() {

		// Save the current serial port parameters to restore them in case of failure
		int oldBaudRate = _SerialPort.getBaudRate();
		int oldDatabits = _SerialPort.getDataBits();
		int oldStopbits = _SerialPort.getStopBits();
		int oldParity = _SerialPort.getParity();
		int oldFlowControlMode = _SerialPort.getFlowControlMode();
		
		try {
			_SerialPort.setSerialPortParams(
				_SerialParameters.getBaudRate(),
				_SerialParameters.getDatabits(),
				_SerialParameters.getStopbits(),
				_SerialParameters.getParity());
		} catch (UnsupportedCommOperationException ucoe) {
			_SerialParameters.setBaudRate(oldBaudRate);
			_SerialParameters.setDatabits(oldDatabits);
			_SerialParameters.setStopbits(oldStopbits);
			_SerialParameters.setParity( oldParity);
		}
		
		try {
			_SerialPort.setFlowControlMode(_SerialParameters.getFlowControlIn() |
										   _SerialParameters.getFlowControlOut());
		} catch (UnsupportedCommOperationException ucoe) {
			try {
				_SerialPort.setFlowControlMode(oldFlowControlMode);
			} catch (UnsupportedCommOperationException useException) {
				useException.printStackTrace();
			}
			System.out.println("Caught\t"+ucoe);
		}
	}

	/**
	 * getOutputStream
	 * Parameters: none
	 * return: OutputStream
	 */	
	public OutputStream _getOutputStream() {
		if (_OutputStream == null)
			System.out.println("OutputStream is  null");
		return _OutputStream;
	}

	/**
	 * getInputStream
	 * Parameters: none
	 * return: InputStream
	 */	
	public InputStream _getInputStream() {
		if (_InputStream == null)
			System.out.println("InputStream is  null");
		return _InputStream;
	}
	
	/**
	 * handles CommPortOwnershipListener event
	 * Parameters: event as int, the CommPortOwnershipListener event
	 * return: void
	 */	
	public void ownershipChange(int event) {
		
		switch(event){
			case CommPortOwnershipListener.PORT_OWNED: 
				System.out.println("Current Port owner: " + 
				_CommPortIdentifier.getCurrentOwner());
				System.out.println(this.toString());
				break;

			case CommPortOwnershipListener.PORT_OWNERSHIP_REQUESTED:
				System.out.println("Port ownership requested! k");
				closeConnection();
				System.out.println(this.toString());
				System.out.println("Port ownership relinquished! k");
				break;

			case CommPortOwnershipListener.PORT_UNOWNED: 
				System.out.println(this.toString());
				System.out.println("Port unowned. Current Port owner: " + 
				_CommPortIdentifier.getCurrentOwner());
				break;

			default:
				System.out.println(this.toString()+ ": Inside ownershipChange - should not see this.");
		}
	}

	/** 
	 * closeConnection
	 * closes port and connections
	 */
	public void closeConnection() {

		if(!_open)
			return;
	
		if(_SerialPort != null) {
			try {
				_InputStream.close();
				_OutputStream.close();
			} catch(IOException ioe) {
				System.err.println(ioe);
			}
		_SerialPort.close();
		_CommPortIdentifier.removePortOwnershipListener(this);
		}
		_open = false;
	}

	/** 
	 * sendBreak
	 * Wrapper for sendBreak of the serial port
	 * Parameters: none
	 * return: void
	 */
	public void sendBreak() {
		_SerialPort.sendBreak(1000);
	}

	/**
	 * isOpen
	 * Parameters: none
	 * return: boolean
	 */	
	public boolean isOpen(){
		return _open;
	}
	
	/**
	 * toString
	 * Parameters: none
	 * return: String
	 */	
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("\nRS232Connect:\n");
		sb.append("Hash code:\t");
		sb.append(this.hashCode());
		sb.append('\n');
		sb.append(_Communicator.toString());
		sb.append(_SerialParameters.toString());
		return sb.toString();
	}
}
