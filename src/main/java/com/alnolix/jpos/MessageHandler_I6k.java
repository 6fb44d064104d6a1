/*
 * Talks to a payment terminal for a JPOS service by sending command frames through the inherited
 * sendRcvMsg, sendMyMsg and sendLongMsg helpers and reading each reply at fixed offsets: byte 1 is
 * the frame size, byte 3 the status, and the payload starts at byte 4. openDevice reads the
 * terminal's software text and sets the shared fields __m_nAppVersion and __m_nTerminalModel.
 * configureDevice, checkSecurity and the version tests depend on those fields, so openDevice has
 * to run first. Settings come from the JposEntry, and each is sent only when its property is
 * present. Transport failures whose message is one of two known texts become JposException code
 * 108, and other failures become code 111.
 */
package com.alnolix.jpos;

import com.alnolix.eft.DownloadManager;
import com.alnolix.jpos.services.MessageHandlerClient;
import com.alnolix.util.IngenicoUtility;

import java.text.SimpleDateFormat;
import java.util.Date;

import jpos.JposException;
import jpos.config.JposEntry;

import org.apache.log4j.Logger;

/**
 * Frame senders, timeout helpers, the UIA_MSG_ frames and every field prefixed __m_ or m_ are
 * inherited from MessageHandler_Base or UIAConst. This class adds only the logger.
 */
public class MessageHandler_I6k extends MessageHandler_Base implements UIAConst {
    
    private static Logger s_Logger = Logger.getLogger(MessageHandler_I6k.class);

    /**
     * Hands the client and configuration entry to the base class, then also stores the client in
     * the inherited __m_oClient field.
     */
    public MessageHandler_I6k(MessageHandlerClient client, JposEntry entry) throws JposException {
        super(client,entry);
        __m_oClient = client;        
    }

    /**
     * Sends command 0x71 with a one-byte payload and expects that byte echoed back as the status
     * at index 3. It makes up to two attempts under a temporary timeout and throws code 111 if
     * neither attempt echoes it.
     */
    public void pingPort() throws JposException {
        //Send a test message x71
        final byte [] msg = { (byte)0x62 };
        byte [] ITOF = new byte[5];
        // The byte expected back at index 3. It is the same value as the payload in msg, so a
        // matching status means the device returned the test byte.
        byte jacksonOneResponse = (byte)0x62;
        int iTimetoWait = 5000;
        //Check if the timeout is configured or not - default is 5000
        if (__m_JposEntry.hasPropertyWithName("timeOut"))
        {
            // The property must hold an Integer. Any other type throws ClassCastException here,
            // before the try, so it is not converted to a JposException.
            iTimetoWait = ((Integer)__m_JposEntry.getPropertyValue("timeOut")).intValue();
        }
        // The timeout is raised before the try so that the finally block can always restore it,
        // whether the attempts succeed or throw.
        setTimeOut(iTimetoWait);
        try{
            s_Logger.debug("Send a message turnaround to i6xx0");
            //Try at most twice
            for(int maxCount=0; maxCount < 2 ;maxCount++)
            {
                // Each attempt replaces ITOF. The second attempt runs only when the first reply's
                // status is not the echo byte, for example 0xEF after a power-up.
                ITOF = sendRcvMsg((byte)0x71,msg,1);
                if (s_Logger.isDebugEnabled())
                {
                    if (ITOF == null)
                        s_Logger.debug("x71 Null byte rec'd");
                    else
                        s_Logger.debug("x71 Bytes rec'd: "+ITOF.length);
                }
                // Index 3 holds the reply status. The echo byte ends the loop early, and 0xEF is
                // only logged before the second attempt.
                if (ITOF[3] == jacksonOneResponse){
                    s_Logger.debug("Got a valid response. Device present");
                    break;
                }
                else if(ITOF[3]==(byte)0xEF) {
                    s_Logger.warn("Device power up occurred.");
                }
            }
        }
        catch(JposException je) {
                // Only the two exact transport messages, compared ignoring case, map to code 108.
                // Anything else becomes 111 with the original message appended.
                s_Logger.fatal("Caught JposException at Message turnaround test 0x71", je);
                //Return the information about the type of jpos exection returned by the layers below
                if (je.getMessage().equalsIgnoreCase("Could not receive message from device") ||
                    je.getMessage().equalsIgnoreCase("Could not write message to port") )
                {
                    throw new JposException(108,je.getMessage(),je);
                }
                else
                    throw new JposException(111,"Could not send a message turnaround test 0x71" + je.getMessage(),je);
             }
        finally {
                // Runs on every exit from the try, including the rethrows above, so the inherited
                // timeout never stays at the ping value.
                resetTimeOut();
            }
        // Reached after both attempts returned a status other than the echo byte, for instance
        // 0xEF twice. That case counts as no device.
        if (ITOF[3] != jacksonOneResponse) 
        {
            s_Logger.fatal("Invalid Message turnaround response status");
            throw new JposException(111,"Device Not Responding");
        }       
    }


    /**
     * Opens the device with the fixed frame 0x08 and parses the software text in the reply. From
     * that text it takes the application version and, through either command 0x0C or the screen
     * size, the terminal model. It then runs checkSecurity for versions from 300 up.
     */
    public void openDevice() throws JposException {
        byte[] ITOF = null;
        try { 
            //Send a message to open device 0x08
            ITOF = sendMyMsg(UIA_MSG_X08,UIA_MSG_X08.length);
            if (s_Logger.isDebugEnabled())
            {
                if (ITOF == null)
                    s_Logger.debug("x08 Null byte rec'd");
                else
                    s_Logger.debug("x08 Bytes rec'd: "+ITOF.length);
            }
        }
        catch (Exception je) {
            // The catch takes any Exception, including runtime ones, and maps it to 108 or 111
            // with the same message test as pingPort.
            s_Logger.fatal("Could not open x08 device" ,je);
            //Return the information about the type of jpos exection returned by the layers below
            if (je.getMessage().equalsIgnoreCase("Could not receive message from device") ||
                je.getMessage().equalsIgnoreCase("Could not write message to port") )
            {
                throw new JposException(108,je.getMessage(),je);
            }
            else
                throw new JposException(111,"Could not open x08 device" + je.getMessage(),je);
        }
        // A status of zero at index 3 means success. Any other value stops the open with code 111
        // before any fields are set.
        if (ITOF[3] != 0) {
            s_Logger.fatal("Invalid x08 response status");
            throw new JposException(111, "Device Not Opened");
        }
        else {
            // Skips the four header bytes and leaves off the last two bytes. A 40-byte reply gives
            // 34 characters of text.
            m_sSoftwareInfo = new String(ITOF,4,ITOF.length -6);
            //Extract the application version number
            int nPosition = m_sSoftwareInfo.indexOf("APP VERS=");
            StringBuffer sbNum = new StringBuffer();
            //Take the version digits following "APP VERS="
            sbNum.append(m_sSoftwareInfo.substring(nPosition+9,nPosition+10));
            sbNum.append(m_sSoftwareInfo.substring(nPosition+11,nPosition+13));
            // The version is kept as a plain decimal number, so every later test compares against
            // values such as 240, 250 or 300.
            __m_nAppVersion = new Integer(sbNum.toString());
            if (s_Logger.isDebugEnabled()) {
                s_Logger.debug(m_sSoftwareInfo);
            }
            // 0x00F0 is 240, so version 2.40 and later ask the device for its model name with
            // 0x0C. Older versions work out the model from the screen size below.
            if(__m_nAppVersion >= 0x00F0)
            { 
                try {
                    //Send a message to open device 0x0C
                    ITOF = sendMyMsg(UIA_MSG_X0C,UIA_MSG_X0C.length);
                    if (s_Logger.isDebugEnabled())
                    {
                        if (ITOF == null)
                            s_Logger.debug("x0C Null byte rec'd");
                        else
                            s_Logger.debug("x0C Bytes rec'd: "+ITOF.length);
                 
                    }
                }
                catch (Exception je) {
                  s_Logger.fatal("Could not open x0C device" ,je);
                  
                  //Return the information about the type of jpos exection returned by the layers below
                  if (je.getMessage().equalsIgnoreCase("Could not receive message from device") ||
                      je.getMessage().equalsIgnoreCase("Could not write message to port") )
                  {
                      throw new JposException(108,je.getMessage(),je);
                  }
                  else                  
                    throw new JposException(111,"Could not open x0C device" + je.getMessage(),je);
                }
                // The 0x0C reply is checked only by its status byte, the same as 0x08; no CRC is
                // compared.
                if (ITOF[3] != 0) {
                    s_Logger.fatal("Invalid x0C response status");
                    throw new JposException(111, "Device Not Opened");
                }
                else {                    
                    // Drops the four header bytes and only the last byte of the 0x0C reply. It is
                    // used for logging and for the MSR_ENCR search below.
                    final String strResponseName = new String(ITOF,4,ITOF.length-5);
                    s_Logger.debug(strResponseName);
                    // Takes four characters from byte 12, which is eight characters into
                    // strResponseName. The model checks that follow rely on this slice.
                    final String strTmName = new String(ITOF, 12, 4);
                    // The configured productDescription must contain the four-character model text
                    // somewhere.
                    String productDesc = (String) __m_JposEntry.getPropertyValue("productDescription");
                    try {
                        // A missing description gives a null, so lastIndexOf throws
                        // NullPointerException. The catch below reports that the same way as a
                        // mismatch.
                        if(productDesc.lastIndexOf(strTmName)==-1)
                            throw new JposException(111, "Produt name does not match terminalModel");
                    }
                    catch(Exception e) {
                        throw new JposException(111, "Produt name does not match terminalModel");
                    }
                    // Checked in order against the four-character slice, so the first matching
                    // number wins. A slice matching none of the listed numbers sets the model to
                    // 0.
                    if (strTmName.indexOf("6550") != -1) {
                        __m_nTerminalModel = (int)6550;
                    }
                    else if (strTmName.indexOf("6770") != -1) {
                        __m_nTerminalModel = (int)6770;
                    }
                    else if (strTmName.indexOf("6780") != -1) {
                        __m_nTerminalModel = (int)6780;
                    }
                    else if (strTmName.indexOf("6580") != -1) {
                        __m_nTerminalModel = (int)6580;
                    }
                    else if (strTmName.indexOf("6510") != -1) {
                        __m_nTerminalModel = (int)6510;
                    }
                    else if (strTmName.indexOf("3070") != -1) {
                        __m_nTerminalModel = (int)3070;
                    }
                    else
                        __m_nTerminalModel = (int)0;
                    // Searches the whole 0x0C text. Only this branch can switch
                    // __m_bOnGuardEnabled on, so devices below version 240 never set it here.
                    if(strResponseName.lastIndexOf("MSR_ENCR=1") != -1) {
                        __m_bOnGuardEnabled=true;
                    }
                }
            }
            else {
                // Assumes the software text holds "WIDTH=" followed by three digits, for example
                // "WIDTH=320" giving 320.
                int npos = m_sSoftwareInfo.indexOf("WIDTH=");
                StringBuffer sbWidth = new StringBuffer(m_sSoftwareInfo.substring(npos+6,npos+9));
                //Determine the model type
                int nwidth = new Integer(sbWidth.toString());

                npos = m_sSoftwareInfo.indexOf("HEIGHT=");

                // Takes three characters after "HEIGHT=". A two-digit height such as "HEIGHT=64\n"
                // brings in the newline, and the next line removes it before parsing.
                StringBuffer sbHeight = new StringBuffer(m_sSoftwareInfo.substring(npos+7,npos+10));
                if(sbHeight.charAt(sbHeight.length()- 1)=='\n')
                    sbHeight.deleteCharAt(sbHeight.length()-1);

                int nheight = new Integer(sbHeight.toString());

                // Maps screen size to a model: width 128 gives 6510 and width 240 gives 6550.
                // Width 320 is split by height: 240 gives 6770, 234 gives 6780 and 220 gives 6580.
                switch(nwidth) 
                {
                    case 128:
                        __m_nTerminalModel = 6510;
                        break;
                    case 240:
                        __m_nTerminalModel = 6550;
                        break;
                    case 320:
                        if(nheight == 240) {
                            __m_nTerminalModel = 6770;
                        }
                        else if(nheight == 234) {
                            __m_nTerminalModel = 6780;
                        }
                        else if(nheight == 220) {
                            __m_nTerminalModel = 6580;
                        }
                        break;
                    // Any other width, and width 320 with an unlisted height, leave
                    // __m_nTerminalModel at whatever value it already held.
                    default:
                        break;
                }
            }
            // Runs for both firmware branches. It comes after the model is known, so any failure
            // in checkSecurity still leaves the version and model set.
            if(__m_nAppVersion >= 300)
                checkSecurity();
        }
    }    
    /**
     * Sends the fixed frame 0x2F and reads two flags from the reply. Byte 4 sets MAC support, and
     * byte 5 sets code signing, but only when the frame is seven bytes long.
     */
    private void checkSecurity() throws JposException {
        byte[] ITOF=null;
        // Both flags are cleared first, so a CRC or status failure below leaves them false rather
        // than stale.
        __m_bCodeSignEnabled=false;
        __m_bMacEnabled=false;
        //Send message with x2F command
        ITOF = sendMyMsg(UIA_MSG_X2F,UIA_MSG_X2F.length);
        if (s_Logger.isDebugEnabled())
        {
            if (ITOF == null)
                s_Logger.debug("x2E Null byte rec'd.");
            else
                s_Logger.debug("x2E Bytes rec'd: "+ ITOF.length);
        }
        // Byte 1 is read as unsigned frame size. A value of 0x87 gives 135 rather than -121.
        final int size = (ITOF[1] & 0xFF);
        // The CRC covers every byte before the last one counted by the size. With size 7, bytes 0
        // to 5 are checked against byte 6.
        if (IngenicoUtility.calcCRC(ITOF, size - 1) != ITOF[size - 1])
        {
            s_Logger.fatal("x2E. CRC check failed");
            throw new JposException(111,"Invalid CRC");
        } 
        if (ITOF[3] != 0) 
        {
            s_Logger.fatal("x2E failed response code");
            throw new JposException(111,"Could not get code mac info");        
        }
        // Only the exact value 1 counts as enabled; any other byte leaves the flag false.
        __m_bMacEnabled = (ITOF[4] == 1) ? true : false;
        // A seven-byte frame carries the extra byte 5. Shorter frames leave code signing false.
        if (ITOF[1] == 7)//it set codesign/codedownload
            __m_bCodeSignEnabled =  (ITOF[5] == 1) ? true : false ;//code sign/download enabled
    }
    /**
     * Pushes the configured settings to the device in a fixed order: clock, logo, signature
     * format, signature logos, beeps, signature size, backlight, colours, PIN timeouts, then font.
     * It skips each setting whose property is absent or that the model or version rules exclude.
     * It needs openDevice to have set __m_nTerminalModel and __m_nAppVersion first.
     */
    public void configureDevice() throws JposException {
        try {
            byte[] ITOF=null;
            int nPos = 0;
            String strVal="";
            byte [] byteArray=new byte[6];

            //Set date and time
            Date now = new Date();
            // HH is the 24-hour field, so 14:30:00 is sent as 14:30:00. The text is always 19
            // bytes long.
            SimpleDateFormat dateFmt = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            byteArray = dateFmt.format(now).getBytes();
            // The clock reply from 0x84 is checked only by its status byte; unlike the 0x0B
            // settings below, no CRC is compared.
            ITOF = sendRcvMsg((byte)0x84,byteArray,byteArray.length);
            if(ITOF[3] != 0) {
                s_Logger.fatal("x0B sigStart failed response code");
                throw new JposException(111,"Could not set time");        
            }
            //Set user logo
            if (__m_JposEntry.hasPropertyWithName("ulog"))
            {
                // Each 0x0B setting uses the same shape: a selector byte and a value byte, with
                // only nPos (2) bytes sent from the 6-byte buffer.
                byteArray=new byte[6];
                nPos=0;
                byteArray[nPos++] = 0x01;
                // Each Byte cast requires the property to hold a Byte. Any other type throws
                // ClassCastException, which the outer catch turns into code 111.
                byteArray[nPos++] = ((Byte)__m_JposEntry.getPropertyValue("ulog")).byteValue();
                if (nPos > 0) 
                {
                    ITOF = sendRcvMsg((byte)0x0B,byteArray,nPos);
                    if (s_Logger.isDebugEnabled())
                    {
                        if (ITOF == null)
                            s_Logger.debug("x0B ulog. Null byte rec'd.");
                        else
                            s_Logger.debug("x0B ulog. Bytes rec'd: "+ ITOF.length);
                    }
                    // Every 0x0B reply is checked twice: first the CRC over the frame's declared
                    // length, then a zero status at index 3. Either failure stops the whole
                    // configuration.
                    final int size = (ITOF[1] & 0xFF);
                    if (IngenicoUtility.calcCRC(ITOF, size - 1) != ITOF[size - 1])
                    {
                        s_Logger.fatal("x0B beep. CRC check failed");
                        throw new JposException(111,"Invalid CRC");
                    } 
                    if (ITOF[3] != 0) 
                    {
                        s_Logger.fatal("x0B beep.x0B failed response code");
                        throw new JposException(111,"Could not configure device");        
                    }
                }
            }
            
            //Set the signature format
            if (__m_JposEntry.hasPropertyWithName("sigFormat"))
            {
                nPos=0;
                strVal="SIG_FORMAT=0";
                // Only the value 1 selects "SIG_FORMAT=1". Every other value, including 0 and
                // negatives, sends "SIG_FORMAT=0".
                switch(((Byte)((Byte)__m_JposEntry.getPropertyValue("sigFormat"))).byteValue())
                {
                    case 1:
                        strVal="SIG_FORMAT=1";
                        break;
                    default:break;
                }
                byteArray = strVal.getBytes();
                // The text is sent under command 0xA1 with its full byte length, 12 for either
                // string.
                ITOF = sendRcvMsg((byte)0xA1,byteArray,byteArray.length);
                if (s_Logger.isDebugEnabled())
                {
                    if (ITOF == null)
                        s_Logger.debug("x0B sigStart. Null byte rec'd");
                    else
                        s_Logger.debug("x0B sigStart. Bytes rec'd: "+ ITOF.length);
                }
                final int size = (ITOF[1] & 0xFF);
                if (IngenicoUtility.calcCRC(ITOF, size - 1) != ITOF[size - 1])
                {
                    s_Logger.fatal("xA1 set sig format. CRC check failed");
                    throw new JposException(111,"Invalid CRC");
                } 
                if (ITOF[3] != 0) 
                {
                    s_Logger.fatal("xA1 set sig format failed response code");
                    throw new JposException(111,"Could not configure device");        
                }
            }
            //signature logo at sign start?
            if (__m_JposEntry.hasPropertyWithName("sigStart") && __m_nTerminalModel !=  6510)
            {
                byteArray=new byte[6];
                nPos=0;
                byteArray[nPos++] = 0x02;
                byteArray[nPos++] =((Byte)__m_JposEntry.getPropertyValue("sigStart")).byteValue();
                if (nPos > 0) 
                {
                    ITOF = sendRcvMsg((byte)0x0B,byteArray,nPos);
                    if (s_Logger.isDebugEnabled())
                    {
                        if (ITOF == null)
                            s_Logger.debug("x0B sigStart. Null byte rec'd");
                        else
                            s_Logger.debug("x0B sigStart. Bytes rec'd: "+ ITOF.length);
                    }
                    final int size = (ITOF[1] & 0xFF);
                    if (IngenicoUtility.calcCRC(ITOF, size - 1) != ITOF[size - 1])
                    {
                        s_Logger.fatal("x0B sigStart. CRC check failed");
                        throw new JposException(111,"Invalid CRC");
                    } 
                    if (ITOF[3] != 0) 
                    {
                        s_Logger.fatal("x0B sigStart failed response code");
                        throw new JposException(111,"Could not configure device");        
                    }
                }
            }
            //signature logo at total?
            if (__m_JposEntry.hasPropertyWithName("sigTotal") && __m_nTerminalModel !=  6510)
            {
                byteArray=new byte[6];
                nPos=0;
                byteArray[nPos++] = 0x03;
                byteArray[nPos++] =((Byte)__m_JposEntry.getPropertyValue("sigTotal")).byteValue();
                if (nPos > 0) 
                {
                    ITOF = sendRcvMsg((byte)0x0B,byteArray,nPos);
                    if (s_Logger.isDebugEnabled())
                    {
                        if (ITOF == null)
                            s_Logger.debug("x0B sigTotal. Null byte rec'd");
                        else
                            s_Logger.debug("x0B sigTotal. Bytes rec'd: "+ ITOF.length);
                    }
                    final int size = (ITOF[1] & 0xFF);
                    if (IngenicoUtility.calcCRC(ITOF, size - 1) != ITOF[size - 1])
                    {
                        s_Logger.fatal("x0B sigTotal. CRC check failed");
                        throw new JposException(111,"Invalid CRC");
                    } 
                    if (ITOF[3] != 0) 
                    {
                        s_Logger.fatal("x0B sigTotal. failed response code");
                        throw new JposException(111,"Could not configure device");        
                    }
                }
            }
            //Beep?            
            if (__m_JposEntry.hasPropertyWithName("beep") && __m_nTerminalModel !=  6770 && __m_nAppVersion > 220)
            {
                byteArray=new byte[6];
                nPos=0;
                byteArray[nPos++] = 0x08;
                byteArray[nPos++] =((Byte)__m_JposEntry.getPropertyValue("beep")).byteValue();
                if (nPos > 0) 
                {
                    ITOF = sendRcvMsg((byte)0x0B,byteArray,nPos);
                    if (s_Logger.isDebugEnabled())
                    {
                        if (ITOF == null)
                            s_Logger.debug("x0B beep. Null byte rec'd");
                        else
                            s_Logger.debug("x0B beep. Bytes rec'd: "+ ITOF.length);
                    }
                    final int size = (ITOF[1] & 0xFF);
                    if (IngenicoUtility.calcCRC(ITOF, size - 1) != ITOF[size - 1])
                    {
                        s_Logger.fatal("x0B beep. CRC check failed");
                        throw new JposException(111,"Invalid CRC");
                    } 
                    if (ITOF[3] != 0) 
                    {
                        s_Logger.fatal("x0B beep.x0B failed response code");
                        throw new JposException(111,"Could not configure device");        
                    }
                }
            }
            // 0x00FA is 250. The Boolean property becomes value byte 1 for true and 0 for false.
            if (__m_JposEntry.hasPropertyWithName("msrBeep") &&  __m_nAppVersion >=  0x00FA)
            {
                byteArray=new byte[6];
                nPos=0;
                byteArray[nPos++] = 0x0A;
                byteArray[nPos++] =((Boolean)__m_JposEntry.getPropertyValue("msrBeep")).booleanValue()? (byte)0x01: (byte)0x00;
                if(nPos>0) 
                {
                    ITOF = sendRcvMsg((byte)0x0B,byteArray,nPos);
                    if(s_Logger.isDebugEnabled()) 
                    {
                        if(ITOF==null)
                                s_Logger.debug("x0B beep. Null byte rec'd");
                        else
                                s_Logger.debug("x0B beep. Bytes rec'd: "+ITOF.length);
                    }
                    int nsize = (ITOF[1]&0xFF);
                    if(IngenicoUtility.calcCRC(ITOF, nsize-1) != ITOF[nsize-1]) 
                    {
                        s_Logger.fatal("x0B beep. CRC check failed");
                        throw new JposException(111,"Invalid CRC");
                    }
                    if(ITOF[3] != 0) 
                    {
                        s_Logger.fatal("x0B beep.x0B failed response code");
                        throw new JposException(111,"Could not configure device");        			
                    }
                }
            }
            // 0x0012C is 300. The property gives the size in units of 1024 bytes.
            if (__m_JposEntry.hasPropertyWithName("maxSigSize") && __m_nAppVersion >= 0x0012C)
            {
                final int nMaxSigSize = ((Integer) __m_JposEntry.getPropertyValue("maxSigSize")).intValue();
                byteArray=new byte[6];
                nPos=0;
                byteArray[nPos++] = (byte)0xFE;
                // The size in bytes is sent low byte first. A value of 8 gives 8192, or 0x2000,
                // sent as 0x00 then 0x20. From 64 upward the product no longer fits in these two
                // bytes: 64 gives 65536, sent as 0x00 0x00.
                byteArray[nPos++] = (byte) (nMaxSigSize * 1024 & 0xff);
                byteArray[nPos++]=  (byte) (nMaxSigSize* 1024 >>8);
                if (nPos > 0) 
                {
                    ITOF = sendRcvMsg((byte)0x0B,byteArray,nPos);
                    if (s_Logger.isDebugEnabled())
                    {
                        if (ITOF == null)
                            s_Logger.debug("x0B beep. Null byte rec'd");
                        else
                            s_Logger.debug("x0B beep. Bytes rec'd: "+ ITOF.length);
                    }
                    final int nsize = (ITOF[1] & 0xFF);
                    if (IngenicoUtility.calcCRC(ITOF, nsize - 1) != ITOF[nsize - 1])
                    {
                        s_Logger.fatal("x0B beep. CRC check failed");
                        throw new JposException(111,"Invalid CRC");
                    } 
                    if (ITOF[3] != 0) 
                    {
                        s_Logger.fatal("x0B beep.x0B failed response code");
                        throw new JposException(111,"Could not configure device");
                    }
                }
            }
            //Backlight
            if (__m_JposEntry.hasPropertyWithName("backLight"))
            {
                byteArray=new byte[6];
                nPos=0;
                byteArray[nPos++] = (byte)0xF9;
                byteArray[nPos++] =((Byte)__m_JposEntry.getPropertyValue("backLight")).byteValue();
                if (nPos > 0) 
                {
                    ITOF = sendRcvMsg((byte)0x0B,byteArray,nPos);
                    if (s_Logger.isDebugEnabled())
                    {
                        if (ITOF == null)
                            s_Logger.debug("x0B backlight. Null byte rec'd.");
                        else
                            s_Logger.debug("x0B backlight. Bytes rec'd: "+ ITOF.length);
                    }
                    final int size = (ITOF[1] & 0xFF);
                    if (IngenicoUtility.calcCRC(ITOF, size - 1) != ITOF[size - 1])
                    {
                        s_Logger.fatal("x0B backlight. CRC check failed");
                        throw new JposException(111,"Invalid CRC");
                    }
                    if (ITOF[3] != 0) 
                    {
                        s_Logger.fatal("x0B backlight. failed response code");
                        throw new JposException(111,"Could not configure device");
                    }
                }
            }
            //foreground
            if (__m_JposEntry.hasPropertyWithName("foreground") &&  
                (__m_nTerminalModel == 6770 || 
                 __m_nTerminalModel == 6780 || 
                 __m_nTerminalModel == 6580))
            {
                byteArray=new byte[6];
                nPos=0;
                byteArray[nPos++] = 0x04;
                // The Integer is narrowed to a byte by dropping its high bits, so 300 would be
                // sent as 44.
                int nForeground = ((Integer)__m_JposEntry.getPropertyValue("foreground")).intValue();
                byteArray[nPos++] = (byte)nForeground;
                if (nPos > 0) 
                {
                    ITOF = sendRcvMsg((byte)0x0B,byteArray,nPos);
                    if (s_Logger.isDebugEnabled())
                    {
                        if (ITOF == null)
                            s_Logger.debug("x0B foreground. Null byte rec'd.");
                        else
                            s_Logger.debug("x0B foreground. Bytes rec'd: "+ ITOF.length);
                    }
                    final int size = (ITOF[1] & 0xFF);
                    if (IngenicoUtility.calcCRC(ITOF, size - 1) != ITOF[size - 1])
                    {
                        s_Logger.fatal("x0B foreground. CRC check failed");
                        throw new JposException(111,"Invalid CRC");
                    } 
                    if (ITOF[3] != 0) 
                    {
                        s_Logger.fatal("x0B foreground. failed response code");
                        throw new JposException(111,"Could not configure device");
                    }
                }
            }
            //background
            if (__m_JposEntry.hasPropertyWithName("background") && 
                (__m_nTerminalModel == 6770 || 
                 __m_nTerminalModel == 6780 || 
                 __m_nTerminalModel == 6580))
            {
                byteArray=new byte[6];
                nPos=0;
                byteArray[nPos++] = 0x05;
                int nBackground = ((Integer)__m_JposEntry.getPropertyValue("background")).intValue();
                byteArray[nPos++] = (byte)nBackground;
                if (nPos > 0) 
                {
                    ITOF = sendRcvMsg((byte)0x0B,byteArray,nPos);
                    if (s_Logger.isDebugEnabled())
                    {
                        if (ITOF == null)
                            s_Logger.debug("x0B background. Null byte rec'd.");
                        else
                            s_Logger.debug("x0B background. Bytes rec'd: "+ ITOF.length);
                    }
                    final int size = (ITOF[1] & 0xFF);
                    if (IngenicoUtility.calcCRC(ITOF, size - 1) != ITOF[size - 1])
                    {
                        s_Logger.fatal("x0B background. CRC check failed");
                        throw new JposException(111,"Invalid CRC");
                    } 
                    if (ITOF[3] != 0) 
                    {
                        s_Logger.fatal("x0B background. failed response code");
                        throw new JposException(111,"Could not configure device");
                    }
                }
            }
            //PIN timeout
            if (__m_JposEntry.hasPropertyWithName("pinTimeout1"))
            {
                byteArray = new byte[6];
                nPos=0;
                byteArray[nPos++] = (byte)0xFA;
                byteArray[nPos++] =((Byte)__m_JposEntry.getPropertyValue("pinTimeout1")).byteValue();
                if (nPos > 0) 
                {
                    ITOF = sendRcvMsg((byte)0x0B,byteArray,nPos);
                    if (s_Logger.isDebugEnabled())
                    {
                        if (ITOF == null)
                            s_Logger.debug("x0B pinTimeout1. Null byte rec'd.");
                        else
                            s_Logger.debug("x0B pinTimeout1. Bytes rec'd: "+ ITOF.length);
                    }
                    final int size = (ITOF[1] & 0xFF);
                    if (IngenicoUtility.calcCRC(ITOF, size - 1) != ITOF[size - 1])
                    {
                        s_Logger.fatal("x0B pinTimeout1. CRC check failed");
                        throw new JposException(111,"Invalid CRC");
                    } 
                    if (ITOF[3] != 0) 
                    {
                        s_Logger.fatal("x0B pinTimeout1. failed response code");
                        throw new JposException(111,"Could not configure device");
                    }
                }
            }
            //PIN timeout2
            if (__m_JposEntry.hasPropertyWithName("pinTimeout2"))
            {
                byteArray=new byte[6];
                nPos=0;
                byteArray[nPos++] = (byte)0xF8;
                byteArray[nPos++] =((Byte)__m_JposEntry.getPropertyValue("pinTimeout2")).byteValue();
                if (nPos > 0) 
                {
                    ITOF = sendRcvMsg((byte)0x0B,byteArray,nPos);
                    if (s_Logger.isDebugEnabled())
                    {
                        if (ITOF == null)
                            s_Logger.debug("x0B pinTimeout2. Null byte rec'd.");
                        else
                            s_Logger.debug("x0B pinTimeout2. Bytes rec'd: "+ ITOF.length);
                    }
                    final int size = (ITOF[1] & 0xFF);
                    if (IngenicoUtility.calcCRC(ITOF, size - 1) != ITOF[size - 1])
                    {
                        s_Logger.fatal("x0B pinTimeout2. CRC check failed");
                        throw new JposException(111,"Invalid CRC");
                    } 
                    if (ITOF[3] != 0) 
                    {
                        s_Logger.fatal("x0B pinTimeout2. failed response code");
                        throw new JposException(111,"Could not configure device");
                    }
                }
            }
            //font
            if (__m_JposEntry.hasPropertyWithName("font") && __m_JposEntry.hasPropertyWithName("attribute"))
            {
                byteArray=new byte[6];
                nPos=0;
                // Attribute goes in the high four bits and font in the low four: attribute 2 and
                // font 3 give 0x23.
                final byte bValue =(byte)((((Byte)__m_JposEntry.getPropertyValue("attribute")).byteValue()<< 4) |
                  ((Byte)__m_JposEntry.getPropertyValue("font")).byteValue());
                byteArray[nPos++] =(byte)0x06;
                byteArray[nPos++] = bValue;
                if (nPos > 0) 
                {
                    ITOF = sendRcvMsg((byte)0x0B,byteArray,nPos);
                    if (s_Logger.isDebugEnabled())
                    {
                        if (ITOF == null)
                            s_Logger.debug("x0B font. Null byte rec'd.");
                        else
                            s_Logger.debug("x0B font. Bytes rec'd: "+ ITOF.length);
                    }
                    final int size = (ITOF[1] & 0xFF);
                    if (IngenicoUtility.calcCRC(ITOF, size - 1) != ITOF[size - 1])
                    {
                        s_Logger.fatal("x0B font. CRC check failed");
                        throw new JposException(111,"Invalid CRC");
                    } 
                    if (ITOF[3] != 0) 
                    {
                            s_Logger.fatal("x0B font. failed response code");
                        throw new JposException(111,"Could not configure device");
                    }
                }
            }
        }
        catch (Exception e) {
                // Also catches the JposExceptions thrown inside the try. "Invalid CRC" comes back
                // out as code 111 with the message "Could not configure device 0x0BInvalid CRC",
                // since no space is added.
                s_Logger.fatal("Caught Exception at x0B configure device", e);
                //Return the information about the type of jpos exection returned by the layers below
                 if (e.getMessage().equalsIgnoreCase("Could not receive message from device") ||
                     e.getMessage().equalsIgnoreCase("Could not write message to port") )
                {
                    throw new JposException(108,e.getMessage(),e);
                }
                else 
                    throw new JposException(111,"Could not configure device 0x0B" + e.getMessage(),e);                
        }
    }
    /**
     * Sends command 0x33 with the single font byte, allowing a second try when the first reply's
     * status is not zero.
     */
    public void setDefaultFont(byte HPS_font) throws JposException 
    {
        //Send the default font, command 0x33
        final byte [] pass = new byte[1];
        byte [] ITOF = null;
        pass[0] = HPS_font;
        byte bFontFormat = 0x33;
        try {
            // Up to two tries. A zero status ends the loop and a CRC failure throws at once. A
            // non-zero status on both tries fails.
            int i;
            for(i=0;i<2;i++)
            {
                ITOF = sendRcvMsg(bFontFormat,pass,1);
                if (s_Logger.isDebugEnabled())
                {
                    if (ITOF == null)
                        s_Logger.debug("default font. Null byte rec'd.");
                    else
                        s_Logger.debug("default font. Bytes rec'd: "+ ITOF.length);
                }
                // The CRC is checked on every try before the status, so a bad frame ends the
                // method at once instead of being retried.
                final int size = (ITOF[1] & 0xFF);
                if (IngenicoUtility.calcCRC(ITOF, size - 1) != ITOF[size - 1])
                {
                    s_Logger.fatal("default font CRC check failed");
                    throw new JposException(111,"Invalid CRC");
                }
                else if(ITOF[3] == 0)//Success
                {
                    break;
                }
            }
            // i reaches 2 only when neither try broke out with a zero status.
            if (i == 2)
                throw new JposException(111,"Invalid default font response status");
        }
        catch(JposException je) {
                // Catches its own "Invalid CRC" and response-status throws as well. The latter
                // leaves as code 111 "Could not set font Invalid default font response status".
                // Exceptions that are not JposException pass through unwrapped.
                s_Logger.fatal("Caught JposException Could  not set default font", je);
                //Return the information about the type of jpos exection returned by the layers below
                if (je.getMessage().equalsIgnoreCase("Could not receive message from device") ||
                    je.getMessage().equalsIgnoreCase("Could not write message to port") )
                {
                    throw new JposException(108,je.getMessage(),je);
                }
                 else 
                    throw new JposException(111,"Could not set font " + je.getMessage(),je);
             }
    }
    /**
     * Does nothing on the device and sends no frame; it only logs.
     */
    public void compressFlashMemory() throws JposException {
        //Not supported for i6xx0 devices
        s_Logger.debug("Compression of flash memory not supported in i6xx0");
    }
    /**
     * Sends the same 0x71 test as pingPort once, without changing the timeout. It returns 0 when
     * the byte is echoed and 1 on the power-up status 0xEF, and throws code 111 otherwise.
     */
    public int online() throws JposException {
        //Send a test message x71
        final byte [] msg = { (byte)0x62 };
        byte [] ITOF = null;
        final byte jacksonOneResponse = (byte)0x62;
        try
        {
            ITOF = sendRcvMsg((byte)0x71,msg,1);
            if (s_Logger.isDebugEnabled())
            {
                if (ITOF == null)
                    s_Logger.debug("online. Null byte rec'd.");
                else
                    s_Logger.debug("online. Bytes rec'd: "+ ITOF.length);
            }
            // Unlike pingPort, a power-up status is treated as a valid answer here and returned to
            // the caller instead of retried.
            if(ITOF[3] == jacksonOneResponse)
            {
                s_Logger.debug("Message turnaround a success");
                return 0;
            }
            else if(ITOF[3]==(byte)0xEF)
            {
                s_Logger.warn("Power up occurred.");
                return 1;
            }
            else {
                s_Logger.fatal("Could not get online status from device");
                // This throw is caught by the JposException handler below and rewrapped. The
                // caller therefore sees "Could not get online status. Fx 0x71" with this exception
                // as the cause.
                throw new JposException(111, "Could not get a valid reponse.");
            }
        }
        catch(JposException je) {
            // Every failure, transport ones included, becomes code 111 here; online never produces
            // code 108.
            s_Logger.fatal("Caught JposException at online", je);
            throw new JposException(111,"Could not get online status. Fx 0x71", je);
        }
        catch(Exception e) {
            s_Logger.fatal("Caught Excpetion at online", e);
            throw new JposException(111,"Could not get online status. Fx 0x71", e);
        }    
    }

    /**
     * Sends a prebuilt 4-byte frame for command 5 and turns the reply into text. Status 0xF0 means
     * there is nothing to report, and status 0 carries an error code and an optional message.
     */
    public String getLastError() throws JposException {
        final StringBuffer strBuffer = new StringBuffer();
        //send x05 and check the return value
        final byte[] abyte0 = new byte[4];
        abyte0[0] = (byte)5;
        abyte0[1] = (byte)4;
        abyte0[2] = (byte)129;
        abyte0[3] = (byte)128;
        // The raw frame goes through sendMyMsg unchanged, so the four bytes above must already
        // form a complete frame. Exceptions from the send are not wrapped here.
        final byte [] ITOF = sendMyMsg(abyte0, 4);
        if (s_Logger.isDebugEnabled())
        {
            if (ITOF == null)
                s_Logger.debug("getLastError. Null byte rec'd.");
            else
                s_Logger.debug("getLastError. Bytes rec'd: "+ ITOF.length);
        }
        if (ITOF[3] == (byte)0xF0) {
            s_Logger.debug("No errors to report");
            strBuffer.append("No error to report");
        }
        else if (ITOF[3] == 0) {
            s_Logger.debug("Error reported by device");
            strBuffer.append("Error occurred: \nError code: ");
            // The error code is little-endian in bytes 4 and 5. Byte 4 of 0x34 and byte 5 of 0x12
            // give 0x1234, which is 4660.
            final int i = (ITOF[5] & 0xFF) << 8 | (ITOF[4] & 0xFF);
            strBuffer.append(i);
            // Text is appended only for replies longer than 8 bytes. It runs from byte 6 and stops
            // one byte before the end of the reply.
            if(ITOF.length > 8)
                strBuffer.append(new String(ITOF, 6, ITOF.length - 7));
        }
        // Any status other than 0xF0 or 0 gives an empty string rather than an exception.
        return strBuffer.toString();
    }

    /**
     * Checks that the entry names all four download properties, then runs DownloadManager. It
     * returns true after a download, followed by a fixed wait, and false when the manager reports
     * none was needed.
     */
    public boolean download() throws JposException {
        boolean boolean1;
        try {
            //Before attempting download make sure the entry types contain the right properties
            if (!(__m_JposEntry.hasPropertyWithName ("eftlfile") && __m_JposEntry.hasPropertyWithName("eftpfile")) ||
                !(__m_JposEntry.hasPropertyWithName("eftlver")  && __m_JposEntry.hasPropertyWithName("eftpver")))
                throw new JposException(111,"Download cannot proceed - Update XML file");
        } catch (Exception exception) {
            s_Logger.fatal("Could not read configuration file", exception);
            throw new JposException(111, "Download cannot proceed", exception);
        }
        try {
            s_Logger.debug("Intializing the DownloadManager");
            DownloadManager downloadmanager = new DownloadManager(__m_JposEntry);
            // startEftDownload decides whether a download is needed. Its false result is passed
            // back as a normal false return, not an error.
            if (downloadmanager.startEftDownload()) {
                s_Logger.debug("Download complete");
                boolean1 = true;
                // Blocks the calling thread for 100 seconds before returning true. An interrupt
                // during the wait is caught below and reported as "Download failed".
                Thread.sleep(100000L);
            } else {
                s_Logger.warn("Download not necessary!");
                boolean1 = false;
            }
        } catch (Exception exception) {
            // Catches any failure from building the manager, running the download or sleeping, and
            // turns it into code 111.
            s_Logger.fatal("Could not validate version", exception);
            throw new JposException(111, "Download failed", exception);
        }
        return boolean1;
    }
    /**
     * Forwards a pass-through command and returns the device's raw reply. Some commands send a
     * fixed frame and ignore iData, others send iData, and any unlisted command is sent with iData
     * as given. No CRC or status check is made on the reply, so callers must check it themselves.
     */
    public byte[] directIOCall(byte iCmd,byte[] iData) throws JposException {
        byte[] Message = null;
        //Pass on the meaning full commands to send in the message function
        switch ( iCmd)   {
            case 0x67:
                // A null iData for 0x67 sends the fixed UIA_MSG_X67 frame instead of a payload.
                if(iData != null ) {
                    try {
                        // Payloads of up to 239 bytes go through sendRcvMsg. From 240 bytes the
                        // inherited sendLongMsg is used.
                        if (iData.length < 240) {
                            Message = sendRcvMsg((byte)0x67,iData,iData.length);
                        }
                        else {
                            Message = sendLongMsg((byte)0x67,iData,iData.length);
                        }
                        if (s_Logger.isDebugEnabled())
                        {
                              if (Message == null)
                                s_Logger.debug("x67 Null byte rec'd");
                            else
                                s_Logger.debug("x67 Bytes rec'd: "+ Message.length);
                        }
                    }
                    catch ( Exception je ){
                        s_Logger.fatal("Could not directIO -x67.", je);
                        throw new JposException(111,"Could not directIO -x67", je);
                    }
                }
                else {
                    try {
                        Message = sendMyMsg(UIA_MSG_X67,UIA_MSG_X67.length);
                        if (s_Logger.isDebugEnabled())
                        {
                          if (Message == null)
                            s_Logger.debug("x67 Null byte rec'd");
                            else
                            s_Logger.debug("x67 Bytes rec'd: "+ Message.length);
                        }
                    }
                    catch ( Exception je ){
                        s_Logger.fatal("Could not directIO -x67.", je);
                        throw new JposException(111,"Could not directIO -x67", je);
                    }
                }
                break;
            case 0x09:
                try {
                    // Cases 0x09, 0x08, 0x0A, 0x0C, 0x0D, 0x31 and 0x71 each send a fixed
                    // IngenicoConst frame, and iData is not used.
                    Message = sendMyMsg(IngenicoConst.ING_CMD_X09,IngenicoConst.ING_CMD_X09.length);
                    if (s_Logger.isDebugEnabled())
                    {
                          if (Message == null)
                            s_Logger.debug("x08 Null byte rec'd");
                        else
                            s_Logger.debug("x08 Bytes rec'd: "+ Message.length);
                    }
                }
                catch ( Exception je ){
                    s_Logger.fatal("Could not directIO -x09.", je);
                    throw new JposException(111,"Could not directIO -x09", je);
                }
                break;
            case 0x08:
                try {                
                    Message = sendMyMsg(IngenicoConst.ING_CMD_X08,IngenicoConst.ING_CMD_X08.length);
                    if (s_Logger.isDebugEnabled())
                    {
                        if (Message == null)
                         s_Logger.debug("x08 Null byte rec'd");
                        else
                         s_Logger.debug("x08 Bytes rec'd: "+ Message.length);
                    }
                }
                catch ( Exception je ){
                    s_Logger.fatal("Could not directIO -x08.", je);
                    throw new JposException(111,"Could not directIO -x08", je);
                }
                break;
            case 0x0A:
                try {                
                    Message = sendMyMsg(IngenicoConst.ING_CMD_X0A,IngenicoConst.ING_CMD_X0A.length);
                    if (s_Logger.isDebugEnabled())
                    {
                        if (Message == null)
                            s_Logger.debug("x0A Null byte rec'd");
                        else
                            s_Logger.debug("x0A Bytes rec'd: "+ Message.length);
                    }
                }
                catch ( Exception je ){
                    s_Logger.fatal("Could not directIO -x0A.", je);
                    throw new JposException(111,"Could not directIO -x0A", je);
                }
                break;
            case 0x0B:
                // iData must not be null here. The copy runs before the try, so a null array
                // escapes as a NullPointerException instead of a JposException. The same holds for
                // 0x35 and 0xA1.
                Message = new byte[iData.length];
                for(int i =0 ; i < Message.length ; i++)
                    Message[i] = iData[i];
                try {
                    
                    Message = sendRcvMsg((byte)0x0B,Message,Message.length);
                    if (s_Logger.isDebugEnabled())
                    {
                        if (Message == null)
                            s_Logger.debug("x0B Null byte rec'd");
                        else
                            s_Logger.debug("x0B Bytes rec'd: "+ Message.length);
                    }
                }
                catch ( Exception je ){
                    s_Logger.fatal("Could not directIO -x0B.", je);
                    throw new JposException(111,"Could not directIO -x0B", je);
                }
                break;
            case 0x0C:
                try {                
                    Message = sendMyMsg(IngenicoConst.ING_CMD_X0C,IngenicoConst.ING_CMD_X0C.length);
                    if (s_Logger.isDebugEnabled())
                    {
                        if (Message == null)
                         s_Logger.debug("x08 Null byte rec'd");
                        else
                         s_Logger.debug("x08 Bytes rec'd: "+ Message.length);
                    }
                }
                catch ( Exception e ){
                    s_Logger.fatal("Could not directIO -x0C.", e);
                    throw new JposException(111,"Could not directIO -x0C", e);
                }
                break;
            case 0x0D:
                try {                
                    Message = sendMyMsg(IngenicoConst.ING_CMD_X0D,IngenicoConst.ING_CMD_X0D.length);
                    if (s_Logger.isDebugEnabled())
                    {
                        if (Message == null)
                         s_Logger.debug("x0D Null byte rec'd");
                        else
                         s_Logger.debug("x0D Bytes rec'd: "+ Message.length);
                    }
                }
                catch ( Exception e ){
                    s_Logger.fatal("Could not directIO -x0D.", e);
                    throw new JposException(111,"Could not directIO -x0D", e);
                }
                break;
            case 0x35:
                Message = new byte[iData.length];
                for(int i =0 ; i < Message.length ; i++)
                    Message[i] = iData[i];
                try {
                    // Passes a length of 2 whatever the size of iData, so only the first two
                    // payload bytes are meant to be sent.
                    Message = sendRcvMsg((byte)0x35,Message,2);
                    if (s_Logger.isDebugEnabled())
                    {
                        if (Message == null)
                            s_Logger.debug("x35 Null byte rec'd");
                        else
                            s_Logger.debug("x35 Bytes rec'd: "+ Message.length);
                    }
                }
                catch ( Exception je ){
                    s_Logger.fatal("Could not directIO -x35.", je);
                    throw new JposException(111,"Could not directIO -x35", je);
                }
                break;
            case 0x31:
                try {                
                    Message = sendMyMsg(IngenicoConst.ING_CMD_X31,IngenicoConst.ING_CMD_X31.length);
                    if (s_Logger.isDebugEnabled())
                    {
                        if (Message == null)
                         s_Logger.debug("x31 Null byte rec'd");
                        else
                         s_Logger.debug("x31 Bytes rec'd: "+ Message.length);
                    }
                }
                catch ( Exception e ){
                    s_Logger.fatal("Could not directIO -x31.", e);
                    throw new JposException(111,"Could not directIO -x31", e);
                }
                break;
           // The cast is needed because iCmd is a byte: 0xA1 as an int is 161, which no byte can
           // equal, while (byte)0xA1 is -95.
           case (byte)0xA1:
               Message = new byte[iData.length];
               for(int i =0 ; i < Message.length ; i++)
                   Message[i] = iData[i];
               try {                    
                   Message = sendRcvMsg((byte)0xA1,Message,Message.length);
                   if (s_Logger.isDebugEnabled())
                   {
                       if (Message == null)
                        s_Logger.debug("xA1 Null byte rec'd");
                       else
                        s_Logger.debug("xA1 Bytes rec'd: "+ Message.length);
                   }
               }
               catch ( Exception e ){
                   s_Logger.fatal("Could not directIO -xA1.", e);
                   throw new JposException(111,"Could not directIO -xA1", e);
               }
               break;
           case 0x71:
                try {                
                    Message = sendMyMsg(IngenicoConst.ING_CMD_X71,IngenicoConst.ING_CMD_X71.length);
                    if (s_Logger.isDebugEnabled())
                    {
                        if (Message == null)
                         s_Logger.debug("x71 Null byte rec'd");
                        else
                         s_Logger.debug("x71 Bytes rec'd: "+ Message.length);
                    }
                }
                catch ( Exception je ){
                    s_Logger.fatal("Could not directIO -x71.", je);
                    throw new JposException(111,"Could not directIO -x71", je);
                }
                break;
            default: 
                // iCmd & 0xff logs the command as unsigned, so 0xA5 prints as 165, not -91.
                s_Logger.info("default: DirectIO command+ "+(iCmd & 0xff));
                try {
                    // A null iData reaches iData.length inside the try, so the
                    // NullPointerException is caught and reported as code 111.
                    Message = sendRcvMsg(iCmd,iData,iData.length);
                    if (s_Logger.isDebugEnabled())
                    {
                        if (Message == null)
                            s_Logger.debug("Null byte rec'd");
                        else
                            s_Logger.debug("Bytes rec'd: "+ Message.length);
                    }
                }
                catch ( Exception je ){
                     s_Logger.fatal("Could not directIO default.", je);
                    throw new JposException(111,"Could not directIO default", je);
                }
        }
    // Returns whatever the send helper gave back, including the header and CRC bytes, with no
    // checks on status or CRC.
    return  Message;
    }
}
