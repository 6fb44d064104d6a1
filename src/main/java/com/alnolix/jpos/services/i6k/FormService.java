/*
 * Runs a JavaPOS Form service for a signature and keypad terminal. Each device operation builds a
 * byte frame that starts with 5, carries a length, a command byte and a payload, and ends with a
 * CRC from calcCRC. The frame goes through the message handler, whose reply carries a status byte
 * that decides success. Callers must open, claim and enable the device before most operations;
 * enabling starts two threads that both execute run(), one firing queued events and one polling
 * the terminal according to __m_nSOState. startForm downloads a form and its images through
 * storeForm and downloadFile unless the form is already stored, then displayForm and displayFile
 * show it and choose the polling state from the parsed form or the display reply's bitmap. endForm
 * stops polling and, through vTerminateForm, reads back check box, survey and signature data.
 */
package com.alnolix.jpos.services.i6k;

import com.alnolix.form.ICGForm;
import com.alnolix.jpos.MessageHandler_I6k;
import com.alnolix.jpos.UIAConst;
import com.alnolix.jpos.services.BaseFormService;
import com.alnolix.sig.decoder.FourByteRawDecoder;
import com.alnolix.sig.decoder.ThreeByteASCIIDecoder;
import com.alnolix.util.IngenicoUtility;

import java.awt.Point;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.FormService17;

import org.apache.log4j.Logger;

/**
 * Public calls and the IO thread read and write the same __m_ state fields (__m_nSOState,
 * __m_bFormRunning, __m_bKeypadRunning, __m_sKeyedData) and m_nbitOR without any locking; only
 * open and setDeviceEnabled are synchronized.
 */
public class FormService extends BaseFormService implements
                    FormService17, UIAConst
{

  /**
   * Local parser for .icg form files. displayForm uses its hasControlButton, hasCheckBox,
   * hasRadioButton and hasSignatureBox answers to pick the polling state, vTerminateForm uses them
   * to decide which data to read back, and storeForm walks its image file set.
   */
  private ICGForm m_IcgForm;
  /**
   * Single prompt text shared by every prompt setter and getter in this class: the keypad,
   * keyboard and plain prompt methods all read and write this one field. open resets it to empty.
   */
  private String m_sPrompt;
  /**
   * The prompt MAC and the format specifier MAC are only added to the prompt line in enableKeypad
   * and displayKeyboard when __m_bMacEnabled is set. open resets both to eight '0' characters.
   */
  private String m_sPromptMac;
  /**
   * A non-empty format specifier switches enableKeypad from command 21 to command 23 and is
   * appended after the prompt.
   */
  private String m_sFormatSpecifier;
  private String m_sFormatSpecifierMac;
  /**
   * When true, which is the default, disabling the device also clears the terminal screen.
   */
  private boolean m_bClearScreen;
  private int m_nFormData;
  /**
   * Bitmap byte taken from the last display reply (UIA 282 and up) or from a script's button
   * event. displayForm tests bits 0x01 and 0x08 to start button polling, and vTerminateForm tests
   * 0x04, 0x02 and 0x10 to read check box, survey and signature data. getFormData returns it and
   * endForm clears it.
   */
  private int m_nbitOR;
  /**
   * Error code and locus that the IO thread puts into the ErrorEvent it queues when a poll throws.
   * The polling methods overwrite them just before throwing, so the event reflects the most recent
   * failure.
   */
  private int m_nErrorCode = JPOS_E_FAILURE;
  private int m_nErrorLocus = 2;
  /**
   * Set by displayForm when the form property names a .scr file. While it is set, displayForm
   * starts button polling and waitOnButtonData also copies the reply's bitmap byte into m_nbitOR.
   */
  private boolean m_bScriptRunning;
  /**
   * When true, which is the default, displayForm on UIA 282 and up asks the terminal whether the
   * file exists before displaying it.
   */
  private boolean m_bValidateFile;
  private static Logger s_Logger = Logger.getLogger(FormService.class);

  public FormService(String sLogicalDeviceName, JposEntry je) throws JposException
  {
    // Both flags below default to true. Only an entry property holding Boolean false turns one
    // off, and a property of another type fails the Boolean cast with a ClassCastException.
    super(sLogicalDeviceName, je );

    /*
     * Form Service specific properties
     */
    m_bClearScreen = true;
    if(je.hasPropertyWithName("clearScreen"))
    {
      boolean b = ((Boolean)je.getPropertyValue("clearScreen")).booleanValue();
      if(!b)
      {
        m_bClearScreen = false;
      }
    }    
    m_bValidateFile = true;
    if(je.hasPropertyWithName("validateFile"))
    {
      boolean b = ((Boolean)je.getPropertyValue("validateFile")).booleanValue();
      if(!b)
      {
        m_bValidateFile = false;
      }
    }
		
    // attach the UIA message handler
    try
    {
      // Every device message in this class goes through this handler. A failure here therefore
      // aborts construction with JPOS_E_FAILURE rather than leaving a service without a transport.
      __m_MessageHandler = new MessageHandler_I6k(this,je);            
    }
    catch( Exception x )
    {
      s_Logger.fatal("Could not intialize MessageHandler", x);
      throw new JposException( JPOS_E_FAILURE, "Could not get MessageHandler ", x );
    }    
    
    try
    {
      // The parser is created once and reused; each later vReadData call refills it from a file.
      m_IcgForm = new ICGForm();
    }
    catch(Exception ex)
    {
      s_Logger.fatal("Caught Exception while intializing ICGForm",ex);      
      throw new JposException( JPOS_E_FAILURE, "Could not initialize ICGForm",ex);
    }
  }// constructor

  /**
    * Returns service information as a String.
    * 
    * @return <code>String</code> containing information regarding this object
    */
  public String toString()
  {
    // Multi-line summary of the hash code, description and version, logged at debug level at the
    // end of open.
    StringBuffer sb = new StringBuffer();
    sb.append("\nHash code: ");
    sb.append(hashCode());
    sb.append("\nDevice Service Description: ");
    sb.append(__m_sDeviceServiceDescription);
    sb.append("\nDevice Service Version: ");
    sb.append(__m_nDeviceServiceVersion);

    return sb.toString();
  }

  /**
    * Opens the device service, sets the capabilities, selects the signature
    * decoder and creates the data buffers.
    *  
    * @param sLogicalDeviceName A String representing the Logical Name of the
    *          device being opened
    * @param ecb The EventCallbacks associated with this object's opened service
    * @exception JposException If unable to open the device or the UIA version
    *              is not supported
    */
  public synchronized void open(String sLogicalDeviceName, EventCallbacks ecb)
      throws JposException
  {  
    try
    {
      // The base open runs first. Its exception is logged and rethrown unchanged, so the caller
      // sees the original error code.
      super.open(sLogicalDeviceName,ecb);
    }
    catch (JposException e)
    {
      s_Logger.fatal("Caught JposException at open",e);      
      throw e;
    }

    // no data count updates and threshold
    __m_bCapRealTimeData = false; 	    
    // no split screen
    __m_bCapSplitScreen = false;
    // no survey buttons
    __m_bCapSurvey = false;    
    // no mac
    __m_bCapMAC    = false;
    // no data entry form
    __m_bCapDataEntryForm = false;
    // no format specifier
    __m_bCapFormatSpecifier = false;
    // Among the capabilities listed here, only the bitmap capability gets a non-false value.
    __m_nCapBitmap = 2; 
    m_nbitOR = 0;
    
    // The signature format defaults to 0, which selects the four-byte raw decoder; only the value
    // 1 selects the three-byte ASCII decoder. The entry value must be a Byte, or the cast fails.
    byte b6ksig = 0;

    if (__m_JposEntry.hasPropertyWithName("sigFormat"))
    {
      b6ksig = ((Byte)__m_JposEntry.getPropertyValue("sigFormat")).byteValue();
    }
    
	switch( b6ksig )
	{
	  case 1:
	  {
		__m_SignatureDataDecoder = new ThreeByteASCIIDecoder();
		break;
	  }		 
	  default:
      {
		__m_SignatureDataDecoder = new FourByteRawDecoder();
		break;
      }		 		   
	}

    // New empty buffers are created on every open, so results gathered before the reopen are not
    // returned afterwards.
    __m_VectorOfRawScriptData = new Vector<>();    
    __m_VectorOfPointsOfScriptData = new Vector<>();
      
    __m_byteArrayOfRawData = new byte[0];
    __m_PointArray = new Point[0];
    __m_SurveyDatabyteArray = new byte[2];
      
    // The version is an integer where 211 matches the 2.11 named in the log text. The check comes
    // after the buffers are built but before setOpenedStatus, so a value such as 210 throws before
    // this method marks the service opened.
    if( __m_nAppVersion < 211 )
    {
      s_Logger.warn("UIA (UPOS Interface App) must be version 2.11 or higher");
      throw new JposException( JPOS_E_FAILURE, "UIA version not supported");
    }

    // Prompt state is reset on every open: both texts become empty and both MAC strings become
    // eight '0' characters.
    m_sPrompt         = "";
    m_sPromptMac      = "00000000";
    m_sFormatSpecifier  = "";
    m_sFormatSpecifierMac = "00000000";
    setOpenedStatus(true);
    // At info level the handler's last error string is logged once after opening, with a
    // placeholder text when it returns null.
    if (s_Logger.isInfoEnabled())
    {
      String s = __m_MessageHandler.getLastError();
      if (s == null)
      {
        s = "Could not get last error";
      }
      s_Logger.info(s);
    }
    if (s_Logger.isDebugEnabled())
    {
      s_Logger.debug(toString());
    }
  }

  /**
    * Sets the prompt. The second value is ignored.
    * 
    * @param sPrompt the prompt text
    * @param sTheDummyValue not used
    * @exception JposException If the device is not opened
    */
  public void setKeypadPrompts(String sPrompt, String sTheDummyValue) throws JposException
  {
    // Only the first argument is kept. It overwrites the same m_sPrompt that setPrompt and the
    // keyboard and keypad accessors use.
    if(!getOpen())
    {
      JposException je = new JposException(JPOS_E_ILLEGAL, "Device is not opened");
      throw je;
    }
    m_sPrompt = sPrompt;
    s_Logger.debug(m_sPrompt);
  }

  /**
   * Asks the message handler for its code MAC state on each call; the download methods instead
   * test the __m_bCodeMacEnabled field.
   */
  public boolean getCodeMac() throws JposException
  {
    if(!getOpen())
    {
      JposException je = new JposException(JPOS_E_ILLEGAL, "Device is not opened");
      throw je;
    }    
    return __m_MessageHandler.codeMacEnabled();
  }
  
  /**
   * returns true if codeSign is enabled else false.
   */  
  public boolean getCodeSign() throws JposException
  {
    // Asks the message handler on each call; setPrompt and setFormatSpecifier use the same handler
    // answer to switch on their numeric checks.
    if(!getOpen())
    {
      JposException je = new JposException(JPOS_E_ILLEGAL, "Device is not opened");
      throw je;
    }    
    return __m_MessageHandler.codeSignEnabled();
  }
  
  /**
   * Returns Keypad prompt
   */   
  public String getKeypadPrompts() throws JposException
  {
    if(!getOpen())
    {
      JposException je = new JposException(JPOS_E_ILLEGAL, "Device is not opened");
      throw je;
    }
    return m_sPrompt;
  }  
  
  
  /**
   * Sets Keypad prompt
   */   
  public void setKeypadPrompt(String sKeypadPrompt) throws JposException
  {
    if(!getOpen())
    {
      JposException je = new JposException(JPOS_E_ILLEGAL, "Device is not opened");
      throw je;
    }
    m_sPrompt = sKeypadPrompt;
    s_Logger.debug(m_sPrompt);
  }
  
  /**
   * Returns Keypad prompt
   */   
  public String getKeypadPrompt() throws JposException
  {
    if(!getOpen())
    {
      JposException je = new JposException(JPOS_E_ILLEGAL, "Device is not opened");
      throw je;
    }
    return m_sPrompt;
  }  
  
  /**
   * Sets Keyboard prompt
   */   
  public void setKeyboardPrompt(String sKeyboardPrompt) throws JposException
  {
    if(!getOpen())
    {
      JposException je = new JposException(JPOS_E_ILLEGAL, "Device is not opened");
      throw je;
    }
    // A device that reports a physical keypad rejects keyboard prompts. Otherwise the text goes
    // into the shared prompt field and replaces any keypad prompt.
    if(getCapPhysicalKeypad())
    {
      JposException je = new JposException(JPOS_E_ILLEGAL, "Feature not supported");
      throw je;
    }    
    m_sPrompt = sKeyboardPrompt;
    s_Logger.debug(m_sPrompt);
  }

  /**
   * Returns Keyboard prompt
   */   
  public String getKeyboardPrompt() throws JposException
  {
    if(!getOpen())
    {
      JposException je = new JposException(JPOS_E_ILLEGAL, "Device is not opened");
      throw je;
    }
    // Same keypad capability check as the setter, so the getter fails on devices with a physical
    // keypad even though the field is shared.
    if(getCapPhysicalKeypad())
    {
      JposException je = new JposException(JPOS_E_ILLEGAL, "Feature not supported");
      throw je;
    }    
    return m_sPrompt;
  }  
  
  /**
    * Sets the prompt text. With code signing enabled the prompt must be a
    * number of at most two digits.
    * @param sPrompt the prompt text
    * @exception JposException Error message sets: JPOS_E_FAILURE
    */
  public void setPrompt(String sPrompt) throws JposException
  {
    // The prompt, format and MAC accessors from here on require a claim, while the keypad and
    // keyboard variants above only require the device to be open.
    if(!getClaimed())
    {
      JposException je = new JposException(JPOS_E_FAILURE, "Device is not claimed");
      throw je;
    }
    // With code signing on, the text is treated as a prompt number: it must be at most two
    // characters and must parse as an integer after trimming. "7" and " 9" pass, "100" fails the
    // length test and "ab" fails parsing.
    if (__m_MessageHandler.codeSignEnabled())
    {
      if (sPrompt.length() > 2)
      {
        throw new JposException(JPOS_E_FAILURE,"Prompt string should be a number between 1 and 32");
      }
      try
      {
        Integer.parseInt(sPrompt.trim());
      }
      catch(NumberFormatException e)
      {
         throw new JposException(JPOS_E_FAILURE,"Prompt string should be a number between 1 and 32",e);
      }
    }
    // The 81-character limit applies in every mode. A null text fails with a NullPointerException
    // at the first length call rather than with a JposException.
    if (sPrompt.length() > 81)
    {
      throw new JposException( JPOS_E_FAILURE, "Prompt text too long");
    }
    m_sPrompt = sPrompt;
    if (s_Logger.isDebugEnabled())
    {
      s_Logger.debug(m_sPrompt);
    }
  }

  /**
    * Retrieves the prompt
    * 
    * @return <code>String</code> - prompt string
    * @exception JposException If device is not claimed
    */
  public String getPrompt() throws JposException
  {
    if(!getClaimed())
    {
      JposException je = new JposException(JPOS_E_FAILURE, "Device is not claimed");
      throw je;
    }
    return m_sPrompt;
  }

  /**
    * Sets the prompt MAC.
    * 
    * @param sPromptMac the prompt MAC
    * @exception JposException Error message sets: JPOS_E_FAILURE
    */
  public void setPromptMAC(String sPromptMac) throws JposException
  {
    if(!getClaimed())
    {
      JposException je = new JposException(JPOS_E_FAILURE, "Device is not claimed");
      throw je;
    }
    // The value is stored as given, with no format check; it is only sent as part of the keypad or
    // keyboard prompt line when MAC is enabled.
    m_sPromptMac = sPromptMac;
    if (s_Logger.isDebugEnabled())
    {
      s_Logger.debug(m_sPromptMac);
    }
  }

  /**
    * Retrieves the prompt MAC
    * 
    * @return <code>String</code> - prompt MAC string
    * @exception JposException If device is not claimed
    */
  public String getPromptMAC() throws JposException
  {
    if(!getClaimed())
    {
      JposException je = new JposException(JPOS_E_FAILURE, "Device is not claimed");
      throw je;
    }
    return m_sPromptMac;
  }

  /**
    * Sets the format specifier. With code signing enabled the value must be a
    * number of at most two digits.
    * 
    * @param sFormatSpecifier the format specifier
    * @exception JposException Error message sets: JPOS_E_FAILURE
    */
  public void setFormatSpecifier(String sFormatSpecifier) throws JposException
  {
    if(!getClaimed())
    {
      JposException je = new JposException(JPOS_E_FAILURE, "Device is not claimed");
      throw je;
    }
    // Same prompt-number rule as setPrompt: with code signing on, the value must be at most two
    // characters that parse as an integer after trimming.
    if (__m_MessageHandler.codeSignEnabled())
    {
      if (sFormatSpecifier.length() > 2)
      {
        throw new JposException(JPOS_E_FAILURE,"FormatSpecifier string should be a number between 1 and 32");
      }
      try
      {
        Integer.parseInt(sFormatSpecifier.trim());
      }
      catch(NumberFormatException e)
      {
         throw new JposException(JPOS_E_FAILURE,"FormatSpecifier string should be a number between 1 and 32",e);
      }
    }	
    // A 40-character limit applies in every mode. Any non-empty value that is stored makes
    // enableKeypad use command 23.
    if (sFormatSpecifier.length() > 40)
    {
      throw new JposException( JPOS_E_FAILURE, "Format Specifier string too long");
    }
    m_sFormatSpecifier = sFormatSpecifier;    
    if (s_Logger.isDebugEnabled())
    {
      s_Logger.debug(m_sFormatSpecifier);
    }
  }

  /**
    * Retrieves the format specifier
    * 
    * @return <code>String</code> - format specifier
    * @exception JposException If device is not claimed
    */
  public String getFormatSpecifier() throws JposException
  {
    if(!getClaimed())
    {
      JposException je = new JposException(JPOS_E_FAILURE, "Device is not claimed");
      throw je;
    }
    return m_sFormatSpecifier;
  }

  /**
    * Sets the format specifier MAC.
    * 
    * @param sFormatSpecifierMAC the format specifier MAC
    * @exception JposException Error message sets: JPOS_E_FAILURE
    */
  public void setFormatSpecifierMAC(String sFormatSpecifierMAC) throws JposException
  {
    if(!getClaimed())
    {
      JposException je = new JposException(JPOS_E_FAILURE, "Device is not claimed");
      throw je;
    }
    // The value is stored unchecked; enableKeypad appends it after the prompt MAC when MAC is
    // enabled and a format specifier is set.
    m_sFormatSpecifierMac = sFormatSpecifierMAC;
    if (s_Logger.isDebugEnabled())
    {
      s_Logger.debug(m_sFormatSpecifierMac);
     }
  }

  /**
    * Retrieves the format specifier MAC
    * 
    * @return <code>String</code> - format specifier MAC
    * @exception JposException If device is not claimed
    */
  public String getFormatSpecifierMAC() throws JposException
  {
    if(!getClaimed())
    {
      JposException je = new JposException(JPOS_E_FAILURE, "Device is not claimed");
      throw je;
    }
    return m_sFormatSpecifierMac;
  }

  /**
    * Returns the current array of signature co-ordinates.
    * 
    * @return <code>Point[]</code> containing signature co-ordinates
    * @exception JposException If the device is not claimed
    */
  public Point[] getPointArray() throws JposException
  {
    if(!getClaimed())
    {
      JposException je = new JposException(JPOS_E_ILLEGAL, "Device is not claimed");
      throw je;
    }
    // Returns the field itself. vGetSignatureData replaces it with a newly decoded array after
    // each signature read, and open resets it to an empty array.
    return __m_PointArray;
  }

  /**
    * Sets the default font style of the device from a font type and an
    * attribute.
    * 
    * @param fontType type of font to use
    * @param attribute font attribute
    * @exception JposException JPOS_E_ILLEGAL if the font type or attribute is not supported  
    */
  public void setFont(int fontType, int attribute) throws JposException
  {
	if( !getOpen() )
	{
      JposException je = new JposException(JPOS_E_CLOSED, "Device is not opened");
      throw je;
	}

	// Accepted font types are 0, 1, 2, 3, 5, 6, 8 and 9; any other value is rejected before
	// anything is sent.
	if (fontType != 8 && fontType != 2 &&
		fontType != 3 && fontType != 0 &&
		fontType != 1 && fontType != 5 &&
		fontType != 6 && fontType != 9)   
	{
	  throw new JposException( JPOS_E_ILLEGAL, "FONT TYPE NOT VALID");
	}
	
	// 0, 2 and 4 are the only accepted attributes.
	if (attribute != 0 && attribute != 2 && attribute != 4)
	{
	  throw new JposException( JPOS_E_ILLEGAL, "ATTRIBUTE TYPE NOT VALID");
	}  

    // The attribute goes in the high nibble and the font type in the low nibble, so attribute 2
    // with font 3 gives (2 << 4) | 3 = 0x23. The style stays in __m_yFontStyle, which
    // displayTextAt(x, y, text) reuses as its default format byte.
    __m_yFontStyle = (byte) ((attribute << 4) | fontType);    
    try
    {
      __m_MessageHandler.setDefaultFont(__m_yFontStyle);
    }
    catch(Exception x)
    {
      s_Logger.fatal("Could not set default font",x);
      throw new JposException(JPOS_E_FAILURE, "Could not set device default font",x);
    }	
  }
  
  /**
   * Displays a form on the terminal, storing it on the terminal first unless
   * bStored is true.
   * 
   * @param sFormName name of the form
   * @param bStored true, do not download, just use the file on the terminal
   * @exception JposException Error message sets: JPOS_E_CLOSED, JPOS_E_NOTCLAIMED
   *                          JPOS_E_DISABLED, JPOS_E_FAILURE
   */
  public void startForm( String sFormName, boolean bStored ) throws JposException
  {
	if(!getOpen())
	{
      JposException je = new JposException(JPOS_E_CLOSED, "Device is not opened");
      throw je;
	} 
	
	if(!getClaimed())
	{
      JposException je = new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
      throw je;
	} 
	
	if(!getDeviceEnabled())
	{
      JposException je = new JposException(JPOS_E_DISABLED, "Device is not enabled");
      throw je;
	}

    // Downloading is refused while code MAC is on and when no form path is configured. A stored
    // form skips both checks because only the display request is sent.
    if ((!bStored) && (__m_bCodeMacEnabled))
    {
      throw new JposException (JPOS_E_FAILURE, "Can not download form file when code MAC on.");
    }
    
    if(!bStored && (__m_sFormPath.equals("")))
    {
      throw new JposException(JPOS_E_FAILURE, "Can not download form file: ConfigPath property not defined.");
    }

    // clearInput runs before either path, so it takes effect even if the display then fails.
    clearInput();
    try
	{
      if (bStored)
      {
        displayForm( sFormName );
      }
      else
      {
        // Images and the form are downloaded first, then the form is displayed. A JposException
        // from either step keeps its code, and anything else becomes JPOS_E_FAILURE.
        storeForm(sFormName, true);           		   
        displayForm( sFormName );
      }
    } 
    catch(JposException x)
    {
      s_Logger.fatal("Could not display form",x);
      throw x;
    }
    catch(Exception x)
    {
      s_Logger.fatal("Could not display form",x);
      throw new JposException(JPOS_E_FAILURE, "Could not start form",x);
    }
    finally
    {
      if (s_Logger.isDebugEnabled())
      {	  	
        s_Logger.debug(bStored ? "Display stored form" : "Display form without storing");
        s_Logger.debug(sFormName);
      }          
    }	
	
  }

 /*
  * Helper function to display form file
  * @param sFormName
  * @exception JposException Error message sets: JPOS_E_FAILURE
  */
  private void displayForm( String sFormName ) throws JposException
  {
    s_Logger.debug(sFormName);          
    // The script flag is reset on every display, so button events of a later non-script form do
    // not overwrite the bitmap.
    m_bScriptRunning = false;
    // Three protocol branches by UIA version: 282 and up rely on the display reply's bitmap; 273
    // and below parse the local form file; 274 to 281 build the path from ConfigPath and may fetch
    // the file back from the terminal. For example, version 275 takes the last branch.
    if(__m_nAppVersion >= 282)
    {
      try 
      {          
        File f;
        // A name ending in .icg is used directly as the file. Any other name is treated as a
        // property whose value is the file, and a .scr value needs version 310 or higher.
        if(sFormName.endsWith(".icg"))
        {
          f = new File(sFormName);
        }
        else
        {
          String filename = (String)__m_JposEntry.getPropertyValue(sFormName); 
          if(filename.endsWith(".scr"))
          {
            if(__m_nAppVersion < 310)
            {
              // The catch below also catches this exception and rewraps it, so callers see "Could
              // not start form" rather than this message.
              throw new JposException(JPOS_E_FAILURE, "UIA version does not support scripts");
            }            
            m_bScriptRunning = true;
          }
          f = new File(filename);
        }
        
        if (m_bValidateFile)
        {
          // Only the file name, not its directory, is checked on the terminal, and the strict
          // check mode is used.
          boolean b = validateFile(f.getName(),true);            
          if (b == false)            
          {
            throw new JposException(JPOS_E_FAILURE, "Form file does not exist");
          }
        }          
        // displayFile refreshes m_nbitOR from the reply before the state checks below. The running
        // flags and the busy state are set only after the terminal accepted the display.
        displayFile(f);          
        __m_bFormRunning   = true;
        __m_bKeypadRunning = false;
        __m_sKeyedData    = "";        
        setState(JPOS_S_BUSY);        
        // Button polling starts when bit 0x01 or 0x08 of the reply bitmap is set or a script is
        // running; otherwise __m_nSOState keeps its previous value. For example, bitmap 0x09 sets
        // state 4, while bitmap 0x04 leaves the state unchanged.
        if (((m_nbitOR & 0x01) == 0x01) ||
            ((m_nbitOR & 0x08) == 0x08) || 
            m_bScriptRunning)
        {
          __m_nSOState = 4; 
        }          
      } 
      catch (Exception ex1)
      {          
        s_Logger.fatal("Could not start form",ex1);
        throw new JposException(JPOS_E_FAILURE, "Could not start form",ex1);
      }             
    }
    else if (__m_nAppVersion <= 273)
    {    
      s_Logger.debug(sFormName);
      try 
      {
        // On these versions the argument must be a property name, and its value is a path.
        if(!__m_JposEntry.hasPropertyWithName(sFormName)) 
        {      
          s_Logger.fatal("Form name property contains invalid value");
          throw new JposException(JPOS_E_FAILURE, "Error collecting formName in startForm()");
        }
        String rawSFormName = ((String) __m_JposEntry.getPropertyValue(sFormName)); 
        File iFile = new File(rawSFormName);
        // A value that is not an existing file as given is looked up under __m_sFormPath. The
        // file is then parsed, and the control checks below use that parse.
        if(!iFile.isFile()) 
        {
          s_Logger.debug("formName property exists");
          StringBuffer sb = new StringBuffer();
          sb.append(__m_sFormPath);
          sb.append(rawSFormName);
          iFile = new File(sb.toString());
        }
        /*
         * Check for existance of form file
         */
        if(!iFile.exists()) 
        {      
          s_Logger.fatal("Form file does not exist!");
          s_Logger.fatal(sFormName);
          throw new JposException(JPOS_E_FAILURE, "Form name is not valid");
        }              
        s_Logger.debug("form file exists");
        // The file is parsed before it is displayed, so the control checks below describe this
        // same file.
        m_IcgForm.vReadData(iFile);
        displayFile(iFile);
      }
      catch(Exception e)
      {
        s_Logger.fatal("Could not display form");
        throw new JposException(JPOS_E_FAILURE, "Could not display form",e);
      }
              
      __m_bFormRunning   = true;
      __m_bKeypadRunning = false;        
      __m_sKeyedData    = "";
      setState(JPOS_S_BUSY);        
      
      // How polling is chosen: a control button always starts button polling (state 4). The three
      // listed physical device names poll only when the form has check boxes, radio buttons or a
      // signature box, and otherwise keep the current state. All other devices get state 16, which
      // run() does not treat as a polling state.
      if (m_IcgForm.hasControlButton())
      {
        s_Logger.debug("Form has action buttons. Polling for button press");
        __m_nSOState = 4;
      } 
      else if(__m_sPhysicalDeviceName.equalsIgnoreCase("Ingenico 6550") ||
              __m_sPhysicalDeviceName.equalsIgnoreCase("Ingenico 6780") ||
              __m_sPhysicalDeviceName.equalsIgnoreCase("Ingenico 6580")
             )
      {
        if(m_IcgForm.hasCheckBox() || m_IcgForm.hasRadioButton() || m_IcgForm.hasSignatureBox())
        {
          __m_nSOState = 4;
        } 
      }
      else
      {
        s_Logger.debug("Form has no action buttons");
        __m_nSOState = 16;
      }
    }
    else
    {      
      try 
      {         
        StringBuffer sb = new StringBuffer();
        // ConfigPath and the property value are joined with no separator, so "/forms/" and "a.icg"
        // give "/forms/a.icg".
        sb.append(__m_JposEntry.getPropertyValue("ConfigPath")); 
        sb.append(__m_JposEntry.getPropertyValue(sFormName)); 
        String sTemp = sb.toString();
        s_Logger.debug(sTemp);
        File fTemp = new File(sTemp);
        // If the local copy is missing, the terminal must hold the file, checked strictly against
        // the trimmed property value. Its contents are then fetched with retrieveFile and written
        // locally so that the form can be parsed.
        if(!fTemp.exists())
        {                              
          if (!validateFile(((String) __m_JposEntry.getPropertyValue(sFormName)).trim(),true))
          { 
            s_Logger.fatal(("Form file does not exist "+sTemp));
            throw new JposException(JPOS_E_FAILURE, "Form file does not exist");
          }
          String sContent = retrieveFile(sFormName);
          // try-with-resources closes the writer even when the write fails.
          try (FileWriter fw = new FileWriter(fTemp))
          {
            fw.write(sContent);
          }
        } 
        displayFile(fTemp);
        __m_bFormRunning   = true;
        __m_bKeypadRunning = false;
        __m_sKeyedData    = "";
        setState(JPOS_S_BUSY);          
        if(!fTemp.exists())
        { 
          String sContent = retrieveFile(sFormName);
          FileWriter fw = new FileWriter(fTemp);
          fw.write(sContent);
          fw.close();
        } 
        // The local copy is parsed only after the display succeeded; the same polling choice as
        // for versions 273 and below follows.
        m_IcgForm.vReadData(fTemp);
        if (m_IcgForm.hasControlButton())
        {
          s_Logger.debug("Form has action buttons. Polling for button press");
          __m_nSOState = 4;
        }
        else if(__m_sPhysicalDeviceName.equalsIgnoreCase("Ingenico 6550") ||
                __m_sPhysicalDeviceName.equalsIgnoreCase("Ingenico 6780") ||
                __m_sPhysicalDeviceName.equalsIgnoreCase("Ingenico 6580")
               )
        {
          if(m_IcgForm.hasCheckBox() || m_IcgForm.hasRadioButton() || m_IcgForm.hasSignatureBox())
          {
            __m_nSOState = 4;
          } 
        }
        else
        {                
          s_Logger.debug("Form has no action buttons");
          __m_nSOState = 16;
        }
      } 
      catch (Exception ex1)
      {                    
        s_Logger.fatal("Could not start form",ex1);
        throw new JposException(JPOS_E_FAILURE, "Form file does not exist",ex1);
      }
    }
  }
  
  /**
   * This is a private helper function for displaying a file on the Terminal. 
   * Call displayFile to display a file on the Terminal.
   * 
   * @param fToDisplay a complete reference to a file that is
   * loaded in the Terminal file system as 8.3
   */
  private void displayFile(File fToDisplay) throws JposException 
  {
	int iCount = 0;
	byte[] filebytes = (fToDisplay.getName()).getBytes();

    if (s_Logger.isDebugEnabled())
    {
  	  s_Logger.debug(IngenicoUtility.getMsgBytes_(filebytes,filebytes.length));
	  s_Logger.debug((fToDisplay.getName()+" File length: "+filebytes.length));
	}

	// The name, not the path, must fit in 12 bytes, the longest 8.3 name: 8 characters, a dot and
	// 3 characters, as in "FORMNAME.ICG".
	if (filebytes.length > 12 )
	{
      s_Logger.fatal("Can not display file. File name must be 8.3");
	  throw new JposException( JPOS_E_FAILURE, "File name must be 8.3");
	}
	
    try
    {
	  // Frame layout: 5, 0, the two-byte little-endian total length, command 0x92, the name, then
	  // the CRC. For "FORM.ICG" the frame is 6 + 8 = 14 bytes, so the length bytes are 14 and 0.
	  byte[] querybyte = new byte[6 + filebytes.length];
	  querybyte[iCount++] = 5;
	  querybyte[iCount++] = 0;
	  querybyte[iCount++] = (byte)(querybyte.length & 0xFF);
	  querybyte[iCount++] = (byte)(querybyte.length >> 8);
	  querybyte[iCount++] = (byte) 0x92;
	  System.arraycopy(filebytes,0,querybyte,iCount,filebytes.length);
	  iCount += filebytes.length;
  	  // The CRC covers every byte before it and is written into the last slot.
  	  querybyte[querybyte.length-1] = IngenicoUtility.calcCRC( querybyte,querybyte.length - 1 ); 
	  byte[] resp = __m_MessageHandler.sendMyMsg(querybyte, querybyte.length);

	  // The bitmap is cleared before every display and refilled only from a success reply on
	  // version 282 or higher. On older versions it therefore stays 0, and only the parsed form
	  // drives vTerminateForm.
	  m_nbitOR=0;
	  if(resp[3]==0 && __m_nAppVersion >= 282) 
      {
        // Masking keeps the bitmap in 0..255, so a byte 0x90 becomes 144 rather than a negative
        // int.
        m_nbitOR = (resp[4]&0xFF);  
      }
	  
      // A non-zero status throws here, and the catch below rewraps it as "Could not display file".
      if (resp[3] != 0)
	  {
	    s_Logger.fatal("Invalid response code from device");
        throw new JposException(JPOS_E_FAILURE, "Invalid response code from device");
      }      
    }
    catch(Exception x)
	{
      s_Logger.fatal("Could not display file",x);
      throw new JposException( JPOS_E_FAILURE, "Could not display file",x);
	}
  }

  /**
    * Only checks the device state; storing ICK files is not supported.
    * 
    * @param sFormName name of the form
    * @param hashIndicators not used
    * @param bObjectIndicators not used
    * @exception JposException Error message sets: JPOS_E_ILLEGAL
    */
  public void storeForm(String sFormName, int hashIndicators, boolean bObjectIndicators)
      throws JposException
  {
	if(!getOpen())
	{
      JposException je = new JposException(JPOS_E_CLOSED, "Device is not opened");
      throw je;
	}
	if(!getClaimed())
	{
      JposException je = new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
      throw je;
	}
	if(!getDeviceEnabled())
	{
      JposException je = new JposException(JPOS_E_DISABLED, "Device is not enabled");
      throw je;
	}    
	// Nothing is sent to the terminal on any path: the method only checks the device state and the
	// data entry form capability, ignoring the hash and object indicator arguments.
	if(!getCapDataEntryForm())
	{
      s_Logger.fatal("Feature not supported. Can not store ICK files.");
      JposException je = new JposException(JPOS_E_ILLEGAL, "Feature not supported. Can not store ICK files.");
      throw je;
	}
  }

  /**
    * Stores a form and the images it references on the terminal.
    * 
    * @param sFormName name of the form
    * @exception JposException Error message sets: JPOS_E_FAILURE
    */
  public void storeForm(String sFormName) throws JposException
  {
	if(!getOpen())
	{
      JposException je = new JposException(JPOS_E_CLOSED, "Device is not opened");
      throw je;
	}
	if(!getClaimed())
	{
      JposException je = new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
      throw je;
	}
	if(!getDeviceEnabled())
	{
      JposException je = new JposException(JPOS_E_DISABLED, "Device is not enabled");
      throw je;
	}    
    // After repeating the same state checks, it delegates with image storage turned on.
    storeForm(sFormName,true);
  }
  
  /**
   * Stores a form file on the terminal, plus every image the form references when bStoreImages is
   * true; the images are downloaded first and the form last. The form is found through its
   * property value, tried as a path first and then under __m_sFormPath. With UIA 282 or higher,
   * each file's size is sent as FILE_LEN through updateAppVars before that file is downloaded.
   */
  public void storeForm(String sFormName, boolean bStoreImages) throws JposException
  {
   	if(!getOpen())
  	{
        JposException je = new JposException(JPOS_E_CLOSED, "Device is not opened");
        throw je;
  	}
  	if(!getClaimed())
  	{
        JposException je = new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
        throw je;
  	}
  	if(!getDeviceEnabled())
  	{
        JposException je = new JposException(JPOS_E_DISABLED, "Device is not enabled");
        throw je;
  	}
   	// While code MAC is on, no download of any kind is allowed.
   	if(__m_bCodeMacEnabled)
	{
        JposException je = new JposException(JPOS_E_FAILURE, "Feature not available.");
        throw je;
	}

    // The polling state is reset to 16 before downloading. The 750 ms pause equals the run loop's
    // sleep, giving the IO thread one loop period to see the new state before download messages
    // are sent.
    __m_nSOState = 16;
    try
    {
      Thread.sleep(750);
    }
    catch(InterruptedException ex)
    {
      // An interrupt is only logged and the download goes ahead; catching the exception clears the
      // thread's interrupt flag.
      s_Logger.fatal("JposException in IO Thread");
    }
    if (s_Logger.isDebugEnabled())
    {	  	
      s_Logger.debug(sFormName);
      s_Logger.debug(bStoreImages ? "Store image files" : "Do not store image files");
      s_Logger.debug(__m_JposEntry.hasPropertyWithName("ConfigPath") ? "ConfigPath property defined" : "Does not have property ConfigPath");
      s_Logger.debug(__m_JposEntry.hasPropertyWithName(sFormName) ? "formName property defined" : "Does not have property with formName");
    }    
    try 
    {        
      if(!__m_JposEntry.hasPropertyWithName(sFormName))  
      {      
        s_Logger.fatal("Form name property does not exist.");
        throw new JposException(JPOS_E_FAILURE, "Form name property does not exist.");
      }        
      String sFormNameTemp = ((String) __m_JposEntry.getPropertyValue(sFormName)); 
      // A value that is an existing file is used as is. Otherwise it is looked up under the form
      // path, must exist there, and is parsed at once.
      File iFile = new File(sFormNameTemp);
      if(!iFile.isFile()) 
      {
        s_Logger.debug("formName property exists");
        StringBuffer sb = new StringBuffer();
        sb.append(__m_sFormPath);
        sb.append(sFormNameTemp);
        iFile = new File(sb.toString());

        if(!iFile.exists())
        {
          s_Logger.fatal("Form name property contains invalid value"); 
          throw new JposException(JPOS_E_FAILURE, "Error collecting formName in startForm()");
        }      
        m_IcgForm.vReadData(iFile);		  
      }
      // download the images referenced by the form
      if (bStoreImages)
      {
        // The form is parsed again here because a value found directly as a path skipped the parse
        // above, and the image set must come from this form.
        m_IcgForm.vReadData(iFile);
        Iterator itr = m_IcgForm.getImgFileSet().iterator();
        while (itr.hasNext())
        {
          // Image names come from the form. A name that does not exist as given is retried under
          // the form path, and downloadFile repeats the same lookup.
          File fImage = new File((String)itr.next());          
          if(!fImage.exists())
          {
            StringBuffer sb = new StringBuffer();
            sb.append(__m_sFormPath);
            sb.append(fImage.getPath());       
            fImage = new File(sb.toString());            
          }
          // FILE_LEN is sent only for an image that exists. A missing image still reaches
          // downloadFile, where opening the stream fails and the whole store ends with
          // JPOS_E_FAILURE.
          if(__m_nAppVersion >= 282 && fImage.exists())
          {
            updateAppVars(("FILE_LEN="+Long.toString(fImage.length())));
          }
          downloadFile(fImage);  //see below
        }
      }
  
      // The form file itself is checked once more and downloaded after its images.
      if(!iFile.exists()) 
      {      
        s_Logger.fatal("Form file does not exist");
        throw new JposException(JPOS_E_FAILURE, "Form name is not valid");
      }
      
      if(__m_nAppVersion >= 282)
      {
        s_Logger.debug("Updating file length");
        updateAppVars(("FILE_LEN="+Long.toString(iFile.length())));
      }
      downloadFile(iFile);
    }
    catch(JposException x)
    {
      s_Logger.fatal("Could not store form",x);
      throw x;
    }    
    catch(Exception x)
    {
      s_Logger.fatal("Could not store form",x);
      throw new JposException(JPOS_E_FAILURE, "Could not load file",x);
    }
  }

  /**
   * Downloads a file to the terminal in segments of up to 1000 bytes,
   * followed by an empty closing segment.
   * 
   * @param iFile the file to download
   */
  protected void downloadFile(File iFile) throws JposException 
  {
    // The terminal addresses files by name only, so the directory part is dropped. The 12-byte 8.3
    // limit is enforced before the file is opened.
    byte[] filebytes = (iFile.getName()).getBytes();
    if (s_Logger.isDebugEnabled())
    {
      s_Logger.debug(IngenicoUtility.getMsgBytes_(filebytes,filebytes.length));
      s_Logger.debug((iFile.getName()+" File length: "+filebytes.length));
    }
    if (filebytes.length > 12 )
    {
      throw new JposException( JPOS_E_FAILURE, "File name must be 8.3");
    }
    BufferedInputStream dataIn = null;
    try
    {    
      // A relative name that is missing from the working directory is retried under the form path.
      if(!iFile.exists()) 
      {      
        StringBuffer sb = new StringBuffer();
        sb.append(__m_sFormPath);
        sb.append(iFile.getPath());       
        iFile = new File(sb.toString());
      }
      s_Logger.debug(iFile.exists()? "File exists." : "File does not exist.");
      dataIn = new BufferedInputStream(new FileInputStream(iFile));
      
      // available() is used as the file size. The loop sends full 1000-byte chunks while more than
      // 1000 bytes remain, so a 2500-byte file goes out as 1000, 1000 and a final 500. A file of
      // exactly 1000 bytes skips the loop and goes out as one final chunk.
      int iAvail = dataIn.available();
      for (; (iAvail - 1000) > 0; iAvail -= 1000)
      {
        int iOffset = 0;
        byte [] response;
        // Chunk frame: 5, 0, the two-byte little-endian length, 0x91, the name, 0xFF, 1000 data
        // bytes, then the CRC, which is 1007 bytes plus the name length. For the 8-byte name
        // "FORM.ICG" that is 1015, sent as 0xF7 then 0x03.
        byte [] querybyte = new byte[1007 + filebytes.length];

        querybyte[iOffset++] = 5;
        querybyte[iOffset++] = 0;
        querybyte[iOffset++] = (byte)((1007 + filebytes.length) & 0xFF);
        querybyte[iOffset++] = (byte)((1007 + filebytes.length) >> 8);
        querybyte[iOffset++] = (byte) 0x91;
        System.arraycopy(filebytes,0, querybyte, iOffset, filebytes.length);
        iOffset += filebytes.length;
        querybyte[iOffset++] = (byte) 0xFF;

        //data
        dataIn.read(querybyte, iOffset, 1000);
        
        // The CRC is computed over the whole frame before it and stored in the final byte.
        querybyte[querybyte.length-1] = IngenicoUtility.calcCRC( querybyte,querybyte.length - 1 ); 
        response = __m_MessageHandler.sendMyMsg(querybyte, querybyte.length);

        // Status -9 is reported as a security error and 18 as a failed file length check, both
        // with reply byte 2 in the message; any other non-zero status is a generic load failure.
        // The same three checks follow every frame of the download.
        if(response[3] == -9)
        {
          s_Logger.fatal("Security voilation.");
          throw new JposException( JPOS_E_FAILURE, ("["+response[2]+"] Security exception"));      
        }
        if(response[3] == 18)
        {
          s_Logger.fatal("File length verfication failed.");
          throw new JposException( JPOS_E_FAILURE, ("["+response[2]+"] File length verfication failed."));      
        }
        if (response[3] != 0)
        {
          s_Logger.fatal("Could not download file. Error status from device. JposException thrown");
          throw new JposException (JPOS_E_FAILURE, "Could not load file");
        } 
      }

      // last chunk, if there are bytes left
      if(iAvail > 0)
      {
        int iOffset = 0;
        byte [] response;
       
        // The final data chunk uses the same layout with iAvail data bytes, so a 500-byte
        // remainder with an 8-byte name gives 500 + 7 + 8 = 515 bytes.
        byte [] querybyte = new byte[iAvail + 7 + filebytes.length];
        querybyte[iOffset++] = 5;
        querybyte[iOffset++] = 0;
        querybyte[iOffset++] = (byte)((iAvail + 7 + filebytes.length) & 0xFF);
        querybyte[iOffset++] = (byte)((iAvail + 7 + filebytes.length) >> 8);
        querybyte[iOffset++] = (byte) 0x91;
        System.arraycopy(filebytes,0, querybyte, iOffset, filebytes.length);
        iOffset += filebytes.length;
        querybyte[iOffset++] = (byte) 0xFF;

        //data
        dataIn.read(querybyte, iOffset, iAvail);
        
        querybyte[querybyte.length-1] = IngenicoUtility.calcCRC( querybyte,querybyte.length - 1 );        
        response = __m_MessageHandler.sendMyMsg(querybyte, querybyte.length);

        if(response[3] == -9)
        {
          s_Logger.fatal("Security voilation.");
          throw new JposException( JPOS_E_FAILURE, ("["+response[2]+"] Security exception"));      
        }

        if(response[3] == 18)
        {
          s_Logger.fatal("File length verfication failed.");
          throw new JposException( JPOS_E_FAILURE, ("["+response[2]+"] File length verfication failed."));      
        }
        
        if (response[3] != 0)
        {
          s_Logger.fatal("Could not download file. Error status from device. JposException thrown");
          throw new JposException (JPOS_E_FAILURE, "Could not load file");
        } 
      } // have more data to download
     
      // closing message without data
      byte [] querybyte = new byte[7 + filebytes.length];
      int iOffset = 0;
      querybyte[iOffset++] = 5;
      querybyte[iOffset++] = 0;
      querybyte[iOffset++] = (byte)((7 + filebytes.length) & 0xFF);
      querybyte[iOffset++] = (byte)((7 + filebytes.length) >> 8);
      querybyte[iOffset++] = (byte) 0x91;
      System.arraycopy(filebytes,0, querybyte, iOffset, filebytes.length);
      iOffset += filebytes.length;
      querybyte[iOffset++] = (byte) 0xFF;
      querybyte[querybyte.length-1] = IngenicoUtility.calcCRC( querybyte,querybyte.length - 1 ); 
      
      s_Logger.debug("Setting timeout to 20");
      // Only the closing message waits up to 300000 ms, which is five minutes. The finally block
      // restores the handler's normal timeout whether the download succeeds or fails.
      __m_MessageHandler.setTimeOut(300000);
      
      byte [] response = __m_MessageHandler.sendMyMsg(querybyte, querybyte.length);

      if(response[3] == -9)
      {
        s_Logger.fatal("Security voilation.");
        throw new JposException( JPOS_E_FAILURE, ("["+response[2]+"] Security exception"));      
      }

      if(response[3] == 18)
      {
        s_Logger.fatal("File length verfication failed.");
        throw new JposException( JPOS_E_FAILURE, ("["+response[2]+"] File length verfication failed."));      
      }
      
      if (response[3] != 0)
      {
        s_Logger.fatal("Could not download file. Error status from device. JposException thrown");
        throw new JposException (JPOS_E_FAILURE, "Could not load file");
      }
      // The stream is closed here on success and again in finally; closing an already closed
      // stream has no further effect.
      dataIn.close();
    }
    catch (JposException x)
    {      
      // A JposException keeps its code. Before it is rethrown, the terminal's last error text is
      // fetched and logged, and a failure while fetching is only logged.
      s_Logger.fatal("Could not download file",x);
      s_Logger.fatal("Getting last error from device");
      try 
      {
        String s = __m_MessageHandler.getLastError();
        if (s == null)
        {
          s = "Could not get last error";
        }
        s_Logger.fatal(s);
      } 
      catch (Exception ex1)
      {
        s_Logger.fatal("Could not get last error",ex1);  
      }
      throw x; 
    }
    catch (Exception x)
    {
      s_Logger.fatal("Could not download file",x);
      throw new JposException (JPOS_E_FAILURE, "Could not load file",x);      
    }
    finally
    {
      s_Logger.debug("Resetting timeout");
      // Runs for every outcome after the name-length check, because that check throws before the
      // try.
      __m_MessageHandler.resetTimeOut(); 
      if (dataIn != null)
      {
        try
        {
          dataIn.close();
        } 
        catch (IOException x)
        {
          s_Logger.fatal("Could not close stream", x);
          throw new JposException( JPOS_E_FAILURE, "Could not close io stream",x);
        }
      }
    }
  }
  
  /**
   * Displays text on the terminal.
   * 
   * @param sText the text to display
   * @param attribute text attribute; must be 0
   * @exception JposException Error message sets: JPOS_E_ILLEGAL, JPOS_E_DISABLED
   *              JPOS_E_FAILURE
   */
  public void displayText(String sText, int attribute) throws JposException
  {
	// Only attribute 0 is accepted, and this is checked before the enabled state.
	if (attribute != 0)
	{
      s_Logger.fatal("Invalid attribute. Must be 0");
      throw new JposException( JPOS_E_ILLEGAL, "Invalid text blink attribute");
	}
	  
	if(!getDeviceEnabled())
	{
      JposException je = new JposException(JPOS_E_DISABLED, "Device is not enabled");
      throw je;
	}      
    
    // The text is converted by getUniCapt32Bytes and copied into a new array of the same length
    // before sending.
    byte[] b1 = IngenicoUtility.getUniCapt32Bytes(sText);
    int nLen = b1.length;
    s_Logger.debug(sText+"len= "+ nLen);
    byte[] bCommand = new byte[nLen];
    System.arraycopy(b1, 0, bCommand, 0, nLen);
    
	boolean bError = false;
    try
    {
	  // sendLongMsg builds the frame for command 50. Unlike most replies here, the CRC is checked
	  // over the whole received array rather than a length read from byte 1.
	  byte [] response = __m_MessageHandler.sendLongMsg((byte) 50, bCommand, bCommand.length);            
	  if (IngenicoUtility.calcCRC( response, response.length - 1 ) != response[response.length - 1])            
	  {
        throw new JposException( JPOS_E_FAILURE, "Invalid CRC");
      }            
      // Status 69 is treated here as a truncated text and fails, whereas displayTextAt accepts it.
      // -9 is a security error. Any other non-zero status sets bError, so the catch also fetches
      // and logs the terminal's last error.
      switch(response[3])
      {          
        case 69 :                
        {    
          s_Logger.fatal("Text string truncated. JposException thrown");
          throw new JposException(JPOS_E_FAILURE, ("["+response[2]+"] Text string truncated (too long)"));                
        }          
        case -9 :                
        {      
          s_Logger.fatal("Security voilation. JposException thrown");
          throw new JposException(JPOS_E_FAILURE, ("["+response[2]+"] Security exception"));                
        }                
        case 0 :               
        {              
          break;
        }              
        default :                
        { 
          bError = true;
          s_Logger.fatal("Error status from device.  JposException thrown");
          throw new JposException(JPOS_E_FAILURE, ("["+response[2]+"] Display text failed"));                
        }              
      }          
    }
    catch(JposException x)
    {
      s_Logger.fatal("Could not display text",x);
      if (bError)
      {            
        s_Logger.fatal("Getting last error from device:");
        try 
        {
          String s = __m_MessageHandler.getLastError();
          if (s == null)
          {
            s = "Could not get last error from device";
          }
          s_Logger.fatal(s);
        } 
        catch (Exception ex1)
        {
          s_Logger.fatal("Could not get last error");          
        }
      }
      throw x;
    } 
  }

  /**
   * Only validates the enabled state and the data entry form capability; no message is sent, and
   * the form id is not used.
   */
  public void displayDataEntryForm(int iFormId) throws JposException
  {
	if(!getDeviceEnabled())
	{
        JposException je = new JposException(JPOS_E_DISABLED, "Device is not enabled");
        throw je;
	}        
	if(!getCapDataEntryForm())
	{
      JposException je = new JposException(JPOS_E_ILLEGAL, "Not supported");
      throw je;
	}
  }

  /**
   * Same checks as the one-argument version; neither argument is used.
   */
  public void displayDataEntryForm(int iFormId, int property) throws JposException
  {
	if(!getDeviceEnabled())
	{
        JposException je = new JposException(JPOS_E_DISABLED, "Device is not enabled");
        throw je;
	}    
	if(!getCapDataEntryForm())
	{
       JposException je = new JposException(JPOS_E_ILLEGAL, "Not supported");
       throw je;
	}      
  }

  /**
   * An enabled device always gets JPOS_E_FAILURE; the enabled check only decides which error code
   * is raised.
   */
  public void displayMultipleText(String []sArrText, int property) throws JposException
  {
	if(!getDeviceEnabled())
	{
        JposException je = new JposException(JPOS_E_DISABLED, "Device is not enabled");
        throw je;
	}

    throw new JposException( JPOS_E_FAILURE, "Not supported");      
  }

  /**
   * Checks only the enabled state; nothing is sent to the terminal.
   */
  public void compressFlashMemory() throws JposException
  {
	if(!getDeviceEnabled())
	{
        JposException je = new JposException(JPOS_E_DISABLED, "Device is not enabled");
        throw je;
	}
  }

  /**
   * An enabled device always gets JPOS_E_FAILURE; the row counts are not used.
   */
  public void splitLCDScreen(int iLine1Rows,int iLine2Rows) throws JposException
  {
	if(!getDeviceEnabled())
	{
        JposException je = new JposException(JPOS_E_DISABLED, "Device is not enabled");
        throw je;
	}

    throw new JposException( JPOS_E_FAILURE, "Feature not supported");      
  }

  /**
   * Sends the caller's bytes as the payload of command 35 and stops at the first zero status. If
   * the last reply is still non-zero, the finally block throws "Device Not Responding".
   */
  public void loopImages(byte[] imagebytes) throws JposException
  {
	if(!getDeviceEnabled())
	{
        JposException je = new JposException(JPOS_E_DISABLED, "Device is not enabled");
        throw je;
	}
	byte [] resp = null;
    int iRetryCount = 2;
    try
	{
      // iRetryCount-- != 0 runs the body for counts 2 and 1, so there are at most two attempts.
      while(iRetryCount-- != 0)
      {    
        resp = __m_MessageHandler.sendRcvMsg((byte) 35,imagebytes, imagebytes.length);
        if(resp[3] == 0)
        {
		  break;
        }
      }
    }
    catch(JposException x)
	{
      s_Logger.fatal("Could not display multiple forms",x);
      throw new JposException(JPOS_E_FAILURE, "Could not display multiple forms",x);
	}
	finally
	{
      if(resp != null && resp[3] != 0)
      {
        throw new JposException( JPOS_E_FAILURE, "Device Not Responding");        
      }
	}
  }

  /**
   * Downloads the image file named by a property to the terminal.
   * 
   * @param sImagePath name of the property holding the image file
   * @exception JposException JPOS_E_FAILURE If there was an error
   */
  public void storeImage(String sImagePath) throws JposException
  {
	if(!getOpen())
	{
        JposException je = new JposException(JPOS_E_CLOSED, "Device is not opened");
        throw je;
	}    
	// Code MAC is checked before the claim here, so an unclaimed device with code MAC on reports
	// JPOS_E_FAILURE rather than JPOS_E_NOTCLAIMED.
	if(__m_bCodeMacEnabled)
	{
        JposException je = new JposException(JPOS_E_FAILURE, "Feature not available.");
        throw je;
	}
	if(!getClaimed())
	{
      JposException je = new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
      throw je;
	}
	if(!getDeviceEnabled())
	{
        JposException je = new JposException(JPOS_E_DISABLED, "Device is not enabled");
        throw je;
	}
        
    File fTemp = null;
	
    // The argument must be a property name. Its value is tried as a path first and then under the
    // form path.
    if(__m_JposEntry.hasPropertyWithName(sImagePath))  
    {      
      String sFormNameTemp = ((String) __m_JposEntry.getPropertyValue(sImagePath)); 
      fTemp = new File(sFormNameTemp);
      if(!fTemp.isFile()) 
      {
        s_Logger.debug("formName property exists");
        StringBuffer sb = new StringBuffer();
        sb.append(__m_sFormPath);
        sb.append(sFormNameTemp);
        fTemp = new File(sb.toString());
      }
	  try
	  {
        // A missing image file is only logged, and the method returns normally without downloading
        // anything.
        if (fTemp.exists())
        {
	      downloadFile(fTemp);	
        }
        else
        {
		  s_Logger.fatal("Image file does not exist.");
        }
        
      }
      catch(JposException x)
      {
        s_Logger.fatal("Could not download image file",x);
        throw x;
      }
      catch(Exception x)
      {
        s_Logger.fatal("Could not download image file",x);
        throw new JposException (JPOS_E_FAILURE, "Image file does not exist",x);	  
      } 
    }
    else
    {   
	  s_Logger.fatal("Form name property contains invalid value");
      throw new JposException(JPOS_E_FAILURE, "Error collecting formName in startForm()");
    }
  }

  /**
   * Deletes an image from the terminal.
   * 
   * @param sImagePath property name or file name of the image
   * @exception JposException Error message sets: JPOS_E_FAILURE
   */
  public void deleteImage(String sImagePath) throws JposException
  {
	if(!getOpen())
	{
        JposException je = new JposException(JPOS_E_CLOSED, "Device is not opened");
        throw je;
	}    
	if(!getClaimed())
	{
      JposException je = new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
      throw je;
	}
	if(!getDeviceEnabled())
	{
        JposException je = new JposException(JPOS_E_DISABLED, "Device is not enabled");
        throw je;
	}
	if(__m_bCodeMacEnabled)
	{
        JposException je = new JposException(JPOS_E_FAILURE, "Cannot delete from flash.");
        throw je;
	}	

    if (s_Logger.isDebugEnabled())
    {
  	  s_Logger.debug("Deleting form file:");
	  s_Logger.debug(sImagePath);
	}
	String sFormNameTemp = null;    
	int iCount = 0;
	byte[] filebytes = null;
		
    try
	{
      // The argument is either a property name, whose value is sent, or the file name itself,
      // which is sent as given including any directory part.
      if(__m_JposEntry.hasPropertyWithName(sImagePath))  
      {      
        sFormNameTemp = ((String) __m_JposEntry.getPropertyValue(sImagePath));
        filebytes = sFormNameTemp.getBytes();
      }	  
      else
      {
        if (sImagePath == null)
        {	 	  
	      s_Logger.fatal("formName is null");
          throw new JposException(JPOS_E_FAILURE, "Form name is null");
        }
        filebytes = sImagePath.getBytes();               
      }
  
      // Frame: 5, 0, the two-byte little-endian total length, 0x93, the name, then the CRC. A
      // 10-byte name gives a 16-byte frame with length bytes 16 and 0.
      byte[] querybyte = new byte[6 + filebytes.length];
      querybyte[iCount++] = 5;
      querybyte[iCount++] = 0;
      querybyte[iCount++] = (byte)(querybyte.length & 0xFF);
      querybyte[iCount++] = (byte)(querybyte.length >> 8);
      querybyte[iCount++] = (byte) 0x93;
      System.arraycopy(filebytes,0,querybyte,iCount,filebytes.length);
      iCount += filebytes.length;
      querybyte[querybyte.length-1] = IngenicoUtility.calcCRC( querybyte,querybyte.length - 1 );
      byte[] response = __m_MessageHandler.sendMyMsg(querybyte, querybyte.length);
      if (response[3] != 0)
      {
		s_Logger.fatal("Error response from device. JposException thrown");
        throw new JposException(JPOS_E_FAILURE, "Could not delete image file");
      }
    }
    catch (JposException x)
	{
      s_Logger.fatal("Could not delete image file",x);
      throw x;	
	}
    catch (Exception x)
	{
      s_Logger.fatal("Could not delete image file",x);
      throw new JposException(JPOS_E_FAILURE, "Could not delete image file",x);	  
	}      
  }

  /**
   * Reads the signature captured on the terminal and decodes it into __m_PointArray. The first
   * request is UIA_MSG_X02, and further parts are requested with UIA_MSG_X05 while the reply
   * status is 0x80. Each part's payload, the bytes between header and CRC, is collected and
   * finally joined into one buffer for the decoder chosen in open. Status 250 or 240 on the first
   * reply returns without changing the points.
   */
  protected void vGetSignatureData() throws JposException
  {      
    Vector v = new Vector();
    int j = 0, iBufferLen = 0;    
    int i = 0, iHeaderSize = 5;
    
    try
    {
      byte[] byteArray = __m_MessageHandler.sendMyMsg(UIA_MSG_X02,UIA_MSG_X02.length);
	  i = 3;
      iHeaderSize = 5;
      // Byte 1 is the reply length. For example, with j = 20 and a short header, the CRC is
      // byteArray[19], the status is byteArray[3], and the 15 payload bytes occupy indexes 4 to
      // 18.
      j = (int)byteArray[1] & 255;
      // a zero length byte means a two byte length follows
      if (0 == j)
      {
        // For example, length bytes 0x2C and 0x01 give 300. In this long form the status sits at
        // index 5 and the payload starts at index 6.
        j = ((int) byteArray[3] & 255) << 8 | (int) byteArray[2] & 255;
    	i = 5;
        iHeaderSize = 7;
      }	
      if (IngenicoUtility.calcCRC(byteArray, j - 1) != byteArray[j - 1])
      {
        s_Logger.fatal("Device response message CRC check failed");
        throw new JposException( JPOS_E_FAILURE, "Invalid CRC");
      }
      // (byte) 250 and (byte) 240 are -6 and -16, the values waitOnButtonData logs as no button
      // and no data. In those cases the point array keeps its previous contents.
      if ((byteArray[i] == (byte) 250 || byteArray[i] == (byte)240))
      {
		return;
      }

      // Payload sizes are summed so that the joined buffer can be allocated once with the exact
      // size.
      byte [] dataTemp = new byte[byteArray.length - iHeaderSize];
      iBufferLen += dataTemp.length;
      System.arraycopy(byteArray,iHeaderSize - 1,dataTemp,0, dataTemp.length);
      v.addElement(dataTemp);
     
      // Status 0x80 (byte -128) keeps the loop requesting the next part. The last part's status
      // must be 0, otherwise the whole read fails and nothing is decoded.
      while (byteArray[i] == (byte) 128) 
      {
        byteArray = __m_MessageHandler.sendMyMsg(UIA_MSG_X05,UIA_MSG_X05.length);
    	i = 3;
        iHeaderSize = 5;
        j = (int)byteArray[1] & 255;
      
		if (0 == j)
        {
          j = ((int)byteArray[3] & 255) << 8 | (int)byteArray[2] & 255;
          i = 5;
          iHeaderSize = 7;
        }	
        if ((IngenicoUtility.calcCRC(byteArray, j - 1) != byteArray[j - 1]))
        {
          s_Logger.fatal("Device response message CRC check failed");
          throw new JposException( JPOS_E_FAILURE, "Invalid CRC");
        }
        dataTemp = new byte[byteArray.length - iHeaderSize];
        iBufferLen += dataTemp.length;
    	System.arraycopy(byteArray, iHeaderSize - 1, dataTemp, 0, dataTemp.length);
        v.addElement(dataTemp);
	  }

      if (byteArray[i] != 0)
      {
        s_Logger.fatal("Error response status from device");
        throw new JposException( JPOS_E_FAILURE, "Error retrieving script/signature data");
      }

      // stuff vector into single flat byte array
      byte [] jointBuffer = new byte[iBufferLen];
      int iIndex = 0, count = v.size();
      for(i = 0; i < count; i++)
      {
        byte[] byteBuffer = (byte[])v.elementAt(i);
        System.arraycopy(byteBuffer, 0, jointBuffer, iIndex, byteBuffer.length);
        iIndex += byteBuffer.length;
      }
      // The decoder was chosen in open from the sigFormat property.
      __m_PointArray =__m_SignatureDataDecoder.decodeBinarySignatureData(jointBuffer);
    } 
    catch (JposException x)
    {
      s_Logger.fatal("Could not retrieve signature data from device",x);    
      throw x;
    }
    catch (Exception x)
	{
      s_Logger.fatal("Could not retreive signature data from device",x);
      throw new JposException(JPOS_E_FAILURE, "Could not get i6k sig data",x);      
    }    
  }

  /**
   * Behaves exactly like enableKeypad.
   */
  public void displayKeypad() throws JposException
  {
    enableKeypad();
  }

  /**
   * Shows the numeric keypad with the current prompt and starts keypad polling. On a success reply
   * __m_nSOState becomes 5, so the IO thread calls waitOnClearInput, which stores the keyed text
   * and queues a DataEvent.
   */
  public void enableKeypad() throws JposException
  {
	if(!getOpen())
	{
  	  JposException je = new JposException(JPOS_E_CLOSED, "Device is not opened");
      throw je;
	}
	if(!getClaimed())
	{
      JposException je = new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
      throw je;
	}
	if(!getDeviceEnabled())
	{
        JposException je = new JposException(JPOS_E_DISABLED, "Device is not enabled");
        throw je;
	}
	
	// Keyed data from the previous entry is cleared before the new request is sent.
	__m_sKeyedData = "";
    byte[] msg = {-1};
    int iCommand   = 21;
    StringBuffer sbPromptLine = new StringBuffer();

    // check if custom prompt is set
	// if so overide default prompt
    if (!m_sFormatSpecifier.equals(""))
	{
      s_Logger.debug(m_sFormatSpecifier);
      iCommand = 23;  
      if (m_sPrompt.equals(""))
	  {
        sbPromptLine.append('\u00a0');		         
      } 
      else     
      {                
        sbPromptLine.append(m_sPrompt);
        sbPromptLine.append('\u00a0');
      }
      sbPromptLine.append(m_sFormatSpecifier);        
      if (__m_bMacEnabled)
      {
        sbPromptLine.append('\u00a0');
        sbPromptLine.append(m_sPromptMac);
        sbPromptLine.append(m_sFormatSpecifierMac);
      }
    }
    else
    {
	  //use default
      s_Logger.debug("FormatSpecifier Property is empty");
      // Without a format specifier the line is just the prompt, or a single no-break space when
      // the prompt is empty. The prompt MAC is appended only to a non-empty prompt.
      if (m_sPrompt.equals(""))
	  {
        s_Logger.debug("Prompt Property is empty");
        sbPromptLine.append('\u00a0');         
      } 
      else     
      { 
        sbPromptLine.append(m_sPrompt);
        if (__m_bMacEnabled)
        {
          sbPromptLine.append('\u00a0');
          sbPromptLine.append(m_sPromptMac);
        }
      }         
    }      
    if (s_Logger.isDebugEnabled())
    {
      s_Logger.debug(sbPromptLine.toString());    
    }      

    byte[] buffer = IngenicoUtility.getUniCapt32Bytes(sbPromptLine.toString());
          
    try
	{
      // The reply length comes from byte 1, and the CRC is the last byte it counts. Any non-zero
      // status fails, and the state flags change only after success.
      byte[] data = __m_MessageHandler.sendRcvMsg((byte)iCommand,buffer, buffer.length);
      int iLen = (int)data[1]&0xFF;
      if (IngenicoUtility.calcCRC( data, iLen - 1 ) != data[iLen - 1])
      {
        s_Logger.fatal("Device message response CRC check faile");
        throw new JposException(JPOS_E_FAILURE, "CRC check failed");
      }
      if (data[3] != 0)
      {	    
        s_Logger.fatal("Error response from device");
        throw new JposException(JPOS_E_FAILURE, "Could not display numeric keypad");
      }
      __m_nSOState = 5;
      __m_bKeypadRunning = true;    
      __m_bFormRunning   = false;
    }
    catch(JposException x)
    {      	
      s_Logger.fatal("Could not enable keypad",x); 
      throw x;
    }
    catch(Exception x)
    {
	  s_Logger.fatal("Could not enable keypad",x); 
      throw new JposException(JPOS_E_FAILURE, "Could not display numeric keypad",x);
    }
  }

  /**
   * Like enableKeypad, but it always uses command 24 and ignores the format specifier. Terminals
   * whose __m_nTerminalModel is 6550 or 6510 are refused before anything is sent.
   */
  public void displayKeyboard() throws JposException
  {
	if(!getOpen())
	{
  	  JposException je = new JposException(JPOS_E_CLOSED, "Device is not opened");
      throw je;
	}
	if(!getClaimed())
	{
      JposException je = new JposException(JPOS_E_NOTCLAIMED, "Device is still claimed");
      throw je;
	}
	if(!getDeviceEnabled())
	{
        JposException je = new JposException(JPOS_E_DISABLED, "Device is not enabled");
        throw je;
	}
	if (__m_nTerminalModel == 6550 || __m_nTerminalModel == 6510)
	{
      s_Logger.warn("Can not enable keyboard.");
      throw new JposException(JPOS_E_FAILURE, "Feature not supported. Use Form.enableKeypad");      
	}
	else
	{	 
      __m_sKeyedData            = "";
      byte[] msg           = {-1};
      int iCommand         = 24;
      StringBuffer sbPromptLine = new StringBuffer();
      
      if (m_sPrompt.equals(""))
      {
        sbPromptLine.append('\u00a0');
      } 
      else     
      {          
        sbPromptLine.append(m_sPrompt);
        sbPromptLine.append('\u00a0');
        if (__m_bMacEnabled)
        {
          sbPromptLine.append('\u00a0');
          sbPromptLine.append(m_sPromptMac);
        }
      }
      byte[] buffer = IngenicoUtility.getUniCapt32Bytes(sbPromptLine.toString());
          
      try
      {
        byte[] data = __m_MessageHandler.sendRcvMsg((byte)iCommand,buffer, buffer.length);
        int iLen = (int)data[1]&0xFF;            
        if (IngenicoUtility.calcCRC( data, iLen - 1 ) != data[iLen - 1])
        {
          s_Logger.fatal("CRC check failed on device response message");
          throw new JposException(JPOS_E_FAILURE, "CRC check failed");
        }
        if (data[3] != 0)
        {
          s_Logger.fatal("Error response from device");
          throw new JposException(JPOS_E_FAILURE, "Could not display numeric keypad");
        }
        __m_nSOState = 5;
    	__m_bKeypadRunning = true;    
        __m_bFormRunning   = false;
      }
      catch(JposException x)
      {      	
        s_Logger.fatal("Could not enable keyboard",x); 
        throw x;
      }
      catch(Exception x)
      {
 		s_Logger.fatal("Could not enable keyboard",x); 
        throw new JposException(JPOS_E_FAILURE, "Could not display numeric keypad",x);
      }		
	}  
  }

  /**
   * Stops the form, reads back its data, then clears the bitmap. Only a successful vTerminateForm
   * reaches the reset, so after a failure getFormData still returns the old bitmap.
   */
  public void endForm() throws JposException
  {
    if (!getDeviceEnabled())
	{
      throw new JposException(JPOS_E_ILLEGAL, "Device is not enabled");	
    }
    try
	{
      vTerminateForm(false);
	} 
	catch (JposException x)
	{
	  s_Logger.fatal("Could not end form",x);
      throw new JposException(JPOS_E_FAILURE, "Could not end form",x);
	}
	m_nbitOR = 0;
  }

  /**
   * Ends the running form and collects its results. Check box, survey and signature data are each
   * read when the parsed form has that control or the matching bitmap bit (0x04, 0x02, 0x10) is
   * set. The ICGForm answers reflect whichever file vReadData parsed last. The state returns to
   * idle even when a read fails.
   */
  private void vTerminateForm(boolean bCleanTerminate) throws JposException
  {
    // stop form and keypad polling before reading back the form data
    __m_bFormRunning = false;      
    __m_bKeypadRunning = false;
    __m_nSOState = 16;  
    
    try
	{
	  // For example, bitmap 0x14 reads check box and signature data but not survey data.
	  if (m_IcgForm.hasCheckBox() || ((m_nbitOR & 4) == 4 ))
      {
		s_Logger.info("Form has check boxes.");
		bGetButtonData();
	  }
	  if(m_IcgForm.hasRadioButton() || ((m_nbitOR & 2) == 2))
	  {
	    s_Logger.info("Form has survey buttons");
        vGetSurveyData();
      }
      if (m_IcgForm.hasSignatureBox() || ((m_nbitOR & 16) == 16)) 
      {
	    // signature
        s_Logger.info("Form has signature box");
        vGetSignatureData();
      }
    }
    catch(JposException x)
    {        
      s_Logger.fatal("Could not terminate form",x);
      throw new JposException(JPOS_E_FAILURE, "Could not terminate form",x);
	}
    catch(Exception x)
	{
      s_Logger.info("Could not terminate form",x);
      throw new JposException(JPOS_E_FAILURE, "Could not terminate form",x);
	}
	finally
	{
	  setState(JPOS_S_IDLE);
	}
    // State 16 is set again after the reads. A failure skips this line, but the assignment at the
    // top has already stopped polling.
    __m_nSOState = 16;
  }
  
  /**
   * Requests check box data with a fixed four-byte message. Statuses -16 and -6 set
   * __m_ButtonDatabyteArray to null, which bUserTerminatedForm counts as no button pressed. Status
   * 0 hands the whole reply to vMakeButtonData, and any other status fails.
   */
  private void bGetButtonData() throws JposException
  { 
    byte[] msg = {5, 4, 18, 19};
	
    byte[] resp = __m_MessageHandler.sendMyMsg(msg,msg.length);
    int iLen = (int)resp[1]&0xFF;
    if (IngenicoUtility.calcCRC(resp,iLen-1) != resp[iLen-1])
    {
      throw new JposException(JPOS_E_FAILURE, "In-valid CRC");
    }
    switch(resp[3])
	{
	  case -16:
	  case -6:
	  {
        __m_ButtonDatabyteArray = null;  
        break;  
      }
	  case 0:
	  {
		s_Logger.debug("Got button data");
		vMakeButtonData(resp);
		break;
	  }
	  default:  //error
      {
		s_Logger.fatal("Error response from device");
	    throw new JposException(JPOS_E_FAILURE, "Could not get button data");
	  }
    }
  }

  /**
   * Reads a script's captured data in parts, like vGetSignatureData but always with the short
   * header. The first request uses one fixed message, and later parts use another while the status
   * is 0x80. Status 250 or 240 on the first reply returns with the vector still empty. After the
   * parts are gathered, the buffer from baMakeRawDataArray is split into length-prefixed records;
   * each record is added to __m_VectorOfRawScriptData and decoded into points for
   * __m_VectorOfPointsOfScriptData.
   */
  private void vGetScriptData() throws JposException
  {     
    byte[] first_buffer = new byte[] {5, 4, 20, 21};
    byte[] next_buffer = new byte[] {5, 4, 5, 4};
    byte[] byteArray = null;
    int i = 0, j = 0;
    // create vector of byte arrays
    __m_VectorOfRawScriptData = new Vector<>();
    byteArray = __m_MessageHandler.sendMyMsg(first_buffer,first_buffer.length);
    j = (int)byteArray[1] & 255;
    if (IngenicoUtility.calcCRC(byteArray, j - 1) != byteArray[j - 1])
    {
      throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
    }
	if ((byteArray[3] == (byte) 250 || byteArray[3] ==(byte) 240))
    {
      return;
    }

    __m_VectorOfRawScriptData.addElement(byteArray);

    while (byteArray[3] == (byte) 128) 
    {
	  // send the <poll> request 
      byteArray = __m_MessageHandler.sendMyMsg(next_buffer,next_buffer.length);
      j = (int)byteArray[1] & 255;
      if (IngenicoUtility.calcCRC(byteArray, j - 1) != byteArray[j - 1])
      {
        throw new JposException( JPOS_E_FAILURE, "Invalid CRC");
	  }
	  __m_VectorOfRawScriptData.addElement(byteArray);
    }
    if (byteArray[3] != 0)
    {
	  throw new JposException(JPOS_E_FAILURE, "Error retrieving script/signature data");
    }
    i = 0;
    j = 0;
    int k = 0;
    byte[] thebaRawData = baMakeRawDataArray();
    Point[] pfSigData = null;
    byte[] baSeparateData = null;
    // each record starts with a two byte little endian length that includes itself
    while(i < thebaRawData.length)
    {
	  // For example, record bytes 0x0A and 0x00 give k = 10. The 8 bytes after the length are
	  // copied and decoded, and i moves 10 bytes ahead to the next record.
	  k = (int) thebaRawData[i] & 0xff;
      j = (int) thebaRawData[(i + 1)] & 255;
      k += j * 256;
      i += 2;
      baSeparateData = new byte[k - 2];
      for (j = 0; j < k - 2; j++)
      {
	    baSeparateData[j] = thebaRawData[i + j];
	  }
      __m_VectorOfRawScriptData.addElement(baSeparateData);
      pfSigData = __m_SignatureDataDecoder.decodeBinarySignatureData(baSeparateData);
      __m_VectorOfPointsOfScriptData.addElement(pfSigData);
      i = i + k - 2;
    }
  }

  /**
   * Requests survey data. Statuses -6 and -16 return without calling vMakeSurveyData, and any
   * other non-zero status fails.
   */
  private void vGetSurveyData() throws JposException
  {
    byte[] msg = {5, 4, 19, 18};
    byte[] resp;
	try
	{      
      resp = __m_MessageHandler.sendMyMsg(msg,msg.length);
      int iLen = (int)resp[1]&0xFF;
      if (IngenicoUtility.calcCRC( resp, iLen - 1 ) != resp[iLen - 1])
      {
        s_Logger.fatal("CRC check failed on device response message");
        throw new JposException(JPOS_E_FAILURE, "CRC check failed");
      }
	  if(resp[3] == -6 || resp[3] == -16)
      { 
	    return;        	 
      }
	  if(resp[3] != 0)  //error
      {
        s_Logger.fatal("Error status from device");
        throw new JposException( JPOS_E_FAILURE, "Could not get Survey data");
      }
    }
    catch(JposException x)
    {
      s_Logger.fatal("Could not get survey data",x); 
      throw x;
    }
	catch(Exception x)
	{	  	
      s_Logger.fatal("Could not get survey data",x);
      throw new JposException(JPOS_E_FAILURE, "Could not get Survey data",x);      
	}
    // This call sits outside the try, so only a status-0 reply reaches it.
    vMakeSurveyData(resp);
  }
  
  /**
   * Main loop of the queue thread, which fires queued events, and of the IO
   * thread, which polls the device according to the current state.
   */
  public void run()
  {  	
    // One instance is the Runnable of both threads, and the current thread's identity picks its
    // role. A thread matching neither reference leaves the loop.
    Thread th = Thread.currentThread();
	// Both threads leave the loop once __m_bIsThreadAlive is false or setDeviceEnabled(false)
	// nulls their references; each may need up to one 750 ms sleep to notice.
	while (__m_bIsThreadAlive && (th == __m_QueueThread || th == __m_IOThread))
	{
	  if( th == __m_QueueThread )
      {
    	try
  		{
          // Events wait in the queue while data events are disabled or events are frozen.
          if(getDataEventEnabled() && !getFreezeEvents())
          {
            Object oEvent = dequeueEvent();
            if(oEvent != null)
            {                	
			  // DataEventEnabled is cleared before firing any kind of event, not only DataEvents,
			  // so the application must enable it again to receive the next queued event.
			  setDataEventEnabled(false);
              if(oEvent instanceof DataEvent)
              { 
				s_Logger.info("Firing DataEvent");
                __m_EventCallbacks.fireDataEvent((DataEvent)oEvent);
              }
              else if(oEvent instanceof StatusUpdateEvent)
              {
				s_Logger.info("Firing StatusUpdateEvent");
                __m_EventCallbacks.fireStatusUpdateEvent((StatusUpdateEvent)oEvent);
              }
              else if(oEvent instanceof byte[])
              {
				s_Logger.info("Firing DirectIOEvent");
			    // A byte array in the queue becomes a DirectIOEvent whose event number is a
			    // running count and whose data value is the array length.
			    __m_nDirectIOCount++;
                __m_EventCallbacks.fireDirectIOEvent(new DirectIOEvent(__m_EventCallbacks.getEventSource(), __m_nDirectIOCount, ((byte [])oEvent).length,oEvent));
              }
              else 
              {
				s_Logger.warn("Firing ErrorEvent");
                __m_EventCallbacks.fireErrorEvent((ErrorEvent)oEvent);
              }
  			}
          }
        }
     	catch(JposException je)
     	{     
      	  s_Logger.fatal("JposException in Queue Thread", je);
     	}
	  }
      else if(th == __m_IOThread)
	  {
        // The IO thread polls according to the state: 5 polls for keypad text, 55 for function
        // keys and 4 for form buttons. Any other state, such as 16, only polls the terminal for
        // power status when power notification is enabled. The polling methods set the state back
        // to 16 after an event, which ends that polling.
        if (__m_nSOState == 5)
        {
		  try
		  { 		  	
            waitOnClearInput();
		  } 
		  catch (Exception x)
		  {
            s_Logger.fatal("Could not poll for clear text entry",x);
            // A failed poll becomes an ErrorEvent carrying the code and locus the polling method
            // stored before throwing. Unless the poll set the state to 16, the same poll runs
            // again on the next pass.
            enqueueEvent(new ErrorEvent(this, m_nErrorCode, 0, m_nErrorLocus, 12), 3);      				  
		  }		  
        }  
        else if (__m_nSOState == 55)
        {
		  try
		  { 		  	
            waitOnFuncKeyData();
		  } 
		  catch (Exception x)
		  {
            s_Logger.fatal("Could not poll for function key data",x);
            enqueueEvent(new ErrorEvent(this, m_nErrorCode, 0, m_nErrorLocus, 12), 3);      				  
		  }		  
        } 		
        else if (__m_nSOState == 4)
        {
		  try
		  {
            waitOnButtonData();
		  }	
          catch(Exception x)
		  {
		    s_Logger.fatal("Caught Exception at polling for button event in IO Thread",x);
            enqueueEvent(new ErrorEvent(this, m_nErrorCode, 0, m_nErrorLocus, 12), 3);      
		  }
		}
		// pollTerminal for power notification
        else if (__m_nPowerNotify == JPOS_PN_ENABLED) 
        {
          try
          {
		    pollTerminal();
		    // A successful poll after an offline period queues one status update and marks the
		    // device online again.
		    if (__m_nPowerState == JPOS_PS_OFFLINE)
		    {
              __m_nPowerState = JPOS_PS_ONLINE;
              enqueueEvent(new StatusUpdateEvent(this, 0), 4);
  		    }
          }      
          catch (JposException x)
          {
            s_Logger.fatal("Exception while polling terminal : "+x.getMessage());
            // Only these two handler messages count as the terminal being unreachable;
            // pollTerminal keeps the original text so this comparison can see it. The offline
            // update is queued once per offline period.
            if (x.getMessage().equalsIgnoreCase("Could not receive message from device") ||
  			    x.getMessage().equalsIgnoreCase("Could not write message to port"))
            {
              if (__m_nPowerState != JPOS_PS_OFFLINE)  // only (1) per offline
              {
                __m_nPowerState = JPOS_PS_OFFLINE;
                enqueueEvent(new StatusUpdateEvent(this, 0), 4);
              }
            }   
          } 
		}
      }	  
      try
	  {	
        // This sleep paces both threads, so events are fired and the terminal is polled at most
        // about once per 750 ms.
        Thread.sleep(750); //allow events to be dequeued and fired
	  }
      catch(InterruptedException ex)
	  {	
        s_Logger.fatal("JposException in IO Thread");
	  }
    } // while thread alive
  } 
  
  /*
   * Polls for function key data.
   */
  private boolean waitOnFuncKeyData() throws JposException
  {    
    // Same fixed poll request as in waitOnButtonData and waitOnClearInput; the polling state that
    // led here decides how the reply is read.
    byte[] msg = {5, 4, 22, 23};
    int j = 0;
    byte[] byteArray = null;
	
	try
	{
      byteArray = __m_MessageHandler.sendMyMsg(msg, msg.length);
      if (byteArray == null)
      {
        throw new JposException (JPOS_E_FAILURE, "Could not get input data");
	  }
      j = (int)byteArray[1]&0xFF;            
      if (IngenicoUtility.calcCRC(byteArray,j-1) != byteArray[j-1])
      {
		throw new JposException( JPOS_E_FAILURE, "Invalid CRC");
      }
    }
    catch (Exception x)
    {      
      s_Logger.fatal(("Exception "+x.getMessage()),x);
      // Transport failures also stop polling (state 16) and record a timeout with locus 10. A CRC
      // failure, thrown inside the try and caught here as well, leaves the state alone, so the
      // next pass polls again.
      if (x.getMessage().equalsIgnoreCase("Could not receive message from device") ||
	      x.getMessage().equalsIgnoreCase("Could not write message to port"))
      {
        m_nErrorCode     = JPOS_E_TIMEOUT;
        m_nErrorLocus    = 10;
		__m_nSOState     = 16;      
      }
      throw new JposException(JPOS_E_FAILURE, "Could not get button data",x);      
    }

	switch(byteArray[3])
	{
      case -16 :          
	  {    
        s_Logger.debug("No data available");
		return false;
	  }
      case 0 :           	       
      {                
        s_Logger.debug("Button event received");
		// The key value from byte 4, masked to 0..255, becomes the DataEvent status. Polling then
		// stops until function keys are enabled again.
		enqueueEvent(new DataEvent(__m_EventCallbacks.getEventSource(), (int) byteArray[4]&0xFF), 1);               
		__m_nSOState        = 16;          
		return true;          
	  }          	          
      default :  //any other error
	  {   
        s_Logger.warn("Error status returned. Could not get function key data");                
        m_nErrorCode    = JPOS_E_FAILURE;
        m_nErrorLocus   = 10;
        __m_nSOState    = 16;
        throw new JposException(JPOS_E_FAILURE, "Retrieve Button Data Failed");                
	  }               		
    }        
  }
  
  /**
   * Polls the terminal to see if it is alive; used for power notification.
   * Throws if the terminal does not answer, otherwise returns false.
   */
  protected boolean pollTerminal() throws JposException 
  {
    // Fixed five-byte request. Only the presence of a reply and its CRC are checked, never its
    // status.
    byte[] msg = new byte[] { 5, 5, 113, (byte)'b', 19 };
	byte[] byteArray = null;     
	try
	{
      byteArray = __m_MessageHandler.sendMyMsg(msg, msg.length);
      if (byteArray == null)
      {
        throw new JposException( JPOS_E_FAILURE, "Could not get input data");
	  }
      int j = (int)byteArray[1]&0xFF;            
      if (IngenicoUtility.calcCRC(byteArray, j-1) != byteArray[j-1])
      {
		throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
	  }
	}
	catch (Exception x)
    {      
	  s_Logger.fatal(("Exception at poll: "+x.getMessage()),x);
	  // The original message is kept so that run() can recognise the two transport failure texts.
	  throw new JposException(JPOS_E_FAILURE,x.getMessage(),x);
	} 
	// Every normal return is false; callers learn of a failure only through the exception.
	return false;      
  }  
  
  
  /**
   * Polls for button data.
   * Returns false when no event exists, true if an event was queued.
   */
  protected boolean waitOnButtonData() throws JposException
  {
    byte[] msg = {5, 4, 22, 23};
        
    byte[] byteArray = null;
	int j = 0;		
	try
	{
      byteArray = __m_MessageHandler.sendMyMsg(msg, msg.length);
      if (byteArray == null)
      {
        throw new JposException( JPOS_E_FAILURE, "Could not get input data");
	  }
      j = (int)byteArray[1]&0xFF;            
      if (IngenicoUtility.calcCRC(byteArray,j-1) != byteArray[j-1])
      {
		throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
	  }
	}
	catch (Exception x)
    {      
	  s_Logger.fatal(("Exception at poll: "+x.getMessage()),x);
	  // Transport failures stop polling and record a timeout with locus 10 before the rethrow.
	  // Other failures keep state 4, so polling continues on the next pass.
	  if (x.getMessage().equalsIgnoreCase("Could not receive message from device") ||
		  x.getMessage().equalsIgnoreCase("Could not write message to port"))
	  {
	    m_nErrorCode  = JPOS_E_TIMEOUT;
        m_nErrorLocus = 10;
		__m_nSOState  = 16;
      }      	  
      throw new JposException(JPOS_E_FAILURE, "Could not get button data",x);
	} 
	      
	switch(byteArray[3])  //get response back
	{        
	  case -16:
      {		  
        s_Logger.debug("No data available");     
		return false;
      }
	  case -14:  
      {     
        s_Logger.fatal("Signature time out expired!");
		__m_nSOState = 16;	  
        // On a signature timeout, polling stops and an ErrorEvent with JPOS_E_TIMEOUT is queued,
        // with locus 3 when some data was counted and 2 otherwise.
        enqueueEvent( new ErrorEvent( this, JPOS_E_TIMEOUT, 0, getDataCount() > 0 ? 3 : 2, 12 ), 3 );            
        return true;
      }	  
      case -7:
      {     
        s_Logger.fatal("0xF9  Signature buffer full");
		__m_nSOState = 16;	
        // Buffer full is reported as JPOS_E_EXTENDED with extended code 0xF9, which is the status
        // byte -7 read as unsigned.
        enqueueEvent( new ErrorEvent( __m_EventCallbacks.getEventSource(), JPOS_E_EXTENDED, 0xF9, getDataCount() > 0 ? 3 : 2, 12 ), 3 );            
        return true;
      }
	  case -6:
      { 
        // Polling stops quietly, without an event or an error.
        s_Logger.debug("No button present on device. Stop poll");          
        __m_nSOState = 16;
        return false;
      }
      case 0:
      { 
        s_Logger.debug("Button event received");          
        if (m_bScriptRunning)
        {
          // The pressed button's value in byte 4 becomes the DataEvent status. For a script, byte
          // 6 also replaces m_nbitOR, which getFormData and vTerminateForm then read.
          enqueueEvent(new DataEvent(__m_EventCallbacks.getEventSource(), (int) byteArray[4]&0xFF), 1);               
          __m_nSOState = 16; 
          //bitmap
          m_nbitOR = (int)byteArray[6]&0xFF;          
        }
        else
        {                          
		  enqueueEvent(new DataEvent(__m_EventCallbacks.getEventSource(), (int) byteArray[4]&0xFF), 1);               
          __m_nSOState = 16; 
        }
        return true;
      }
	  default:
      {		          
        s_Logger.warn("Error status returned by device on button poll");
        __m_nSOState  = 16;
		m_nErrorCode  = JPOS_E_FAILURE;
        m_nErrorLocus = 2;       
        throw new JposException(JPOS_E_FAILURE, "Retrieve Button Data Failed");
      }
    }//switch      
  }
  
  /**
   * Polls for keypad text entry.
   */
  private boolean waitOnClearInput() throws JposException
  {
    byte[] msg = {5, 4, 22, 23};

	byte[] byteArray = null;
	int j = 0;
	
    try
	{      	
      byteArray = __m_MessageHandler.sendMyMsg(msg, msg.length);
      if (byteArray == null)
      {
        throw new JposException( JPOS_E_FAILURE, "Could not get input data");	
      }
      j = (int)byteArray[1]&0xFF;            
      if (IngenicoUtility.calcCRC(byteArray,j-1) != byteArray[j-1])
      {
        throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
      }    
	}
    catch (Exception x)
	{
      s_Logger.fatal(("Exception at poll: "+x.getMessage()),x);      
      // Transport failures also clear the keypad flag. Other failures keep state 5, so the next
      // pass polls again.
      if (x.getMessage().equalsIgnoreCase("Could not receive message from device") ||
	      x.getMessage().equalsIgnoreCase("Could not write message to port"))
	  {
        m_nErrorCode  = JPOS_E_TIMEOUT;
        m_nErrorLocus = 10;
        __m_nSOState  = 16;
        __m_bKeypadRunning = false;
	  }
      
      throw new JposException(JPOS_E_FAILURE, "Could not get button data",x);	  	  
	} 

	switch (byteArray[3])
	{
      case -16:
      {		
        return false;
	  }
      case 0:
      {
		// Unless byte 4 is 0x3B or 0x3D, the text from byte 4 up to the byte before the CRC is
		// stored, decoded with the platform default charset, and a DataEvent with status 1 is
		// queued. For those two values a DataEvent with status 2 is queued and __m_sKeyedData
		// stays as enableKeypad left it. For example, j = 10 stores the 5 bytes at indexes 4 to 8,
		// with the CRC at index 9.
		if (byteArray[4] != 0x3B && byteArray[4] != 0x3D)
		{
          // the keyed text starts at offset 4
          __m_sKeyedData = new String(byteArray, 4, j - 5);                  	          
          enqueueEvent( new DataEvent( __m_EventCallbacks.getEventSource(), 1 ), 1 );            
          __m_nSOState  = 16;	  
          __m_bKeypadRunning = false;
          return true;
		}
		enqueueEvent( new DataEvent( __m_EventCallbacks.getEventSource(), 2 ), 1 );
        //event contains no data; no data count
        __m_nSOState  = 16;	  
        __m_bKeypadRunning = false;
        return true;
      }
      default :
      {
 	    m_nErrorCode  = JPOS_E_FAILURE;
        // Locus 3 is used once some data was counted, and 2 otherwise.
        m_nErrorLocus = __m_nDataCount > 0 ? 3 : 2;
        __m_nSOState  = 16;	  
        __m_bKeypadRunning = false;
        throw new JposException(JPOS_E_FAILURE, "Could not poll for keypad data");
      }    			
	}
  } 
  
  /**
   * Returns true if any of the buttons associated with the
   * form were pressed.
   */
  private boolean bUserTerminatedForm()
  {
    // A null array, as left by bGetButtonData on status -16 or -6, counts as no button pressed.
    if(__m_ButtonDatabyteArray!=null) {
      for(int i=0;i<__m_ButtonDatabyteArray.length;i++) {
        if(__m_ButtonDatabyteArray[i]!=0)
          return true;
      }
    }
    return false;
  } 
  
  
  /****************************************************************
   * Sends an image file to the terminal: a first segment of up to 128
   * bytes, further segments of up to 223 bytes and a closing message.
   * @param sFileName The name of the file to send.
   * @param iHandle file handle sent with each segment
   * @return false
   * @exception JposException JPOS_E_FAILURE If there was an error
   *********************************************************************/
  public boolean storeImage(String sFileName, int iHandle) throws JposException 
  {
	if(!getOpen())
	{
        JposException je = new JposException(JPOS_E_CLOSED, "Device is not opened");
        throw je;
	}    
	if(__m_bCodeMacEnabled)
	{
        JposException je = new JposException(JPOS_E_FAILURE, "Feature not available.");
        throw je;
	}
	if(!getClaimed())
	{
      JposException je = new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
      throw je;
	}
	if(!getDeviceEnabled())
	{
        JposException je = new JposException(JPOS_E_DISABLED, "Device is not enabled");
        throw je;
	}
	
	// The handle and the segment numbers are each cut to one byte when they are written into the
	// frame.
	int iFileHandle = iHandle;
	s_Logger.debug(sFileName);
	File fToSave = new File(sFileName);
    if(!fToSave.exists()) 
	{      
	  s_Logger.fatal("Image file does not exist");  
      throw new JposException(JPOS_E_FAILURE, "Image file does not exist");
    }        
 
	BufferedInputStream dataIn = null;

    try 
    {
      dataIn = new BufferedInputStream(new FileInputStream(fToSave));  
	  int iSegNum = 0;  
	  int iCount = 0;

      // One 230-byte buffer is reused for every frame: 5 header bytes, up to 223 data bytes (the
      // first frame uses at most 128), then the CRC. Byte 1 carries the frame length and byte 3
      // the segment number, which is 0 for the first frame.
      byte [] querybyte = new byte[230];
      querybyte[iCount++] = 5;
      querybyte[iCount++] = (byte) 0x86;
      querybyte[iCount++] = 0x51;
      // Segment numbers after the first start at 1 and rise by one per data frame; the closing
      // frame carries the next unused number.
      byte cSegnum = (byte)(iSegNum + 1);
      querybyte[iCount++] = (byte) iSegNum;
      querybyte[iCount++] = (byte) iFileHandle;
      // The first segment reads up to 128 bytes at offset 5, giving a frame length of nLen + 6; a
      // full 128-byte read gives a 134-byte frame with its CRC at index 133.
      int nLen = dataIn.read(querybyte, 5, 128);
      querybyte[1] = (byte)(nLen + 6);
	  querybyte[nLen + 5] = IngenicoUtility.calcCRC( querybyte, nLen + 5 ); 		  
      byte[] response = __m_MessageHandler.sendMyMsg(querybyte, nLen + 6);
      int j = (int)response[1]&0xFF;
      if (IngenicoUtility.calcCRC(response, j-1) != response[j-1])
      {
        s_Logger.fatal("CRC check failed on device response message");
        throw new JposException(JPOS_E_FAILURE, "CRC check failed");
      }
      if (response[3] != 0)
      {
		s_Logger.fatal("Error response from device" + (response[3] & 0xFF));          
		throw new JposException( JPOS_E_FAILURE, "Could not load file");
	  }
      byte [] nextByte = new byte[223];
	  while(true)
	  {
        // read returns -1 at end of file. The length test below then fails and the closing message
        // is sent.
        nLen = dataIn.read(nextByte);
        querybyte[1] = (byte)(nLen + 6);
        if (nLen > 0 && nLen <= 223)
        {
          querybyte[3] = cSegnum++;
          for (int k = 0; k < nLen; k++)
          {
            querybyte[5 + k] = nextByte[k];
          }
  	      querybyte[nLen + 5] = IngenicoUtility.calcCRC( querybyte, nLen + 5 ); 		  
	      response = __m_MessageHandler.sendMyMsg(querybyte, nLen + 6);
          j = (int)response[1]&0xFF;
          if (IngenicoUtility.calcCRC(response, j-1) != response[j-1])
          {
            s_Logger.fatal("CRC check failed on device response message");
            throw new JposException(JPOS_E_FAILURE, "CRC check failed");
          }
	      if (response[3] != 0)
	      {
		    s_Logger.fatal("Error response from device");          
            throw new JposException( JPOS_E_FAILURE, "Could not load file");		    
		  }
          // a full segment means more data may follow
          if ((querybyte[1] & 0xFF) >= 223)
          {
            // The test is on the frame length byte, nLen + 6, so reads of 217 bytes or more
            // continue and shorter reads fall through to the closing message. For example, a
            // 451-byte file goes out as 128, 223 and 100 bytes: 223 gives 229 and continues, 100
            // gives 106 and closes.
            continue;
          }
        }
        // closing message
        querybyte[1] = 6;
        querybyte[3] = cSegnum;
        querybyte[5] = IngenicoUtility.calcCRC( querybyte, 5 );
        response = __m_MessageHandler.sendMyMsg(querybyte, 6);
        j = (int)response[1]&0xFF;
        if (IngenicoUtility.calcCRC(response, j-1) != response[j-1])
        {
          s_Logger.fatal("CRC check failed on device response message");
          throw new JposException(JPOS_E_FAILURE, "CRC check failed");
        }
        if (response[3] != 0)
        {
          s_Logger.fatal("Error response from device");          
          throw new JposException( JPOS_E_FAILURE, "Could not load file");		    
        }
        break;        			  
	  } // infinite while
    }
    catch (JposException x)
	{
	  s_Logger.fatal("Could not store image",x);
      throw x;
	}
	catch (Exception x)
    {
	  s_Logger.fatal("Could not store image",x);
      throw new JposException(JPOS_E_FAILURE, "Could not load file",x);
	}
    finally
	{
      try
	  {
        if (dataIn != null)
          dataIn.close();
      } 
	  catch (IOException x)
      {
		s_Logger.fatal("Could not close stream", x );          
        throw new JposException( JPOS_E_FAILURE, "Could not close io stream",x);
	  }  
    }
	// Returns false on success; failures are thrown instead.
	return false; 
  }
    
  /*
   * Clears the text displayed on the terminal, retrying once.
   */
  public void clearText() throws JposException
  {	
	if(!getDeviceEnabled())
	{
        JposException je = new JposException(JPOS_E_DISABLED, "Device is not enabled");
        throw je;
	} 
	byte[] response = null;      
	try
	{	  	  
      int iRetryCount = 2;    
      // At most two attempts. A non-zero status on the first attempt is retried after the CRC
      // check, while on the second it fails at once. Every JposException, including a CRC failure,
      // is rewrapped as "Could not clear text".
      while(iRetryCount-- != 0)
	  {	
	    response = __m_MessageHandler.sendMyMsg(UIA_MSG_X30, UIA_MSG_X30.length);
        if(response[3] != 0 && iRetryCount == 0)
        {
          throw new JposException(JPOS_E_FAILURE, "Device Not Responding");
        }
        int j = (int)response[1]&0xFF;            
        if (IngenicoUtility.calcCRC(response, j-1) != response[j-1])
        {
          throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
        }      
        if(response[3] == 0)
		{
		  break;
		}  
      }
    }
	catch(JposException x)
    {      
	  s_Logger.fatal("Could not clear text",x);
      throw new JposException(JPOS_E_FAILURE, "Could not clear text",x);
	}
  }
  
  public void displayTextAt(int x, int y, String sText) throws JposException
  {
    // Uses the style last set by setFont as the format byte.
    displayTextAt(x, y, sText, __m_yFontStyle);    
  }
  public void displayTextAt(int x, int y, String sText, int bFormat) throws JposException
  {
	if(!getDeviceEnabled())
	{
        JposException je = new JposException(JPOS_E_DISABLED, "Device is not enabled");
        throw je;
	}  	  
	int nLen = 0;
    byte[] b1 = IngenicoUtility.getUniCapt32Bytes(sText);
    nLen = b1.length;
    int i = 0;
    // Payload: text length, x, y, format, then the text. An n-byte text gives an n + 4 byte
    // payload whose first byte is n; the coordinates, the format and any length above 255 are cut
    // to one byte by the casts.
    byte[] msg = new byte[nLen + 4];
    msg[i++] = (byte)(msg.length - 4);
    msg[i++] = (byte)x;
    msg[i++] = (byte)y;
	msg[i++] = (byte)bFormat;
	System.arraycopy(b1,0,msg,msg.length-nLen,nLen);      
    byte[] response = null;
    try
    {          
      response = __m_MessageHandler.sendRcvMsg((byte) 52,msg, msg.length);
	  if (response[3] == -9)
      {
        s_Logger.fatal("Security voilation. JposException thrown");
		throw new JposException(JPOS_E_FAILURE, ("["+response[2]+"] Security exception")); 
	  }            
      // Statuses 0 and 69 both count as success here, while displayText treats 69 as a truncation
      // error. -9 is checked first and reported as a security error.
      if (response[3] != 0 &
	    (response[3] != 69))
	  {
		s_Logger.fatal("Error status from device");
   		throw new JposException(JPOS_E_FAILURE, "Could not DisplayTextAt");        
      }
	} 
	catch(JposException ex)
    {
      s_Logger.fatal("Could not display text at");
      throw ex;
    }
	finally
	{
      s_Logger.debug(sText);
	}                  
   }

  public void abort() throws JposException
  {
	if(!getOpen())
	{
      JposException je = new JposException(JPOS_E_CLOSED, "Device is not opened");
      throw je;
	}
	try
	{
      // Sends UIA_MSG_X0A; the reply must pass the CRC check and carry status 0. The log line
      // records that the MSR is disabled by this call.
      s_Logger.info("Form.abort -MSR will be disabled");              
      byte[] response = __m_MessageHandler.sendMyMsg(UIA_MSG_X0A, UIA_MSG_X0A.length);
      int j = (int)response[1]&0xFF;            
      if (IngenicoUtility.calcCRC(response,j-1) != response[j-1])
      {
		s_Logger.fatal("CRC check failed on device response message");
        throw new JposException(JPOS_E_FAILURE, "CRC check failed");
	  }
      if (response[3] != 0)
      {
        s_Logger.fatal("Error status from device");
        throw new JposException(JPOS_E_FAILURE, "Abort Form Failed");
      }
	}    
	catch(JposException x)
    {
      s_Logger.fatal("Could not abort",x);
      throw x;
	}
	catch(Exception x)
	{      
      s_Logger.fatal("Could not abort",x);
      throw new JposException(JPOS_E_FAILURE, "Could not abort",x);      
	}
  }

  public void reboot() throws JposException
  {
    // Fixed four-byte request; only a reply with a valid CRC and status 0 returns normally.
    byte[] msg = {5, 4, 9, 8};
	if(!getOpen())
	{
      JposException je = new JposException(JPOS_E_CLOSED, "Device is not opened");
      throw je;
	}
	try
	{
	  byte[] resp = __m_MessageHandler.sendMyMsg(msg,msg.length);
	  int j = (int)resp[1]&0xFF;            
      if (IngenicoUtility.calcCRC(resp,j-1) != resp[j-1])
      {
        throw new JposException(JPOS_E_FAILURE, "CRC check failed");
	  }
	  if (resp[3] == 0)
	  {
		return;		 
	  }
	  s_Logger.fatal("Could not get valid response from device");
      throw new JposException (JPOS_E_FAILURE, "Reboot Failed");
    }
    catch (JposException x)
	{
      s_Logger.fatal("Could not reboot device",x);
      throw x;
	}
	catch(Exception x)
	{
      s_Logger.fatal("Could not reboot device",x);
      throw new JposException(JPOS_E_FAILURE, "Could not reboot",x);      
	}
  }

  // deletes all stored forms
  public void deleteStoredForms() throws JposException
  {
	if(!getDeviceEnabled())
	{
        JposException je = new JposException(JPOS_E_DISABLED, "Device is not enabled");
        throw je;
	}
	if(!getDeviceEnabled())
	{
        JposException je = new JposException(JPOS_E_DISABLED, "Device is not enabled");
        throw je;
	}
	if(__m_bCodeMacEnabled)
	{
        JposException je = new JposException(JPOS_E_FAILURE, "Code MAC. Cannot delete from flash.");
        throw je;
	}
    // Record 0 asks for every stored form to be deleted.
    deleteStoredForms(0);
  }

  /**
   * Sends command 0x93 up to twice. Statuses 0 and -10 (the value validateFile logs as
   * UIA_RC_NOT_FOUND) both count as success, so a missing record is not an error. The id is cut to
   * one byte: 300 becomes 44, and 255 becomes the same 0xFF that id 0 sends.
   */
  public void deleteStoredForms(int iRecordId) throws JposException 
  {
	if(!getDeviceEnabled())
	{
        JposException je = new JposException(JPOS_E_DISABLED, "Device is not enabled");
        throw je;
	}
	if(__m_bCodeMacEnabled)
	{
        JposException je = new JposException(JPOS_E_FAILURE, "Code MAC. Cannot delete from flash.");
        throw je;
	}
    
    byte[] byteArray = new byte[1];
    // record 0 selects all records
    if (iRecordId == 0)
    {
      byteArray[0] = (byte)-1;
    }
    else
    {
      byteArray[0] = (byte)iRecordId;
    }      	
	byte[] resp = null;
    try
	{
      int iRetryCount = 2;    
      while(iRetryCount-- != 0)
	  {
        resp = __m_MessageHandler.sendRcvMsg((byte) 0x93,byteArray,byteArray.length);         
        if(resp[3] == 0 || resp[3] == -10)
		{
          break;
		}
      }
    }
    catch (Exception x)
	{
      s_Logger.fatal("Could not delete stored forms",x);
      throw new JposException(JPOS_E_FAILURE, "Could not delete stored forms",x);
	}
	finally
	{
      // This check runs only when a reply arrived. An exception before any reply leaves resp null,
      // and the JposException from the catch propagates.
      if(resp != null && resp[3] != 0 &&
	     resp[3] != -10)
	  {
        JposException je = new JposException( JPOS_E_FAILURE, "Device Not Responding");
        s_Logger.fatal("Could not get valid reponse from device", je);
	    throw je;        
	  }
	} 
  }

  public void clearScreen() throws JposException
  {	  
	if(!getDeviceEnabled())
	{
      JposException je = new JposException(JPOS_E_DISABLED, "Device is not enabled");
      throw je;
	}
	
	try
	{
	  // Same two-attempt pattern as clearText, using UIA_MSG_X31.
	  int iRetryCount = 2;
	  while(iRetryCount-- != 0)
      {      	
        byte[] response = __m_MessageHandler.sendMyMsg(UIA_MSG_X31, UIA_MSG_X31.length);
        if(response[3] != 0 && iRetryCount == 0)
        {
          throw new JposException(JPOS_E_FAILURE, "Device Not Responding");
        }
        int j = (int)response[1]&0xFF;            
        if (IngenicoUtility.calcCRC(response, j-1) != response[j-1])
        {
          throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
        }
        if(response[3] == 0)
	    {    	  
		  break;
		}  
      }  
    }
	catch(JposException x)
	{     
      s_Logger.fatal("Could not clear device screen",x);
      throw new JposException(JPOS_E_FAILURE, "Could not clear screen",x);
	}
	finally
	{
      // State 16 is set even when clearing fails, so any form or keypad polling stops.
      __m_nSOState = 16;  	  
	}
  }

  public void createWindow(int windowId, int columns, int rows, int signFields) throws JposException
  {
	if(!getDeviceEnabled())
	{
      JposException je = new JposException(JPOS_E_DISABLED, "Device is not enabled");
      throw je;
	}
    // Window ids above 0x27 (39) are refused; negative ids pass this check.
    if (windowId > 0x27)
	{
	  throw new JposException (JPOS_E_ILLEGAL, "May not create new windows");
    }
    
    // 15-byte payload for command 17: fixed bytes first, then the window id, columns, rows and
    // sign fields in the last four bytes, each cut to one byte.
    byte[] msg_data = new byte[15];
    msg_data[0] = (byte) 0x00;
    msg_data[1] = (byte) 0x00;
    msg_data[2] = (byte) 0x03;
    msg_data[3] = (byte) 0x00;
    msg_data[4] = (byte) 0x00;
    msg_data[5] = (byte) 0x00;
    msg_data[6] = (byte) 0x00;
    msg_data[7] = (byte) 0x01;
    msg_data[8] = (byte) 0x00;
    msg_data[9] = (byte) 0x00;
    msg_data[10] = (byte) 0x07;
    msg_data[11] = (byte) windowId;
    msg_data[12] = (byte) columns;
    msg_data[13] = (byte) rows;
    msg_data[14] = (byte) signFields;
    
	try
	{  
      byte [] response = __m_MessageHandler.sendRcvMsg((byte) 17,msg_data, msg_data.length);
	  if (response[3] != 0)
	  {
		throw new JposException(JPOS_E_FAILURE,("["+msg_data[3]+"] Could not clear display"));
      }
	}	
	catch(JposException x)
	{
      s_Logger.fatal("Could not create window",x);
      throw new JposException(JPOS_E_FAILURE, "Could not create window",x);      
	}
    
	try
	{  
      // Once the window is created, the display is cleared with UIA_MSG_X31. A failure in either
      // step is reported as "Could not create window".
      byte [] response = __m_MessageHandler.sendMyMsg(UIA_MSG_X31, UIA_MSG_X31.length);		
      if (response[3] != 0)
	  {
		throw new JposException(JPOS_E_FAILURE,("["+response[3]+"] Could not clear display"));
      }				
	}	
	catch(JposException x)
	{
      s_Logger.fatal("Could not create window");
      throw new JposException(JPOS_E_FAILURE, "Could not create window",x);      
	}
  }
	
  public synchronized void setDeviceEnabled(boolean bEnabled) throws JposException
  {
	if(!getOpen())
	{
  	  JposException je = new JposException(JPOS_E_CLOSED, "Device is not opened");
      throw je;
	}    
    if(!getClaimed())
	{
	  JposException je = new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
      throw je;
	}    

    // Enabling an already enabled device returns at once. Disabling always runs the shutdown
    // steps, even when the device is already disabled.
    if (getDeviceEnabled() && bEnabled)
	{
      s_Logger.debug("Form device already enabled");
	  return;
	}

    try
	{
      if( bEnabled )
      {								  
        // start the queue and IO threads
        if(!__m_bIsThreadAlive)                
        {                                            
          // Each thread field is assigned before its thread starts, so run() finds its own
          // reference at once. __m_bIsThreadAlive is set before either thread starts, so neither
          // loop exits immediately.
          setState( JPOS_S_BUSY );
          __m_bIsThreadAlive = true;
          __m_QueueThread = new Thread(this,"FormQueue");
          __m_QueueThread.start();
          __m_IOThread = new Thread(this,"FormEvents");
          __m_IOThread.start();
        }         
      }
      else 
      {
        // let the threads leave their loops
		__m_bIsThreadAlive = false;                      
        // Nulling the references also ends the loops, because run() keeps looping only while the
        // current thread matches one of them.
        __m_IOThread = null;
        __m_QueueThread = null;
        __m_nSOState = 16;
        setState(JPOS_S_IDLE);  
	    if (m_bClearScreen)
        {                   
          // Only reached when disabling, and only when the clearScreen property left
          // m_bClearScreen true.
          __m_MessageHandler.clearTerminalScreen();
        }	
      }                                                                                                                                                                          
    }
	catch(Exception x)
	{                                  
      s_Logger.fatal((bEnabled ? "Could not enable device" : "Could not disable device"),x);
      throw new JposException(JPOS_E_FAILURE, "Could not enable/disable device",x);
	}
	// Reached only when no exception occurred, so a failed enable or disable leaves the enabled
	// status unchanged.
	setDeviceEnabledStatus(bEnabled);
  }         

  /**
   * Enables the function keys on the device and starts polling for them.
   */
  public void enableFunctionKeys() throws JposException
  {
	if(!getOpen())
	{
      JposException je = new JposException(JPOS_E_CLOSED, "Device is not opened");
      throw je;
	}
	if(!getClaimed())
	{
      JposException je = new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
      throw je;
	}
	if(!getDeviceEnabled())
	{
        JposException je = new JposException(JPOS_E_DISABLED, "Device is not enabled");
        throw je;
	}
    
    boolean b = false;
    try
	{  	  	  	
      // The CRC is checked over the whole reply array. b marks a failure reported by the device,
      // which is the only case where the terminal's last error is fetched and logged.
      byte[] response = __m_MessageHandler.sendMyMsg(UIA_MSG_XFF_ENABLE_FUNCKEYS,UIA_MSG_XFF_ENABLE_FUNCKEYS.length);
      if (IngenicoUtility.calcCRC(response,response.length-1) != response[response.length-1])
      {
        throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
	  }
      if (response[3] != 0)
      {
        b = true;
        s_Logger.fatal("Error status returned. Could not enable function keys");
		throw new JposException (JPOS_E_FAILURE, "Could not enable function keys");
	  }
	}
	catch (Exception x)
    {
      s_Logger.fatal("Could not enable function keys",x);
	  if (b)
      {
        s_Logger.fatal("Getting last error from device:");
        try 
		{
          String s = __m_MessageHandler.getLastError();
          if (s == null)
          {
            s = "Could not get last error from device";
          }
          s_Logger.fatal(s);		  
        } 
		catch (Exception ex1)
        {
		  s_Logger.fatal("Could not get last error",ex1);
        }
	 }
     throw new JposException (JPOS_E_FAILURE, "Could not enable function keys",x);		 
	}
	// Only after success does the IO thread switch to function key polling (state 55).
	__m_nSOState = 55;
  }                           

  /**
   * Disables the function keys on the device and stops polling for them.
   */    
  public void disableFunctionKeys() throws JposException
  {
	if(!getOpen())
	{
      JposException je = new JposException(JPOS_E_CLOSED, "Device is not opened");
      throw je;
	}
	if(!getClaimed())
	{
      JposException je = new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
      throw je;
	}
    if(!getDeviceEnabled())
	{
       JposException je = new JposException(JPOS_E_DISABLED, "Device is not enabled");
       throw je;
	}    
	boolean b = false;        
    try
	{ 
      byte[] response = __m_MessageHandler.sendMyMsg(UIA_MSG_XEC_DISABLE_FUNCKEYS,UIA_MSG_XEC_DISABLE_FUNCKEYS.length);
      if (IngenicoUtility.calcCRC(response,response.length-1) != response[response.length-1])
      {
        throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
	  }
      if (response[3] != 0)
      {
		b = true;
        s_Logger.fatal("Error status returned. Could not disable functionkeys");
   		throw new JposException(JPOS_E_FAILURE, "Could not disable function keys");
	  }
    }
	catch (Exception x)
    {
      s_Logger.fatal("Could not disable function keys",x);
	  if (b)
      {
        s_Logger.fatal("Getting last error from device:");
        try 
	    {
		   String s = __m_MessageHandler.getLastError();
		   if (s == null)
		   {
		     s = "Could not get last error from device";
		   }
          s_Logger.fatal(s);		  
		}
        catch (Exception ex1)
		{	      
          s_Logger.fatal("Could not get last error",ex1);
		}
      }
      throw new JposException (JPOS_E_FAILURE, "Could not enable function keys",x);	  
	}  	  
	finally
    {
	  // Function key polling stops (state 16) whether or not the disable message succeeded.
	  __m_nSOState = 16;	  
    }	
  }

  public void deleteText(int iRow, int iTextLength) throws JposException  
  {    
	if(!getOpen())
	{
      JposException je = new JposException(JPOS_E_CLOSED, "Device is not opened");
      throw je;
	}    
	if(!getClaimed())
	{
      JposException je = new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
      throw je;
	}
	if(!getDeviceEnabled())
	{
        JposException je = new JposException(JPOS_E_DISABLED, "Device is not enabled");
        throw je;
	}  		
	// The row and the text length are each cut to one byte.
	byte [] param = new byte[2];
    param[0] = (byte)iRow;
    param[1] = (byte)iTextLength;
    
	try
	{  
      // Command 53 is 0x35, the value named in the log lines. Only status -9 is treated as an
      // error and other statuses return normally; a null reply fails at response[3] and is
      // reported as the directIO failure.
      byte[] response = __m_MessageHandler.sendRcvMsg((byte) 53,param,2);

      if(s_Logger.isDebugEnabled())
      {
        if(response!=null)
        {
		  s_Logger.debug(("x35 Bytes rec'd: "+response.length));
        }
        else
        {
		  s_Logger.debug("x35 Null byte rec'd");
        }
      }
      if (response[3]==-9)
	  {
        s_Logger.fatal("Security voilation. JposException thrown");
		throw new JposException(JPOS_E_FAILURE, ("["+response[2]+"] Security exception")); 
      }
    }
	catch(Exception x)
	{
      s_Logger.fatal("Could not directIO -x35.",x);
      throw new JposException(JPOS_E_FAILURE, "Could not directIO -x35",x);
	}
  }
  
  /**
   * Checks whether the form file on the terminal has the version found in
   * the local .icg file.
   * @param sFormName property name of the form or an .icg file name
   * @return true if the terminal file has the same version, otherwise false.
   */
  public boolean checkVersion(String sFormName) throws JposException
  {
    s_Logger.debug(sFormName);          
    try 
    {                      
      // The argument is either a property name or a name containing ".icg" anywhere. A property
      // name wins when both apply.
      if(!__m_JposEntry.hasPropertyWithName(sFormName) && sFormName.lastIndexOf(".icg") == -1)  
      {
        s_Logger.fatal("Form name property contains invalid value");
        throw new JposException(JPOS_E_FAILURE, "Form name property contains invalid value");
      }
      String sTemp = __m_JposEntry.hasPropertyWithName(sFormName)
          ? (String) __m_JposEntry.getPropertyValue(sFormName) : sFormName;
      File fTemp = new File(sTemp);
      // A value that is not an existing file is tried under the form path; either way the file
      // must exist locally so it can be parsed.
      if (!fTemp.isFile())
      {      
        s_Logger.debug("formName property exists");
        StringBuffer sb = new StringBuffer();
        sb.append(__m_sFormPath);   
        sb.append(sTemp);
        fTemp = new File(sb.toString());
      }
      s_Logger.debug(sTemp);
      if(!fTemp.exists()) 
      {
        s_Logger.fatal(".ICG Form file does not exist.");
        throw new JposException(JPOS_E_FAILURE, ".ICG Form file does not exist.");
      }      
      m_IcgForm.vReadData(fTemp);
      // The version comes from the parsed local file and must be non-empty; the terminal then
      // checks its own copy of a file with the same name against it.
      String sBuild = m_IcgForm.getFormVersion();
      if(sBuild.equalsIgnoreCase("")) // .ICG file does not have app version
      {
        throw new JposException(JPOS_E_FAILURE, ".ICG file does not contain build version.");
      }
      // Only the file name is sent, and true means the terminal answered with status 0. Exceptions
      // from validateFile are wrapped once more here.
      return validateFile(fTemp.getName(), sBuild);            
    }
    catch (Exception x)
    {
      s_Logger.fatal("Could not validate form file");
      throw new JposException(JPOS_E_FAILURE, "Could not validate file version.", x);
    }
    finally
    {
      s_Logger.debug(sFormName);          
    }	     
  }  
    
  /**
   * Asks the terminal whether the file has the given version.
   * Returns true if the file exists and is current.
  */
  private boolean validateFile(String sFilename, String sVersion) throws JposException
  {
    int iCount = 0;
    byte[] filebytes = sFilename.getBytes();
    byte[] versionbytes = sVersion.getBytes();     	
    if (s_Logger.isDebugEnabled())       
    {  	
      s_Logger.debug(IngenicoUtility.getMsgBytes_(filebytes,filebytes.length));
      s_Logger.debug((sFilename+" File length= "+filebytes.length));
    }
    
    if (filebytes.length > 12 )
    {
      s_Logger.fatal("Can not validate file. File name must be 8.3");
      throw new JposException( JPOS_E_FAILURE, "File name must be 8.3");
    }
          
    try
    {
      // Frame: 5, one-byte total length, 0x95, mode 3, the name, 0xFF, the version, then the CRC.
      // The name "FORM.ICG" with version "1.2" gives 8 + 3 + 6 = 17 bytes.
      byte [] querybyte = new byte[filebytes.length + versionbytes.length + 6];
      querybyte[iCount++] = 5;
      querybyte[iCount++] = (byte)(filebytes.length + versionbytes.length + 6);
      querybyte[iCount++] = (byte) 0x95;
      querybyte[iCount++] = 3;
      System.arraycopy(filebytes,0,querybyte, iCount, filebytes.length);
      iCount += filebytes.length;
      querybyte[iCount++] = (byte)(-1); // separator between name and version
      System.arraycopy(versionbytes,0,querybyte, iCount, versionbytes.length);
      iCount += versionbytes.length;      
      querybyte[querybyte.length-1] = IngenicoUtility.calcCRC( querybyte,querybyte.length - 1 ); 
      byte[] response = __m_MessageHandler.sendMyMsg(querybyte, querybyte.length);
	  // Only status 0 returns true. -16, -10, 18 and unknown statuses are logged and fall through
	  // to false, while -8 and -12 throw and are rewrapped by the catch as "Could not check
	  // version".
	  switch (response[3])
      {
		case 0:
		{
		  s_Logger.debug("UIA_RC_SUCCESS File exists - current.");
		  return true;
        }
		case -16:
		{
		  s_Logger.info("UIA_RC_NO_DATA File does not have version info.");
		  break;		  
        }
		case -10:
		{
          s_Logger.info("UIA_RC_NOT_FOUND File not found.");
   	      break;		  
        } 
	    case 18:
		{
          s_Logger.info("UIA_RC_VERIFICATION_FAILED File version did not match.");
   	      break;		  
        } 
        case -8:
		{
          s_Logger.fatal("UIA_RC_SYSTEM Specified file is a form and did not parse correctly.");
        	throw new JposException(JPOS_E_FAILURE, "UIA_RC_SYSTEM Specified file is a form and did not parse correctly.");
        }
		case -12:
		{
          s_Logger.fatal("UIA_RC_BAD_PARAM Version parameter not specified/valid.");
   	      throw new JposException(JPOS_E_FAILURE, "UIA_RC_BAD_PARAM Version parameter not specified/valid.");
        }
        default:
        {
          s_Logger.warn("Unknown status");   
		  break;
		}
	  }
    }
  	catch(Exception x)
	{
      s_Logger.fatal("Could not validate file",x);
      throw new JposException( JPOS_E_FAILURE, "Could not check version", x);
	}        
    return false;  
  } 

  /**
   * Asks the terminal whether a form file exists.
   * @param sFormName property name of the form or an .icg, .scr or .txt file name
   * @param bStrict selects the kind of check done by the terminal
   * @return true if the file exists, otherwise false.
   */
  public boolean formExists(String sFormName, boolean bStrict )  throws JposException
  {      
	try
	{
      if(!__m_JposEntry.hasPropertyWithName(sFormName))  
      {
        // Without a matching property, a name containing ".icg", ".scr" or ".txt" anywhere is
        // checked directly; all other names are refused.
        if(sFormName.lastIndexOf(".icg") != -1 || sFormName.lastIndexOf(".scr") != -1 || sFormName.lastIndexOf(".txt") != -1 )
        {
          return validateFile(sFormName, bStrict);
        }
        else
        {
          s_Logger.fatal("formName parameter contains invalid value");
          throw new JposException(JPOS_E_FAILURE, "formName parameter contains invalid value");
        }
      }
      else
      {
        // The property value is sent as given. validateFile applies its 12-byte limit to the whole
        // value, so a value with a directory part longer than 12 bytes fails.
        return validateFile( (String) __m_JposEntry.getPropertyValue(sFormName), bStrict);            
      }      
    }
    catch(Exception x)
	{
      s_Logger.fatal("Could not validate form file");
      throw new JposException(JPOS_E_FAILURE, "Could not validate form file",x);
	}    
  }
  
  /**
   * Asks the terminal whether a file exists, using check mode 2 when bStrict is true and mode 1
   * otherwise; it returns true only for status 0.
   */
  private boolean validateFile(String sFilename, boolean bStrict) throws JposException
  {
    int iCount = 0;
    byte[] filebytes = sFilename.getBytes();     	
    if (s_Logger.isDebugEnabled())       
    {  	
      s_Logger.debug(IngenicoUtility.getMsgBytes_(filebytes,filebytes.length));
      s_Logger.debug((sFilename+" File length= "+filebytes.length));
    }
    
    if (filebytes.length > 12 )
    {
      s_Logger.fatal("Can not validate file. File name must be 8.3");
      throw new JposException( JPOS_E_FAILURE, "File name must be 8.3");
    }
          
    try
    {
      // Frame: 5, one-byte total length, 0x95, the mode, the name, then the CRC, so an 8-byte name
      // gives 13 bytes.
      byte [] querybyte = new byte[filebytes.length + 5];
      querybyte[iCount++] = 5;
      querybyte[iCount++] = (byte)(filebytes.length + 5);
	  querybyte[iCount++] = (byte) 0x95;
	  querybyte[iCount++] = bStrict ? (byte) 2 : (byte) 1;
      System.arraycopy(filebytes, 0, querybyte, iCount, filebytes.length);
      iCount += filebytes.length;
      querybyte[querybyte.length-1] = IngenicoUtility.calcCRC( querybyte,querybyte.length - 1 ); 
      byte[] response = __m_MessageHandler.sendMyMsg(querybyte, querybyte.length);
	  // Same status handling as the version check: -8 and -12 throw (rewrapped below), and every
	  // status other than 0 otherwise gives false.
	  switch (response[3])
      {
		case 0:
		{
		  s_Logger.debug("UIA_RC_SUCCESS File exists.");
		  return true;
        }
		case -16:
		{
		  s_Logger.info("UIA_RC_NO_DATA File .");
		  break;		  
        }
		case -10:
		{
          s_Logger.info("UIA_RC_NOT_FOUND File not found.");
   	      break;		  
        }
	    case 18:
		{
          s_Logger.info("UIA_RC_VERIFICATION_FAILED One of the referenced files does not exist.");
   	      break;		  
        }
        case -8:
		{
          s_Logger.fatal("UIA_RC_SYSTEM Specified file is a form and did not parse correctly.");
        	throw new JposException(JPOS_E_FAILURE, "UIA_RC_SYSTEM Specified file is a form and did not parse correctly.");
        }
		case -12:
		{
          s_Logger.fatal("UIA_RC_BAD_PARAM Version .");
   	      throw new JposException(JPOS_E_FAILURE, "UIA_RC_BAD_PARAM .");
        }
        default:
        {
          s_Logger.warn("Unknown status");  
		  break;
		} 
      }
    }
    catch(Exception x)
	{
      s_Logger.fatal("Could not validate file",x);
      throw new JposException( JPOS_E_FAILURE, "Could not validate file", x);
	}        
    return false;  
  } 
  
  /**
   * Reads a file back from the terminal and returns its contents.
   * @param sFilename property name of the file or a file name
  */  
  public String retrieveFile(String sFilename) throws JposException
  {
    s_Logger.debug(sFilename);           
    File fTemp;
    try 
    {                      
      // A property value is always joined to the form path, with no attempt to use it directly as
      // a path. A plain argument is used as given.
      if(__m_JposEntry.hasPropertyWithName(sFilename))  
      {
        s_Logger.debug("formName property exists");
        StringBuffer sb = new StringBuffer();
        sb.append(__m_sFormPath);   
        sb.append((String) __m_JposEntry.getPropertyValue(sFilename));        
        fTemp = new File(sb.toString());
      }
      else
      {
        if(sFilename == null)
        {
          s_Logger.fatal("Form name property contains invalid value");
          throw new JposException(JPOS_E_FAILURE, "Error collecting formName in startForm()");
        }
        s_Logger.debug("Form name property contains fully qualified file name");
        fTemp = new File(sFilename);
      }
    }
    catch (Exception x)
    {
      s_Logger.fatal("Form name does not specify an actual file");
      throw new JposException(JPOS_E_FAILURE, "Form name does not specify an actual file", x);
    }
    
    // Only the file name is sent, limited to 12 bytes.
    byte[] filebytes = fTemp.getName().getBytes();
    if (filebytes.length > 12 )
    {
      s_Logger.fatal("Can not display file. File name must be 8.3");
      throw new JposException( JPOS_E_FAILURE, "File name must be 8.3");
    }
          
    int iCount = 0;
    // Request frame: 5, one-byte length, 0x94, the name, then the CRC, so an 8-byte name gives 12
    // bytes. The same request is sent again for every part.
    byte [] querybyte = new byte[4 + filebytes.length];
    querybyte[iCount++] = 5;
    querybyte[iCount++] = (byte)(4 + filebytes.length);
    querybyte[iCount++] = (byte) 0x94;
    System.arraycopy(filebytes,0,querybyte, iCount, filebytes.length);
    iCount += filebytes.length;
    querybyte[querybyte.length-1] = IngenicoUtility.calcCRC( querybyte,querybyte.length - 1 ); 
    
    StringBuffer sb = new StringBuffer();
    byte[] bTest;
    int j = 0;
    boolean bContinue = true;
    byte[] response = null;    
    try
    {      
      // The loop runs while the last status was 0x80; a status-0 part is appended and ends it. For
      // example, replies with statuses 0x80, 0x80 and 0 give three appended parts.
      while(bContinue)
      {     
		response = __m_MessageHandler.sendMyMsg(querybyte, querybyte.length);
        j = (int)response[1]&0xFF;
        s_Logger.debug("len = "+j);
        int iHeaderSize = 5;
        int k = 3;          
        // Long replies carry the length at indexes 2 and 3, the status at index 5 and the payload
        // from index 6. Short replies have the status at index 3 and the payload from index 4.
        if(j == 0)
		{
          // a zero length byte means a two byte length follows
          j = (((int)response[3]&0xFF) << 8) | (((int)response[2]&0xFF));
          iHeaderSize = 7;
		  k = 5;          
		}
        s_Logger.debug("len = "+j);
        if (IngenicoUtility.calcCRC(response, j - 1) != response[j - 1])
        {
          s_Logger.fatal("Device response message CRC check failed");
          throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
        }
        
	    // Only statuses 0 and 0x80 (byte -128) are accepted.
	    if((response[k] != 0) & (response[k] != -128))
	    { 
		  s_Logger.fatal("Invalid response code from device"+response[k]);
          throw new JposException(JPOS_E_FAILURE, "Could not RETRIEVE FILE");
        }
        
        bTest = new byte[response.length-iHeaderSize];
		System.arraycopy(response, iHeaderSize - 1, bTest, 0, bTest.length);
        // Each part's payload, the bytes between header and CRC, is decoded with the platform
        // default charset and appended.
        sb.append(new String(bTest));
                	      
		if((response[k] != 0) & (response[k] != -128))
	    { 
		  throw new JposException(JPOS_E_FAILURE, "Error retrieving form file");          
		}
                 
        // 0x80 means more data follows
		bContinue = (response[k] == -128) ? true : false;
      } // while
      s_Logger.debug(sb.toString());
      return sb.toString();      
    }
    catch(Exception x)
	{
      s_Logger.fatal("Could not retrieve file",x);
      throw new JposException(JPOS_E_FAILURE, "Could not retrieve file",x);
	}	    
  }
  
  /**
   * Sets the terminal language through the application variables.
   */                 
  public void setLanguage(int iLanguage) throws JposException 
  {              
	if(!getOpen())
	{
  	  JposException je = new JposException(JPOS_E_CLOSED, "Device is not opened");
      throw je;
	}  
	
    String sLanguage = "LANGUAGE=en_us";
	// Languages 1 to 4 map to en_us, en_ca, fr_ca and es_us; any other value fails before anything
	// is sent.
	switch(iLanguage)
	{
	  case 1:
	  {
		break;
      }
	  case 2:
	  {
        sLanguage = "LANGUAGE=en_ca";
		break;
      }	  
	  case 3:
	  {
        sLanguage = "LANGUAGE=fr_ca";
		break;
      }
	  case 4:
	  {
        sLanguage = "LANGUAGE=es_us";
		break;
      }
	  default:
	  {
        throw new JposException (JPOS_E_ILLEGAL, "language not supported!");
	  }
    }
    // __m_nLanguage changes only after updateAppVars returns without an exception.
    updateAppVars(sLanguage);
	__m_nLanguage = iLanguage;
  }
  
  /**
   * Returns the language that has been set for display
   */
  public int getLanguage() throws JposException
  {
    // Returns the last language set through setLanguage, without checking whether the device is
    // open.
    return __m_nLanguage;
  }   
		
  public void updateCursor( int iRow, int iColumn ) throws JposException  
  {
	if(!getOpen())
	{
      JposException je = new JposException(JPOS_E_CLOSED, "Device is not opened");
      throw je;
	}    
	if(!getClaimed())
	{
      JposException je = new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
      throw je;
	}
	if(!getDeviceEnabled())
	{
        JposException je = new JposException(JPOS_E_DISABLED, "Device is not enabled");
        throw je;
	}  
	
	byte[] byteArray = new byte[2];
    byteArray[0] = (byte)iRow;
    byteArray[1] = (byte)iColumn;
                       
    try
	{
      // Sends command 54 with the row and column bytes. Any reply returns normally; only
      // exceptions from the handler raise an error.
      byte[] response = __m_MessageHandler.sendRcvMsg((byte) 54,byteArray,2);
      if(s_Logger.isDebugEnabled())
      {
        if(response!= null)
        {
		  s_Logger.debug(("x35 Bytes rec'd: "+response.length));
        }
        else
        {
		  s_Logger.debug("x35 Null byte rec'd");
        }
      }
    }    
    catch(Exception x)
	{
      s_Logger.fatal("Could not directIO -x35.",x);
      throw new JposException(JPOS_E_FAILURE, "Could not directIO -x35",x);
	}	
  }   
  
  public int getFormData() throws JposException
  {	 
	if(!getOpen())
	{
      JposException je = new JposException(JPOS_E_ILLEGAL, "Device is not opened");
      throw je;
	}
    // The bitmap from the last display reply or script button event. It is 0 after endForm and
    // stays 0 on UIA versions below 282, where displayFile never fills it.
    return m_nbitOR;
  }

}
