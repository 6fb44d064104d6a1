package com.alnolix.jpos.services.i6k;

import com.alnolix.form.ICGForm;
import com.alnolix.api.jpos.services.IngenicoPINPadService113;
import com.alnolix.jpos.IngenicoConst;
import com.alnolix.jpos.MessageHandler_I6k;
import com.alnolix.jpos.UIAConst;
import com.alnolix.jpos.services.BasePINPadService;
import com.alnolix.util.IngenicoUtility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;

import jpos.JposConst;
import jpos.JposException;
import jpos.PINPadConst;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.services.EventCallbacks;
import jpos.services.PINPadService17;

import org.apache.log4j.Logger;

/**
 * The instance also serves as the Runnable for both worker threads, and run() tells them apart by
 * comparing the current thread with __m_QueueThread and __m_IOThread.
 */
public class PINPadService extends BasePINPadService implements PINPadService17,IngenicoPINPadService113,UIAConst,PINPadConst,Runnable {

	/**
	 * Key slot from the dukptPin property; -1 means none is configured, so beginEFTTransaction
	 * uses the caller's transactionHost instead.
	 */
	private int m_nDUKPTkeyslot = -1;
	/**
	 * Key slot from the msPin property, with the same -1 meaning as the DUKPT slot above.
	 */
	private int m_nMSkeyslot = -1;
	/**
	 * MAC key slot from msMac; computeMAC(String, String[]) refuses to run while it is -1, and
	 * verifyMAC prefers it over the caller's key index when it is set.
	 */
	private int m_nMACkeyslot = -1;
	/**
	 * After open() this is "DUKPT", "M/S" or empty; a non-empty value overrides the system passed
	 * to beginEFTTransaction unless the caller asks for EMVPIN.
	 */
	private String m_sPinEncryptionSystem = "";
	/**
	 * True only when both the pinentry and usepinentryform properties exist and the latter is
	 * true; beginEFTTransaction then downloads the PIN entry form.
	 */
	private boolean m_bUsePinEntryForm;
	/**
	 * From the optimize property; when true, beginEFTTransaction skips the form download and
	 * verifyAmount validates the stored form instead of downloading it.
	 */
	private boolean m_bOptimize;
	/**
	 * The polling methods set this to 10 when a send to or receive from the device fails; run()
	 * uses 10 as the locus of the next ErrorEvent and then resets it to 0.
	 */
	private int m_nErrorLocus;

	/**
	 * Installs a MessageHandler_I6k built from the same JposEntry; every device message in this
	 * class goes through __m_MessageHandler.
	 */
	public PINPadService(String logicalName, JposEntry entry) throws JposException {
		super(logicalName, entry);
		__m_MessageHandler = new MessageHandler_I6k(this,entry);
	}

	/**
	 * Used by open() for its debug log; reports hashCode() together with the service description
	 * and version fields.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\nHash code: ").append(hashCode());
		sb.append("\nDevice Service Description: ").append(__m_sDeviceServiceDescription);
		sb.append("\nDevice Service Version: ").append(__m_nDeviceServiceVersion);
		return sb.toString();
	}

	/**
	 * Calls the base open first and then re-reads the flags from the entry; the key slots and
	 * PINPadSystem keep any earlier value when their property is absent.
	 */
	public synchronized void open(String logicalName, EventCallbacks callbacks) throws JposException {
		super.open(logicalName,callbacks);
		// Clears any communication-failure marker left from a previous session.
		m_nErrorLocus = 0;

		m_bUsePinEntryForm = false;
		// usepinentryform is honored only when pinentry also exists, because beginEFTTransaction
		// needs pinentry to build the form path; the value must be stored as a Boolean, or the
		// cast throws ClassCastException.
		if (__m_JposEntry.hasPropertyWithName("pinentry") && __m_JposEntry.hasPropertyWithName("usepinentryform"))

			if (((Boolean)this.__m_JposEntry.getPropertyValue("usepinentryform")).booleanValue()) {
				m_bUsePinEntryForm = true;
			}

		m_bOptimize = false;
		if (__m_JposEntry.hasPropertyWithName("optimize") &&
			((Boolean)this.__m_JposEntry.getPropertyValue("optimize")).booleanValue()) {
				m_bOptimize = true;
				s_Logger.debug("Property optimize is set to true");
		}

		// dukptPin and msPin must be Integer-valued entries; the cast fails for any other type.
		if (__m_JposEntry.hasPropertyWithName("dukptPin"))
			m_nDUKPTkeyslot = ((Integer)this.__m_JposEntry.getPropertyValue("dukptPin")).intValue();

		if (__m_JposEntry.hasPropertyWithName("msPin"))
			m_nMSkeyslot =  ((Integer)this.__m_JposEntry.getPropertyValue("msPin")).intValue();

		if (__m_JposEntry.hasPropertyWithName("PINPadSystem")) {
			m_sPinEncryptionSystem = (String)this.__m_JposEntry.getPropertyValue("PINPadSystem");
			s_Logger.info("Encryption type: " + m_sPinEncryptionSystem);

			// Any other value, for example "EMVPIN", is discarded, so beginEFTTransaction falls
			// back to the system the caller passes.
			if (!m_sPinEncryptionSystem.equals("DUKPT") && !m_sPinEncryptionSystem.equals("M/S")) {
					m_sPinEncryptionSystem = "";
			}
		}

		if (__m_JposEntry.hasPropertyWithName("msMac"))
			m_nMACkeyslot = ((Integer)this.__m_JposEntry.getPropertyValue("msMac")).intValue();


		// The opened status is set before the logging below queries the device for its last error.
		setOpenedStatus(true);

		if (s_Logger.isInfoEnabled()) {
			// The device's last error is queried only to log it; a null reply is logged as a
			// placeholder message.
			String s = __m_MessageHandler.getLastError();
			s = (s == null) ? "Could not get last error" : s;
			s_Logger.info(s);
		}
		if (s_Logger.isDebugEnabled()) {
			s_Logger.debug(this.toString());
		}
	}

	/**
	 * Enabling starts the two polling threads if they are not already running; disabling only
	 * clears the shared flag and the thread references, so each thread leaves its loop at its next
	 * check rather than at once.
	 */
	public synchronized void setDeviceEnabled(boolean enable) throws JposException {

		if (!getOpen()) {
			s_Logger.fatal("PINPad not open");
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device not Open");
		}

		if (!getClaimed()) {
			s_Logger.fatal("PINPad not claimed");
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device not Claimed");
		}

		// Re-enabling an enabled device does nothing, but disabling an already disabled one still
		// runs the reset below.
		if (getDeviceEnabled() && enable) {
			s_Logger.debug("PINPad already enabled");
			return;
		}

		// clear PIN pad enable flag
		__m_bPINEntryEnabled = false;

		try {
			if (enable) {
				// start the queue thread
				if (!__m_bThreadAlive) {
					// The flag is set before the threads start, because run() exits at once if it
					// sees false.
					__m_bThreadAlive = true;
					__m_QueueThread = new Thread(this,"PINPadQueue");
					__m_QueueThread.start();
					s_Logger.debug("Start Queue Thread");

					// Both threads execute this same object's run(); the names label them in logs,
					// while run() tells them apart by reference.
					__m_IOThread = new Thread(this,"PINPadEvents");
					__m_IOThread.start();
					s_Logger.debug("Started IO Thread");
				}

		    } else {
		   		// stop the worker threads
				__m_bThreadAlive = false;
				// Nulling the references ends old threads even when the device is re-enabled
				// quickly: a thread still sleeping in run() matches neither new reference and
				// leaves the loop.
				__m_IOThread = null;
				__m_QueueThread = null;
			}

		} catch(Exception e) {
			String s = enable ? "Could not enable device" : "Could not disable device";
			s_Logger.fatal(s,e);
			throw new JposException(JposConst.JPOS_E_FAILURE,"Could not enable/disable device",e);
		}

		// Neither polling branch in run() acts on 16, so a freshly enabled or disabled device does
		// not poll for PIN or keypad data.
		__m_nSOState = 16;
		setDeviceEnabledStatus(enable);
	}

	/**
	 * Chooses the encryption system and key slot, validates the account number, may download the
	 * PIN entry form and its images, and sets __m_bBeginEFTTransaction, which endEFTTransaction,
	 * computeMAC(String, String[]) and verifyMAC require.
	 */
	public void beginEFTTransaction(String pinPadSystem, int transactionHost) throws JposException {

		// check state
		if (!getDeviceEnabled())
			throw new JposException(JposConst.JPOS_E_FAILURE, "Device is not enabled");

		// Rejected while a PIN entry is pending, since this call rewrites the encryption type and
		// key that the pending entry was sent with.
		if (__m_bPINEntryEnabled) {
			s_Logger.fatal("Can not carry out this function while PIN entry is enabled");
			throw new JposException(JposConst.JPOS_E_FAILURE, "Device is busy");
		}

		// Example: with PINPadSystem=DUKPT configured, a call with "M/S" still uses DUKPT, but a
		// call with "EMVPIN" uses EMVPIN; with no configured system the caller's value is used as
		// given.
		if ((m_sPinEncryptionSystem.equals("DUKPT") ||
		m_sPinEncryptionSystem.equals("M/S")) &&
		!pinPadSystem.equals("EMVPIN"))
				__m_sEncryptionType = m_sPinEncryptionSystem;
		else
			__m_sEncryptionType = pinPadSystem;

		if (s_Logger.isDebugEnabled()) {
			s_Logger.debug(__m_sEncryptionType == null ? "PINPadSystem is NULL" : __m_sEncryptionType);
			s_Logger.debug("Key index: " + transactionHost);
		}

		// Previous input data is cleared before the new transaction is set up.
		clearInput();

		// validate Account number
		if (__m_sAccountNumber.length() < 1 || __m_sAccountNumber.length() > 24) {
			// enablePINEntry builds its account bytes from this value without checking it again.
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Account Number invalid");
		}

		// validate key
		if (__m_sEncryptionType.equals("M/S")) {
			// M/S and DUKPT accept host indexes 0 to 9, and a configured slot then replaces the
			// index; for example, transactionHost 3 with msPin 5 selects key 5.
			if (transactionHost < 0 || transactionHost > 9) {
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid Transaction Host");
			} else {
					if (m_nMSkeyslot ==  -1) {
						__m_nCurrentKey = transactionHost;
					} else {
						__m_nCurrentKey = m_nMSkeyslot;
					}
			}
		} else if (__m_sEncryptionType.equals("DUKPT")) {
			if (transactionHost < 0 || transactionHost > 9) {
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid Transaction Host");
			} else {
					if (m_nDUKPTkeyslot ==  -1) {
						__m_nCurrentKey = transactionHost;
					} else {
						__m_nCurrentKey = m_nDUKPTkeyslot;
					}
			}
		} else if (__m_sEncryptionType.equals("EMVPIN")) {
				// EMVPIN uses the host value unchecked as the key byte.
				__m_nCurrentKey = transactionHost;
		} else {
			s_Logger.fatal("Invalid PIN Management system");
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid PIN Pad Management system");
		}

		// now download the pin prompt form

		if (m_bUsePinEntryForm && !m_bOptimize) {

			File f = null;

			// check for ConfigPath property
			if (!__m_JposEntry.hasPropertyWithName("ConfigPath") ||
				!__m_JposEntry.hasPropertyWithName("pinentry")) {

				throw new JposException(JposConst.JPOS_E_FAILURE, "Configuration entry error");

			} else {
				// ConfigPath and the pinentry value are joined with no separator, so ConfigPath
				// must end with one, as in "cfg/" + "pinentry.icg".
				StringBuffer sb = new StringBuffer();
				sb.append((String)__m_JposEntry.getPropertyValue("ConfigPath"));
				sb.append((String)__m_JposEntry.getPropertyValue("pinentry"));
				f = new File(sb.toString());
			}


			// parse form to get image files
			ICGForm formParser = new ICGForm();
			// The form is downloaded to the device before it is parsed locally; a failure in
			// either step is reported as the same download error.
			try {

				// now download the pin entry form
				downloadFile(f);

				// parse now to get images
				formParser.vReadData(f);

			} catch(Exception e) {
				s_Logger.fatal("Exception",e);
				throw new JposException(JposConst.JPOS_E_FAILURE,"Could not download pinentry.icg");
			}

			// retrieve set of files
			Iterator it = formParser.getImgFileSet().iterator();
			// Image paths listed in the form are used as given, and a relative path resolves
			// against the process working directory; verifyAmount instead retries missing images
			// under __m_sFormPath.
			while(it.hasNext()) {
				// download each file as an image file
				File imgFile = new File((String)it.next());

				// download the file
				try {
					downloadFile(imgFile);
				}catch(Exception e) {
					s_Logger.fatal("Could not download file",e);
					throw new JposException(JposConst.JPOS_E_FAILURE,"Could not download file",e);
				}
			}
		}

		// Set only after every check and download has succeeded, so a failed call leaves the
		// previous value in place.
		__m_bBeginEFTTransaction = true;

			// Applies the same key rules again; for EMVPIN, a transactionHost of -1 leaves
			// __m_nCurrentKey at -1, which enablePINEntry treats as no transaction.
			if (__m_sEncryptionType.equals("DUKPT") && m_nDUKPTkeyslot != -1)
				__m_nCurrentKey = m_nDUKPTkeyslot;
			else if (__m_sEncryptionType.equals("M/S") && m_nMSkeyslot != -1)
				__m_nCurrentKey = m_nMSkeyslot;
			else __m_nCurrentKey = transactionHost;


		s_Logger.debug((__m_bBeginEFTTransaction) ? "__m_bBeginEFTTransaction == true" :"__m_bBeginEFTTransaction == false");
	}

	/**
	 * Asks the device about a file it already stores, with type byte 0x02 for a form and 0x01
	 * otherwise. Returns true for status 0 and false for 0xF6 or 18, and throws for any other
	 * status; the name must fit 8.3, at most 12 bytes.
	 */
	private boolean validateFile(String name, boolean isForm) throws JposException {

		// validate File name
		byte[] fileName = name.trim().getBytes();
		if (fileName.length > 12) {
			s_Logger.fatal("Can not display file. File name must be 8.3");
			throw new JposException(JposConst.JPOS_E_FAILURE, "File name must be 8.3");
		}

		int offset = 0;
		try {
			// build validate message
			byte[] toSend = new byte[5 + (fileName.length)];


			// Frame layout is 5, total length, command 0x95, file type, name bytes, CRC; for
			// example "AMT_VER.ICG" (11 bytes) gives a 16-byte message whose CRC covers the first
			// 15 bytes.
			toSend[offset++] = 5;
			toSend[offset++] = (byte)toSend.length;
			toSend[offset++] = (byte)0x95;			// add in msg cmd
			toSend[offset++] = (byte)(isForm ?  0x02 : 0x01);						// file type

			// add data
			System.arraycopy(fileName,0,toSend,offset,fileName.length);
			offset += fileName.length;

			// add CRC
			toSend[toSend.length -1] = IngenicoUtility.calcCRC(toSend,(toSend.length -1));

			// The status byte at index 3 of the reply decides the result.
			byte[] response = __m_MessageHandler.sendMyMsg(toSend,toSend.length);

			if (response[3] == 0) {
				s_Logger.debug("Got a status code of 0x00");
				return true;
			} else if (response[3] == (byte)0xF6) {
				s_Logger.fatal("Got a status code of 0xF6");
				return false;
			} else if (response[3] == 18) {
				s_Logger.fatal("One of the referenced image file does not exist.");
				return false;
			} else if (response[3] != (byte)0xF8) {
				s_Logger.fatal("Specified file is a form that did not parse correctly.");
				throw new JposException(JposConst.JPOS_E_FAILURE,"Specified file is a form that did not parse correctly.");
			} else  if (response[3] == 0) {
				return false;
			} else {

				s_Logger.fatal("Invalid response code from device");
				throw new JposException(JposConst.JPOS_E_FAILURE,"Could not validate form");
			}

		} catch (Exception e) {
			// Failures after the name check, including the JposExceptions thrown just above, are
			// caught here and rewrapped as "Could not validate file" with the original as the
			// cause.
			s_Logger.fatal("Could not validate file",e);
			throw new JposException(JposConst.JPOS_E_FAILURE,"Could not validate file",e);
		}

	}

	/**
	 * Sends a local file to the device in chunks of at most 1000 data bytes and then sends a final
	 * data-less message, the lock step; any non-zero status aborts with a JposException after the
	 * device's last error text is logged. The name must be at most 12 bytes.
	 */
	protected void downloadFile(File file) throws JposException {
		// validate File name
		byte[] fileName = file.getName().getBytes();
		if (fileName.length > 12) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "File name must be 8.3");
		}

		BufferedInputStream bufRead = null;

		try {
			FileInputStream fileInput = new FileInputStream(file);
			bufRead = new BufferedInputStream(fileInput);
			int available = -1;
			int offset = 0;

			// available() supplies the size that drives the chunking. A 2500-byte file sends 1000
			// and 1000 in the loop (2500→1500→500) and then 500 as the tail. Exactly 1000 skips
			// the loop because 0 > 0 is false and goes out as the tail. An empty file sends only
			// the lock message.
			available = bufRead.available();
			// send the file in packets of 1000 bytes
			while((available - 1000) > 0) {

				// build download message
				byte[] toSend = new byte[1000 + 7 + (fileName.length)];

				// Long frame layout: 5, then 0 where a short frame has its length, then the 16-bit
				// length low byte first, the command, the name, 0xFF and the data, with the CRC
				// last. For a 7-byte name the length is 1014, sent as 0xF6 then 0x03; retrieveFile
				// reads replies in this same extended form.
				toSend[offset++] = 5;
				toSend[offset++] = 0x00;
				toSend[offset++] = (byte)((1000 + 7 + (fileName.length)) & 0x00FF);
				toSend[offset++] = (byte)((1000 + 7 + (fileName.length)) >> 8);
				toSend[offset++] = (byte)0x91;								// add in msg cmd

				// add data
				System.arraycopy(fileName,0,toSend,offset,fileName.length);
				offset += fileName.length;

				// add file type
				toSend[offset++] = (byte)0xFF;

				// add file data
				bufRead.read(toSend,offset,1000);

				// add CRC
				toSend[toSend.length -1] = IngenicoUtility.calcCRC(toSend,(toSend.length -1));

				byte[] response = __m_MessageHandler.sendMyMsg(toSend,toSend.length);
				if (response[3] != 0) {
					s_Logger.fatal("Could not download file. Error status from device. JposException thrown");
					throw new JposException(JposConst.JPOS_E_FAILURE, "Could not load file");
				}

				// offset is reset because the next chunk writes its header from index 0 of a new
				// buffer.
				available -= 1000;
				offset = 0;

			}

			// The tail chunk is sized to the bytes that remain, so its length field differs from
			// that of the full 1000-byte packets.
			if (available > 0) {

				offset = 0;
				// build download message
				byte[] toSend = new byte[available + 7 + (fileName.length)];

				toSend[offset++] = 5;
				toSend[offset++] = 0x00;
				toSend[offset++] = (byte)((available + 7 + (fileName.length)) & 0x00FF);
				toSend[offset++] = (byte)((available + 7 + (fileName.length)) >> 8);
				toSend[offset++] = (byte)0x91;								// add in msg cmd

				// add data
				System.arraycopy(fileName,0,toSend,offset,fileName.length);
				offset += fileName.length;

				// add file type
				toSend[offset++] = (byte)0xFF;

				// add file data
				bufRead.read(toSend,offset,available);

				// add CRC
				toSend[toSend.length -1] = IngenicoUtility.calcCRC(toSend,(toSend.length -1));

				byte[] response = __m_MessageHandler.sendMyMsg(toSend,toSend.length);
				if (response[3] != 0) {
					s_Logger.fatal("Could not download file. Error status from device. JposException thrown");
					throw new JposException(JposConst.JPOS_E_FAILURE, "Could not load file");
				}
			}


			// Short frame layout: 5, length, 0x91, name, 0xFF, CRC, which is the name length plus
			// 5 bytes and carries no file data.
			offset = 0;
			// lock the file
			byte[] toSendLock = new byte[fileName.length + 5];

			toSendLock[offset++] = 5;									// add in BOP
			toSendLock[offset++] = (byte)toSendLock.length;				// add in message length
			toSendLock[offset++] = (byte)0x91;								// add in msg cmd
			// add data
			System.arraycopy(fileName,0,toSendLock,offset,fileName.length);
			offset += fileName.length;
			// add file type
			toSendLock[offset++] = (byte)0xFF;
			// add CRC
			toSendLock[toSendLock.length -1] = IngenicoUtility.calcCRC(toSendLock,(toSendLock.length -1));

			byte[] response = __m_MessageHandler.sendMyMsg(toSendLock,toSendLock.length);
			if (response[3] != 0) {
				s_Logger.fatal("Could not download file. Error status from device. JposException thrown");
				throw new JposException(JposConst.JPOS_E_FAILURE, "Could not load file");
			}


			// close stream
			bufRead.close();

		} catch (JposException jpe) {

			// Device errors are rethrown unchanged after the device's last error text is logged;
			// any other failure, such as a missing local file, is wrapped as JPOS_E_FAILURE with
			// the cause attached.
			s_Logger.fatal("Could not download file",jpe);

			// get last error
			s_Logger.fatal("Getting last error from device");
			try{
				String s = __m_MessageHandler.getLastError();
				s = (s == null) ? "Could not get last error" : s;
				s_Logger.fatal(s);
			} catch (Exception e1) {
				s_Logger.fatal("Could not get last error",e1);
			}
			// throw it
			throw jpe;

		} catch (Exception e) {
			s_Logger.fatal("Could not download file",e);
			throw new JposException(JposConst.JPOS_E_FAILURE,"Could not load file",e);
		} finally {
			// close file stream
			if (bufRead != null) {
				// close() runs here on success too; closing an already closed BufferedInputStream
				// has no effect, but an exception thrown here replaces any exception already
				// propagating.
				try {
					bufRead.close();
				} catch (IOException e) {
					s_Logger.fatal("Could not close stream",e);
					throw new JposException(JposConst.JPOS_E_FAILURE,"Could not close io stream",e);
				}
			}
		}
	}

	/**
	 * Checks the device state and then delegates to enablePINEntry(1); JposExceptions pass through
	 * unchanged, and any other exception becomes JPOS_E_FAILURE.
	 */
	public void enablePINEntry() throws JposException {
		if (getDeviceEnabled() == false) {
			s_Logger.fatal("Device not enabled");
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		}
		// This already-enabled test exists here but not in the overload, so a direct call to
		// enablePINEntry(int) does not make it.
		if (__m_bPINEntryEnabled) {
			s_Logger.fatal("PIN entry is enabled.");
			throw new JposException(JposConst.JPOS_E_FAILURE, "PIN Entry Enabled");
		}

		try {
			s_Logger.debug("Enabling PIN using default PIN screen");
			enablePINEntry(1);
		} catch(JposException jpe) {
			s_Logger.fatal("JposException: Could not enable PIN entry using default PIN screen",jpe);
			throw jpe;
		} catch(Exception e) {
			s_Logger.fatal("Exception. Could not enable PIN entry using default PIN screen.",e);
			throw new JposException(JposConst.JPOS_E_FAILURE,"Could not enable PIN entry",e);
		}

		s_Logger.debug((__m_bBeginEFTTransaction) ? "enbl__m_bBeginEFTTransaction == true" : "enbl__m_bBeginEFTTransaction == false");
	}

	/**
	 * Builds the PIN request from the account number, the prompt and an optional MAC, and sends it
	 * with a command chosen by encryption system. On a zero status it sets __m_nSOState to 4, so
	 * the IO thread starts polling for the PIN through bWaitOnPIN.
	 */
	public void enablePINEntry(int pinScreen) throws JposException {

		// check state
		if (getDeviceEnabled() == false) {
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		}

		// get account number -- validated during beginEFTTransaction call
		byte[] acctNumBuffer = IngenicoUtility.getAccntNumBytes(__m_sAccountNumber);

		// check for symbol char
		int symbolChar = this.__m_sPINPrompt.lastIndexOf('^');
		// strip out symbol char
		byte[] promptBuffer = IngenicoUtility.getUniCapt32Bytes(__m_sPINPrompt);

		// The two extra bytes hold the mode byte and key slot placed before the account number;
		// EMVPIN sends neither of them nor the account, and MAC adds 0xFF plus 8 bytes. Example:
		// 16 account bytes, 12 prompt bytes and MAC on give 16+12+2+9 = 39.
		int extraLength = 2;
		// size buffer
		byte[] toSend = new byte[ (this.__m_sEncryptionType.equals("EMVPIN")? promptBuffer.length : acctNumBuffer.length + promptBuffer.length + extraLength) + (__s_bMacEnabled ? 9 : 0)];

		int currentOffset = 0;
		int messageIdentitifier = 1;

		// check to see if beginEFTTransaction called
		if (__m_nCurrentKey ==  -1) {
			// endEFTTransaction and a successful PIN read leave the key at -1, so a new
			// beginEFTTransaction is needed before the next entry after either one.
			throw new JposException(JposConst.JPOS_E_DISABLED, "Transaction not started");
		}

		// add in account number
		if (! this.__m_sEncryptionType.equals("EMVPIN"))
		{
			// The mode byte is 112 for DUKPT and 32 for M/S or any other non-EMVPIN system.
			toSend[currentOffset++] = (byte)((this.__m_sEncryptionType.equals("DUKPT"))? 112 : 32);

			// This is the key slot chosen in beginEFTTransaction; the cast keeps only its low 8
			// bits.
			toSend[currentOffset++] = (byte)__m_nCurrentKey;

			for (int i = 0; i < acctNumBuffer.length; i++) {
				toSend[currentOffset++] = acctNumBuffer[i];
			}
		}

		// add the prompt
		for (int i = 0; i < promptBuffer.length;i++) {
			toSend[currentOffset++] = promptBuffer[i];
			if (symbolChar != -1) {
				// set symbol character
				if (symbolChar == i) {
					toSend[currentOffset - 1] = (byte)0xFF;
				}
			}
		}

		// append the MAC code
		if (__s_bMacEnabled) {
			// add in void space character
			toSend[currentOffset++] = (byte)0xFF;

			// __m_sPINPromptMAC must supply at least 8 bytes; only the first 8 are sent, and a
			// shorter value makes the loop throw ArrayIndexOutOfBoundsException outside the try
			// below.
			byte[] macCode = __m_sPINPromptMAC.getBytes();

			// add in mac code
			for (int i = 0; i < 8; i++) {

				toSend[currentOffset++] = macCode[i];
			}
		}

		// send message
		int codeReadNeeded = 0;
		try {
			if (__m_sEncryptionType.equals("EMVPIN")) {
				// The command code is 0xA5 for EMVPIN, 98 for DUKPT and 97 otherwise, and the
				// reply replaces toSend; endEFTTransaction uses the same 98/97 split when it
				// cancels an entry.
				toSend = __m_MessageHandler.sendRcvMsg((byte)0xA5, toSend,currentOffset);
			}else if (__m_sEncryptionType.equals("DUKPT")) {
				toSend = __m_MessageHandler.sendRcvMsg((byte)98, toSend,currentOffset);
			}else
				toSend = __m_MessageHandler.sendRcvMsg((byte)97, toSend,currentOffset);

			// check crc
			int len = (toSend[1] & 0xFF);
			// The reply's second byte is its total length, and its CRC is the byte before that
			// length over all earlier bytes; for example, length 6 puts the CRC at index 5,
			// covering indexes 0 to 4.
			if (IngenicoUtility.calcCRC(toSend,len-1) != toSend[len -1]) {
				throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid CRC");
			} else if (toSend[3] == 18) {
				// codeReadNeeded marks failures reported by the device, which are the only case in
				// which the catch block asks for the device's last error.
				codeReadNeeded = 1;
				s_Logger.fatal("Error status from device: UIA_RC_VERIF_FAIL. Could not enable DUKPT");
				throw new JposException(JposConst.JPOS_E_FAILURE,"PIN entry enable Failure: UIA_RC_VERIF_FAIL");
			} else  if (toSend[3] != 0) {
				codeReadNeeded = 1;
				s_Logger.fatal("Error status from device. Could not enable DUKPT");
				throw new JposException(JposConst.JPOS_E_FAILURE, "PIN entry enable Failure");
			}



		} catch (Exception e) {
			s_Logger.fatal("Could not enable PIN Entry. Get last error.  Throw JposException",e);
			String s = "Could not enable pin entry.";

			if (codeReadNeeded == 1) {
				s_Logger.fatal("Getting last error from device");
				try {
					s = __m_MessageHandler.getLastError();
					s_Logger.fatal((s == null) ? "Could not get last error" : s);
				}catch(Exception ex) {
					s_Logger.fatal("Could not get last error",ex);
				}
			}
			// throw it
			if (toSend[3] == 18) {
				throw new JposException(JposConst.JPOS_E_EXTENDED, 202,s,e);
			}else{
				throw new JposException(JposConst.JPOS_E_FAILURE,s,e);
			}
		}
		// set states and flags
		setState(JposConst.JPOS_S_BUSY);
		__m_nSOState = 4;	// waiting for PIN
		__m_bPINEntryEnabled = true;
	}

	/**
	 * One loop serves both worker threads: each pass does one unit of work for the calling
	 * thread's role and then sleeps 750 ms, so each thread fires events or polls the device at
	 * most about every 750 ms.
	 */
	public void run() {

		Thread running = Thread.currentThread();
		// A thread exits once the alive flag is cleared or its reference is no longer current, as
		// happens after setDeviceEnabled(false) or a restart.
		while (__m_bThreadAlive && (running == __m_QueueThread || running == __m_IOThread)) {

			if(running == __m_QueueThread) {	// it's the queue thread, wait for data event enabled

				try {
					// Events wait in the queue while data events are disabled or events are
					// frozen.
					if (getDataEventEnabled() && !this.getFreezeEvents()) {
						// take the next queued event -- at this point getDataEventEnabled == true
						Object poll = (Object)dequeueEvent();
						if (poll != null) {

							// set to false, requires user code to set to true
							setDataEventEnabled(false);

							// Queued byte arrays become DirectIOEvents numbered by
							// __m_nDirectIOCount, and anything that is neither a DataEvent nor a
							// byte array is cast to ErrorEvent.
							if (poll instanceof DataEvent) {
								s_Logger.debug("Firing DataEvent");
								__m_EventCallbacks.fireDataEvent((DataEvent)poll);
							} else if (poll instanceof byte[]) {
								s_Logger.debug("Firing Direc__m_IOThread event");
								__m_nDirectIOCount++;
								__m_EventCallbacks.fireDirectIOEvent(new DirectIOEvent(__m_EventCallbacks.getEventSource(),__m_nDirectIOCount,((byte[])poll).length,poll));
							} else {
								s_Logger.debug("Firing ErrorEvent");
								__m_EventCallbacks.fireErrorEvent((ErrorEvent)poll);
							}

						}
					}
				} catch(JposException jpe) {
					s_Logger.fatal("Caught JposException in Queue Thread",jpe);
				} catch (Exception e) {
					s_Logger.fatal("Caught Exception in QUEUE Thread",e);
				}

			} else if (running == __m_IOThread){ // it's the IO thread

				try {
					// poll the device for input
					if (__m_nSOState == 4) {
						// enablePINEntry sets state 4 and verifyAmount sets state 5; any other
						// state does no device I/O on this pass.
						bWaitOnPIN();
					} else if (__m_nSOState == 5) {
						bWaitOnKeypadData();
					}
				} catch (JposException jpe) {
					// A failed poll becomes a queued ErrorEvent with the same second enqueue
					// argument, 3, as the other ErrorEvents here. Example: a port write failure
					// sets m_nErrorLocus to 10, so the event carries locus 10; otherwise the locus
					// is input data when __m_nDataCount is above 0 and input when it is 0.
					s_Logger.fatal("Caught JposException in IO Thread",jpe);
					// error locus 10 marks a communication failure
					enqueueEvent(new ErrorEvent(__m_EventCallbacks.getEventSource(),
						JposConst.JPOS_E_FAILURE,
						0,
						m_nErrorLocus == 10 ? 10 : __m_nDataCount > 0 ? JposConst.JPOS_EL_INPUT_DATA : JposConst.JPOS_EL_INPUT,
						JposConst.JPOS_ER_CLEAR),3);
					// Reset so that a later non-communication failure gets an input locus again.
					m_nErrorLocus = 0;
				}
			}

			// sleep a little while
			try {
				// An interrupt only ends the current sleep; the loop then rechecks its exit
				// condition.
				Thread.sleep(750);
			} catch(InterruptedException  ie) {
				s_Logger.fatal("Caught InterruptedException during sleep",ie);

			}
		}

	}

	/**
	 * Polls for the result of verifyAmount. Status -16 means nothing has arrived yet and returns
	 * so run() polls again; status 0 with key 58 or 59 queues a DataEvent with status 3 or 4 and
	 * records whether the amount was verified; every other outcome sets state 16 and throws.
	 */
	private void bWaitOnKeypadData() throws JposException {

		// A fixed, prebuilt four-byte message whose second byte, 4, is its own length, as in the
		// other frames.
		byte[] msg = {0x05,0x04,0x16,0x17};
		try {
			byte[] response = __m_MessageHandler.sendMyMsg(msg,4);
			if (response == null) {
				throw new JposException(JposConst.JPOS_E_FAILURE,"Could not verify amount");
			}
			int len = (response[1] & 0xFF);
			byte crc = IngenicoUtility.calcCRC(response,len-1);
			if (crc != response[ len -1]) {
				throw new JposException(JposConst.JPOS_E_FAILURE,"Invalid CRC");
			}
			// -16 is the signed value of the status byte 0xF0.
			switch(response[3]) {
				case -16:
					return;
				case 0:
					if (response[4] == 58) {
						this.enqueueEvent(new DataEvent(__m_EventCallbacks.getEventSource(),3),1);
						__m_bAmountVerified = false;
						__m_bAmountVerification = true;
						// set sostate
						__m_nSOState = 16;

					} else if (response[4] == 59) {
						this.enqueueEvent(new DataEvent(__m_EventCallbacks.getEventSource(),4),1);
						__m_bAmountVerified = true;
						__m_bAmountVerification = true;
						// set sostate
						__m_nSOState = 16;
					}
					// Status 0 with any other key leaves __m_bAmountVerification as verifyAmount
					// left it, false, so control falls through to the throw below.
					__m_nSOState = 16;
					if (__m_bAmountVerification) return;
					break;
			}

			// This JposException is caught by the handler below and rewrapped as "Could not verify
			// amount".
			throw new JposException(JposConst.JPOS_E_FAILURE,"Verify Amount Failed");

		} catch (Exception e) {
			// Only these two messages, compared without regard to case, mark a communication
			// failure; state 16 stops further polling whatever the failure.
			if (e.getMessage().equalsIgnoreCase("Could not receive message from device") ||
				e.getMessage().equalsIgnoreCase("Could not write message to port"))
			{
				// set the error locus
				m_nErrorLocus = 10;
			}
			__m_nSOState = 16;
			throw new JposException(JposConst.JPOS_E_FAILURE,"Could not verify amount",e);
		}
	}

	/**
	 * Polls once for the PIN entry result. Returns false while the device reports nothing yet
	 * (status -16), returns true after queueing a DataEvent or ErrorEvent for a finished,
	 * cancelled or timed-out entry, and throws otherwise.
	 */
	private boolean bWaitOnPIN() throws JposException {

		// send message to uia
		int codeReadNeeded = 0;
		try {

			byte[] readPin = __m_MessageHandler.sendMyMsg(IngenicoConst.ING_SO_POLL_KEYED_DATA, IngenicoConst.ING_SO_POLL_KEYED_DATA.length);

			if (readPin == null) {
				s_Logger.fatal("Null response received. Could not get PIN");
				throw new JposException(JposConst.JPOS_E_FAILURE,"Could not get PIN");
			}

			// get the length
			int len = (readPin[1] & 0xFF);

			if (IngenicoUtility.calcCRC(readPin,len-1) != readPin[len-1]) {
				s_Logger.fatal("CRC check failed on response message");
				throw new JposException(JposConst.JPOS_E_FAILURE,"Invalid CRC");
			} else {
				if (readPin[3] == -16) {
					return false;
				} else if (! __m_sEncryptionType.equals("EMVPIN")) {
					if (readPin[3] == 0) {
	   					// A 6-byte reply with key 59 or 61 is a cancel: no PIN data is kept, the
	   					// DataEvent has status 2, and __m_nCurrentKey is kept, so enablePINEntry
	   					// can be called again without a new beginEFTTransaction.
	   					if ((readPin[1] == 6) && ((readPin[4] == 59) || (readPin[4] == 61))) {
	  						__m_sEncryptedPIN = "";
		   					__m_sAdditionalSecurityInformation = "";
	   						setState(JposConst.JPOS_S_IDLE);
	   						__m_nSOState = 16;
		   					__m_bPINEntryEnabled = false;
	   						this.enqueueEvent(new DataEvent(__m_EventCallbacks.getEventSource(),2),1);
	   						s_Logger.info("PIN entry cancelled by user");
	   						return true;
	   					} else if (__m_sEncryptionType.equals("DUKPT")) {
							// A DUKPT reply holds 16 PIN characters at index 4 and 20 characters
							// of extra security data at index 20, both decoded with the platform
							// default charset.
							__m_sEncryptedPIN = new String(readPin,4,16);
							__m_sAdditionalSecurityInformation = new String(readPin,20,20);
						} else if (__m_sEncryptionType.equals("M/S")) {
							__m_sEncryptedPIN = new String(readPin,4,16);
							__m_sAdditionalSecurityInformation = "";
						}
						setState(JposConst.JPOS_S_IDLE);
						__m_nSOState = 16;
						// Clearing the key forces a new beginEFTTransaction before the next
						// enablePINEntry.
						__m_nCurrentKey = -1;
						__m_bPINEntryEnabled = false;
						// queue up data event
						this.enqueueEvent(new DataEvent(__m_EventCallbacks.getEventSource(),1),1);
						return true;
					} else  if (readPin[3] == -14) {
						__m_sEncryptedPIN = "";
						__m_sAdditionalSecurityInformation = "";
						setState(JposConst.JPOS_S_IDLE);
						__m_nSOState = 16;
						__m_bPINEntryEnabled = false;
						// queue up error event
						this.enqueueEvent(new ErrorEvent(
								__m_EventCallbacks.getEventSource(),
								JposConst.JPOS_E_TIMEOUT,
								0,
								getDataCount() > 0 ? JposConst.JPOS_EL_INPUT_DATA : JposConst.JPOS_EL_INPUT,
								JposConst.JPOS_ER_CLEAR),3);
						s_Logger.warn("PIN entry timeout");
						return true;
					} else {
						s_Logger.fatal("PIN input error status");
						codeReadNeeded = 1;
						throw new JposException(JposConst.JPOS_E_FAILURE,"PIN input error");
					}
				} else {
					if (readPin[3] == 0) {
						// In a 6-byte EMVPIN reply, the byte at index 4 becomes the DataEvent
						// status as is, so a byte of 0x80 or more arrives negative.
						if (readPin[1] == 6) {
							__m_sEncryptedPIN = "";
							__m_sAdditionalSecurityInformation = "";
							setState(JposConst.JPOS_S_IDLE);
							__m_nSOState = 16;
							__m_bPINEntryEnabled = false;
							// queue up data event
							this.enqueueEvent(new DataEvent(__m_EventCallbacks.getEventSource(),readPin[4]),1);
							s_Logger.info("Offline PIN entry 6.");
							return true;
						} else if (readPin[1]==7) { // offline PIN entry with 16-bit ERROR CODE
							// The 16-bit code is read low byte first: bytes 0x34 then 0x12 give
							// 0x1234 = 4660, which becomes the extended code of an ErrorEvent with
							// code 300.
							int offsErrorCode = (readPin[4] & 0x00FF) | ((readPin[5] & 0x00FF)<<8);
							__m_sEncryptedPIN = "";
							__m_sAdditionalSecurityInformation = "";
							setState(JposConst.JPOS_S_IDLE);
							__m_nSOState = 16;
							__m_bPINEntryEnabled = false;
							// queue up error event
							this.enqueueEvent(new ErrorEvent(
								__m_EventCallbacks.getEventSource(),
								300,
								offsErrorCode,
								getDataCount() > 0 ? JposConst.JPOS_EL_INPUT_DATA : JposConst.JPOS_EL_INPUT,
								JposConst.JPOS_ER_CLEAR),3);
							s_Logger.info("Offline PIN entry with 16-bit error code.");
							return true;
						} else {
							s_Logger.fatal("Offline PIN input error. Unknown uia message");
							codeReadNeeded = 1;
							throw new JposException(JposConst.JPOS_E_FAILURE,"Offline PIN input error. Unknown uia message");

						}
					} else {
						s_Logger.fatal("Offline PIN input error status");
						codeReadNeeded = 1;
						throw new JposException(JposConst.JPOS_E_FAILURE,"Offline PIN input error");
					}
				} // else EMVPIN
			}
		} catch (Exception e) {
			s_Logger.fatal("Exception at poll for PIN: " + e.getMessage(),e);

			// Failures not reported by the device, such as a CRC mismatch or a lost connection,
			// leave __m_nSOState at 4, so the IO thread polls again on its next pass; only
			// device-reported errors reset the entry to idle.
			if (e.getMessage().equalsIgnoreCase("Could not receive message from device") ||
				e.getMessage().equalsIgnoreCase("Could not write message to port"))
			{
				// set the error locus
				m_nErrorLocus = 10;
			}

			if (codeReadNeeded == 1) {
				setState(JposConst.JPOS_S_IDLE);
				__m_nSOState = 16;
				__m_bPINEntryEnabled = false;
				s_Logger.fatal("Getting last error from device:");
				try {
					String s = __m_MessageHandler.getLastError();
					s = (s == null) ? "Could not get last error from device" : s;
					s_Logger.fatal(s);
				}catch(Exception ex) {
					s_Logger.fatal("Could not get last error");
				}
			}
			throw new JposException(JposConst.JPOS_E_FAILURE,"Could not poll for PIN",e);
		}
	}

	/**
	 * Makes sure the amount verification form is on the device and sends command 28 with optional
	 * OK text and the amount. On a zero status it sets __m_nSOState to 5 so the IO thread polls
	 * through bWaitOnKeypadData. Returns true or throws, and the outcome arrives later as a
	 * DataEvent.
	 */
	public boolean verifyAmount(int reserved) throws JposException {
		if (getDeviceEnabled() == false) {
			s_Logger.fatal("Device not enabled");
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		}
		if (__m_bPINEntryEnabled) {
			s_Logger.fatal("PIN entry is enabled.");
			throw new JposException(JposConst.JPOS_E_FAILURE, "PIN Entry Enabled");
		}

		// download form
		if (!__m_bCodeMacEnabled && !m_bOptimize)
		{
			// The form is downloaded unless code MAC or optimize is on; in that case it is only
			// validated as a form already stored on the device.
			File f = null;
			// check for ConfigPath property
			if (!__m_JposEntry.hasPropertyWithName("ConfigPath") ||
			    !__m_JposEntry.hasPropertyWithName("amt_ver")) {
					throw new JposException(JposConst.JPOS_E_FAILURE, "Configuration entry error");
			} else {
					// ConfigPath is joined directly with the amt_ver value, as in
					// beginEFTTransaction.
					StringBuffer sb = new StringBuffer();
					sb.append((String)__m_JposEntry.getPropertyValue("ConfigPath"));
					sb.append((String)__m_JposEntry.getPropertyValue("amt_ver"));
					f = new File(sb.toString());
			}

			// download the file
			downloadFile(f);

			// parse form to get image files
			ICGForm formParser = new ICGForm();
			try {
					   // A download failure is not wrapped here, so its own JposException reaches
					   // the caller; only a parse failure gets the form-specific message.
					   formParser.vReadData(f);
			} catch(Exception e) {
					 s_Logger.fatal("Exception",e);
					 throw new JposException(JposConst.JPOS_E_FAILURE,"Could not parse amount verify form",e);
			}

			// retrieve and load set of files
			Iterator it = formParser.getImgFileSet().iterator();
			while(it.hasNext()) {
				// download each file as an image file
				File imgFile = new File((String)it.next());

				// A path that does not exist as given is retried under __m_sFormPath by plain
				// concatenation; for example, "forms/" and "ok.bmp" give "forms/ok.bmp".
				if (!imgFile.exists()) {
					StringBuffer sb = new StringBuffer();
					sb.append(__m_sFormPath);
					sb.append(imgFile.getPath());
					imgFile = new File(sb.toString());
				}

				// From application version 282 on, FILE_LEN is set to the image's size in bytes
				// before the download; if the file still does not exist, this step is skipped and
				// downloadFile reports the missing file.
				if(__m_nAppVersion >= 282) {	// 282 or later
					if( imgFile.exists() ) // if the VAR file exists
					{
						// set FILE_LEN variable before downloading the VAR file
						updateAppVars("FILE_LEN=" + Long.toString( imgFile.length() ));
					}
				}

				// download the file
				downloadFile(imgFile);
			}
		} else {
			// A false result is only logged, and the amount request below is still sent.
			if(!validateFile("amt_ver.icg",true)) {

				s_Logger.debug("Do not store amount verify form.");
			}
		}

		int symbol_pos = 0;
		byte[] amountOkBuffer = new byte[0];

		// Example: an amount of 12345 sends "123", while 7 sends no digits at all.
		String s_amt = Long.toString(__m_lAmount);
		// set okay string
		if (this.__m_JposEntry.hasPropertyWithName("PPAD_MSG_AMOUNTOK")) {
			// The limit is 20 bytes in the platform default charset, not 20 characters.
			amountOkBuffer = ((String)this.__m_JposEntry.getPropertyValue("PPAD_MSG_AMOUNTOK")).getBytes();
			if (amountOkBuffer.length > 20) {
					throw new JposException(JposConst.JPOS_E_FAILURE, "Prompt text cannot be greater than twenty");
			}
			symbol_pos = 1;
		}

		// reset verified flag
		__m_bAmountVerified = false;

		// build message
		byte[] toSend = new byte[ Math.max(s_amt.length(), 2) + amountOkBuffer.length + 3];

		// Buffer size is 3 header bytes, the OK text, 0xFF, the amount digits minus two and the
		// CRC, which totals the OK length plus the amount length plus 3. Math.max still leaves
		// room for the header, 0xFF and CRC for a one-digit amount. Example: no OK text and 12345
		// give 8 bytes: 5, 8, 28, 0xFF, '1', '2', '3', CRC.
		int currentOffset = 0;
		toSend[currentOffset++] = 5;
		toSend[currentOffset++] = (byte)toSend.length;
		toSend[currentOffset++] = 28;

		if (symbol_pos == 1) {
			for (int i = 0; i < amountOkBuffer.length; i++)
			{
				toSend[currentOffset++] = amountOkBuffer[i];
			}
		}

		// add in symbol char
		toSend[currentOffset++] = (byte)0xff;

		// add in amount, without its last two digits
		byte[] amountTemp = s_amt.getBytes();
		for (int i = 0; i < amountTemp.length - 2 ; i++) {
			toSend[currentOffset++] = amountTemp[i];
		}

		toSend[toSend.length -1] = IngenicoUtility.calcCRC(toSend,toSend.length -1);

		// Any status other than 0 in the reply throws without asking the device for its last
		// error.
		byte[] result = __m_MessageHandler.sendMyMsg(toSend,toSend.length);
		int len = (result[1] & 0xFF);
		if (IngenicoUtility.calcCRC(result,len-1) != result[len - 1]) {
				throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid CRC");
		}
		if (result[3] == 0) {
			__m_nSOState = 5;	// wait for verify
			// The flag stays false until bWaitOnKeypadData sees key 58 or 59 and sets it.
			__m_bAmountVerification = false;
				return true;
		}

		throw new JposException(JposConst.JPOS_E_FAILURE,"Verify Amount Failed");
	}

	/**
	 * Ends the transaction opened by beginEFTTransaction: if a PIN entry is still pending it sends
	 * a one-byte cancel, then it clears the key, the state and the flags.
	 */
	public void endEFTTransaction(int completionCode) throws JposException {

		// check to see if device is enabled
		if (!getDeviceEnabled()) {
			s_Logger.fatal("Device is not enabled");
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		}

		s_Logger.debug((__m_bBeginEFTTransaction) ? "end__m_bBeginEFTTransaction == true" :"__m_bBeginEFTTransaction == false");
		// see if PIN transaction began
		if (!__m_bBeginEFTTransaction) {
			s_Logger.fatal("EFT Transaction never started");
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "EFTTransaction never started");
		}


		// set state
		__m_nSOState = 16;

		// send terminate to unlock device
		int codeReadNeeded = 0;

		// __m_nSOState was set to 16 above, before the cancel, so the IO thread starts no further
		// PIN poll; it stays 16 even if the cancel fails.
		try{

			byte[] toSend = new byte[1];
			byte[] result = null;

			if (__m_bPINEntryEnabled) {
				if (this.__m_sEncryptionType.equals("DUKPT"))
				{
					// DUKPT cancels with byte 114 under command 98, and every other system sends
					// 81 under command 97.
					toSend[0] = 114;
					result = __m_MessageHandler.sendRcvMsg((byte)98, toSend,1);
				}else{
					toSend[0] = 81;
					result = __m_MessageHandler.sendRcvMsg((byte)97, toSend,1);
				}
				// check crc
				int len = (result[1] & 0xFF);
				if (IngenicoUtility.calcCRC(result,len-1) != result[len -1]) {
					throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid CRC");
				} else  if (result[3] != 0) {
					codeReadNeeded = 1;
					s_Logger.fatal("Error response from device");
					throw new JposException(JposConst.JPOS_E_FAILURE, "Device Termination Failure");
				}
			}

		} catch(Exception e) {
			// On failure the flags below are not reset, so __m_bBeginEFTTransaction stays true and
			// the call can be repeated.
			s_Logger.fatal("Could not end PIN transaction. Get last error.  Throw JposException",e);

			if (codeReadNeeded == 1) {
				s_Logger.fatal("Getting last error from device");
				try {
					String s = __m_MessageHandler.getLastError();
					s = (s == null) ? "Could not get last error" : s;
					s_Logger.fatal(s);
				}catch(Exception ex) {
					s_Logger.fatal("Could not get last error",ex);
				}
			}
			// throw it
			throw new JposException(JposConst.JPOS_E_FAILURE,"Could not end PIN transaction",e);
		}

		// Resetting the key makes enablePINEntry refuse until beginEFTTransaction runs again.
		__m_nCurrentKey = -1;
		this.setState(JposConst.JPOS_S_IDLE);
		__m_nSOState = 16;
		__m_bPINEntryEnabled = false;
		__m_bBeginEFTTransaction = false;
	}

	/**
	 * Loads a working key into slot keyNum after checking that the device is enabled and idle,
	 * that the index is 0 to 8 and that the key is 16 or 32 hex characters. It sends 0x30, the
	 * slot, 0xCC and the key's ASCII characters under command 97. Device errors become extended
	 * codes 202 to 207 by matching phrases in the device's last error text.
	 */
	public void updateKey(int keyNum, String key) throws JposException {
		int result_char = 0;
		int keyLen = key.length();
		// The buffer is sized before validation; the length check below admits only 16 or 32,
		// giving 19 or 35 bytes.
		byte[] buffer = new byte[3 + (keyLen)];
		// Any state other than BUSY is forced to IDLE first, so only a busy device, for example
		// one with PIN entry pending, fails the state check below.
		if (getState() != JposConst.JPOS_S_BUSY)
			setState(JposConst.JPOS_S_IDLE);

		if (!getDeviceEnabled()) {
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		}
		// check state
		if (getState() != JposConst.JPOS_S_IDLE) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Device in use");
		}
		// check key indes
		if (keyNum < 0 || keyNum > 8) {
			s_Logger.fatal("Invalid key index");
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid Key Index");
		}
		// check key length
		if (keyLen != 16 && keyLen != 32) {
			s_Logger.fatal("Invalid working key length");
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid Working Key Length");
		}
		// check for ascii hex
		for (int i = 0; i < keyLen; i++) {
			// isHex returns -1 for a character that is not a hex digit.
			result_char = IngenicoUtility.isHex(key.charAt(i));
			if (result_char == -1)
			{
				s_Logger.fatal("Invalid working key. Key must be ASCII HEX");
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid Working Key");
			}
		}

		// build msg and send to device
		buffer[0] = 0x30;
		buffer[1] = (byte)keyNum;
		buffer[2] = (byte)0xCC;
		int errorRead = 0;
		String s = "Could not update key, error status returned.";
		try {
			byte[] valueoutArray = key.getBytes();
			System.arraycopy(valueoutArray,0,buffer,3,valueoutArray.length);

			valueoutArray = __m_MessageHandler.sendRcvMsg((byte)97, buffer,buffer.length);

			// check crc
			int len = (valueoutArray[1] & 0xFF);
			byte crc = IngenicoUtility.calcCRC(valueoutArray,len-1);
			if (crc != valueoutArray[ len -1]) {
				s_Logger.fatal("CRC check failed on response message from device");
				throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid CRC");
			}

			// 0xF1 gets its own message; every other non-zero status keeps the default text in s
			// until the device's last error replaces it.
			if (valueoutArray[3] == (byte)0xF1) {
				s = "No key present.";
				s_Logger.fatal(s);
				errorRead = 1;
				throw new JposException(JposConst.JPOS_E_FAILURE,s);
			}

			if (valueoutArray[3] != 0) {
				s_Logger.fatal(s);
				errorRead = 1;
				throw new JposException(JposConst.JPOS_E_FAILURE,s);
			}

		} catch (Exception e) {

			s_Logger.fatal("Error response from device. Get last error");

			if (errorRead == 1) {
				s_Logger.fatal("Getting last error from device");
				try {
					s = __m_MessageHandler.getLastError();
					s = (s == null) ? "Could not get last error from device" : s;
					s_Logger.fatal(s);
				}catch(Exception ex) {
					s_Logger.fatal("Could not get last error",ex);
				}
			}
			// The substring checks run in order and the first match wins; without a device error,
			// s still holds a local message that matches none of them, which gives a plain
			// JPOS_E_FAILURE.
			if (s.lastIndexOf("No such key") != -1){
				throw new JposException(JposConst.JPOS_E_EXTENDED, 202,s,e);
			}
			if (s.lastIndexOf("No master key injected") != -1){
				throw new JposException(JposConst.JPOS_E_EXTENDED, 203,s,e);
			}
			if (s.lastIndexOf("Wrong key length") != -1){
				throw new JposException(JposConst.JPOS_E_EXTENDED, 204,s,e);
			}
			if (s.lastIndexOf("Invalid atalla key block") != -1){
				throw new JposException(JposConst.JPOS_E_EXTENDED, 205,s,e);
			}
			if (s.lastIndexOf("Missing atalla key block") != -1){
				throw new JposException(JposConst.JPOS_E_EXTENDED, 206,s,e);
			}
			if (s.lastIndexOf("Error injecting key") != -1){
				throw new JposException(JposConst.JPOS_E_EXTENDED, 207,s,e);
			}
			// throw it
			throw new JposException(JposConst.JPOS_E_FAILURE,s,e);
		}

	}

	/**
	 * Computes a MAC over inMsg with the configured msMac key inside an EFT transaction and stores
	 * the 8-character result in outMsg[0], so outMsg needs at least one element.
	 */
	public void computeMAC(String inMsg, String[] outMsg) throws JposException {

		// device must be enabled
		if (!getDeviceEnabled()) {
			s_Logger.fatal("Device is not enabled");
			throw new JposException(JposConst.JPOS_E_DISABLED,  "Device is not enabled");
		}

		// beginEFTTransaction must have been called
		if (!__m_bBeginEFTTransaction) {
			s_Logger.fatal("A beginEFTTransaction method has not been performed.");
			throw new JposException(JposConst.JPOS_E_DISABLED,  "A beginEFTTransaction method has not been performed.");
		}

		// PINEntryEnabled must be false
		if ( __m_bPINEntryEnabled ) {
			s_Logger.fatal("PINEntryEnabled is true.  The PIN Pad cannot perform a MAC calculation during PIN Entry.");
			throw new JposException(JposConst.JPOS_E_BUSY,  "PINEntryEnabled is true.  The PIN Pad cannot perform a MAC calculation during PIN Entry.");
		}

		if (this.m_nMACkeyslot == -1)
		{
			s_Logger.fatal("Missing msMac property.");
			throw new JposException(JposConst.JPOS_E_FAILURE,  "Missing msMac property.");
		}


		// build msg
		byte[] message_MAC = inMsg.getBytes();

		// build out put msg
		int outputLen = message_MAC.length + 4;
		s_Logger.debug(inMsg +"len= " + outputLen);

		// Payload layout is key type 0, the MAC key slot, a two-byte offset of 0 and then the
		// message; for example, "ABC" gives 7 bytes.
		byte[] outputMsg = new byte[outputLen];

		// key type == 0, then the MAC key slot
	    outputMsg[0] = (byte)0x0;
	    outputMsg[1] = (byte)m_nMACkeyslot;

	    // offset == 0
	    outputMsg[2] = (byte)0x0;
	    outputMsg[3] = (byte)0x0;

		System.arraycopy(message_MAC,0,outputMsg,4,outputLen - 4);

		// send and receive message
		int codeReadNeeded = 0;
		byte[] result  = null;

		try {
			// Payloads over 255 bytes go through sendLongMsg because a one-byte length cannot hold
			// their size; both paths use command 26.
			if (outputMsg.length > 255)
		   		result = __m_MessageHandler.sendLongMsg((byte)26,outputMsg,outputMsg.length);
		   	else
			   	result = __m_MessageHandler.sendRcvMsg((byte)26,outputMsg,outputMsg.length);

			// check crc over the whole response
			byte crc = IngenicoUtility.calcCRC(result,result.length-1);
			// The CRC is checked twice, once over the whole array and once over the length in byte
			// 1; for a reply whose array length matches byte 1, both checks cover the same bytes.
			if (crc != result[result.length -1]) {
				throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid CRC");
			}

			// check crc over the declared length
			int len = (result[1] & 0xFF);
			crc = IngenicoUtility.calcCRC(result,len-1);
			if (crc != result[ len -1]) {
				s_Logger.fatal("CRC check failed on response message from device");
				throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid CRC");
			}

			// result is stored in the out parameter
			if (result[3] != 0) {
				codeReadNeeded = 1;
				s_Logger.fatal("Error status from device.  JposException thrown");
				throw new JposException(JposConst.JPOS_E_FAILURE,"["+ result[2] + "] compute mac failed.");
			} else {
				// The result is the 8 characters at index 4 of the reply, decoded with the
				// platform default charset.
				outMsg[0] = new String(result,4,8);
			}

		} catch (Exception e) {

			s_Logger.fatal("Could not compute mac.",e);
			String s = "Could not compute mac.";

			if (codeReadNeeded == 1) {
				s_Logger.fatal("Getting last error from device:");
				try {
					s = __m_MessageHandler.getLastError();
					s = (s == null) ? "Could not get last error from device" : s;
					s_Logger.fatal(s);
				}catch(Exception ex) {
					s_Logger.fatal("Could not get last error");
				}
			}
			// This is the same phrase-to-code mapping as in verifyMAC: 202, 208 and 209.
			if (s.lastIndexOf("No such key") != -1){
				throw new JposException(JposConst.JPOS_E_EXTENDED, 202,s,e);
			}
			if (s.lastIndexOf("Mac did not verify") != -1){
				throw new JposException(JposConst.JPOS_E_EXTENDED, 208,s,e);
			}
			if (s.lastIndexOf("ssaSecVerifyMacCon() error") != -1){
				throw new JposException(JposConst.JPOS_E_EXTENDED, 209,s,e);
			}
			// throw it
			throw new JposException(JposConst.JPOS_E_FAILURE,s,e);
		}
	}

	/**
	 * Computes a MAC with a caller-chosen key and option byte; unlike the other overload it needs
	 * no EFT transaction, ignores msMac and does not read the device's last error.
	 */
	public String computeMAC(int keyId, int option, String message) throws JposException {
		// check to see if device is enabled
		if (!getDeviceEnabled()) {
			throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
		}

		byte[] message_MAC = message.getBytes();

		int offset = 0;
		byte[] toSend = new byte[7 + (message_MAC.length)];

		// Frame layout is 5, length, 26, key type 0, keyId, option, message, CRC: 7 bytes plus the
		// message.
		toSend[offset++] = 5;
		toSend[offset++] = (byte)toSend.length;
		toSend[offset++] = 26;			// add in msg cmd
		toSend[offset++] = (byte)0x00; // key type; hardcoded to 0
		toSend[offset++] = (byte)keyId; // key id;
		toSend[offset++] = (byte)option; // options;

		// add data
		System.arraycopy(message_MAC,0,toSend,offset,message_MAC.length);

		// add CRC
		toSend[toSend.length -1] = IngenicoUtility.calcCRC(toSend,(toSend.length -1));

		// send
		try {
			byte[] result;
			// Over 255 bytes, the first three header bytes and the CRC are dropped and sendLongMsg
			// frames the rest. Example: a 300-byte message makes toSend 307 bytes and the payload
			// 303, running from the key type through the last message byte.
			if (toSend.length > 255) {
				byte[] payload = new byte[toSend.length - 4];
				System.arraycopy(toSend,3,payload,0,payload.length);
				result = __m_MessageHandler.sendLongMsg((byte)26,payload,payload.length);
			} else
				result = __m_MessageHandler.sendMyMsg(toSend,toSend.length);

			// check crc
			int len = (result[1] & 0xFF);
			byte crc = IngenicoUtility.calcCRC(result,len-1);
			if (crc != result[ len -1]) {
				throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid CRC");
			}

			if (result[3] != 0) {
				throw new JposException(JposConst.JPOS_E_FAILURE, "Transaction MAC could not be processed");
			}

			// Returns the 8 characters at index 4 of the reply.
			return (new String(result,4,8));

		} catch (Exception e) {
			throw new JposException(JposConst.JPOS_E_FAILURE,"Transaction MAC could not be processed",e);
		}
	}

	/**
	 * Asks the device to check mac against message. Returns true when the device reports status 0
	 * and throws in every other case, mapping device texts to extended codes 202, 208 and 209.
	 */
	public boolean verifyMAC(int keyIndex, String mac, String message) throws JposException {
		// device must be enabled
		if (!getDeviceEnabled()) {
			throw new JposException(JposConst.JPOS_E_DISABLED,  "Device is not enabled");
		}

		// beginEFTTransaction must have been called
		if (!__m_bBeginEFTTransaction) {
			s_Logger.fatal("A beginEFTTransaction method has not been performed.");
			throw new JposException(JposConst.JPOS_E_DISABLED,  "A beginEFTTransaction method has not been performed.");
		}

		// PINEntryEnabled must be false
		if ( __m_bPINEntryEnabled ) {
			s_Logger.fatal("PINEntryEnabled is true.  The PIN Pad cannot perform a MAC calculation during PIN Entry.");
			throw new JposException(JposConst.JPOS_E_BUSY,  "PINEntryEnabled is true.  The PIN Pad cannot perform a MAC calculation during PIN Entry.");
		}

		int keyidx;

		keyidx = keyIndex;

		// A configured msMac slot overrides keyIndex.
		if (m_nMACkeyslot != -1)
		{
			keyidx = m_nMACkeyslot;
		}
		// message offset, keyid, message, 0xff, MAC
		byte[] message_MAC = message.getBytes();
		byte[] MAC_to_verify = mac.getBytes();

		int offset = 0;
		// The buffer holds the offset byte, the key byte, the message, the 0xFF separator and
		// exactly 8 MAC bytes. A shorter mac leaves zero bytes at the end, and a longer one makes
		// arraycopy throw IndexOutOfBoundsException before anything is sent.
		byte[] toSend = new byte[2 + (message_MAC.length)+1+8];

		toSend[offset++] = (byte)0x0; // offset;
		toSend[offset++] = (byte)keyidx; // key id;

		System.arraycopy(message_MAC,0,toSend,offset,message_MAC.length);
		offset += message_MAC.length;

		toSend[offset++] = (byte)0xff; // separator

		// add data
		System.arraycopy(MAC_to_verify,0,toSend,offset,MAC_to_verify.length);
		offset += MAC_to_verify.length;

		// send and receive message
		int codeReadNeeded = 0;
		byte[] result  = null;
		try {
		   	// Uses command 27, with the same 255-byte split between sendRcvMsg and sendLongMsg as
		   	// computeMAC.
		   	if (toSend.length > 255)
		   		result = __m_MessageHandler.sendLongMsg((byte)27,toSend,toSend.length);
		   	else
			   	result = __m_MessageHandler.sendRcvMsg((byte)27,toSend,toSend.length);

			// check crc over the whole response
			byte crc = IngenicoUtility.calcCRC(result,result.length-1);
			if (crc != result[result.length - 1]) {
				throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid CRC");
			}

			// check crc over the declared length
			int len = (result[1] & 0xFF);
			crc = IngenicoUtility.calcCRC(result,len-1);
			if (crc != result[ len -1]) {
				s_Logger.fatal("CRC check failed on response message from device");
				throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid CRC");
			}

			if (result[3] != 0) {
				codeReadNeeded = 1;
				s_Logger.fatal("Error status from device.  JposException thrown");
				throw new JposException(JposConst.JPOS_E_FAILURE,"["+ result[2] + "] verify mac failed.");
			}

			return true;

		}catch(Exception e) {
			s_Logger.fatal("Could not verify mac.",e);
			String s = "Could not verify mac.";

			if (codeReadNeeded == 1) {
				s_Logger.fatal("Getting last error from device:");
				try {
					s = __m_MessageHandler.getLastError();
					s = (s == null) ? "Could not get last error from device" : s;
					s_Logger.fatal(s);
				}catch(Exception ex) {
					s_Logger.fatal("Could not get last error");
				}
			}

			if (s.lastIndexOf("No such key") != -1){
				throw new JposException(JposConst.JPOS_E_EXTENDED, 202,s,e);
			}
			if (s.lastIndexOf("Mac did not verify") != -1){
				throw new JposException(JposConst.JPOS_E_EXTENDED, 208,s,e);
			}
			if (s.lastIndexOf("ssaSecVerifyMacCon() error") != -1){
				throw new JposException(JposConst.JPOS_E_EXTENDED, 209,s,e);
			}
			// throw it
			throw new JposException(JposConst.JPOS_E_FAILURE,s,e);
		}
	}

	/**
	 * Reads a file back from the device as text. formName is first tried as a property key naming
	 * a file under ConfigPath and is otherwise used as a path. Only the file's name, at most 12
	 * bytes, is sent with command 0x94, and the request repeats while replies report status 0x80.
	 */
	public String retrieveFile(String formName) throws JposException {
		s_Logger.debug(formName);
		int fextpos = 0;
		int length_fApp = 0;

		File f = null;

		try{
			if (this.__m_JposEntry.hasPropertyWithName(formName)) {
				s_Logger.debug("formName property exists");
				StringBuffer sb = new StringBuffer();
				// Property values are appended through their toString form, so values that are not
				// Strings also work here.
				sb.append(this.__m_JposEntry.getPropertyValue("ConfigPath"));
				sb.append(this.__m_JposEntry.getPropertyValue(formName));
				f = new File(sb.toString());
			} else
			{
				if (formName == null) {
					s_Logger.fatal("Form name property contains invalid value");
					throw new JposException(JposConst.JPOS_E_FAILURE,"Error collecting formName in startForm()");
				}else{
					s_Logger.debug("Form name property contains fully qualified file name");
					f = new File(formName);
				}
			}
		} catch(Exception e) {
			s_Logger.fatal("Form name does not specify an actual file");
			throw new JposException(JposConst.JPOS_E_FAILURE,"Form name does not specify an actual file",e);
		}

		byte[] fileName = f.getName().getBytes();
		if (fileName.length > 12) {
			s_Logger.fatal("Can not display file. File name must be 8.3");
			throw new JposException(JposConst.JPOS_E_FAILURE, "File name must be 8.3");
		}

		int offset = 0;
		// Frame layout is 5, length, 0x94, name, CRC: the name plus 4 bytes.
		byte[] toSend = new byte[4 + (fileName.length)];


		toSend[offset++] = 5;
		toSend[offset++] = (byte)toSend.length;
		toSend[offset++] = (byte)0x94;			// add in msg cmd

		// add data
		System.arraycopy(fileName,0,toSend,offset,fileName.length);
		offset += fileName.length;

		// add CRC
		toSend[toSend.length -1] = IngenicoUtility.calcCRC(toSend,(toSend.length -1));

		// request and receive until last message
		StringBuffer display = new StringBuffer();
		boolean continueInput = true;
		byte[] response = null;
		try {
			while (continueInput) {

				// now send to get rest of chunks
				response = __m_MessageHandler.sendMyMsg(toSend,toSend.length);

				int len = (response[1] & 0xFF);
				int offsetPad = 0;

				// check for extended BOP
				if (len == 0) {
					// An extended reply has 0 in byte 1 and its 16-bit length, low byte first, in
					// bytes 2 and 3; for example, 0x2C then 0x01 means 300, and every later field
					// then sits 2 bytes further on.
					len = response[2] & 0xFF | (response[3] & 0xFF) << 8;
					offsetPad += 2;
				}
				// check crc
				byte crc = IngenicoUtility.calcCRC(response,len-1);
				if (crc != response[ len -1]) {
					s_Logger.fatal("Device response message CRC check failed");
					throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid CRC");
				}

				// now append data to display
				if (response[3 + offsetPad] != 0x00 & response[3 + offsetPad] != (byte)0x80){
					s_Logger.fatal("Invalid response code from device");
					throw new JposException(JposConst.JPOS_E_FAILURE, "Could not display form");
				} else {

					// Chunk data runs from index 4 (6 when extended) up to but not including the
					// array's last byte and is decoded with the platform default charset.
					byte[] temp = new byte[response.length - (5 + offsetPad)];
					len = temp.length;

					System.arraycopy(response,4 + offsetPad,temp,0,temp.length);

					display.append(new String(temp));
				}

				if ((response[3 + offsetPad] != 0x00) && (response[3 + offsetPad] != (byte)0x80)) {
					continueInput = false;
					throw new JposException(JposConst.JPOS_E_FAILURE, "Error retrieving form file");
				}
				// 0x80 means more chunks follow
				if (response[3 + offsetPad] != (byte)0x80)
					continueInput = false;
				else
					continueInput = true;
			}

			s_Logger.debug(display.toString());
			return display.toString();

		} catch(Exception e) {
			// Every failure in the loop, including the CRC and status errors above, is rewrapped
			// as "Could not display file".
			s_Logger.fatal("Could not display file",e);
			throw new JposException(JposConst.JPOS_E_FAILURE,"Could not display file",e);
		}
	}

	/**
	 * Loads a class by name for the logger below and turns ClassNotFoundException into the
	 * unchecked NoClassDefFoundError for use in a static initializer.
	 */
	static Class classForName(String s) {
		try{
			return Class.forName(s);
		}catch(ClassNotFoundException ex){
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	/**
	 * Property name of the PIN entry form; open() and beginEFTTransaction use the same name as a
	 * literal.
	 */
	public static final String s_sPinEntryForm = "pinentry";
	static Class loggerClass;
	/**
	 * loggerClass has no initializer and is still null here, so the logger is created for this
	 * class's name when the class loads.
	 */
	private static Logger s_Logger = Logger.getLogger(loggerClass == null ? ( loggerClass = classForName("com.alnolix.jpos.services.i6k.PINPadService") ) : loggerClass);

}
