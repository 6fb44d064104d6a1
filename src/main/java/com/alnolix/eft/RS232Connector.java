package com.alnolix.eft;

import jpos.config.JposEntry;

import org.apache.log4j.Logger;

/**
 * This class reads the serial port settings of a J/POS entry
 * into SerialParameters.
 */
public class RS232Connector {
	
	private SerialParameters _SerialParameters;
	private JposEntry		 _JposEntry;
	private static Logger	 logger = Logger.getLogger(RS232Connector.class);
	
	public RS232Connector(JposEntry jposEntry) throws Exception{
		this._JposEntry = jposEntry;
				
		try{
			initSerialParameters();
		}catch(Exception e){
			logger.fatal("Could not initialize SerialParameters", e);
			throw e;
		}
	}
	
	/**
	 * initSerial parameters
	 * Parameters: none
	 * return: void
	 */	
	private void initSerialParameters() throws Exception {
		String portName = (String)this._JposEntry.getPropertyValue("portName");
		
		if(logger.isInfoEnabled())
			logger.info(portName == null ? "Could not read portName property" : "Port name is: " + portName);
		
		// check if port is available before we proceed
		if (SystemPorts.isPortAvailable(portName)){
			logger.debug("Baudrate: " + new Integer((String)this._JposEntry.getPropertyValue("baudRate")).intValue());
			try {
				_SerialParameters = new SerialParameters(portName, new Integer((String)this._JposEntry.getPropertyValue("baudRate")).intValue());
				logger.debug("System COM port is available");
			}catch (Exception e) {
				logger.fatal("Caught Exception while initializing SerialParameters", e);
			}
		}				
	}
	
	
	/**
	 * getSerialParameters
	 * Parameters: none
	 * return: SerialParameters
	 */	
	public SerialParameters getRS232Params(){
		return _SerialParameters;
	}

	}
