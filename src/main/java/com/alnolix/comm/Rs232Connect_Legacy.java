package com.alnolix.comm;

import com.alnolix.jpos.services.BaseJposDeviceService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;
import java.util.Vector;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

import jpos.JposConst;
import jpos.JposException;

/**
 * Serial port connection shared by the JPOS device services talking to a remote device.
 */
public class Rs232Connect_Legacy implements SerialPortEventListener, JposConst  {
    
  private String sVersionInfo = "Serial Connection v1.21";
  private String portName;
  private Vector connectedObjects;
  private BaseJposDeviceService portOwner;
  private static Thread tSynch;
  private Thread tSleep;
  
  private OutputStream os;
  private InputStream is;
  
  private byte [] rcvMsg;
  
  private CommPortIdentifier portId;
  private SerialPort spPort;
  private CommParameters currParms = new CommParameters();
  
  private boolean bReceiving;
  
  /**
   * Variable to control initialization of the port
   */
  private boolean isPhysicallyOpen;
  
  /**
   * The constructor of the class
   * Create a new object which will be used for communication with the remote device.
   * @param sPortName          The name of the serial port to be used.
   */  
  public Rs232Connect_Legacy(String sPortName) {
    
    this.portName = sPortName;
    // The first construction creates this static lock object, and vSendMsg and openConnection
    // synchronize on it.
    synchronized (Rs232Connect_Legacy.class) {
      if (tSynch == null) {
        tSynch = new Thread("synchron");
        tSynch.start();
      }
    }
    connectedObjects = new Vector(); // To hold objects that are using this instance.
    this.portOwner = null;
    isPhysicallyOpen = false;
    
  }

  /**
   * Retrieves the name associated with the port
   *
   * @return the name of the port
   */
  public String getPortName(){
    return portName;
  }
    
  /**
   * Add a class to list of connected classes
   *
   * @param oRS232Object
   *                  A reference to the class to be added to the list
   */ 
  public void attach(Object oRS232Object) {
    // Matching is by reference (==), not equals(), so two equal but distinct objects are both
    // stored.
    int i = 0;
    /**
     * Check to see if the object is already in the collection
     */
    for (; i < connectedObjects.size() && oRS232Object != connectedObjects.elementAt(i); i++);
    if (i >= connectedObjects.size()) {
      /**
       * We don't have it. Store the reference.
       */
      connectedObjects.add(oRS232Object);
    }
  }

  /**
   * Remove a class from the list of connected classes
   *
   * @param oSR232Object
   *                  A reference to the class to be removed from the list
   */ 
  public void detach(Object oSR232Object) {
    // Only the first reference match is removed, compared with == as in attach.
    int i = 0;
    /**
     * Search for the object in the collection
     */
    while(i < connectedObjects.size()) {
      if(oSR232Object == connectedObjects.elementAt(i)) {
        /**
         * Remove it from the collection.
         */
        connectedObjects.removeElementAt(i);
        break;
      }
      i++;
    }    
  }

  
  
	/**
	 * Only DATA_AVAILABLE is acted on, and line-status and modem events are ignored. It needs the
	 * listener and notifyOnDataAvailable(true) set up in openConnection.
	 */
	public void serialEvent(SerialPortEvent ev) {
    int ret = 0,in;
    
    try {
      switch(ev.getEventType()) {
        case SerialPortEvent.BI:
          break;
          
        case SerialPortEvent.OE:
          break;
        case SerialPortEvent.FE:
          
          break;
        case SerialPortEvent.PE:
          break;
        case SerialPortEvent.CD:
          break;
        case SerialPortEvent.CTS:
          break;
        case SerialPortEvent.DSR:
          break;
        case SerialPortEvent.RI:
          break;
        case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
          break;
        case SerialPortEvent.DATA_AVAILABLE:
          // While this is true vWaitOnMsg keeps waiting, so a caller never takes a half-filled
          // buffer.
          bReceiving = true;
          // Each event gets a new 231-byte array, and the whole array is handed out. Bytes past
          // the last one read stay zero, so the array length does not tell how much arrived.
          rcvMsg = new byte[231];
          in= 0;
            
          // Reading stops when the buffer is full or when read() returns -1. With the 30 ms
          // receive timeout set in openConnection, read() returns -1 once the line goes quiet.
          while(ret != -1) {
            ret = is.read();
            if (ret == -1 ) break;
             
            if (in >= rcvMsg.length) {
              // Message does not fit the receive buffer: mark it as a read error
              rcvMsg[1] = (byte)0xff;
              break;
            }
            rcvMsg[in++] = (byte)ret;
          }
          bReceiving = false;
            
          break;
      }
    } catch (Exception e) { 
      bReceiving = false;     
      // Mark the buffer as a read error
      rcvMsg[1] = (byte)0xff;
    }
  }
   
   
  
  /**
   * vWaitOnMsg is responsible to wait (for maximun 4 secs) until we get back a message.
   */
  public void vWaitOnMsg() throws JposException {
    Thread tAux = new Thread("wait");
    // 201 polls of 20 ms give a wait of about 4 s (201 × 20 = 4020 ms). The loop ends early once a
    // buffer exists and bReceiving is false.
    int waitTime = 201;
    int i = 1;
    
    while (   (waitTime > 0) && ((rcvMsg == null) || bReceiving)) {
      waitTime--;
      
      try {
        Thread.sleep(20);
      } catch (InterruptedException ie) {
      }
      
    }
    
    if (waitTime == 0) {
      throw new JposException(JPOS_E_FAILURE, "Timeout On Read Data");
    }
  }
  
  
  /**
   * baReceiveMessage will return the receive message to the caller. If the
   * message is null or and error on the serial port has occurred it will issue
   * an exception.
   *
   * @returns    byte[]     The message received back from the remote device.
   */
  public byte[] baReceiveMessage() throws JposException {
    /**
     * Return the message received from the remote device.
     */
    /**
     * Verify that we got something
     */
    if (rcvMsg == null) {
      throw new JposException(JPOS_E_FAILURE, "No data to read");
    } else if (rcvMsg[1] == (byte)0xff) {
      // Verify that we didn't read the error on the serial port.
      rcvMsg = null;
      // Byte 1 set to 0xff is the marker written by serialEvent on overflow or exception, and a
      // received message with that value in byte 1 takes this path too. The buffer is dropped
      // first so the error is reported once.
      throw new JposException(JPOS_E_FAILURE, "Error Reading Port");
    }
    // Return the data back to the caller.
    byte[] baRet = rcvMsg;
    // Clearing the buffer means it is never returned twice, and the next call throws "No data to
    // read" until serialEvent fills a new one.
    rcvMsg = null;
    return baRet;
  }
  
  /**
   * Close the connection on the serial port
   *
   * @param   bForcedClose
   *                  Whether or not to force the closing of the ports
   */ 
  public void closeConnection(boolean bForcedClose) throws JposException {
    /**
     * Clear the last current port owner
     */
    portOwner = null;
    /**
     * Disconnect from the port if we are allowed to.
     */
    if(bForcedClose || connectedObjects.size() < 2) {
      // This is reached only when forced or when fewer than two objects are attached. Otherwise
      // the port stays open for the others and only ownership is dropped.
      if(spPort == null){
        return;
      }
      
      try {
        // The flag is cleared before the streams are closed, so isOpen() reports closed even if a
        // close below throws.
        isPhysicallyOpen = false;
        os.close();
        is.close();
      } catch (IOException ie) {
          spPort.close();
          throw new JposException(JPOS_E_FAILURE, "Serial Connection streams failed to close");
      }
    
      spPort.close();
    }
  }
  
  /**
   * Return the phsycial port open
   * @return boolean
   */
  public boolean isOpen(){
    return isPhysicallyOpen;
  }
  
  /**
   * This method will verify that the connection parameter passed in
   * are the same as the ones currently being used by the port
   *
   * @param  CommParameters
   *                  The connection parameters to verify against
   *
   * @return boolean
   *                  Whether or not the connection parameters match
   */ 
  private boolean connectionParmsMatch(CommParameters MatchParms){    
    /**
     * Verify that the connection parameters match. If they don't consider this a failure (force another open of the port).
     */
    if(currParms == null ||
       MatchParms.getBaudRate() != currParms.getBaudRate() ||
       MatchParms.getParity() != currParms.getParity() ||
       MatchParms.getStopbits() != currParms.getStopbits() ||
       MatchParms.getDatabits() != currParms.getDatabits()) {

      /**
       * They do not match return a false
       */ 
      return false;
    }else{
      return true;
    }
  }
  
  /**
   * vSendMsg is called to open a new port on the remote device (if one is not already opened),
   * and then waits until the port is open and able to process the next message.
   */
  public void vSendMsg(byte bMessage[], int iLength, BaseJposDeviceService oCaller) throws JposException {
  
    /**
     * Try up to 10 times, once every 100 msec, to get ownership of the port
     * and write the message.
     */
    for (int i = 0; i < 10; i++) {
      // There are up to 10 attempts, each pausing 100 ms while holding the lock, so a call lasts
      // about 1 s at most. If the caller never becomes owner, the method returns without writing
      // and without an exception.
      synchronized(tSynch) {
        // Ownership is taken only when nobody holds it, and a caller that already owns the port
        // goes straight to the write.
        if(oCaller != portOwner && portOwner == null){
          /**
           * We have the opportunity to place ownership on the port. Take it.
           */
          portOwner = oCaller; 
          
          try{
            /**
             * Verify whether or not the port is to be opened again.
             */
            if(!isOpen()){
              // The first owner opens the port, and later owners reuse it while isOpen() is true.
              openConnection();
            }
          }catch(Exception e){
            portOwner = null;
            Sleep(100);
            continue;
          }
        }
        /**
         * Do one last verification of the caller. If it owns the port,
         * write the message to the device.
         */
        Sleep(100);  
        if(oCaller == portOwner) {
          try{
            /**
             * Write the message to the remote device.
             */
            // Clearing before the write makes vWaitOnMsg wait for the reply to this message instead
            // of returning an earlier buffer.
            rcvMsg = null;
            os.write(bMessage, 0, iLength);
            return;
          }catch (Exception e) {
            throw new JposException (JPOS_E_FAILURE,"Can't get output stream. FX: " + bMessage[2]);
          }
        }
      }
    }
  }        
   
   /**
    * Try to open the specified port
    */
   public void openConnection() throws JposException {
    try {
      synchronized (tSynch) {    
        portId = CommPortIdentifier.getPortIdentifier(portName);
        // This waits up to 10000 ms if another application holds the port. The owner name is
        // "Universal_" followed by the port name.
        spPort = (SerialPort) portId.open("Universal_"+portName, 10000);
        // Line settings are applied before the streams are taken and the listener is added.
        setConnectionParameters();
        os = spPort.getOutputStream();
        is = spPort.getInputStream();
        // serialEvent only receives data after both the listener and the data-available
        // notification are set.
        spPort.addEventListener(this);
        spPort.notifyOnDataAvailable(true);
        // The 30 ms receive timeout lets read() in serialEvent return once no more bytes come,
        // which ends a message.
        spPort.enableReceiveTimeout(30);
        // The flag is set last, so any failure above leaves isOpen() false and vSendMsg opens
        // again on a later ownership.
        isPhysicallyOpen = true;
      }
     } catch (NoSuchPortException nspe) {
      throw new JposException (JposConst.JPOS_E_FAILURE,nspe.getMessage());
    } catch (PortInUseException piue) {
      throw new JposException (JposConst.JPOS_E_FAILURE,piue.getMessage());
    } catch (JposException je) {
      // The port is already open at this point, so it is closed before the error is passed on.
      spPort.close();
      throw je;
    } catch (IOException ie) {
      spPort.close();
      throw new JposException (JposConst.JPOS_E_FAILURE, "Error opening i/o streams");
    } catch (TooManyListenersException tmle) {
      spPort.close();
      throw new JposException (JposConst.JPOS_E_FAILURE, "Too many listners for port");
    }
    catch (UnsupportedCommOperationException ucoe) {
      spPort.close();
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "Can not set port timeout");
    }
    catch (RuntimeException re) {
      if (spPort != null) {
        spPort.close();
      }
      throw re;
    }   
   }   
  
   
   /**
    * Set connection parameters using default parameters class
    */
   public void setConnectionParameters() throws JposException {

    try{
      // The javax.comm argument order is baud rate, data bits, stop bits, parity.
      spPort.setSerialPortParams(currParms.getBaudRate(), 
                                 currParms.getDatabits(),
                                 currParms.getStopbits(),
                                 currParms.getParity());
    }
    catch (UnsupportedCommOperationException e) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid Serial Parameter");
    }
  }
      
   
    
  /**
   * Allow objects to give up their thread once the message has been received from the remote
   * device.
   *
   * @param   bCheckObjectCount
   *                  not used
   */ 
  public void setSurrender(boolean bCheckObjectCount){
    
      // Allow the port to be open by another JPOS object if waiting.
      portOwner = null;
  }
  
   /**
    * calcCRC is used to calcuate the VISA CRC before sending the message.
    * @param         byte[]      The message where the CRC must be estimated.
    * @param         int         The length of the message to process.
    * @returns       byte        THe calculated CRC for the message.
    */
  public static byte calcCRC(byte Comm[], int Max) {
    // This XORs the first Max bytes, walking from the end, and the order does not change the
    // result. Example: 0x02, 0x31, 0x03 gives 0x02 ^ 0x31 = 0x33, then 0x33 ^ 0x03 = 0x30. Max of
    // 0 returns 0, and Max larger than the array throws.
    byte crc = 0;

    while (Max > 0) {
      crc ^= Comm[--Max];
    }
    return crc;
  }  
  
  /**
   * To avoid using too much CPU time :-)
   */
  private void Sleep(int time) {
    tSleep = new Thread("t");
    
    try {
      // sleep is static, so this pauses the calling thread and the new thread object is never
      // started. An interrupt just ends the pause early.
      tSleep.sleep(time);             
    } catch (InterruptedException e) {
    }   
    
  }
  
  
  private void printBytes(byte[] in, int ltime) {
    StringBuffer sb;
    
    for (int m = 0; m < ltime; m++) {
      
      sb = new StringBuffer(Integer.toHexString(in[m]));     
      while (sb.length() < 3)
        sb.insert(0,'0');          
      
      System.out.print((new String(sb)).substring((sb.length() - 2),sb.length()) + " ");
      
    }
    
    System.out.println("");
  }

  
  /**
   * Return the version of the class.
   *
   * @return the version information
   */
  public String toString(){
    return sVersionInfo;
  }

  public SerialPort getSerialPort() {
    return spPort;
  }
}
