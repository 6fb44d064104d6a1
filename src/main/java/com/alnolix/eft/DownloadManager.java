/*
 * Drives a file download to the EDC over a serial link. The constructor reads the program and
 * parameter file names from the JPOS entry and configures the serial downloader. startEftDownload
 * then sends an online command carrying the configured versions and branches on the reply: "01."
 * means nothing to load, "02." starts a program download and "59." a parameter download, both run
 * by the inner EFTDownloader. The inner class reads the outer fields _tsn, _header and the
 * timeouts, so startEftDownload has to run first to fill them. Replies are framed packets whose
 * first and last bytes are stripped before their prefix is compared.
 */
package com.alnolix.eft;

import jpos.config.JposEntry;

import org.apache.log4j.Logger;

/**
 * 
 * Downloads E.F.T. files packets 
 * received via serial port to EDC
 *
 */
public class DownloadManager {
	
	    /**
	     * Holds the device configuration, read here for the file names and in sendOnlineCommand
	     * for the version properties.
	     */
	    private JposEntry _JposEntry;
        RS232Downloader _RS232Downloader;
        RS232Connector _RS232Connector;
        SerialParameters _SerialParameters;
        /**
         * Concatenation of the two version properties, rebuilt on each sendOnlineCommand call.
         */
        private String _version = "00000000";
        private String _progFile;
        private String _parmFile;
        /**
         * Eight-character value taken from reply characters 3 to 10, appended to the 46., 42. and
         * 44. control messages.
         */
        private String _tsn;
        /**
         * First 11 reply characters, including the "02." prefix, placed in front of every program
         * block.
         */
        private String _header;
        
        private long firstBlockTimeout;
        private long receiveTimeout;

  
        /**
         * Created once per manager, so its block counter and flags carry over between downloads on
         * the same manager.
         */
        private EFTDownloader _LFileDownloader;
        
 		private static Logger logger = Logger.getLogger(DownloadManager.class);
      
      /**
       * 
       * @param entry the current EFT device entry
       */
      public  DownloadManager(JposEntry entry)throws Exception {
    	  
    	     _JposEntry = entry;
    	  
           _RS232Connector = new RS232Connector(_JposEntry);
           _RS232Downloader = new RS232Downloader();
           
           _progFile = (String)_JposEntry.getPropertyValue("eftlfile");
      	 _parmFile = (String)_JposEntry.getPropertyValue("eftpfile");
      	 
      	 if (logger.isDebugEnabled()){
      		logger.debug(_progFile);
      		logger.debug(_parmFile);
      	 }
      	 
           _LFileDownloader = new EFTDownloader();
           // Must follow the creation of _RS232Downloader, because init configures that object.
           init();
      }
      

      /**
       * Initializes serial communication
       * @throws Exception
       */
      private void init() throws Exception {
    	   
    	 
    	  try {
    		  
           
	            _SerialParameters = _RS232Connector.getRS232Params();

	            // Passes the connector's serial parameters to the downloader; a failure is logged
	            // as fatal and rethrown, so the constructor fails too.
	            _RS232Downloader.setUp(_SerialParameters);
           
    	  }catch (Exception e) {
    		logger.fatal("Could not initialize serial",e);
    		throw e;
    	  }
    	  	
          
      } 
      
      /**
       * Initiate the download process 
       * @return the result of the download, false if the versions are up to date
       */
      public boolean startEftDownload() throws Exception {
      	
      	// The online command must succeed before any reply is read; a false result ends in an
      	// exception rather than a false return.
      	boolean sCall = this.sendOnlineCommand();
      	byte[] key;
      	String keyStr;
      	boolean mflag;
      	
      	if (sCall) {
      		key = _RS232Downloader.receiveVISAPacket(6000);
      		if ( key != null ) {
      		  // Drops the first and last packet bytes, for example a 14-byte packet yields the 12
      		  // characters starting at index 1.
      		  keyStr = new String(key,1,key.length-2);
      		  
      		  if (keyStr.startsWith("01.")){
      		  	 
      		  	logger.debug("Versions up-to-date");
    		  	return false;
    		  
      		  }else if (keyStr.startsWith("02.")){
      		  
      		  	logger.debug("Begin program download");
      		  
      		  	// For a reply starting "02.12345678", this gives _tsn "12345678" and _header
      		  	// "02.12345678".
      		  	_tsn = keyStr.substring(3,11);
      		  	_header = keyStr.substring(0,11);
      		   
      		  	mflag = _LFileDownloader.downloadProgram();

      		  	return mflag;
      		  
      		  }else if (keyStr.startsWith("59.")){

      		  	 logger.debug("Begin parameter download");
      		  
      		  	// Only _tsn is set on this path; _header keeps any earlier value because parameter
      		  	// blocks are sent without it.
      		  	_tsn = keyStr.substring(3,11);

      		  	mflag = _LFileDownloader.downloadParameters();
      		  	return mflag;

      		  }else{
      		  	
      		  	 logger.warn("Could not validate version. Unknown EFT command");
      		  	 throw new Exception("Could not validate version. Unknown EFT command");

  		     }
  		  }else{
    		  logger.fatal("Could not validate version. NULL response rec'd");
    		  throw new Exception("Could not validate version. NULL response rec'd");
  		  }
  		}else{
    		  logger.fatal("Could not validate version. Online command failed");
        	 
       		  throw new Exception("Could not validate version. Online command failed");
        }
      }
      
    
     /**
      * Online is the first command sent to the EDC
      * @return return the status of the ONLINE call
      * @throws Exception
      */
     private boolean sendOnlineCommand() throws Exception {
     	
     	byte[] onlineCmd = null;
        StringBuffer onlineStr = null;
        
        try {
   		
        	// The two properties are joined with no separator, and the command becomes "01."
        	// followed by that text.
        	_version = (String)_JposEntry.getPropertyValue("eftlver")+ (String)_JposEntry.getPropertyValue("eftpver");
        
        	logger.debug(_version);
       
   		}catch(Exception e) {
   		  logger.fatal("Caught Excepttion while reading config file",e);
   		  throw e;
   		  
   		}
        	   
         onlineStr = new StringBuffer();
         onlineStr.append("01.").append(_version);
         onlineCmd = onlineStr.toString().getBytes();
         
         // The boolean from sendVISAPacket is the method's result; startEftDownload throws when it
         // is false.
         return _RS232Downloader.sendVISAPacket(onlineCmd, onlineCmd.length);

     }
     
    
     
    /**
     * 
     * EFT file downloader. This handles the delivery of the files.
     *
     */     
     
     class EFTDownloader {
      	/**
      	 * Counts program blocks sent since the start or since the last "41." reply; a value of
      	 * zero triggers file validation before the next block is sent.
      	 */
      	private int blockCount = 0;
      	/**
      	 * Extra wait in minutes requested by a "45." reply; a nonzero value makes the next pass
      	 * send "46." instead of a block.
      	 */
      	private long extendedTimeout = 0;     
      	private long lastParamRespTimeout;
      	
      	/**
      	 * Set by a "43." reply so the next pass sends "44." rather than a block.
      	 */
      	private boolean bSkippingBlocks;	
      	/**
      	 * Set by a "41." reply so the next pass sends "42." rather than a block.
      	 */
      	private boolean bRewind;
      	private boolean firstBlock;

      	private long timeout;
      	private byte[] input;

      	private long loop_times;
      	private long rest_timeout;
      	private boolean status;
      	private EFTReader _Helper = new EFTReader();
      	
      	public EFTDownloader() {
      		 bSkippingBlocks = false;
        		bRewind = false;
      		
      	}
      	
      	/**
      	 * Send EFT program files
      	 * @return
      	 * @throws Exception
      	 */
      	public boolean downloadProgram() throws Exception {
      		
      		 
      		_Helper.openEftFile(_progFile);
      		
            int lastBlock=0;
            boolean programDownload = true;
            boolean closeHelper = false;
            
            logger.debug("Download Program file");
                         
            while (programDownload){
            	
            	byte[] outData = null;
            	
              // A new block is sent only when no control reply is pending; otherwise the else
              // branch answers that reply and the loop waits again.
              if (extendedTimeout == 0 && !bSkippingBlocks && !bRewind){
            	  
              	byte block[] = null;

              	StringBuffer dbstr;
              	String bstr;

              	dbstr = new StringBuffer();
              	dbstr.append(_header);
          		
          		
              	bstr = _Helper.getNextLine();

              	dbstr.append(bstr);

                // Placeholder for the trailing field separator
                dbstr.append(' ');
                block = dbstr.toString().getBytes();
              
                // Overwrites the placeholder space with 0x1C, so every program block ends in that
                // byte.
                block[block.length-1] = 0x1c;
                
                // Validation runs before the first block and again after a "41." reply, which
                // resets blockCount. If validateLFile returns false, the method returns false
                // without sending anything.
                if (blockCount == 0) {
              					
              		closeHelper =_Helper.validateLFile();
              		  
              		if (!closeHelper){
              			logger.warn("Program file invalid");
              			_Helper.close();
              			return false;
              		}else{
              			logger.debug("Downloading first block");
              			closeHelper = false; 
              			firstBlock = true;
              		}
              	}else{
              		firstBlock = false;
              	} 
          		  
          		blockCount++;
          		
              	// Index 12 is the second character of the file line, after the 11-byte header; a
              	// '1' (0x31) there marks the final block, which then gets the first-block timeout.
              	if ( block[12] == 0x31 ) {
              	      logger.debug("Send last program block");
              	      lastBlock=1;
              	}
      		  		
      		
                if (!_RS232Downloader.sendVISAPacket(block, block.length)){
                	try {
                		logger.warn("Could not send program block");
               		 	_Helper.close();
                	}catch(Exception e) {
                		logger.fatal("Caught Exception while closing Helper",e);
                	}
                	 return false;
                }
  			

              }else{
                 if (extendedTimeout > 0 ){
                  	logger.debug("Extended timeout > 0"); 
                  		 
                  	StringBuffer sb;
                    String temp;
                    	
                    sb = new StringBuffer();
                    sb.append("46.").append(_tsn);
                    temp = sb.toString();

                    outData = temp.getBytes();		

        			_RS232Downloader.sendVISAPacket(outData, outData.length);
                 } 
          	   
                 // The three control messages are checked in this order, so one pass can send more
                 // than one of them before waiting for a reply.
                 if (bRewind) {
                	logger.debug("Rewind");

            		StringBuffer sb;
                    String temp;
                    	
                    sb = new StringBuffer();
                    sb.append("42.").append(_tsn);
                    temp = sb.toString();
                    outData = temp.getBytes();

            		_RS232Downloader.sendVISAPacket(outData, outData.length);
            		
                    bRewind = false;
                 }

                 if ( bSkippingBlocks ) {

                    logger.debug("Skipping blocks");
                        
                    StringBuffer sb;
                    String temp;
                    
                    sb = new StringBuffer();
                    sb.append("44.").append(_tsn);
                    temp = sb.toString();            		
                    outData = temp.getBytes();
                    
            		_RS232Downloader.sendVISAPacket(outData, outData.length);
            		

            		bSkippingBlocks = false;
                 }

              }
              if (firstBlock) {
                logger.debug("First block");
          		timeout = firstBlockTimeout;
              }else if ( lastBlock == 1 ) {
                logger.debug("Last block. Time out set to first block timout");
          		timeout = firstBlockTimeout;
              }else {
              	timeout = receiveTimeout;
              }
              if ( extendedTimeout > 0  ) {
              		logger.debug("Extended timeout set");
          			// Adds the requested minutes, for example 5 minutes on a base T gives T +
          			// 300000 ms, with a cap of 6000000 ms.
          			timeout = timeout + extendedTimeout * 60000;
              		if (timeout > 6000000 ){
          				timeout = 6000000;
          				}
          			
              }
              if (extendedTimeout > 0) {
            	extendedTimeout = 0;
                // Clearing extendedTimeout first lets the next pass send a block again. The wait
                // is split into 2000 ms polls plus the remainder, for example 305000 ms gives 152
                // polls and a final 1000 ms wait.
                loop_times = timeout/2000;
                rest_timeout = timeout%2000;
                status = false;
                for (int i=0;i<loop_times;i++) {
                   input = _RS232Downloader.receiveVISAPacket(2000);
                   if ( input != null) {
                     break;
                   }
                }
                if (input == null) {
                	input = _RS232Downloader.receiveVISAPacket(rest_timeout);
                }
              }else {
              	input = _RS232Downloader.receiveVISAPacket(timeout);
              }
              
              // A missing reply is final: the file is closed and the whole download reports false,
              // with no retry.
              if ( input == null )  {
                try {
					_Helper.close();
                    logger.warn("Download failed. Input is NULL");
                }catch (Exception e) {
                	logger.fatal("Caught Exception while closing Helper",e);
                }
                return false;
              }
              
              // Uses the same framing as the online reply, so the first and last bytes are
              // dropped.
              String s2 = new String(input,1,input.length-2);
              
              // A "02." reply acknowledges the block, and the loop sends the next one.
              if (s2.startsWith("02.")) { 
                  logger.debug(" .02 received");
               	  continue;

              }else if (s2.startsWith("41.")) { 
                  logger.info(" .41 received");
            	  // Resetting blockCount makes the next block go through validateLFile again after
            	  // the "42." answer.
            	  blockCount = 0;
            	  bRewind = true;
        		  _Helper.readEftFile();

                  continue;	  

              }else if (s2.startsWith("43.")) { 

                  logger.info(" .43 received");
            	  // Characters 13 to 17 hold a five-digit count of lines to skip in the file; a
            	  // non-numeric field throws NumberFormatException out of the method.
            	  int d  = Integer.parseInt(s2.substring(13,18));
        		  _Helper.skipLines(d);                 
                  bSkippingBlocks = true;
                  
                  continue;

              }else if (s2.startsWith("45.")) {
                 
                  logger.info(" .45 received");
            	  
            	  // Two digits at characters 13 and 14 give the minutes; values outside 1 to 99,
            	  // such as "00", throw.
            	  extendedTimeout = Integer.parseInt(s2.substring(13,15));
            	  if ( extendedTimeout < 1 || extendedTimeout > 99) {
            		  logger.fatal("Invalid value for extended timeout");
                      throw new Exception("Invalid value for extended timeout");
            	  }	
                  
                  continue;

              }else {
            	  
            	  logger.warn("Unknown command received");
            	  
            	  // Any other reply closes the program file before the prefix is checked; "59."
            	  // then continues with the parameter file in the same call.
            	  _Helper.close();
                  if (s2.startsWith("59.")) {
                     logger.info(" .59 received");
                     return this.downloadParameters();
                  }else if (s2.startsWith("01.")) {
                     logger.info(" .01 received");
                     return true;
                 }else if (s2.startsWith("00.")) {
                     logger.info(" .00 received");
                     return true;  
                  }else {
                     logger.warn(" Unknown message.");
                  	 return false;
                  }
              }
        
            }
            
            return true;
        }
     
      	
          public boolean downloadParameters() throws Exception {
              byte[] block;
              boolean parmsDownload = true;

              // input is shared with downloadProgram, so it is cleared before the parameter loop
              // starts.
              input = null;
              int l = 0;
                        
              //read params
              try {
					
					_Helper.openEftFile(_parmFile);  		
  		  
  		  		
	      }catch(Exception e) {
	      	 throw e;					
	      }
              
		  
              while (parmsDownload){

            	block = null;
      		  
	            try {
	            	
	              String temp = _Helper.getNextLine();
	              // Parameter lines are sent exactly as read, without the header or the 0x1C
	              // terminator used for program blocks.
	              block = temp.getBytes();

	            }catch (Exception e) {		
	  					
	              logger.fatal("Could not prepare parameter block", e);
	            }

	            logger.debug("Send next parameter block.");

	            try {
	  				
	  			
	              // Unlike program blocks, no reply is awaited between parameter blocks; replies
	              // are read only after the last block.
	              if (!_RS232Downloader.sendVISAPacket(block, block.length)) {
	                  logger.warn("Parameter load failed");
	                  _Helper.close();
	                  parmsDownload = false;
					  return false;
	  			
	              }
	  			
	            }catch (Exception e) {		
	  				
	              logger.fatal("Could not download parameter block");
	            }

	              
				 if( _Helper.isLastPFileBlock()) {
					
                   logger.info("Last parameter block");
                   _Helper.close();
					
                  while ( true ) {
						
						input = _RS232Downloader.receiveVISAPacket(lastParamRespTimeout);
						if( input == null ) {
							logger.warn("Input is NULL at last parameter timeout");
							return false;
						}

						String s2 = new String(input,1,input.length-2);
						  if (logger.isDebugEnabled()){
							 	logger.debug(s2);
							}
												
						// "59." replies keep the loop waiting; only "01." counts as success, and
						// "00." or anything else counts as failure.
						if (s2.startsWith("59.")) { 
							continue;
							}else if (s2.startsWith("01.")) { 
				  				return true;  
				  			}else if (s2.startsWith("00.")) { 
				  				return false;  
				  				}else {
				  					return false;
				  				}
					 }
				 }
                 logger.debug("Continue parameter download");

             }
      		  
              return false;
      	}
      }
   }
