/*
 * Runs a Diffie-Hellman key exchange with a terminal through a MessageHandler and keeps the
 * results, so several MessageHandlerClient objects registered in one Vector can rely on a single
 * exchange. executeKeyExchange fixes the order of steps. First the plain 0x0D statistics are read
 * and parsed, then G, P and U are chosen and sent with command 0xA7 and DH is enabled. Next the
 * terminal's V is fetched, 0x0D is read again and decrypted, and the hashed serial number in the
 * decrypted data must match the plain one; finally the 0x0C identifiers must carry DH_ENABLED and
 * DH_SESSION, whose trimmed value becomes the session ID. The 0x0C, 0x0D and 0xA7 exchanges each
 * check a CRC on the last response byte and map failures to JposException codes between 210 and
 * 222, fetching 0x81 last-error details for unexpected statuses. Response bytes, parsed maps and
 * last-error strings live in fields that later steps read.
 */
package com.alnolix.jpos.services.i6k;

import com.alnolix.jpos.IngenicoConst;
import com.alnolix.jpos.MessageHandler;
import com.alnolix.jpos.MessageHandler_Base;
import com.alnolix.jpos.UIAConst;
import com.alnolix.jpos.UIAMessageMapper;
import com.alnolix.jpos.services.MessageHandlerClient;
import com.alnolix.util.IngenicoUtility;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;

import org.apache.log4j.Logger;

/// <summary>
/// This is helper class if client uses more than one message handler at time, so that the key exchange
/// can be shared by the message handlers registered here.
/// </summary>
public class KeyExchangeMsgHdlrJposEntryWrapper implements UIAConst, JposConst {

    /// <summary>
    /// Its acceptable key exchange common code, so we keep track of message handlers using this same key exchange. 
    /// </summary>
    /// <remarks>
    /// Goal of this code is to keep track which message handler can use same key exchange
    /// </remarks>
    private Vector<MessageHandlerClient> m_MessageHandlerClientVector = new Vector<MessageHandlerClient>();

    /**
     * Returns the Vector itself rather than a copy, so changes made through it bypass the
     * synchronized methods below and rely only on Vector's own per-call locking.
     */
    public Vector<MessageHandlerClient> getMessageHandlerClientVector() {
        return m_MessageHandlerClientVector;
    }

    /**
     * Membership uses Vector.contains, so each registered client is tested with equals() rather
     * than by reference.
     */
    public synchronized boolean containsClient(MessageHandlerClient v_MessageHandlerClient) {
        if (getMessageHandlerClientVector().contains(v_MessageHandlerClient)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rejects duplicates: a client already present (by equals) is not added again and false is
     * returned; a new one is appended and true is returned. The check and the add run under this
     * object's lock, so two threads cannot both add the same client.
     */
    public synchronized boolean addClient(MessageHandlerClient v_MessageHandlerClient) {
        if (getMessageHandlerClientVector().contains(v_MessageHandlerClient)) {
            return false;
        } else {
            getMessageHandlerClientVector().add(v_MessageHandlerClient);
            return true;
        }
    }

    /**
     * Returns false when the client was never registered; otherwise removes the first equal entry,
     * which is the only one because addClient refuses duplicates.
     */
    public synchronized boolean removeClient(MessageHandlerClient v_MessageHandlerClient) {
        if (getMessageHandlerClientVector().contains(v_MessageHandlerClient)) {
            getMessageHandlerClientVector().remove(v_MessageHandlerClient);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Count of registered clients, read under the same lock that add and remove use.
     */
    public synchronized int clientSize() {
        return getMessageHandlerClientVector().size();
    }

    /**
     * Drops every registration; the key exchange state held in the other fields is left unchanged.
     */
    public synchronized void removeAllClient() {
        getMessageHandlerClientVector().clear();
    }
    
    /// <summary>
    /// CMD: 0x0C
    /// Information map
    /// </summary>
    /// <remarks>
    /// Map content are:
    /// DH_ENABLED
    /// DH_SESSION=xyz (xyz represent session ID)
    /// </remarks>
    protected SortedMap<String, String> __m_oIdsInfoMap = null;

    /**
     * Created lazily on first call; buildIDsMap fills it, and validateGetIdsDHEntry and
     * executeKeyExchange read DH_ENABLED and DH_SESSION from it. TreeMap keeps the keys sorted.
     */
    public synchronized SortedMap<String, String> getIdsInfoMap() throws JposException {
        if (__m_oIdsInfoMap == null) {
            __m_oIdsInfoMap = new TreeMap<String, String>();
        }
        return __m_oIdsInfoMap;
    }

    /// <summary>
    /// CMD: 0x0D
    /// Information map
    /// </summary>
    protected SortedMap<String, String> __m_oOdInfoMap = null;

    /**
     * Created lazily; filled from the unencrypted 0x0D read, and
     * compareGetStatsHashTerminalSerialNumber() takes the plain TERM_SERIAL# value from it as the
     * reference serial number.
     */
    public synchronized SortedMap<String, String> getOdInfoMap() throws JposException {
        if (__m_oOdInfoMap == null) {
            __m_oOdInfoMap = new TreeMap<String, String>();
        }
        return __m_oOdInfoMap;
    }

    /// <summary>
    /// After key exchange will build a map with information decrypted from (0x0D) using Diffie-Hellman. 
    /// </summary>
    protected SortedMap<String, String> __m_oOdInfoDecryptMap = null;

    /**
     * Created lazily and filled by retrieveAndDecryptGetStats; its TERM_SERIAL# value is compared
     * with the Base64 SHA-1 hash computed from the plain serial number.
     */
    public synchronized SortedMap<String, String> getOdInfoDecryptMap() throws JposException {
        if (__m_oOdInfoDecryptMap == null) {
            __m_oOdInfoDecryptMap = new TreeMap<String, String>();
        }
        return __m_oOdInfoDecryptMap;
    }

    /// <summary>
    /// Session ID taken from DH_SESSION of command 0x0C response.   
    /// </summary>
    private java.lang.String m_sSessionID = null;

    /**
     * executeKeyExchange sets this only after validateGetIdsDHEntry has confirmed DH_SESSION
     * exists, with surrounding whitespace trimmed.
     */
    public void setSessionID(java.lang.String p) {
        m_sSessionID = p;
    }

    /**
     * Holds the decrypted 0x0D bytes; retrieveAndDecryptGetStats sets this before parsing them
     * into the decrypted map.
     */
    public void setBytesStatsDecryptData(byte[] v_bGetStatsDecryptData) {
        this.m_bGetStatsDecryptData = v_bGetStatsDecryptData;
    }

    /**
     * Null until a key exchange has run to its end.
     */
    public java.lang.String getSessionID() {
        return m_sSessionID;
    }

    /// <summary>
    /// Field containing command 0x0C response.   
    /// </summary>
    private byte[] m_bGetIdsData = null;
    /// <summary>
    /// Field containing command 0x0D response result when Diffie-Hellman was disabled.   
    /// </summary>
    private byte[] m_bGetStatsData = null;
    /// <summary>
    /// Field containing command 0x0D response result when Diffie-Hellman was enabled.   
    /// </summary>
    private byte[] m_bGetStatsEncryptData = null;
    /// <summary>
    /// Field containing command 0x0D response Decrypted when Diffie-Hellman was enabled.   
    /// </summary>
    private byte[] m_bGetStatsDecryptData = null;
    /// <summary>
    /// Field containing command 0x81 response result on key exchange.   
    /// </summary>
    private byte[] m_bGetLastError = null;

    /**
     * Payload of the last 0x0C response with status 0; null before executeGetIds succeeds.
     */
    public byte[] getBytesIdsData() {
        return m_bGetIdsData;
    }

    /**
     * Plain 0x0D payload, written only when executeGetStats runs with v_bIsEncryptedData false.
     */
    public byte[] getBytesStatsData() {
        return m_bGetStatsData;
    }

    /**
     * Encrypted 0x0D payload, written only when executeGetStats runs with v_bIsEncryptedData true.
     */
    public byte[] getBytesStatsEncryptData() {
        return m_bGetStatsEncryptData;
    }

    public byte[] getBytesStatsDecryptData() {
        return m_bGetStatsDecryptData;
    }
    /// <summary>
    /// Field containing command 0x81 response error string.   
    /// </summary>
    private java.lang.String m_sGetLastError = "";

    /**
     * Copied from the handler by getLastError and reset to empty at the start of each call, so a
     * fetch that throws leaves no text from an earlier error.
     */
    public java.lang.String getStrLastError() {
        return m_sGetLastError;
    }
    /**
     * Last-error code text placed in the failure messages that executeGetIds, executeGetStats and
     * sendParam throw after an unexpected status.
     */
    private java.lang.String m_sGetLastErrorCode = "";

    public java.lang.String getStrLastErrorCode() {
        return m_sGetLastErrorCode;
    }
    /**
     * Last-error description, reported next to the code in those same failure messages.
     */
    private java.lang.String m_sGetLastErrorDescription = "";

    public java.lang.String getStrLastErrorDescription() {
        return m_sGetLastErrorDescription;
    }

    /**
     * Holds the DH values and cipher for this wrapper. It is created on first use and then reused,
     * so the G, P and U chosen by performKeyExchangeResetDHSeeds are the ones sent and the ones
     * later used to decrypt.
     */
    private KeyExchangeDiffieHellman m_KeyExchangeDiffieHellman = null;

    protected KeyExchangeDiffieHellman getKEDiffieHellman() {
        if (m_KeyExchangeDiffieHellman == null) {
            m_KeyExchangeDiffieHellman = new KeyExchangeDiffieHellman();
        }
        return m_KeyExchangeDiffieHellman;
    }
    /**
     * The terminal's public value V, received as parameter 4; retrieveAndDecryptGetStats passes it
     * to initializedDHCipher.
     */
    private byte[] m_bTerminalPublicKey = null;

    public byte[] getBytesTerminalPublicKey() {
        return m_bTerminalPublicKey;
    }

    public void setBytesTerminalPublicKey(byte[] v_bTerminalPublicKey) {
        m_bTerminalPublicKey = v_bTerminalPublicKey;
    }
    /**
     * False while an exchange is running or after one has failed; executeKeyExchange sets it true
     * only after every step, including storing the session ID, has succeeded.
     */
    private boolean m_bExecuteKeyExchangeFlag = false;

    public boolean isExecuteKeyExchangeFlag() {
        return m_bExecuteKeyExchangeFlag;
    }

    public void setExecuteKeyExchangeFlag(boolean v_bExecuteKeyExchangeFlag) {
        m_bExecuteKeyExchangeFlag = v_bExecuteKeyExchangeFlag;
    }

    // Timeout applied to the message handler while sending key exchange parameters
    private int m_nTimeOut = 10000;

    /// <summary>
    /// Build map with pair "Identifier=Value"
    /// </summary>
    public static void buildInfoMap(SortedMap<String, String> v_Map, String v_sValuesForIdx)
            throws JposException {
        // Clearing first means keys from an earlier response never survive. The trimmed text goes
        // through cleanString and is split on newlines; a line is kept only if '=' appears after
        // at least one character. The key is the text before the first '=', upper-cased, and the
        // value is everything after it, or empty when '=' ends the line. For example, cleaned text
        // "dh_enabled=\nDH_SESSION=A=B\n=x" yields DH_ENABLED to "" and DH_SESSION to "A=B", and
        // "=x" is dropped. A repeated key keeps its last value, and keys are not trimmed.
        v_Map.clear();

        v_sValuesForIdx = v_sValuesForIdx.trim();
        String sValuesForIdx = IngenicoUtility.cleanString(v_sValuesForIdx, 0, 10);
        final String LINE_BREAK = "\n";
        final String LINE_ASSIGN = "=";
        String[] astrValuesPerIdx = sValuesForIdx.split(LINE_BREAK);
        for (int idxString = 0; idxString < astrValuesPerIdx.length; idxString++) {
            String sValuePerIdx = astrValuesPerIdx[idxString];
            int pos = sValuePerIdx.indexOf(LINE_ASSIGN);
            if (pos > 0) {
                String sKeyPerIdx = sValuePerIdx.substring(0, pos);
                String sValPerIdx = "";
                if (pos < (sValuePerIdx.length() - 1)) {
                    sValPerIdx = sValuePerIdx.substring(pos + 1, sValuePerIdx.length());
                }
                v_Map.put(sKeyPerIdx.toUpperCase(), sValPerIdx);
            }
        }

    }

    // -- Diffie-Hellman key exchange
    /// <summary>
    /// CMD: 0x81 Get last error
    /// </summary>
    /// <remarks>gets last error produced by last executed application function. This information can be used as a hint for fixing software bug causing an error</remarks>
    /// <param name="v_MessageHandlerClient">Message Handler</param>
    public UIAMessageMapper getLastError(JposEntry p_entry, MessageHandlerClient p_MessageHandlerClient, MessageHandler v_MessageHandlerClient) throws JposException {
        UIAMessageMapper response = null;
        try {
            // These fields are cleared before the call so that, if
            // MessageHandler_Base.getLastError throws, callers that format messages see empty
            // strings instead of a previous error.
            m_bGetLastError = null;
            m_sGetLastError = "";
            m_sGetLastErrorCode = "";
            m_sGetLastErrorDescription = "";
            // After the request, the results are read back from the handler's getters and copied
            // into this wrapper's fields.
            response = MessageHandler_Base.getLastError(v_MessageHandlerClient, s_Logger);
            m_bGetLastError = v_MessageHandlerClient.getBytesGetLastError();
            m_sGetLastError = v_MessageHandlerClient.getStringGetLastError();
            m_sGetLastErrorCode = v_MessageHandlerClient.getStringGetLastErrorCode();
            m_sGetLastErrorDescription = v_MessageHandlerClient.getStringGetLastErrorDescription();

        } catch (JposException ex) {
            // A JposException passes through unchanged; any other exception is logged and handed
            // to throwIfCondition with a true condition and JPOS_E_FAILURE.
            throw ex;
        } catch (Exception ex) {
            s_Logger.fatal(String.format("Could not execute GetLastError -x81 in KeyExchange. %s", ex.getMessage()), ex);
            IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, String.format("Could not execute GetLastError -x81 in KeyExchange. %s", ex.getMessage()), ex);
        }
        return response;
    }

    /// <summary>
    /// CMD: 0x0C Get Ids
    /// </summary>
    /// <remarks>gets terminal identifiers.</remarks>
    /// <param name="v_MessageHandlerClient">Message Handler</param>
    public UIAMessageMapper executeGetIds(JposEntry p_entry, MessageHandlerClient p_MessageHandlerClient, MessageHandler v_MessageHandlerClient) throws JposException {
        UIAMessageMapper response = null;
        try {
            // The 0x0C request bytes come ready-made from IngenicoConst and are sent whole; the
            // response must be parsed before its CRC position is known.
            byte[] packet = v_MessageHandlerClient.sendMyMsg(IngenicoConst.ING_CMD_X0C, IngenicoConst.ING_CMD_X0C.length);
            response = UIAMessageMapper.parseUIAPacket(packet);
            // The byte at getPacketLength()-1 must equal calcCRC over the bytes before it. With a
            // packet length of 20, calcCRC(packet, 19) is compared with packet[19].
            if (IngenicoUtility.calcCRC(packet, response.getPacketLength() - 1) != packet[response.getPacketLength() - 1]) {
                throw new JposException(JPOS_E_FAILURE, "In-valid CRC");
            }
            // Status 0 stores the payload for buildIDsMap(). Status -16 is reported as DH failure
            // 212 without querying 0x81. Any other status first fetches the 0x81 last error, so
            // its code and description appear in the JPOS_E_FAILURE message.
            switch (response.getResponseCode()) {
                case 0:
                    s_Logger.debug("Got Ids data");
                    m_bGetIdsData = response.getData();
                    break;
                case -16:
                    int nError = 212;
                    String sErrorMessage = String.format("Diffie-Hellman key exchange failure on the terminal. Failed to retrieve data when executing command 0x%02X", 12);
                    s_Logger.fatal(sErrorMessage);
                    throw new JposException(JPOS_E_EXTENDED, nError, sErrorMessage, null);
                default:
                    getLastError(p_entry, p_MessageHandlerClient, v_MessageHandlerClient);
                    String sFailure = String.format("Error when executing GetIds -x0C in KeyExchange. Error status in package: 0x%02X. Last Error Code: [%s]. Description [%s]", response.getResponseCode(), m_sGetLastErrorCode, m_sGetLastErrorDescription);
                    s_Logger.fatal(sFailure);
                    throw new JposException(JPOS_E_FAILURE, sFailure);

            }
        } catch (JposException ex) {
            throw ex;
        } catch (Exception ex) {
            s_Logger.fatal(String.format("Could not GetIds -x0C in KeyExchange. %s", ex.getMessage()), ex);
            IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, String.format("Could not GetIds -x0C in KeyExchange. %s", ex.getMessage()), ex);
        }
        return response;
    }

    /// <summary>
    /// 0x0C command response It is without encrypted
    /// </summary>
    /// <remarks>Populate the map with data for X0C when is not encrypted</remarks>
    public void buildIDsMap(UIAMessageMapper v_MessageMapper) throws JposException {
        // Parses the payload of the response passed in, not the stored one.
        buildMap(getIdsInfoMap(), v_MessageMapper.getData());
    }

    /// <summary>
    /// 0x0C command from buffered data
    /// </summary>
    /// <remarks>Populate the map with buffered data for X0C </remarks>
    public void buildIDsMap() throws JposException {
        // Parses the payload stored by the last successful executeGetIds; if none succeeded it is
        // null and constructing the String fails.
        buildMap(getIdsInfoMap(), m_bGetIdsData);
    }

    public void buildMap(SortedMap<String, String> v_Map, byte[] v_bData1) throws JposException {
        // The bytes become text in the platform default charset before they are split into
        // Identifier=Value pairs.
        buildInfoMap(v_Map, new String(v_bData1));
    }

    /// <summary>
    /// CMD: 0x0D Get Statistics
    /// </summary>
    /// <remarks>Provide statistics about usage of the terminal.</remarks>
    /// <param name="v_MessageHandlerClient">Message Handler</param>
    public UIAMessageMapper executeGetStats(JposEntry p_entry, MessageHandlerClient p_MessageHandlerClient, MessageHandler v_MessageHandlerClient, boolean v_bIsEncryptedData) throws JposException {
        UIAMessageMapper response = null;
        try {
            byte[] packet = v_MessageHandlerClient.sendMyMsg(IngenicoConst.ING_CMD_X0D, IngenicoConst.ING_CMD_X0D.length);
            response = UIAMessageMapper.parseUIAPacket(packet);
            if (IngenicoUtility.calcCRC(packet, response.getPacketLength() - 1) != packet[response.getPacketLength() - 1]) {
                throw new JposException(JPOS_E_FAILURE, "In-valid CRC");
            }
            // Status handling matches executeGetIds, with 212 for -16. On success the flag chooses
            // the target field, so a plain read and an encrypted read do not overwrite each other.
            switch (response.getResponseCode()) {
                case 0:
                    s_Logger.debug("Got Stat data");
                    if (v_bIsEncryptedData) {
                        m_bGetStatsEncryptData = response.getData();
                    } else {
                        m_bGetStatsData = response.getData();
                    }
                    break;
                case -16:
                    int nError = 212;
                    String sErrorMessage = String.format("Diffie-Hellman key exchange failure on the terminal. Failed to retrieve data when executing command 0x%02X", 13);
                    s_Logger.fatal(sErrorMessage);
                    throw new JposException(JPOS_E_EXTENDED, nError, sErrorMessage, null);
                default:
                    getLastError(p_entry, p_MessageHandlerClient, v_MessageHandlerClient);
                    String sFailure = String.format("Error when executing GetIds -x0C in KeyExchange. Error status in package: 0x%02X. Last Error Code: [%s]. Description [%s]", response.getResponseCode(), m_sGetLastErrorCode, m_sGetLastErrorDescription);
                    s_Logger.fatal(sFailure);
                    throw new JposException(JPOS_E_FAILURE, sFailure);
            }
        } catch (JposException ex) {
            throw ex;
        } catch (Exception ex) {
            s_Logger.fatal(String.format("Could not GetIds -x0C in KeyExchange. %s", ex.getMessage()), ex);
            IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, String.format("Could not GetIds -x0C in KeyExchange. %s", ex.getMessage()), ex);
        }
        return response;
    }

    public void retrieveAndDecryptGetStats(JposEntry p_entry, MessageHandlerClient p_MessageHandlerClient, MessageHandler v_MessageHandlerClient) throws JposException {
        try {
            // V must be received first, because it is stored as the terminal public key that
            // initializedDHCipher needs below.
            performKeyExchangeReceiveV(p_entry, p_MessageHandlerClient, v_MessageHandlerClient);
            // With DH enabled, this 0x0D read goes to the encrypted field and leaves the plain
            // copy from the earlier read untouched.
            executeGetStats(p_entry, p_MessageHandlerClient, v_MessageHandlerClient, true);
            s_Logger.debug("Got Stat data encrypted");

            IngenicoUtility.removeSpaces(IngenicoUtility.getMsgBytes_(getBytesStatsEncryptData(), getBytesStatsEncryptData().length));
            // The cipher is set up from the terminal's V after the encrypted data has arrived and
            // before decryption; the DH object already holds the values chosen and sent earlier.
            getKEDiffieHellman().initializedDHCipher(getBytesTerminalPublicKey());
            s_Logger.debug("Initialized DH encryption");

            byte[] bufEncrypted = getBytesStatsEncryptData();
            byte[] bufDecrypted = getKEDiffieHellman().decrypt(bufEncrypted);
            IngenicoUtility.removeSpaces(IngenicoUtility.getMsgBytes_(bufEncrypted, bufEncrypted.length));
            IngenicoUtility.removeSpaces(IngenicoUtility.getMsgBytes_(bufDecrypted, bufDecrypted.length));
            setBytesStatsDecryptData(bufDecrypted);
            s_Logger.debug("Stat data Decrypted");
            
            s_Logger.debug("Build Map with Decrypted Stat data");
            // The decrypted bytes are parsed into their own map, which the serial-number
            // comparison reads.
            buildMap(getOdInfoDecryptMap(), getBytesStatsDecryptData());

        } catch (JposException jEx) {
            // Device and protocol errors keep their own codes; anything else, such as a failure
            // inside the cipher, becomes extended error 222.
            throw jEx;
        } catch (Exception ex) {
            int nError = 222;
            String sMessage = String.format("Hash Received but with error decoding") + ". " + ex.getMessage();
            s_Logger.debug(sMessage);
            throw new JposException(JPOS_E_EXTENDED, nError, sMessage, null);
        }
    }

    /**
     * The plain and decrypted statistics are compared only through the terminal serial number; the
     * call either returns true or throws.
     */
    public boolean compareGetStatsFromPlainTextAndFromCipher() throws JposException {
        return compareGetStatsHashTerminalSerialNumber();
    }

    private static final String s_BASE64CODE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * Returns the 20-byte SHA-1 digest of the text encoded as ISO-8859-1, which maps each
     * character to one byte.
     */
    public static byte[] convertToSHA1(String v_sTerminalNbr) throws NoSuchAlgorithmException, UnsupportedEncodingException {

        MessageDigest md = java.security.MessageDigest.getInstance("SHA-1");
        String iso8859_1 = "iso-8859-1";
        byte[] dataSHA1 = md.digest(v_sTerminalNbr.getBytes(iso8859_1)); // throws UnsupportedEncodingException
        return dataSHA1;
    }
    private static final String s_0DTERMSERNUM_PREFIX = "/*";
    private static final String s_0DTERMSERNUM_POSTFIX = "*/";

    /**
     * The MIME encoder writes no separator after its last line, and 57 input bytes fill exactly
     * one 76-character line, so a separator is appended when the length is a positive multiple of
     * 57. A 20-byte SHA-1 digest gives 28 characters and no separator; 57 bytes give 76 characters
     * plus the separator; empty input gives an empty string.
     */
    public static String encodeBase64(byte[] v_data) {
        // Lines of 76 characters, each full line ended by the line separator
        String sEol = System.lineSeparator();
        return Base64.getMimeEncoder(76, sEol.getBytes()).encodeToString(v_data)
                + (v_data.length > 0 && v_data.length % 57 == 0 ? sEol : "");
    }

    /**
     * The MIME decoder skips characters outside the Base64 alphabet, such as line separators, so
     * output from encodeBase64 decodes back to the original bytes.
     */
    public static byte[] decodeBase64(String v_data) throws IOException {
        return Base64.getMimeDecoder().decode(v_data);
    }

    public boolean compareGetStatsHashTerminalSerialNumber(String v_sTerminalNbr) throws JposException {
        boolean bValid = true;
        String s64DecodeTerminalSerialNumberHash0x0D = null;
        byte[] dataSHA1 = null;
        String s64EncodeTerminalSerialNumberHash = null;
        try {
            String sTerminalNumberPlaintext = v_sTerminalNbr;
            String sPlainText = s_0DTERMSERNUM_PREFIX + sTerminalNumberPlaintext + s_0DTERMSERNUM_POSTFIX;
            // Both hashing exceptions map to extended error 222, the code
            // retrieveAndDecryptGetStats also uses for failures that are not JposException.
            try {
                dataSHA1 = convertToSHA1(sPlainText); // throws UnsupportedEncodingException
            } catch (NoSuchAlgorithmException ex) {
                int nError = 222;
                String sMessage = String.format("Hash Received but with error decoding") + ". " + ex.getMessage();
                s_Logger.debug(sMessage);
                throw new JposException(JPOS_E_EXTENDED, nError, sMessage, null);
            } catch (UnsupportedEncodingException ex) {
                int nError = 222;
                String sMessage = String.format("Hash Received but with error decoding") + ". " + ex.getMessage();
                s_Logger.debug(sMessage);
                throw new JposException(JPOS_E_EXTENDED, nError, sMessage, null);
            }

            s64EncodeTerminalSerialNumberHash = encodeBase64(dataSHA1);

            String sKeyTerm = "TERM_SERIAL#";
            s64DecodeTerminalSerialNumberHash0x0D = getOdInfoDecryptMap().get(sKeyTerm.toUpperCase());
        } catch (JposException jEx) {
            throw jEx;
        }

        // Fails if the decrypted map lacks TERM_SERIAL#. Otherwise the test is exact string
        // equality with no trimming on either side.
        bValid = s64EncodeTerminalSerialNumberHash != null && s64DecodeTerminalSerialNumberHash0x0D != null;
        if (bValid) {
            bValid = s64EncodeTerminalSerialNumberHash.equals(s64DecodeTerminalSerialNumberHash0x0D);
        }
        // A mismatch or a missing value throws extended error 218, so the method only ever returns
        // true.
        if (!bValid) {
            int nError = 218;
            String sMessage = String.format("Diffie-Hellman key exchange failure on the terminal. Terminal number mismatch, Non encrypted is [%s] while result from encrypted is [%s]", v_sTerminalNbr, s64DecodeTerminalSerialNumberHash0x0D);
            throw new JposException(JPOS_E_EXTENDED, nError, sMessage, null);
        }
        return bValid;
    }

    /**
     * Takes the plain serial number from the map built from the unencrypted 0x0D read; if that
     * read has not run or lacked the key, null is passed on.
     */
    public boolean compareGetStatsHashTerminalSerialNumber() throws JposException {
        String key = "TERM_SERIAL#".toUpperCase();
        String value = getOdInfoMap().get(key);
        return compareGetStatsHashTerminalSerialNumber(value);
    }

    /**
     * Must run before DH is enabled, since it stores the plain 0x0D data and fills the map that
     * later supplies the reference serial number.
     */
    public void performKeyExchangeExecuteGetStatToGetNotEncryptedData(JposEntry p_entry, MessageHandlerClient p_MessageHandlerClient, MessageHandler v_MessageHandlerClient) throws InvalidAlgorithmParameterException, Exception {
        executeGetStats(p_entry, p_MessageHandlerClient, v_MessageHandlerClient, false);
        s_Logger.debug("Got Stat data not encrypted");
        buildMap(getOdInfoMap(), getBytesStatsData());

    }

    /**
     * Regenerates the DH values until G and P fit the fixed length. BigInteger.toByteArray adds a
     * leading sign byte when the top bit is set, so an array of getByteLength()+1 bytes is
     * accepted only if that extra first byte is zero. Arrays of any other length are accepted
     * without a check.
     */
    public void performKeyExchangeResetDHSeeds() throws InvalidAlgorithmParameterException, Exception {
        byte[] bufG = null;
        byte[] bufP = null;
        boolean bAccepted = false;
        getKEDiffieHellman().createSpecificKey();
        final int TO_BUFFER = 1;
        // Example: with a byte length of 128, a 129-byte array starting with 0x00 is a 128-byte
        // value with its top bit set and is kept. A 129-byte array starting with a nonzero byte is
        // too large, so createSpecificKey runs again.
        final int TO_BIT__KEY_SIZE = TO_BUFFER + (getKEDiffieHellman().getByteLength());
        while (!bAccepted) {
            bufG = getKEDiffieHellman().getG().toByteArray();
            bufP = getKEDiffieHellman().getP().toByteArray();
            if ((bufG.length != TO_BIT__KEY_SIZE) && (bufP.length != TO_BIT__KEY_SIZE)) {
                bAccepted = true;
            } else if (bufG.length == TO_BIT__KEY_SIZE) {
                if (bufP.length == TO_BIT__KEY_SIZE) {
                    bAccepted = bufG[0] == 0 && bufP[0] == 0;
                } else {
                    bAccepted = bufG[0] == 0;
                }
            } else {
                bAccepted = bufP[0] == 0;
            }

            if (!bAccepted) {
                getKEDiffieHellman().createSpecificKey();
            }
        }
    }

    /**
     * Drops leading bytes beyond getByteLength(), such as the sign byte from toByteArray, and
     * sends the rest as parameter v_PParamID of command 0xA7. Example: with a byte length of 128,
     * a 129-byte array gives an offset of 1; shorter arrays keep offset 0 and are not padded.
     */
    public UIAMessageMapper performKeyExchangeSend(JposEntry p_entry, MessageHandlerClient p_MessageHandlerClient, MessageHandler v_MessageHandlerClient, BigInteger v_nData, byte v_PParamID) throws InvalidAlgorithmParameterException, Exception {
        byte[] buf = v_nData.toByteArray();

        int nBuffSize = buf.length;
        int nOffSet = 0;
        int nBitSize = getKEDiffieHellman().getByteLength();
        if (nBuffSize - nBitSize > 0) {
            nOffSet = nBuffSize - nBitSize;
        }
        return sendParam(p_entry, p_MessageHandlerClient, v_MessageHandlerClient, (byte) 0xA7, v_PParamID, IngenicoUtility.subArray(buf, nOffSet, nBuffSize - 1));
    }

    /**
     * G goes as parameter 1, P as 2 and U as 3; the receive methods use the same IDs, with 4 for V
     * and 5 for the enable flag.
     */
    public UIAMessageMapper performKeyExchangeSendG(JposEntry p_entry, MessageHandlerClient p_MessageHandlerClient, MessageHandler v_MessageHandlerClient) throws InvalidAlgorithmParameterException, Exception {
        return performKeyExchangeSend(p_entry, p_MessageHandlerClient, v_MessageHandlerClient, getKEDiffieHellman().getG(), (byte) 1);
    }

    public UIAMessageMapper performKeyExchangeSendP(JposEntry p_entry, MessageHandlerClient p_MessageHandlerClient, MessageHandler v_MessageHandlerClient) throws InvalidAlgorithmParameterException, Exception {
        return performKeyExchangeSend(p_entry, p_MessageHandlerClient, v_MessageHandlerClient, getKEDiffieHellman().getP(), (byte) 2);
    }

    public UIAMessageMapper performKeyExchangeSendU(JposEntry p_entry, MessageHandlerClient p_MessageHandlerClient, MessageHandler v_MessageHandlerClient) throws InvalidAlgorithmParameterException, Exception {
        return performKeyExchangeSend(p_entry, p_MessageHandlerClient, v_MessageHandlerClient, getKEDiffieHellman().getU(), (byte) 3);
    }

    /**
     * Writes parameter 5 as a single byte, 1 to enable DH and 0 to disable it, and turns a nonzero
     * status in the returned response into extended error 214 or 215.
     */
    public UIAMessageMapper performKeyExchangeEnableDH(JposEntry p_entry, MessageHandlerClient p_MessageHandlerClient, MessageHandler v_MessageHandlerClient, boolean v_bEnable) throws InvalidAlgorithmParameterException, Exception {
        UIAMessageMapper map;
        if (v_bEnable) {
            map = sendParam(p_entry, p_MessageHandlerClient, v_MessageHandlerClient, (byte) 0xA7, (byte) 5, new byte[]{1});
        } else {
            map = sendParam(p_entry, p_MessageHandlerClient, v_MessageHandlerClient, (byte) 0xA7, (byte) 5, new byte[]{0});
        }
        if (map.getResponseCode() != 0) {
            int nError;
            String sMessage;
            if (v_bEnable) {
                nError = 214;
                sMessage = String.format("Diffie-Hellman key exchange failure on the terminal. Failed to enable DH, Error code 0x%02X", map.getResponseCode());
            } else {
                nError = 215;
                sMessage = String.format("Diffie-Hellman key exchange failure on the terminal. Failed to disable DH, Error code 0x%02X", map.getResponseCode());
            }
            throw new JposException(JPOS_E_EXTENDED, nError, sMessage, null);
        }
        return map;
    }

    /**
     * Sends the 0xA7 request for one parameter with no data, which sendParam frames as a 5-byte
     * packet, and returns the payload after its first byte. A null result, meaning no payload or
     * only that first byte, becomes extended error 216.
     */
    public byte[] performKeyExchangeReceived(JposEntry p_entry, MessageHandlerClient p_MessageHandlerClient, MessageHandler v_MessageHandlerClient, byte v_PParamID) throws InvalidAlgorithmParameterException, Exception {
        byte[] buf = null;
        UIAMessageMapper map = sendParam(p_entry, p_MessageHandlerClient, v_MessageHandlerClient, (byte) 0xA7, v_PParamID, null);
        buf = getDHData(map);
        if (buf == null) {
            int nError = 216;
            String sMessage = String.format("Diffie-Hellman key exchange failure on the terminal. Failed to retrieve param %d, public data is missing", v_PParamID);
            throw new JposException(JPOS_E_EXTENDED, nError, sMessage, null);
        }
        return buf;
    }

    /**
     * The length must match exactly, so a value shorter than expected, or one carrying an extra
     * byte, is rejected with 216; the message includes the raw bytes as rendered by getMsgBytes_.
     */
    public void performKeyExchangeValidateDataLength(byte v_PParamID, byte[] v_buf, final int v_TO_BIT_KEY_SIZE) throws InvalidAlgorithmParameterException, Exception {

        if (v_buf.length != v_TO_BIT_KEY_SIZE) {
            int nError = 216;
            String sMessage = String.format("Diffie-Hellman key exchange failure on the terminal. Failed to retrieve param %d, public data length is %d, it should be %d", v_PParamID, v_buf.length, v_TO_BIT_KEY_SIZE);
            sMessage += ". Raw is: " + IngenicoUtility.getMsgBytes_(v_buf, v_buf.length);
            throw new JposException(JPOS_E_EXTENDED, nError, sMessage, null);
        }

    }

    /**
     * Received values are checked against the same getByteLength() used when sending.
     */
    public byte[] performKeyExchangeReceiveG(JposEntry p_entry, MessageHandlerClient p_MessageHandlerClient, MessageHandler v_MessageHandlerClient) throws InvalidAlgorithmParameterException, Exception {
        byte[] buf = performKeyExchangeReceived(p_entry, p_MessageHandlerClient, v_MessageHandlerClient, (byte) 1);
        performKeyExchangeValidateDataLength((byte) 1, buf, getKEDiffieHellman().getByteLength());
        return buf;
    }

    public byte[] performKeyExchangeReceiveP(JposEntry p_entry, MessageHandlerClient p_MessageHandlerClient, MessageHandler v_MessageHandlerClient) throws InvalidAlgorithmParameterException, Exception {
        byte[] buf = performKeyExchangeReceived(p_entry, p_MessageHandlerClient, v_MessageHandlerClient, (byte) 2);
        performKeyExchangeValidateDataLength((byte) 2, buf, getKEDiffieHellman().getByteLength());
        return buf;
    }

    public byte[] performKeyExchangeReceiveU(JposEntry p_entry, MessageHandlerClient p_MessageHandlerClient, MessageHandler v_MessageHandlerClient) throws InvalidAlgorithmParameterException, Exception {
        byte[] buf = performKeyExchangeReceived(p_entry, p_MessageHandlerClient, v_MessageHandlerClient, (byte) 3);
        performKeyExchangeValidateDataLength((byte) 3, buf, getKEDiffieHellman().getByteLength());
        return buf;
    }

    /**
     * Besides validating V, this stores it as the terminal public key, which
     * retrieveAndDecryptGetStats reads right after this call.
     */
    public byte[] performKeyExchangeReceiveV(JposEntry p_entry, MessageHandlerClient p_MessageHandlerClient, MessageHandler v_MessageHandlerClient) throws InvalidAlgorithmParameterException, Exception {
        byte[] buf = performKeyExchangeReceived(p_entry, p_MessageHandlerClient, v_MessageHandlerClient, (byte) 4);
        performKeyExchangeValidateDataLength((byte) 4, buf, getKEDiffieHellman().getByteLength());
        setBytesTerminalPublicKey(buf);
        return buf;
    }

    /**
     * The enable flag must arrive as exactly one byte.
     */
    public byte[] performKeyExchangeReceiveDHEnabled(JposEntry p_entry, MessageHandlerClient p_MessageHandlerClient, MessageHandler v_MessageHandlerClient) throws InvalidAlgorithmParameterException, Exception {
        byte[] buf = performKeyExchangeReceived(p_entry, p_MessageHandlerClient, v_MessageHandlerClient, (byte) 5);
        performKeyExchangeValidateDataLength((byte) 5, buf, 1); // 1 = This parameter should have 1 byte in response, parameter is 1 byte with 0x00 or 0x01
        return buf;
    }

    /**
     * The steps run in a fixed order: the plain 0x0D read comes before DH is enabled, and G, P and
     * U are sent before the enable request.
     */
    public void performKeyExchange(JposEntry p_entry, MessageHandlerClient p_MessageHandlerClient, MessageHandler v_MessageHandlerClient) throws InvalidAlgorithmParameterException, Exception {

        performKeyExchangeExecuteGetStatToGetNotEncryptedData(p_entry, p_MessageHandlerClient, v_MessageHandlerClient);

        // reset P G 
        performKeyExchangeResetDHSeeds();

        // Send G,P,U 
        performKeyExchangeSendG(p_entry, p_MessageHandlerClient, v_MessageHandlerClient);
        performKeyExchangeSendP(p_entry, p_MessageHandlerClient, v_MessageHandlerClient);
        performKeyExchangeSendU(p_entry, p_MessageHandlerClient, v_MessageHandlerClient);

        // Enable DH
        try {
            // Only failures from enabling DH onward lead to the disable attempt. Failures while
            // sending G, P or U, and exceptions that are not JposException, propagate without it.
            performKeyExchangeEnableDH(p_entry, p_MessageHandlerClient, v_MessageHandlerClient, true);

            // Retrieve V execute command 0x0D and decrypt received group
            retrieveAndDecryptGetStats(p_entry, p_MessageHandlerClient, v_MessageHandlerClient);

            // Compare GetSTat PLAIN and Cipher GetStat 
            compareGetStatsFromPlainTextAndFromCipher();
        } catch (JposException jex) {
            // A failure of the disable attempt is only logged, so the caller always receives the
            // original error.
            try {
                s_Logger.debug("An error occurred during Diffie-Helman Key Exchange. An Attempt to disable Diffie-Helman Key Exchange will be performed. Error: " + jex.getMessage());
                // disable Diffie-Helman
                performKeyExchangeEnableDH(p_entry, p_MessageHandlerClient, v_MessageHandlerClient, false);
            } catch (Exception ex) {
                s_Logger.debug("Attempt to disable Diffie-Helman Key Exchange failed. Error: " + ex.getMessage());
            }
            throw jex; //rethrow
        }
    }

    /**
     * Synchronized on this wrapper, the same lock the client-list methods use, so two exchanges
     * cannot run at once. The flag is cleared first and set only at the end, so any exception
     * leaves it false.
     */
    public synchronized void executeKeyExchange(JposEntry p_entry, MessageHandlerClient p_MessageHandlerClient, MessageHandler v_MessageHandlerClient) throws InvalidAlgorithmParameterException, Exception {

        setExecuteKeyExchangeFlag(false);
        performKeyExchange(p_entry, p_MessageHandlerClient, v_MessageHandlerClient);
        // 0x0C is read only after the exchange, and its map must then contain both DH_ENABLED and
        // DH_SESSION.
        executeGetIds(p_entry, p_MessageHandlerClient, v_MessageHandlerClient);
        buildIDsMap();
        // Validation runs before DH_SESSION is read, so the value is non-null and trim() cannot
        // fail; buildInfoMap stores empty strings, never nulls.
        validateGetIdsDHEntry();
        String sKey = "DH_SESSION".toUpperCase();
        String sValue = (String) getIdsInfoMap().get(sKey);
        setSessionID(sValue.trim());
        setExecuteKeyExchangeFlag(true);
    }

    /**
     * Frames and sends one command with a parameter ID and optional data, then checks the response
     * CRC and status.
     */
    public UIAMessageMapper sendParam(JposEntry p_entry, MessageHandlerClient p_MessageHandlerClient, MessageHandler v_MessageHandlerClient, byte v_CCmdID, byte v_PParamID, byte[] v_bDhIdKeyData) throws JposException {
        UIAMessageMapper response = null;
        byte[] packet = null;
        int nIdx = 0;
        int nOldTimeout = v_MessageHandlerClient.getTimeOut();
        try {
            // Short form when the data plus 5 framing bytes is under 256: 0x05, total length,
            // command, parameter, data, CRC. For 128 data bytes the packet is 133 bytes with 133
            // in the length byte.
            if ((v_bDhIdKeyData != null) && (v_bDhIdKeyData.length != 0)) {
                if ((v_bDhIdKeyData.length + 5) < 256) {
                    packet = new byte[v_bDhIdKeyData.length + 5];
                    packet[nIdx++] = (byte) 0x05;
                    packet[nIdx++] = (byte) (v_bDhIdKeyData.length + 5);
                    packet[nIdx++] = v_CCmdID;
                    packet[nIdx++] = v_PParamID;
                } else {
                    packet = new byte[v_bDhIdKeyData.length + 7];
                    packet[nIdx++] = (byte) 0x05;
                    packet[nIdx++] = (byte) 0x00;
                    packet[nIdx++] = (byte) ((v_bDhIdKeyData.length + 7) & 0x00FF);
                    packet[nIdx++] = (byte) ((v_bDhIdKeyData.length + 7) >> 8);
                    packet[nIdx++] = v_CCmdID;
                    packet[nIdx++] = v_PParamID;
                }
            } else {
                // Null or empty data gives the 5-byte packet 0x05, 0x05, command, parameter, CRC.
                packet = new byte[5];
                packet[nIdx++] = (byte) 0x05;
                packet[nIdx++] = (byte) 0x05;
                packet[nIdx++] = v_CCmdID;
                packet[nIdx++] = v_PParamID;
            }

            // An empty array also reaches this point and copies nothing.
            if (v_bDhIdKeyData != null) {
                System.arraycopy(v_bDhIdKeyData, 0, packet, nIdx, v_bDhIdKeyData.length);
                nIdx = nIdx + v_bDhIdKeyData.length;
            }

            // The CRC over all preceding bytes fills the last slot, which every layout above
            // leaves free.
            packet[packet.length - 1] = IngenicoUtility.calcCRC(packet, packet.length - 1);

            byte[] packetResponse = null;
            try {
                // The fixed 10000 timeout applies only to this send; the handler's previous value
                // is restored after a response or after a JposException.
                v_MessageHandlerClient.setTimeOut(m_nTimeOut);
                packetResponse = v_MessageHandlerClient.sendMyMsg(packet, packet.length);
                v_MessageHandlerClient.setTimeOut(nOldTimeout);
            } catch (JposException jEx) {
                v_MessageHandlerClient.setTimeOut(nOldTimeout); // restore the previous timeout before rethrowing
                throw jEx;
            }
            response = UIAMessageMapper.parseUIAPacket(packetResponse);

            // Same CRC rule as the 0x0C and 0x0D reads.
            if (IngenicoUtility.calcCRC(packetResponse, response.getPacketLength() - 1) != packetResponse[response.getPacketLength() - 1]) {
                throw new JposException(JPOS_E_FAILURE, "In-valid CRC");
            }

            // Any nonzero status fetches the 0x81 last error and fails with JPOS_E_FAILURE, naming
            // the command in the message.
            switch (response.getResponseCode()) {
                case 0:
                    break;
                default:
                    getLastError(p_entry, p_MessageHandlerClient, v_MessageHandlerClient);
                    String sFailure = String.format("Error when sending data with 0x%02X command. Error status in package: 0x%02X. Last Error Code: [%s]. Description [%s]", v_CCmdID, response.getResponseCode(), m_sGetLastErrorCode, m_sGetLastErrorDescription);
                    s_Logger.fatal(sFailure);
                    throw new JposException(JPOS_E_FAILURE, sFailure);
            }
        } catch (JposException ex) {
            throw ex;
        } catch (Exception ex) {
            s_Logger.fatal(String.format("Could not execute 0x%02X in KeyExchange. %s", v_CCmdID, ex.getMessage()), ex);
            IngenicoUtility.throwIfCondition(true, JPOS_E_FAILURE, String.format("Could not execute 0x%02X in KeyExchange. %s", v_CCmdID, ex.getMessage()), ex);
        }
        return response;
    }

    /**
     * DH_ENABLED and DH_SESSION must both be keys in the 0x0C map; their values are not inspected,
     * so DH_ENABLED with an empty value passes. Missing DH_ENABLED gives 210, missing DH_SESSION
     * gives 211, and both missing gives 213.
     */
    public void validateGetIdsDHEntry() throws JposException {
        String sDHEnable = "DH_ENABLED".toUpperCase();
        boolean bDHEnable = getIdsInfoMap().containsKey(sDHEnable);

        String sSession = "DH_SESSION".toUpperCase();
        boolean bSession = getIdsInfoMap().containsKey(sSession);

        if (!(bDHEnable && bSession)) {
            int nError = 0;
            String sMessage = "";
            if ((bDHEnable == false) && (bSession == true)) {
                nError = 210;
                sMessage = String.format("Diffie-Hellman is not available on the terminal. %s is missing on 0x%02X command", sDHEnable, 12);
            } else if ((bDHEnable == true) && (bSession == false)) {
                nError = 211;
                sMessage = String.format("Diffie-Hellman is not available on the terminal. %s is missing on 0x%02X command", sSession, 12);
            } else {
                nError = 213;
                sMessage = String.format("Diffie-Hellman is not available on the terminal. %s and %s are missing on 0x%02X command", sDHEnable, sSession, 12);
            }
            throw new JposException(JPOS_E_EXTENDED, nError, sMessage, null);
        }
    }

    /**
     * The status is the response code itself, not a payload byte.
     */
    public static Byte getDHStatus(UIAMessageMapper v_response) {
        return v_response.getResponseCode();
    }

    /**
     * Byte 0 of the payload, or null when there is no payload.
     */
    public static Byte getDHId(UIAMessageMapper v_response) {
        return getDHResponseAtPos(v_response, 0);

    }

    /**
     * Everything after byte 0; the receive methods treat this as the parameter value.
     */
    public static byte[] getDHData(UIAMessageMapper v_response) {

        return getDHResponseStartingAtPos(v_response, 1);
    }

    /**
     * Returns null instead of throwing when the payload is absent or shorter than v_nPos+1.
     */
    public static Byte getDHResponseAtPos(UIAMessageMapper v_response, int v_nPos) {
        if (v_response.getData() == null) {
            return null;
        } else if (v_response.getData().length < (v_nPos + 1)) {
            return null;
        }
        return v_response.getData()[v_nPos];

    }

    /**
     * Copies the payload from v_nPos to the end. Example: payload {id, 0x11, 0x22} with v_nPos 1
     * gives {0x11, 0x22}, while a 1-byte payload gives null rather than an empty array.
     */
    public static byte[] getDHResponseStartingAtPos(UIAMessageMapper v_response, int v_nPos) {
        if (v_response.getData() == null) {
            return null;
        } else if (v_response.getData().length < (v_nPos + 1)) {
            return null;
        }
        byte[] buf = new byte[v_response.getData().length - v_nPos];
        for (int i = v_nPos; i < v_response.getData().length; i++) {
            buf[i - v_nPos] = v_response.getData()[i];
        }
        return buf;

    }

    //Logger to log exception and information
    private static Logger s_Logger = Logger.getLogger(KeyExchangeMsgHdlrJposEntryWrapper.class);

}
