/*
 * Drives a terminal over a JavaPOS service by sending byte commands through the inherited
 * sendMyMsg and sendRcvMsg, and checking replies by comparing a CRC of all bytes before the last
 * with the last byte. openDevice must run first. It requests the software info text, parses it
 * into __m_oSoftwareInfoMap via buildSoftwareInfoMap, checks the reported DEVICE against the
 * configured terminal model, and derives the app version, the build number and, for connection
 * type 1, a product ID. getMockUpModel and getMaxPacketLength read that shared map later and fall
 * back to defaults while it is null. configureDevice pushes host time and beep settings, and the
 * sendMyMsg override answers some failed or bad replies with a ping reply.
 */
package com.alnolix.jpos;

import com.alnolix.jpos.services.MessageHandlerClient;
import com.alnolix.util.IngenicoUtility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.TreeMap;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;

import org.apache.log4j.Logger;

/**
 * Extends the base handler with this terminal family's open, configure and direct-IO steps; the
 * synchronized methods never overlap on one instance.
 */
public class MessageHandler_Telium extends MessageHandler_Base implements UIAConst
{

    private static Logger s_Logger = Logger.getLogger(MessageHandler_Telium.class);


    /**
     * Passes the client and the JavaPOS configuration entry to the base class, then also keeps the
     * client in __m_oClient.
     */
    public MessageHandler_Telium(MessageHandlerClient oClient, JposEntry a_jposEntry)  throws JposException
    {
        super(oClient, a_jposEntry);

        __m_oClient = oClient;

    }

    public synchronized void pingPort() throws JposException {
        // Pinging is opt-in: when the base class flag is off, the method returns without touching
        // the port.
        if (!super.__m_bEnablePing)
        {
            return;
        }

        // A packet to write/read
        byte[] packet = {5,5, 'q', 'b', (byte) 0x13};
        byte[] readData = null;
        UIAMessageMapper packetVal = null;

        try
        {
            // Goes through this class's sendMyMsg override, so an offline or timeout error may
            // already have been answered by the fallback ping command.
            readData = sendMyMsg(packet, packet.length);

            if (readData == null)
            {
                throw new JposException(JposConst.JPOS_E_FAILURE, "Null data received");
            }

            packetVal = UIAMessageMapper.parseUIAPacket(readData);
            // The checksum covers every byte before the last one; with a packet length of 6, bytes
            // 0 to 4 are hashed and compared with byte 5.
            int CRC 						= IngenicoUtility.calcCRC(readData, packetVal.getPacketLength()- 1);
            int ReceivedCRC		        = (int)readData[packetVal.getPacketLength() - 1];
            if (CRC != ReceivedCRC)
            {
                throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid CRC");
            }
        }
        catch(Exception ex)
        {
        	s_Logger.fatal("Exception at pingPort: " + ex.getMessage(),ex) ;
            // Exceptions raised inside the try are caught here too, so a CRC mismatch or null
            // reply also leaves as JPOS_E_FAILURE with the original message and cause.
            throw new JposException(JposConst.JPOS_E_FAILURE, ex.getMessage(), ex);
        }
    }


    /*
     * (non-Javadoc)
     * @see com.alnolix.jpos.UIAMessageHandler#openDevice()
     */
    public synchronized void openDevice()  throws JposException
    {
        byte[] readData = null;
        try
        {
            // The reply to UIA_MSG_X0D carries the software info text that is parsed further down.
            readData = sendMyMsg(UIA_MSG_X0D, UIA_MSG_X0D.length);

            if (s_Logger.isDebugEnabled())
                s_Logger.debug( (readData == null) ? "x0D Null byte rec'd" : "x0D Bytes rec'd: " + readData.length);

            if (null == readData)
            {
                s_Logger.fatal("Could not open x0D device");
                IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Could not open x0D device");
                return;
            }

            int nResultPacketLen = readData.length;

            //validate tCRC to the CRC generated, not UIAMessageMapper.hasValidLRC(value)
            int tCRC 		= IngenicoUtility.calcCRC(readData, nResultPacketLen - 1);
            IngenicoUtility.throwIfCondition(tCRC != readData[nResultPacketLen - 1], JposConst.JPOS_E_FAILURE, "Invalid LRC");

        }
        catch(Exception ex)
        {
            String strMessage = "Could not open x0D device";

            s_Logger.fatal( strMessage, ex );
            // These two transport messages are mapped to JPOS_E_OFFLINE; every other exception,
            // including an LRC mismatch, becomes JPOS_E_FAILURE with the message appended.
            if (ex.getMessage().equalsIgnoreCase("Could not receive message from device")
            || ex.getMessage().equalsIgnoreCase("Could not write message to port")){
                
                IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_OFFLINE, ex.getMessage(), ex);
            }
            else{
                IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Could not open x0D device" + ex.getMessage(), ex);
            }
        }

        // Skips a six-byte header and drops the last two bytes, so a 40-byte reply yields the 32
        // characters at offsets 6 to 37.
        m_sSoftwareInfo = new String(readData, 6, readData.length -7 -1);   //removing the crc and the null char
        if ( s_Logger.isInfoEnabled() ) s_Logger.info( m_sSoftwareInfo );

        // Every later lookup in this method, and in getMockUpModel and getMaxPacketLength, reads
        // the map built here.
        buildSoftwareInfoMap(); //this will parse the m_sSoftwareInfo

        String strBuildNumber = "";

        // DEVICE must be a decimal number equal to the configured __m_nTerminalModel; new Integer
        // throws NumberFormatException for other text, and this method does not catch it.
        if (__m_oSoftwareInfoMap.containsKey("DEVICE") == true)
        {
            String productName = (String)__m_oSoftwareInfoMap.get("DEVICE");

            Integer value = new Integer(productName);

            //if the values do not match
            IngenicoUtility.throwIfCondition(value.intValue() != __m_nTerminalModel, JposConst.JPOS_E_FAILURE, "Product name does not match terminal model: " + value.intValue());
        }
        else
        {
            //if the productName is not in the __m_oSoftwareInfoMap, parse out -> DEVICE=
            String productVal = "DEVICE=";
            // Fallback scan of the raw text that takes the four characters after the tag, so
            // "DEVICE=1350" yields "1350".
            int loc = m_sSoftwareInfo.indexOf(productVal) + productVal.length();
            StringBuffer sbDevice= new StringBuffer(m_sSoftwareInfo.substring(loc, loc+4));

            Integer value = new Integer(sbDevice.toString());
            //if the values do not match
            IngenicoUtility.throwIfCondition(value.intValue() != __m_nTerminalModel, JposConst.JPOS_E_FAILURE, "Product name does not match terminal model: " + value.intValue());
        }

        String strVersionNumber =   "";
        String strAppVersionNumber =   "";
        if (__m_oSoftwareInfoMap.containsKey("APP_VERS") == true)
        {
            strAppVersionNumber = (String)__m_oSoftwareInfoMap.get("APP_VERS");
        }
        else
        {
            // Without a map entry, the ten characters after the tag are taken from the raw text.
            String strAppVersion = "APP_VERS=";
            int nAppVersion      = m_sSoftwareInfo.indexOf(strAppVersion) + strAppVersion.length();
            StringBuffer sVersionVal= new StringBuffer(m_sSoftwareInfo.substring(nAppVersion, nAppVersion+10));
     
            strAppVersionNumber = sVersionVal.toString();
        }

        //strip off the part after the last "." period, 1.7.125 -> 1.7
        strAppVersionNumber = strAppVersionNumber.substring(0, strAppVersionNumber.lastIndexOf('.'));
        // Example: "3.12.4" is cut to "3.12" and split into {"3","12"}; since the major part is
        // above 1, it becomes 3*100+12 = 312. A major part of 1 keeps the value that removeChar
        // returns.
        String[] sAryVersion = strAppVersionNumber.trim().split("\\.");
        strAppVersionNumber = IngenicoUtility.removeChar(strAppVersionNumber, '.');
        // From major version 2 on, the value is major * 100 + minor, so "2.0" becomes 200.
        if (sAryVersion.length == 2 && Integer.parseInt(sAryVersion[0].trim()) > 1)
            strAppVersionNumber = String.valueOf(Integer.parseInt(sAryVersion[0].trim()) * 100 + Integer.parseInt(sAryVersion[1].trim()));

        strVersionNumber = strAppVersionNumber;
        // This is the number compared against 113 when the product ID is chosen below.
        __m_nAppVersion = new Integer(strVersionNumber.trim());
        s_Logger.info("App version : " + strVersionNumber);
        s_Logger.info("App version : openDevice().__m_nAppVersion{\"APP_VERS\"}=" + __m_nAppVersion);
        
        // Without a BUILD entry, __m_nBuildNumber keeps whatever value it already had.
        if (__m_oSoftwareInfoMap.containsKey("BUILD") == true)
        {
            strBuildNumber = (String)__m_oSoftwareInfoMap.get("BUILD");
            try
            {
                __m_nBuildNumber = new Integer(strBuildNumber.trim());
            }
            catch (Exception e)
            {
                // The build tag may be hexadecimal
                try 
                {
                    // Decimal is tried first, so "10" stays ten, while "1A" parses only as hex and
                    // gives 26; if neither works, the build number becomes 0 instead of failing
                    // the open.
                    __m_nBuildNumber = Integer.parseInt(strBuildNumber.trim(), 16);
                }
                catch(Exception e2)
                {
                    s_Logger.fatal("Can not recognize this build number: " +strBuildNumber.trim());
                    __m_nBuildNumber = 0;                    
                }
            }
        }
        s_Logger.info("Build Number : " + __m_nBuildNumber );

        // Product IDs are assigned and validateVendorIDProductID is called only for connection
        // type 1; other types skip both.
        if (this.getConnectionType() == 1)
        {
            // For the 350, 480, 250, 220, 1350 and 1320 models, the ID depends on whether
            // __m_nAppVersion is below 113; for example, a 250 at version 112 gets 0x0062 and at
            // 113 gets 0x0074.
            if (__m_nTerminalModel == 350)
            {
                if ( __m_nAppVersion < 113)
                    __m_nTerminalProductID = 0x0061;
                else                                // Version 1.13+
                    __m_nTerminalProductID = 0x0073;
            }
            else if (__m_nTerminalModel == 480)
            {
                if ( __m_nAppVersion < 113)
                    __m_nTerminalProductID = 0x0061;
                else                                // Version 1.13+
                    __m_nTerminalProductID = 0x0073;
            }
            else if (__m_nTerminalModel == 250)
            {
                if ( __m_nAppVersion < 113)
                    __m_nTerminalProductID = 0x0062;
                else                                // Version 1.13+
                    __m_nTerminalProductID = 0x0074;
            }
            else if (__m_nTerminalModel == 220)
            {
                if ( __m_nAppVersion < 113)
                    __m_nTerminalProductID = 0x0063;
                else
                    __m_nTerminalProductID = 0x0075;
            }
            else if (__m_nTerminalModel == 1350)
            {
                if ( __m_nAppVersion < 113)
                    __m_nTerminalProductID = 0x0060;
                else
                    __m_nTerminalProductID = 0x0072;
            }
            else if (__m_nTerminalModel == 1320)
            {
                if ( __m_nAppVersion < 113)
                    __m_nTerminalProductID = 0x0059;
                else
                    __m_nTerminalProductID = 0x0071;
            }
            else if (__m_nTerminalModel == 1000)
            {
                // For the remaining listed models both branches assign the same value, so the
                // version has no effect; most use a hex literal with the model's digits (6550
                // gives 0x6550), while 1000 and 3070 both give 0x1000.
                if ( __m_nAppVersion < 113)
                    __m_nTerminalProductID = 0x1000;
                else
                    __m_nTerminalProductID = 0x1000;
            }
            else if (__m_nTerminalModel == 6550)
            {
                if ( __m_nAppVersion < 113)
                    __m_nTerminalProductID = 0x6550;
                else
                    __m_nTerminalProductID = 0x6550;
            }
            else if (__m_nTerminalModel == 6770)
            {
                if ( __m_nAppVersion < 113)
                    __m_nTerminalProductID = 0x6770;
                else
                    __m_nTerminalProductID = 0x6770;
            }
            else if (__m_nTerminalModel == 6780)
            {
                if ( __m_nAppVersion < 113)
                    __m_nTerminalProductID = 0x6780;
                else
                    __m_nTerminalProductID = 0x6780;
            }
            else if (__m_nTerminalModel == 6790)
            {
                if ( __m_nAppVersion < 113)
                    __m_nTerminalProductID = 0x6790;
                else
                    __m_nTerminalProductID = 0x6790;
            }
            else if (__m_nTerminalModel == 6580)
            {
                if ( __m_nAppVersion < 113)
                    __m_nTerminalProductID = 0x6580;
                else
                    __m_nTerminalProductID = 0x6580;
            }
            else if (__m_nTerminalModel == 6510)
            {
                if ( __m_nAppVersion < 113)
                    __m_nTerminalProductID = 0x6510;
                else
                    __m_nTerminalProductID = 0x6510;
            }
            else if (__m_nTerminalModel == 3070)
            {
                if ( __m_nAppVersion < 113)
                    __m_nTerminalProductID = 0x1000;
                else
                    __m_nTerminalProductID = 0x1000;
            }
            else
            {
                // Any model not listed gets product ID 0 before validation.
                __m_nTerminalProductID = 0x0000;
            }

            validateVendorIDProductID();
        }
    }

    public synchronized void buildSoftwareInfoMap()  throws JposException
    {
        // Each call replaces the map, so keys from an earlier software info text do not survive.
        __m_oSoftwareInfoMap = new TreeMap<>();
        String key = "";
        String value = "";
        String token = "=";
        String delim = "\n";

        m_sSoftwareInfo=m_sSoftwareInfo.trim(); //if there are extra nulls at the end.

        //remove any \n \r
        m_sSoftwareInfo = IngenicoUtility.cleanString(m_sSoftwareInfo, 0,10);

        // Entries are newline-separated KEY=value pieces; keys are upper-cased, so "device=350"
        // lands under DEVICE, and a later duplicate key overwrites the earlier one.
        String [] sAryPieces = m_sSoftwareInfo.split(delim);

        for(int i=0; i < sAryPieces.length; i++)
        {
            // Only the second piece becomes the value, so "A=B=C" stores B under A; "A" and "A="
            // both store an empty value, because split drops trailing empty strings.
            String [] sAryPiecesInnner = sAryPieces[i].split(token);

            if(sAryPiecesInnner.length > 1) //a valid key/value pair
            {
                key = sAryPiecesInnner[0];
                value = sAryPiecesInnner[1];
                __m_oSoftwareInfoMap.put(key.toUpperCase(), value);
            }
            else //there is only a key
            {
                if (sAryPiecesInnner.length == 1)
                {
                    key = sAryPiecesInnner[0];
                    value = "";
                    __m_oSoftwareInfoMap.put(key.toUpperCase(), value);
                }
            }
        }
    }//end of buildSoftwareInfoMap


    @Override
    public synchronized boolean getMockUpModel() {
        // Returns false before openDevice has filled the map, when MOCKUP_MODE is absent, or when
        // its value is not an integer; only a value above zero, such as "1", gives true.
        if (__m_oSoftwareInfoMap == null) return false;
        String result = (String) __m_oSoftwareInfoMap.get("MOCKUP_MODE");
        if(result == null) return false;
        try{
            Integer value = Integer.valueOf(Integer.parseInt(result));
            if(value.intValue()>0) return true;
        }
        catch(Exception ex){
            return false;
        }
        return false;
    }

    @Override
    public synchronized int getMaxPacketLength() {
        // MAX_INPUT_LEN overrides the base limit only when it parses as an integer; a null map, a
        // missing key or text like "abc" falls back to super.getMaxPacketLength().
        if (__m_oSoftwareInfoMap == null) return super.getMaxPacketLength();
        if(__m_oSoftwareInfoMap.containsKey("MAX_INPUT_LEN")){
            String result = (String) __m_oSoftwareInfoMap.get("MAX_INPUT_LEN");
            try{
                return Integer.valueOf(Integer.parseInt(result));
            }
            catch(Exception ex){
                return super.getMaxPacketLength();
            }

        }
        else{
            return super.getMaxPacketLength();
        }
    }


    public synchronized void configureDevice()  throws JposException
    {
        //set it to the current time on the host
        try
        {
            String strCurrentDate   = "";
            String strGMTDate       = "";

            SimpleDateFormat formatter;
            // The same instant is formatted twice, first in the host's default zone and then in
            // GMT.
            formatter = new SimpleDateFormat ("MM/dd/yyyy HH:mm:ss");
            Date currentTime = new Date();
            strCurrentDate=formatter.format(currentTime);

            s_Logger.debug("current date: " + strCurrentDate);

            //set it to GMT
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            strGMTDate=formatter.format(currentTime);
            s_Logger.debug("GMT Date: " + strGMTDate);

            SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            // Re-reading the GMT text as local time makes the difference equal to the host's
            // offset from GMT in seconds: on a host at GMT-5, 10:00:00 local against 15:00:00
            // gives -18000.
            Date serverDate = df.parse(strGMTDate);
            String timeDiff = String.valueOf((currentTime.getTime() - serverDate.getTime()) / 1000L);

            s_Logger.debug("time diff: " + timeDiff);

            // The payload is the local time text, then the GMT text, then the offset, each
            // appended by concateString with one 0xFF byte between parts.
            byte[] date = strCurrentDate.getBytes();
            date = IngenicoUtility.concateString(date, new byte[]{(byte) 0xFF}, strGMTDate.getBytes());
            date = IngenicoUtility.concateString(date, new byte[]{(byte) 0xFF}, timeDiff.getBytes());

            byte[] readData = sendRcvMsg((byte) 0x84, date, date.length);

            // Byte 3 of the reply holds the response code; any value other than 0 fetches the
            // device's last error text for the debug log and is reported as a failure to set the
            // time.
            if (readData[3] != 0x00)
            {
                s_Logger.fatal("x84 failed response code: " +  readData[3]);
                String sMsg = getLastError();

                s_Logger.debug(sMsg);
                IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Could not set time");
            }

            //to turn the reader beep off, if has been set to off
            if (__m_JposEntry.hasPropertyWithName("msrBeep"))
            {

                String sabadBeep;
                // The msrBeep property must hold a Boolean; any other type fails the cast and is
                // reported through the catch below.
                Boolean badBeep = (Boolean)__m_JposEntry.getPropertyValue("msrBeep");
                if (badBeep)
                {
                    sabadBeep = "1";
                }
                else
                {
                    sabadBeep = "0";
                }

                // Both beep settings get the same value, separated by a line feed (character 10);
                // true sends "MSRBADBEEP=1", a line feed, then "MSRGOODBEEP=1".
                String sDefaultName = "MSRBADBEEP=" + sabadBeep + String.format("%c", Integer.valueOf(10)) + "MSRGOODBEEP=" + sabadBeep;

                byte[] defaultName = sDefaultName.getBytes();
                readData = sendRcvMsg((byte) 0xA1, defaultName, defaultName.length);

                if ( readData == null )
                {
                    s_Logger.fatal( "MSR beep. Null byte rec'd" );

                    IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Null data received");
                }

                // Byte 1 gives the reply length, read unsigned so lengths from 128 to 255 stay
                // positive; the CRC covers the bytes before the last one.
                int readDataLen = readData[1]&0xff;
                int nCRC = IngenicoUtility.calcCRC(readData, readDataLen-1);

                if ( nCRC  !=  readData[readDataLen-1])
                {
                    s_Logger.fatal( "MSR beep. CRC check failed" );
                    IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Invalid CRC");
                }

                if (readData[3] != 0)
                {
                    s_Logger.fatal( "MSR beep. MSR beep failed response code" );
                    IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Could not configure device");
                }
            }

        }
        catch (Exception ex)
        {
            // Any exception from the block, including date parsing errors, leaves as a single
            // JPOS_E_FAILURE with the cause attached.
            IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Could not configure device", ex);
        }
    }//end of configureDevice


    /**
     * Accepts the call and does nothing.
     */
    public synchronized void setDefaultFont(byte fontSize) throws JposException
    {
        //default
    }

    /**
     * Compresses the flash memory of the device.
     */

    public synchronized void compressFlashMemory()  throws JposException

    {
        byte[] compressFormat = new byte[1];
        byte[] readData = null;
        // The 60-second timeout covers the compression; the finally block restores the normal
        // timeout whether the attempts succeed or throw.
        setTimeOut(60000);
        compressFormat[0]     = 1; // compress done

        try
        {
            // At most two attempts are made; response code 0 in byte 3 ends the loop early, and a
            // missing reply stops it with a failure.
            for (int i = 0; i < 2; i++) 
            {
                readData = sendRcvMsg((byte) 0xFF, compressFormat, 1);
                if (s_Logger.isDebugEnabled())
                    s_Logger.debug( (readData == null) ? "default font. Null byte rec'd." : "default font. Bytes rec'd: " + readData.length);

                if (null == readData)
                {
                    s_Logger.fatal("Compression failed error status occurred");
                    IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Device Not Responding");
                }
                else if (readData[3] == 0)
                {
                    s_Logger.debug("Compression successful");
                    break;
                }
            }
        }
        finally
        {
            resetTimeOut();
        }
        // Checks the last reply after the loop, so two non-zero response codes in a row end in
        // failure.
        if (readData[3] != 0) 
        {
            s_Logger.fatal("Compression failed error status occurred");
            IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, "Device Not Responding");
        }
    }

    public int online() throws JposException
    {
        // Always returns 0 without contacting the device.
        return 0;
    }

    public synchronized String getLastError() throws JposException
    {
        // The static base helper is given this handler and logger; the description is then read
        // back through getStringGetLastErrorDescription.
        MessageHandler_Base.getLastError(this, s_Logger);
        return getStringGetLastErrorDescription();
    }

    public synchronized byte[] directIOCall(byte command, byte[] data)  throws JposException
    {
        byte[] readData = null;

        // Supported values are 8, 9, 10, 49 and 113 (0x08, 0x09, 0x0A, 0x31, 0x71), each of which
        // sends its fixed command array; data is ignored, and any other value is only logged.
        switch (command)
        {
        case 8 :

            try
            {
                readData = sendMyMsg(IngenicoConst.ING_CMD_X08, IngenicoConst.ING_CMD_X08.length);

                if (s_Logger.isDebugEnabled())
                    s_Logger.debug((readData == null) ? "x08 Null byte rec'd" : "x08 Bytes rec'd: " + readData.length);
            }
            catch(Exception ex)
            {
                s_Logger.fatal("Could not directIO -x08.", ex);
                String sErrorMessage = "Could not directIO -x08";
                // Send errors are logged and rethrown as JPOS_E_FAILURE naming the command; a null
                // reply is only logged and returned to the caller.
                IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, sErrorMessage, ex);
            }
            break;
        case 9 :

            try
            {
                readData = sendMyMsg(IngenicoConst.ING_CMD_X09, IngenicoConst.ING_CMD_X09.length);

                if (s_Logger.isDebugEnabled())
                    s_Logger.debug((readData == null) ? "x08 Null byte rec'd" : "x08 Bytes rec'd: " + readData.length);

            }
            catch(Exception ex)
            {
                s_Logger.fatal("Could not directIO -x09.", ex);
                String sErrorMessage = "Could not directIO -x09";
                IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, sErrorMessage, ex);
            }
            break;
        case 10:

            try
            {
                readData = sendMyMsg(IngenicoConst.ING_CMD_X0A, IngenicoConst.ING_CMD_X0A.length);

                if (s_Logger.isDebugEnabled())
                    s_Logger.debug((readData == null) ? "x0A Null byte rec'd" : "x0A Bytes rec'd: " + readData.length);
            }
            catch(Exception ex)
            {
                s_Logger.fatal("Could not directIO -x0A.", ex);
                String sErrorMessage = "Could not directIO -x0A";
                IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, sErrorMessage, ex);
            }
            break;
        case 49:

            try
            {
                readData = sendMyMsg(IngenicoConst.ING_CMD_X31, IngenicoConst.ING_CMD_X31.length);

                if (s_Logger.isDebugEnabled())
                    s_Logger.debug((readData == null) ? "x31 Null byte rec'd" : "x31 Bytes rec'd: " + readData.length);
            }
            catch(Exception ex)
            {
                s_Logger.fatal("Could not directIO -x31.", ex);
                String sErrorMessage = "Could not directIO -x31";
                IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, sErrorMessage, ex);
            }
            break;
        case 113:

            try
            {
                readData = sendMyMsg(IngenicoConst.ING_CMD_X71, IngenicoConst.ING_CMD_X71.length);

                if (s_Logger.isDebugEnabled())
                    s_Logger.debug((readData == null) ? "x71 Null byte rec'd" : "x71 Bytes rec'd: " + readData.length);
            }
            catch(Exception ex)
            {
                s_Logger.fatal("Could not directIO -x71.", ex);
                String sErrorMessage = "Could not directIO -x71";
                IngenicoUtility.throwIfCondition(true, JposConst.JPOS_E_FAILURE, sErrorMessage, ex);
            }
            break;
        default:
            s_Logger.info("DirectIO command unknown.");

        } //end switch

        // Null when the command is unknown or the device sent nothing.
        return readData;


    }

    //not used for telium
    public byte[] directIOCall(byte command, byte[] value, Object object)  throws JposException
    {
        return null;
    }

    /**
     * Sends the command to the device. On an offline or timeout error, or when the
     * response is missing or has an invalid LRC, a ping command is sent instead and
     * its response is returned.
     */
    @Override
    public synchronized byte[] sendMyMsg(byte[] command, int maxLength)  throws JposException
    {
        // Fallback ping; when it is used, the caller receives its reply instead of the command's.
        byte[] pingCmd = {(byte)0x05,(byte)0x04,(byte) 0xb4, (byte) 0xb5};
        byte[] response = null;

        try
        {
            response =  super.sendMyMsg(command, maxLength);
        }
        catch(JposException je)
        {
            // Only offline and timeout errors are recovered. If the ping also fails, the original
            // exception is rethrown so its error code is kept, and other error codes propagate
            // unchanged.
            if (je.getErrorCode() == JposConst.JPOS_E_OFFLINE || je.getErrorCode() == JposConst.JPOS_E_TIMEOUT)
            {
                try
                {
                    response = super.sendMyMsg(pingCmd, pingCmd.length);
                }
                catch(JposException ex)
                {
                    throw je;
                }
            }
            else
            {
                throw je;
            }
        }

        // A null or bad-LRC reply, whether from the command or from the fallback ping, triggers
        // one more ping, whose exceptions are not caught here; its reply is returned without a
        // further LRC check.
        if (response == null || !UIAMessageMapper.hasValidLRC(response))
        {
            response = super.sendMyMsg(pingCmd, pingCmd.length);
        }

        return response;
    }
}
