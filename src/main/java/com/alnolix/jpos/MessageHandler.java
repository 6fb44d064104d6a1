package com.alnolix.jpos;

import jpos.JposException;

/**
 * This interface must be implemented by classes involved in message handling
 * for ingenico terminals. Using this interface the actual class implementation
 * can use the methods defined here and offer custom implementation on the rest.
 * For example the terminal running Windows, Linux can use the same serial
 * communication method but in IBM 4690 this serial communication must be
 * routed through IBM based constructs, using this MessageHandler interface a
 * new child implementation for IBM can be created
 */
public interface MessageHandler
{

    /**
     * Open port with default values
     */
    public void open() throws JposException;
    
    /**
     * Go online with the device and return the result as an int code.
     */
    public int online() throws JposException;

    /**
     * Run a download and report success as a boolean.
     */
    public boolean download() throws JposException;

    /**
     * Set the time out as an int. sendRcvMsg, sendMyMsg and sendLongMsg take their own time out
     * argument in milliseconds.
     */
    public void setTimeOut(int iTimeOutSet);

    /**
     * Reset the time out set by setTimeOut.
     */
    public void resetTimeOut();

    /**
     * Close open port
     */
    public void close() throws JposException;

    /**
     * Send a message built from the given code and data, using the specified
     * time out, and return the response received as byte array.
     * @param code The command code to be sent
     * @param data The command data to be sent
     * @param timeout Time out for the response in milliseconds
     */
    public byte[] sendRcvMsg(byte code, byte[] data, int timeout) throws JposException;

    /**
     * Send the given message as is, using the specified time out
     * return the response received as byte array.
     * @param msg The message to be sent
     * @param timeout Time out for the response in milliseconds
     */
    public byte[] sendMyMsg(byte[] msg, int timeout) throws JposException;
    
     /**
     * Version of sendRcvMsg that can handle long messages
     */
    public byte[] sendLongMsg(byte code, byte[] data, int timeout)throws JposException;

    /**
     * Ping the port. Failure is reported as a JposException.
     */
    public void pingPort() throws JposException;

    /**
     * Open the device itself, as distinct from open(), which opens the port.
     */
    public void openDevice() throws JposException;

    /**
     * Get device information
     * @return String contain device information
     */
    public String getDeviceInfo() throws JposException;

    
    /**
     * Return the terminal model as an int code.
     */
    public int getTerminalModel() throws JposException;
    
    /**
     * Determine weather or not OnGuard engine is enabled for this device
     * @return True if OnGuard is enabled False otherwise
     */
    public boolean onGuardEnabled() throws JposException; 
    
    /**
     * Return the application version as an int.
     */
    public int getAppVer() throws JposException; 
    
    /**
     * Configure the device
     */
    public void configureDevice() throws JposException;
    /**
     * Return whether codeMac is enabled for this device.
     */
    public boolean codeMacEnabled() throws JposException; 
    
    /**
     * Determine whether or not code signing is enabled for this device
     */
    public boolean codeSignEnabled() throws JposException;
    /**
     * Set the default font. The size is passed as a single byte.
     */
    public void setDefaultFont(byte fontSize) throws JposException; 
    /**
     * Compress the device flash memory.
     */
    public void compressFlashMemory() throws JposException; 

    /**
     * Return the text of the last error recorded by this handler.
     */
    public String getLastError() throws JposException;
    
    /**
     * Send a direct I/O command with the given data to the device and
     * return the response
     */
    public byte[] directIOCall(byte ch, byte[] data) throws JposException;
    
    /**
     * Clear the display screen
     */
    public void clearTerminalScreen() throws JposException;

    /**
     * The bytes, text, code and description of the last error read with getLastError.
     */
    public byte[] getBytesGetLastError();

    public void setBytesGetLastError(byte[] value);

    public String getStringGetLastError();

    public void setStringGetLastError(String value);

    public String getStringGetLastErrorCode();

    public void setStringGetLastErrorCode(String value);

    public String getStringGetLastErrorDescription();

    public void setStringGetLastErrorDescription(String value);

    /**
     * Return the largest packet the device takes.
     */
    public int getMaxPacketLength();

    /**
     * Return whether the device simulates a terminal model.
     */
    public boolean getMockUpModel();

    /**
     * Return the current time out in milliseconds.
     */
    public int getTimeOut();

    /**
     * Keep and return a time out to restore later.
     */
    public void setSaveTimeOut(int timeOut);

    public int getSaveTimeOut();

    /**
     * Stop and restart the ping while a long operation runs.
     */
    public void pausePing();

    public void resumePing();



}
