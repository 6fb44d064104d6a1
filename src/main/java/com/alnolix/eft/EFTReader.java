package com.alnolix.eft;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;

import org.apache.log4j.Logger;

/**
 * This class handles reading and parsing of EFT files
 */
class EFTReader {

	private String 				_EftFile;  
	private int 				_totalBlockCount;     // total number of blocks in EFT file
	private int 				_blockCount;          // current block number
	private int 				_totalBytes;          // total bytes available in EFT file
	private int[] 				_position;            // positions of the line feeds in the EFT file
	private byte[] 				_bytes;               // bytes from EFT file
	private boolean 			_bLastBlock;	      // set to true if current block is last block
	private String				_currentLine; 		  // contains the current line
	private LineNumberReader 	_LineNumberReader;	  // used to read line(s) from EFT file
	private int 				_lineNumber;		    // contains the current line number in file
	private static Logger	    logger = Logger.getLogger(EFTReader.class);   // used for logging   
	
	
	public EFTReader(){
	    
	}
	
	/**
	 * openEftFile
	 * Parameters: eftFile as String
	 * return: void
	 */ 	
	public void openEftFile(String eftFile) throws Exception{
		
		_EftFile = eftFile;
		
		// check if file exists
		if(!new File(eftFile).exists()){
			logger.fatal("EFT file does not exist");
			throw new Exception("EFT file does not exist");
		}else{	   
		   	// initialize
		   	_totalBytes = 0;
		   	_totalBlockCount = 0;
		   
		   	int numOfBytes = 0;
		   	
		   	BufferedInputStream is = null;		   
		   	try {
		   		is = new BufferedInputStream(new FileInputStream(eftFile));
		   		
		   		if(logger.isInfoEnabled())
		   			logger.info( is == null ? "EFT file not found" : "EFT file found" );
		   		
		   		_totalBytes = is.available();
	   			logger.debug("Total bytes available: " + _totalBytes);
	   			
	   			// mark the stream
		   		is.mark(_totalBytes);	   			
	   			_bytes = new byte[_totalBytes];	        
		   		is.read(_bytes, 0, _totalBytes);

		   		// reset stream
	   			is.reset();		   		
		   		_totalBytes = is.available();		   
		   		_position = new int[_totalBytes];   
		   	
		   		// determine total number of LF in EFT file (i.e. total number of blocks) and position of LF
		   		int buffer;
		   		while((buffer = is.read()) != -1){
		   			numOfBytes++;			      	
		   			
		   			if(buffer == EftConst.EFT_LINE_FEED){ 
		   				_totalBlockCount++;
		   				_position[_totalBlockCount-1] = numOfBytes;
		   			}
		   		}			
		   	}catch(FileNotFoundException fnfe){
		   		logger.fatal("Could not open EFT file. Caught FileNotFoundExcpetion", fnfe);
		   	}catch(IOException ioe){
		   		logger.fatal("Could not open EFT file. Caught IOException", ioe);
		   		throw ioe;
		   	}catch(Exception e){
		   		logger.fatal("Could not open EFT file. Caught Exception", e);	   
		   	}finally{
		   		try{
		   			if(is != null)
		   				is.close();
		   		}catch(IOException ioe){
		   			logger.fatal("Caught IOExcpetion while closing BufferedInputStream", ioe);
		   		}
		   	}
		   
		   	// finally read the file
		   	_lineNumber = 0;
		   	readEftFile();		   
		}	   
	}

	/** 
	 * readEftFile
	 * Parameters: none
	 * return: void
	 */
	public void readEftFile() throws Exception {
		// If the file is already open, close it and start over 
		if(_LineNumberReader != null){
			logger.debug("LineNumberReader is NULL");
			
			try{
				_LineNumberReader.close();
			}catch(Exception e){
				logger.fatal("Caught Exception while closing LineNumberReader", e);
				throw e;
			}finally{
				_LineNumberReader = null;
				_lineNumber = 0;				
			}
		}

		// Open the file.
		try{
			_LineNumberReader = new LineNumberReader(new FileReader(_EftFile));
			_LineNumberReader.setLineNumber(0);
		}catch(FileNotFoundException fnfe){
			logger.fatal("Caught Exception while reading EFT file", fnfe);
			throw fnfe;
		}
	}
	
	/**
	 * getNextLine
	 * Parameters: none
	 * return: String (current block)
	 */
	public String getNextLine() throws Exception {
		try{
			// read next line (i.e. block) in EFT file
			_currentLine = _LineNumberReader.readLine();
			return _currentLine;
		}catch(Exception e){
			logger.fatal("Could not read line", e);
			throw e;
		}finally{
			if((_LineNumberReader.getLineNumber()) == _totalBlockCount)
				_bLastBlock = true;				
		}
	}
	
	/**
	 * validateLFile
	 * Parameters: none
	 * return: boolean
	 */
	public boolean validateLFile(){
		if(_currentLine.startsWith("00."))
			return true;
		else
			return false;
	}

	/**
	 * getCurrentLine
	 * Parameters: none
	 * return: String
	 */
	public String getCurrentLine(){
		return _currentLine;
	}
	
	/**
	 * getLineNumber
	 * Parameters: none
	 * return: int
	 */
	public int getLineNumber(){
		_lineNumber = _LineNumberReader.getLineNumber();
		return _lineNumber;
	}

	/**
	 * skipLines
	 * Parameters: blocksToSkip as int
	 * return: true if operation successful else false if not successful
	 */
	public boolean skipLines(int blocksToSkip){
		// check bounds
		if((blocksToSkip > (_totalBlockCount - getLineNumber())) || (blocksToSkip < 0))
			return false;
		
		if((0 > blocksToSkip))
			return false;
			
		try{
			// read next line (i.e. block) in EFT file
			for(int i = 0; i < blocksToSkip; i++)
				_LineNumberReader.readLine();
			return true;
		}catch(IOException ioe){
			logger.fatal("Could not read line", ioe);
			return false;
		}
	}
	
	/**
	 * getTotalBlockCount
	 * Parameters: none
	 * return: int
	 */	
	public int getTotalBlockCount(){
		return _totalBlockCount;
	}

	/**
	 * getBlockCount
	 * Parameters: none
	 * return: int
	 */	

	public int getBlockCount(){
		if(_LineNumberReader != null)
			_blockCount = _LineNumberReader.getLineNumber();
		return _blockCount;
	}

	/**
	 * getFileSize
	 * Parameters: none
	 * return: int
	 */	
	public int getFileSize(){
		return _totalBytes;
	}

	/**
	 * resetPFile
	 * Parameters: none
	 * return: boolean (true if operation successful, else false)
	 */
	public boolean resetPFile(){
		return true;
	}

	/**
	 * isLastBlock
	 * Parameters: none
	 * return: boolean (true if last block, else false)
	 */	
	public boolean isLastBlock(){
		return _bLastBlock;
	}
	
	/**
	 * isLastPFileBlock
	 * Parameters: none
	 * return: boolean (true if last block, else false)
	 */	
	public boolean isLastPFileBlock(){
		return _currentLine.length() <= 16 ? true : false;  // a P file block of 16 bytes or less is taken as the last one
	}
		
	/**
	 * close
	 * Parameters: none
	 * return: void
	 */
	public void close() throws Exception{
		if(_LineNumberReader != null){
			try{
				_LineNumberReader.close();
			}catch(Exception e){
				logger.fatal("Could not close EFTReader", e);
				throw e;
			}finally{
				_LineNumberReader = null;
				_lineNumber = 0;
			}
		}
	}
}
