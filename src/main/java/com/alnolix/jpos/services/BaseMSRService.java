/*
 * Implements the shared logic of a JavaPOS magnetic stripe reader service that talks to a device
 * through __m_MessageHandler. It covers the life cycle (open, claim, release, close), enabling the
 * reader for the selected tracks, polling for card data, splitting raw data into per-track byte
 * arrays, and parsing them into card properties. It also queues events and passes direct I/O
 * commands through. bWaitOnCardData polls and joins packet data into __m_sRawData and checks it
 * with parseMSRData. vMakeTrackData cuts the track arrays from such a string, and vParseTrack1,
 * vParseTrack2 and vParseTrack3 fill the account, name, expiry and service code fields.
 * __m_nTracksToRead is a bit mask (1 = track 1, 2 = track 2, 4 = track 3) shared by the reader
 * enable message, the validation and the parsers. Data events enter __m_VectorOfEventQueue at the
 * front and leave from the back, with __m_nDataCount counting them. Almost every getter and setter
 * throws when the device is not open, so open must come first.
 */
package com.alnolix.jpos.services;

import com.alnolix.api.jpos.events.DirectIOData;
import com.alnolix.jpos.Interface5992Const;
import com.alnolix.jpos.UIAConst;
import com.alnolix.jpos.UIAMessageMapper;
import com.alnolix.jpos.services.i6k.KeyExchangeManager;
import com.alnolix.util.IngenicoUtility;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import jpos.JposException;
import jpos.MSRConst;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.services.EventCallbacks;

import org.apache.log4j.Logger;

/**
 * This abstract class is an implementation of MSR.  This can be
 * extended to support additional models and technologies.
 * 
 * @see Interface5992Const
 */
public abstract class BaseMSRService extends BaseJposDeviceService implements
		UIAConst, Interface5992Const, MSRConst {

	private static Logger s_Logger = Logger.getLogger(BaseMSRService.class);
	/**
	 * Capability flags; open sets ISO support to true and both JIS flags to false, and nothing in
	 * this class changes them afterwards.
	 */
	protected boolean __m_bCapISO;
	protected boolean __m_bCapJISOne;
	protected boolean __m_bCapJISTwo;
	/**
	 * Bit mask of tracks to handle: 1 for track 1, 2 for track 2, 4 for track 3. vStartReader
	 * accepts only the values 1 to 7, so 0 makes enabling fail with 106.
	 */
	protected int __m_nTracksToRead;
	/**
	 * Kept consistent by setDecodeData and setParseDecodeData so that parsing is never on while
	 * decoding is off.
	 */
	protected boolean __m_bDecodeData;
	protected boolean __m_bParseDecodeData;
	/**
	 * Only 0 or 1 get past setErrorReportingType.
	 */
	protected int __m_nErrorReportingType;
	protected byte[] __m_Track4DatabyteArray;
	/**
	 * Per-track lengths that vMakeTrackData counts. While a track is being scanned, bit 0x8000
	 * marks it as the active counter; after the scan the bit is masked off and the value is the
	 * marker plus the characters that follow it.
	 */
	protected int __m_nTrack1Length = 0;
	protected int __m_nTrack2Length = 0;
	protected int __m_nTrack3Length = 0;
	// Card data fields
	protected String __m_sAccountNumber;
	protected String __m_sExpirationDate;
	protected String __m_sTitle;
	protected String __m_sFirstName;
	protected String __m_sMiddleInitial;
	protected String __m_sSurname;
	protected String __m_sSuffix;
	protected String __m_sServiceCode;
	protected byte[] __m_Track1DiscretionaryDatabyteArray;
	protected byte[] __m_Track2DiscretionaryDatabyteArray;
	protected boolean __m_bDataReady = false;
	/**
	 * One code per track, indexes 0 to 2 for tracks 1 to 3. 0 means no error, 5 is set by the
	 * position checks in parseMSRData, and other values are copied from the byte after a track
	 * error marker.
	 */
	protected byte[] __m_TrackErrsbyteArray;

	/**
	 * Raw card data of the last poll. bWaitOnCardData sets it to null, then to an empty string,
	 * and then appends the joined packet data decoded as ISO-8859-1.
	 */
	protected String __m_sRawData;
	/**
	 * Track mask last sent by vStartReader. bWaitOnCardData compares it with __m_nTracksToRead and
	 * re-enables the reader when the two differ.
	 */
	protected int __m_nLastTrackSetting;

	protected boolean __m_bThreadAlive;
	/**
	 * When __m_bTransmitSentinels is true, vMakeTrackData keeps one more leading character of
	 * track 1; it can only be set while __m_bCapTransmitSentinel is true, which open sets.
	 */
	protected boolean __m_bTransmitSentinels;
	protected boolean __m_bCapTransmitSentinel;
	protected InetAddress __m_InetAddress;

	// additional properties
	protected int __m_nStatus;
	/**
	 * When __m_nRfid or __m_nEmv is 1, vStartReader requires bit 2 or bit 4 in the returned reader
	 * byte and otherwise throws an extended error.
	 */
	protected int __m_nRfid;
	protected int __m_nEmv;
	protected int __m_nMsr;
	/**
	 * Reader byte taken from byte 4 of the enable response.
	 */
	protected int __m_nReader;
	/**
	 * Stays -1 until a poll returns card data.
	 */
	protected int __m_nReaderSource;

	/**
	 * open sets this to true and clears it only when the disableMsr entry property is present and
	 * false.
	 */
	protected boolean __m_bDisableMsr;
	/**
	 * Set to 10 when a read or reader start fails with one of two communication failure messages.
	 */
	protected int __m_nErrorLocus;
	/**
	 * Mirrors the forceT2Parsing entry property. When true, vParseTrack2 takes a track 2 that has
	 * no '=' as the whole account number.
	 */
	private boolean m_bForceT2Parsing = false;

	/**
	 * Set to 1 by the constructor, open and reinitialize, and to 2 whenever a data or DirectIO
	 * event is queued while the device is enabled.
	 */
	protected int _m_nSOState;
	/**
	 * Poll state of the et1k and i6k services, kept apart from _m_nSOState: they poll while it is
	 * 4 and stop at 16.
	 */
	protected int __m_nSOState;

	/**
	 * Data and DirectIO events are inserted at index 0 and dequeueEvent removes from the end, so
	 * they come out in arrival order; error events may be placed at the end and then come out
	 * before pending data.
	 */
	protected Vector __m_VectorOfEventQueue;
	/**
	 * Changed only through setDataCount and resetDataCount: +1 per queued data or DirectIO event,
	 * -1 per dequeued data-typed event.
	 */
	protected int __m_nDataCount;

	// queue for debug
	protected Vector<UIAMessageMapper> m_PollDataVector = new Vector<UIAMessageMapper>();

	/**
	 * reinitialize
	 *
	 * Reset all MSR properties.  This sets all previous
	 * property settings to defaults.
	 */
	@Override
	protected void reinitialize() throws JposException {
		// The base reset runs first; every MSR field below is then returned to its closed default
		// before the state machine restarts.
		super.reinitialize();

		s_Logger.info("zero out msr properties");
		__m_bCapISO = false;
		__m_bCapJISOne = false;
		__m_bCapJISTwo = false;

		__m_nTracksToRead = 0;
		__m_bDecodeData = false;
		__m_bParseDecodeData = false;
		__m_nErrorReportingType = 0;

		s_Logger.info("zero out track data");
		// After close these are null rather than empty arrays; open replaces them with empty
		// arrays through initializeTrackData.
		__m_Track1DatabyteArray = null;
		__m_Track2DatabyteArray = null;
		__m_Track3DatabyteArray = null;
		__m_Track4DatabyteArray = null;
		__m_nTrack1Length = 0;
		__m_nTrack2Length = 0;
		__m_nTrack3Length = 0;

		s_Logger.info("zero out account number");
		__m_sAccountNumber = null;
		__m_sExpirationDate = null;
		__m_sTitle = null;

		s_Logger.info("zero out name");
		__m_sFirstName = null;
		__m_sMiddleInitial = null;
		__m_sSurname = null;
		__m_sSuffix = null;
		__m_sServiceCode = null;
		__m_Track1DiscretionaryDatabyteArray = null;
		__m_Track2DiscretionaryDatabyteArray = null;

		__m_bDataReady = false;
		__m_TrackErrsbyteArray = null;
		__m_sRawData = null;
		__m_nLastTrackSetting = 0;
		__m_bThreadAlive = false;
		__m_bTransmitSentinels = false;
		__m_bCapTransmitSentinel = false;
		__m_InetAddress = null;

		__m_nStatus = 0;
		__m_nRfid = 0;
		__m_nEmv = 0;
		// The stripe reader counts as present by default, while the RFID and EMV requirements
		// checked in vStartReader start switched off.
		__m_nMsr = 1;
		__m_nReader = 0;
		// -1 marks that no card read has set a source yet.
		__m_nReaderSource = -1;
		__m_bDisableMsr = false;

		__m_nErrorLocus = 0;
		m_bForceT2Parsing = false;

		_m_nSOState = 0;

		__m_nDataCount = 0;

		m_PollDataVector.clear();
		// Re-read on every reset. The property value must be a Boolean, or the cast throws
		// ClassCastException.
		m_bForceT2Parsing = false;
		if (__m_JposEntry.hasPropertyWithName("forceT2Parsing"))
			m_bForceT2Parsing = (Boolean) __m_JposEntry
					.getPropertyValue("forceT2Parsing");

		s_Logger.info((m_bForceT2Parsing ? "Force track2 parsing enabled"
				: "Force track2 parsing not enabled"));
		// A new queue replaces the old one, so any events still pending are dropped, matching the
		// count cleared above.
		__m_VectorOfEventQueue = new Vector();
		// Fresh three-slot error array; parseMSRData and bWaitOnCardData index it 0 to 2 and need
		// it non-null.
		__m_TrackErrsbyteArray = new byte[3];

		// everything should be initialized. Start state machine
		_m_nSOState = 1;
		setState(1);
		__m_bThreadAlive = false;
		__m_nCapPowerReporting = 0;

		// 0x0007 selects tracks 1, 2 and 3, the setting vStartReader maps to its all-tracks enable
		// message.
		__m_nTracksToRead = 0x0007;
	}

	/**
	 * Sets the same queue, error array, state and track defaults as the end of reinitialize, and
	 * also parks the et1k/i6k poll state.
	 */
	public BaseMSRService(String _sLogicalName, JposEntry _JposEntry)
			throws JposException {

		super(_sLogicalName, _JposEntry);

		m_bForceT2Parsing = false;
		if (_JposEntry.hasPropertyWithName("forceT2Parsing"))
			m_bForceT2Parsing = (Boolean) __m_JposEntry
					.getPropertyValue("forceT2Parsing");

		s_Logger.info((m_bForceT2Parsing ? "Force track2 parsing enabled"
				: "Force track2 parsing not enabled"));
		__m_VectorOfEventQueue = new Vector();
		__m_TrackErrsbyteArray = new byte[3];
		_m_nSOState = 1;
		// 16 is the stopped value for the et1k/i6k poll; reinitialize does not touch __m_nSOState,
		// so only the constructor and open set it.
		__m_nSOState = 16;
		setState(1);
		__m_bThreadAlive = false;
		__m_nCapPowerReporting = 0;

		__m_nTracksToRead = 0x0007;
	}

	/**
	 * Returns the live vector rather than a copy; bWaitOnCardData clears it and adds to it through
	 * this getter, so the lock covers only the retrieval.
	 */
	@Override
	public synchronized Vector<UIAMessageMapper> getPollDataVector() {
		return m_PollDataVector;
	}

	@Override
	public synchronized void open(String _sDeviceName, EventCallbacks _Cb)
			throws JposException {

		// The base open runs before the key exchange starts, so __m_JposEntry and
		// __m_MessageHandler are in place when KeyExchangeManager uses them.
		super.open(_sDeviceName, _Cb);
		KeyExchangeManager.startKeyExchange(__m_JposEntry, this, __m_MessageHandler);
		// set MSR properties to defaults when opening
		__m_nReader = 0;
		__m_nReaderSource = -1;
		// The MSR stays disabled unless the entry has a disableMsr property whose value is false;
		// a non-Boolean value throws ClassCastException.
		__m_bDisableMsr = true;

		__m_nErrorLocus = 0;

		if (__m_JposEntry.hasPropertyWithName("disableMsr")) {
			Object o = __m_JposEntry.getPropertyValue("disableMsr");
			Boolean bTmp = new Boolean(((Boolean) o).booleanValue());
			if (bTmp.booleanValue() == false)
				__m_bDisableMsr = false;
		}
		__m_bCapISO = true; // Mag Stripe Reader can read ISO tracks
		__m_bCapJISOne = false; // Mag Stripe Reader can not read JIS I
		__m_bCapJISTwo = false; // Mag Stripe Reader can not read JIS II
		__m_nErrorReportingType = 0; // Default track error reporting
		// Because the capability is set true here, setTransmitSentinels succeeds after open;
		// sentinels stay off until a caller asks for them.
		__m_bCapTransmitSentinel = true;
		__m_bTransmitSentinels = false; // do not transmit sentinels

		_m_nSOState = 1;
		__m_nSOState = 16;

		__m_bDecodeData = true;
		__m_bParseDecodeData = true;
		__m_nStatus = 0;
		// Gives every card data getter an empty string or empty array instead of null until a card
		// is parsed.
		initializeTrackData();

		// Same all-tracks default as reinitialize; it must be nonzero for vStartReader to build an
		// enable message.
		__m_nTracksToRead = 7;
		s_Logger.debug("MSR open");
	}

	public synchronized void close() throws JposException {
		// The key exchange ends first, while the handler is still open; reading is then switched
		// off and the claim released before the open check and the handler close.
		KeyExchangeManager.endKeyExchange(__m_JposEntry, this,
				__m_MessageHandler, s_Logger);

		// Turn off MSR reading
		if (getDeviceEnabled())
			setDeviceEnabled(false);
		// release device if claimed
		if (getClaimed())
			release();
		// Checked only after disabling and releasing; reinitialize at the end replaces the queue
		// and returns every field to its closed defaults.
		if (!getOpen())
			throw new JposException(101, "Device is not opened");

		// disconnect port

		__m_MessageHandler.close();
		setTerminalActivated(false);

		setOpenedStatus(false);
		reinitialize();

		s_Logger.debug("MSR Closed");
	}

	public synchronized void claim(int timeout) throws JposException {
		// Open is checked before the claim, so a closed device reports 101 even if it was claimed.
		if (!getOpen()) {
			throw new JposException(101, "Device is not opened");
		}
		if (getClaimed())
			throw new JposException(102, "Device already claimed");

		setClaimedStatus(true);
		if (s_Logger.isInfoEnabled()) {
			s_Logger.info("MSR claimed");
			s_Logger.info("Thread count: " + Thread.activeCount());
			s_Logger.info(this.toString());
		}
	}

	/**
	 * Open and claim are checked in that order; the device is disabled before the queue is
	 * emptied, so pending events are dropped and the data count goes back to 0.
	 */
	public synchronized void release() throws JposException {
		if (!getOpen())
			throw new JposException(101, "Device is not opened");
		if (!getClaimed())
			throw new JposException(103, "Device is not claimed");
		if (getDeviceEnabled())
			setDeviceEnabled(false);
		vEmptyEventQueue();
		setClaimedStatus(false);
		if (s_Logger.isInfoEnabled()) {
			s_Logger.info("MSR released");
			s_Logger.info("Thread count: " + Thread.activeCount());
			s_Logger.info(this.toString());
		}
	}

	/**
	 * The device must be open, claimed and enabled, checked in that order. Levels 1 and 2 only set
	 * a success text without sending anything, level 3 sets a not-implemented text, and any other
	 * level throws 106.
	 */
	public void checkHealth(int _nLevel) throws JposException {
		// validate level can be used to determine minimum diagnostcs
		// currently not used
		if (!getOpen())
			throw new JposException(101, "Device is not opened");
		if (!getClaimed())
			throw new JposException(103, "Device is not claimed");

		if (!getDeviceEnabled())
			throw new JposException(105, "Device is not enabled");

		switch (_nLevel) {
		case 1:
			vSetHealthText("Internal Health Check succeeded");
			break;

		case 2:
			vSetHealthText("External Health Check succeeded");
			break;

		case 3:
			vSetHealthText("Interactive Health Check not implemented");
			break;

		default:
			throw new JposException(106, "Invalid check value");
		}
	}

	/**
	 * getCapISO
	 * 
	 * @return boolean
	 * @throws JposException
	 */
	public boolean getCapISO() throws JposException {
		// Each property getter below throws 101 when the device is not open and otherwise returns
		// the field as it stands: empty after open or clearInput, and filled by the parse methods
		// after a read.
		if (!getOpen())
			throw new JposException(101, "Device is not opened");
		return (__m_bCapISO);
	}

	/**
	 * getCapJISOne
	 * 
	 * @return boolean
	 * @throws JposException
	 */
	public boolean getCapJISOne() throws JposException {
		if (!getOpen())
			throw new JposException(101, "Device is not opened");
		return (__m_bCapJISOne);
	}

	/**
	 * getCapJISTwo
	 * 
	 * @return boolean
	 * @throws JposException
	 */
	public boolean getCapJISTwo() throws JposException {
		if (!getOpen())
			throw new JposException(101, "Device is not opened");
		return (__m_bCapJISTwo);
	}

	/**
	 * getCapTransmitSentinels
	 * 
	 * @return boolean
	 * @throws JposException
	 */
	public boolean getCapTransmitSentinels() throws JposException {
		if (!getOpen())
			throw new JposException(101, "Device is not opened");
		return (__m_bCapTransmitSentinel);
	}

	/**
	 * getAccountNumber
	 * 
	 * @return String
	 * @throws JposException
	 */
	public String getAccountNumber() throws JposException {
		if (!getOpen())
			throw new JposException(101, "Device is not opened");
		return (__m_sAccountNumber);
	}

	/**
	 * getDecodeData
	 * 
	 * @return boolean
	 * @throws JposException
	 */
	public boolean getDecodeData() throws JposException {
		if (!getOpen())
			throw new JposException(101, "Device is not opened");
		return (__m_bDecodeData);
	}

	/**
	 * setDecodeData
	 * 
	 * @param _bParam
	 * @throws JposException
	 */
	public void setDecodeData(boolean _bParam) throws JposException {
		// The closed test here is state 1 instead of getOpen. Turning decoding off also turns
		// parsing off, which keeps parsing implying decoding.
		if (getState() == 1)
			throw new JposException(101, "Device is not opened");
		__m_bDecodeData = _bParam;
		if (_bParam == false)
			__m_bParseDecodeData = _bParam;
	}

	/**
	 * getParseDecodeData
	 * 
	 * @return boolean
	 * @throws JposException
	 */
	public boolean getParseDecodeData() throws JposException {
		if (!getOpen())
			throw new JposException(101, "Device is not opened");
		return (__m_bParseDecodeData);
	}

	/**
	 * setParseDecodeData
	 * 
	 * @param _bParam
	 * @throws JposException
	 */
	public void setParseDecodeData(boolean _bParam) throws JposException {
		if (!getOpen())
			throw new JposException(101, "Device is not opened");
		// Turning parsing on also turns decoding on, the counterpart of the rule in setDecodeData.
		__m_bParseDecodeData = _bParam;
		if (_bParam == true)
			__m_bDecodeData = _bParam;
	}

	/**
	 * getErrorReportingType
	 * 
	 * @return int
	 * @throws JposException
	 */
	public int getErrorReportingType() throws JposException {
		if (!getOpen())
			throw new JposException(101, "Device is not opened");

		return __m_nErrorReportingType;
	}

	/**
	 * setErrorReportingType
	 * 
	 * @param _nParam
	 * @throws JposException
	 */
	public void setErrorReportingType(int _nParam) throws JposException {
		if (!getOpen())
			throw new JposException(101, "Device is not opened");

		// Any value other than 0 or 1 is rejected with 106 and leaves the current type unchanged.
		if ((_nParam != 0)
				&& (_nParam != 1))
			throw new JposException(106, "Invalid reporting type");

		s_Logger.debug("set error report type to: " + _nParam);
		__m_nErrorReportingType = _nParam;
	}

	/**
	 * getTransmitSentinels
	 * 
	 * @return boolean
	 * @throws JposException
	 */
	public boolean getTransmitSentinels() throws JposException {
		if (!getOpen())
			throw new JposException(101, "Device is not opened");
		return (__m_bTransmitSentinels);
	}

	/**
	 * setTransmitSentinels
	 * 
	 * @param _bParam
	 * @throws JposException
	 */
	public void setTransmitSentinels(boolean _bParam) throws JposException {
		if (!getOpen())
			throw new JposException(101, "Device is not opened");
		// Rejects the call when the device does not report the capability; open sets the
		// capability to true.
		if (!__m_bCapTransmitSentinel)
			throw new JposException(106, "Device does not Transmit sentinel.");
		s_Logger.debug("set TransmitSentinels: " + _bParam);
		__m_bTransmitSentinels = _bParam;
	}

	/**
	 * getExpirationDate
	 * 
	 * @return String
	 * @throws JposException
	 */
	public String getExpirationDate() throws JposException {
		if (!getOpen())
			throw new JposException(101, "Device is not opened");
		return (__m_sExpirationDate);
	}

	/**
	 * getFirstName
	 * 
	 * @return String
	 * @throws JposException
	 */
	public String getFirstName() throws JposException {
		if (!getOpen())
			throw new JposException(101, "Device is not opened");
		return (__m_sFirstName);
	}

	/**
	 * getMiddleInitial
	 * 
	 * @return String
	 * @throws JposException
	 */
	public String getMiddleInitial() throws JposException {
		if (!getOpen())
			throw new JposException(101, "Device is not opened");
		return (__m_sMiddleInitial);
	}

	/**
	 * getServiceCode
	 * 
	 * @return String
	 * @throws JposException
	 */
	public String getServiceCode() throws JposException {
		if (!getOpen())
			throw new JposException(101, "Device is not opened");
		return (__m_sServiceCode);
	}

	/**
	 * getSuffix
	 * 
	 * @return String
	 * @throws JposException
	 */
	public String getSuffix() throws JposException {
		if (!getOpen())
			throw new JposException(101, "Device is not opened");
		return (__m_sSuffix);
	}

	/**
	 * getSurname
	 * 
	 * @return String
	 * @throws JposException
	 */
	public String getSurname() throws JposException {
		if (!getOpen())
			throw new JposException(101, "Device is not opened");
		return (__m_sSurname);
	}

	/**
	 * getTitle
	 * 
	 * @return String
	 * @throws JposException
	 */
	public String getTitle() throws JposException {
		if (!getOpen())
			throw new JposException(101, "Device is not opened");
		return (__m_sTitle);
	}

	/**
	 * getTrack1Data
	 * 
	 * @return byte[]
	 * @throws JposException
	 */
	public byte[] getTrack1Data() throws JposException {
		if (!getOpen())
			throw new JposException(101, "Device is not opened");
		return (__m_Track1DatabyteArray);
	}

	/**
	 * getTrack1DiscretionaryData
	 * 
	 * @return byte[]
	 * @throws JposException
	 */
	public byte[] getTrack1DiscretionaryData() throws JposException {
		if (!getOpen())
			throw new JposException(101, "Device is not opened");
		return (__m_Track1DiscretionaryDatabyteArray);
	}

	/**
	 * getTrack2Data
	 * 
	 * @return byte[]
	 * @throws JposException
	 */
	public byte[] getTrack2Data() throws JposException {
		if (!getOpen())
			throw new JposException(101, "Device is not opened");
		return (__m_Track2DatabyteArray);
	}

	/**
	 * getTrack2DiscretionaryData
	 * 
	 * @return byte[]
	 * @throws JposException
	 */
	public byte[] getTrack2DiscretionaryData() throws JposException {
		if (!getOpen())
			throw new JposException(101, "Device is not opened");
		return (__m_Track2DiscretionaryDatabyteArray);
	}

	/**
	 * getTrack3Data
	 * 
	 * @return byte[]
	 * @throws JposException
	 */
	public byte[] getTrack3Data() throws JposException {
		if (!getOpen())
			throw new JposException(101, "Device is not opened");
		return (__m_Track3DatabyteArray);
	}

	/**
	 * getTrack4Data
	 * 
	 * @return byte[]
	 * @throws JposException
	 */
	public byte[] getTrack4Data() throws JposException {
		if (!getOpen())
			throw new JposException(101, "Device is not opened");
		return (__m_Track4DatabyteArray);
	}

	/**
	 * getTracksToRead
	 * 
	 * @return int
	 * @throws JposException
	 */
	public int getTracksToRead() throws JposException {
		if (!getOpen())
			throw new JposException(101, "Device is not opened");
		return (__m_nTracksToRead);
	}

	/**
	 * clearInput
	 * 
	 * @throws JposException
	 */
	public void clearInput() throws JposException {
		// Only the claim is checked here, and the error code is 111 rather than 103. Card
		// properties go back to empty values and all queued events are dropped.
		if (!getClaimed())
			throw new JposException(111, "Device is not claimed");

		s_Logger.info("MSR.clearInput");
		// reset card data
		this.initializeTrackData();
		// Clear event queue
		this.vEmptyEventQueue();
	}

	/**
	 * Checks the track 1 slice from _nStart up to _nStop. With no second '^' it returns true, with
	 * a '^' pair in order it returns true, and it returns false when the bounds make substring
	 * throw.
	 */
	private boolean bTrack1OK(int _nStart, int _nStop, String _sTrackData) {
		// We need to format the data to just grab the track data and not the
		// status bits and check sum
		try {
			String sTrack = _sTrackData.substring(_nStart, _nStop);
			int nStartSentinel = sTrack.indexOf('^');
			// The search for the second '^' starts after the first one only when the first lies
			// past index 0; otherwise it starts at index 0.
			int nEndSentinel = sTrack.indexOf('^',
					(nStartSentinel > 0 ? nStartSentinel + 1 : 0));
			if (nEndSentinel == -1)
				return true;
			else if (nStartSentinel > -1 && nEndSentinel > nStartSentinel)
				return true;
			else
				return false;
		} catch (Exception e) {
			s_Logger.warn("Track1 data may not be OK");
			return false;
		}
	} // bTrack1OK

	/**
	 * Returns true whenever the slice can be taken; a track 2 without '=' is only logged, and
	 * false comes only from a substring exception.
	 */
	private boolean bTrack2OK(int _nStart, int _nStop, String _sTrackData) {
		try {
			String sSubTrackData = _sTrackData.substring(_nStart, _nStop);
			if (sSubTrackData.indexOf('=') < 0)
				s_Logger.debug("Track2 doesn't have no additional data");

			return true;
		} catch (Exception e) {
			s_Logger.warn("Track2 data may not be OK");
			return false;
		}

	}

	/**
	 * vParseTrack1 inserts decoded track 1 data into Mag Stripe Reader
	 * properties
	 * 
	 * @param _TrackDatabyteArray
	 *            byte array containing the track 1 data that can be parsed
	 */
	protected void vParseTrack1(byte[] _TrackDatabyteArray) {
		// Parses only when bit 1 of __m_nTracksToRead is set. Fields that are not reached keep
		// their earlier values, which are the empty strings from initializeTrackData after a
		// reset.
		if ((__m_nTracksToRead & 1) < 1) {
			s_Logger
					.warn("TracksToRead is not set to read Track1.  Track1 data not parsed.");
			return;
		}
		// Decodes with the platform default charset.
		String sTrack1Data = new String(_TrackDatabyteArray);
		s_Logger.debug("Track1 data length: " + sTrack1Data.length());

		if (0 == sTrack1Data.length()) {
			s_Logger.warn("track data String is empty");
			return;
		}
		int nStartSentinel = sTrack1Data.indexOf('^');
		// An account number needs at least one character before the first '^'; with none, nothing
		// is parsed.
		if (nStartSentinel <= 0) {
			s_Logger
					.debug("Missing ^ delimiter: Could not parse AccountNumber from track 1.");
			return;
		}
		// Example "B123^DOE/JOHN Q^EEEESSSDD": the first '^' is at 4, so the account is "B123";
		// the second '^' is at 15.
		__m_sAccountNumber = sTrack1Data.substring(0, nStartSentinel);
		int nEndSentinel = sTrack1Data.indexOf('^',
				(nStartSentinel > 0 ? nStartSentinel + 1 : 0));

		// In the example the length is 25 and 24 > 19, so the expiry is the four characters 16 to
		// 19, "EEEE"; a shorter tail gives everything after the second '^'.
		if ((sTrack1Data.length() - 1) > nEndSentinel + 4) {
			s_Logger.debug("Data exists after expiration date");
			__m_sExpirationDate = sTrack1Data.substring(nEndSentinel + 1,
					nEndSentinel + 5);
		} else {
			__m_sExpirationDate = sTrack1Data.substring(nEndSentinel + 1);
		}

		// In the example 24 > 22, so the service code is "SSS" (20 to 22) and the discretionary
		// data is "DD" from 23 onward; a tail of 4 to 7 characters after the expiry gives a
		// service code and no discretionary data.
		if ((sTrack1Data.length() - 1) > nEndSentinel + 7) {
			__m_sServiceCode = sTrack1Data.substring(nEndSentinel + 5,
					nEndSentinel + 8);
			__m_Track1DiscretionaryDatabyteArray = sTrack1Data.substring(
					nEndSentinel + 8).getBytes();
		} else if (sTrack1Data.length() >= nEndSentinel + 5) {
			__m_sServiceCode = sTrack1Data.substring(nEndSentinel + 5);
		} else {
			__m_sServiceCode = "";
		}

		// Try to parse the Name
		int nSeparator = sTrack1Data.indexOf('/',
				(nStartSentinel > 0 ? nStartSentinel : 0));
		// With no '/' the separator becomes the second '^', so no first name is taken and the
		// whole name field becomes the surname below.
		if (nSeparator < 0) {
			nSeparator = nEndSentinel;
			s_Logger.debug("Card without Separator");
		}
		// In the example '/' is at 8 and the first space after it is at 13, so the first name is
		// "JOHN"; with no space before the second '^' the first name runs up to that '^'.
		if (nSeparator < nEndSentinel) {
			int nSpace = sTrack1Data.indexOf(' ', nSeparator);
			if (nSpace < 0 || nSpace > nEndSentinel)
				nSpace = nEndSentinel;
			__m_sFirstName = sTrack1Data.substring(nSeparator + 1, nSpace);
			if (nSpace < nEndSentinel) {
				// Steps over the run of spaces after the first name; the '^' test cannot stop it,
				// because a space is never '^'.
				while (true) {
					if (sTrack1Data.charAt(nSpace) == ' '
					// bypass spaces in cardholder first name string
							&& sTrack1Data.charAt(nSpace) != '^') {
						++nSpace;
					} else
						break;
				}
			}

			// Everything from the first non-space up to the second '^' becomes the middle initial,
			// "Q" in the example, so it can be longer than one character.
			if (nSpace < nEndSentinel)
				__m_sMiddleInitial = sTrack1Data.substring(nSpace,
						nEndSentinel);
		}

		// Try to parse the title, suffix, surname
		int nSpace = sTrack1Data.indexOf(' ', nStartSentinel + 1);
		// With no space before the separator, the whole text between the first '^' and '/' is the
		// surname ("DOE" in the example). nSeparator is -1 only when there is no second '^'.
		if (nSpace < 0 || nSpace > nSeparator) {
			if (nSeparator == -1) {
				// Without Last Name
				__m_sSurname = "";
			} else {
				__m_sSurname = sTrack1Data.substring(nStartSentinel + 1,
						nSeparator);
			}
		} else {
			// With a space inside the name field, the first word is the surname, the next word the
			// suffix, and the rest up to '/' the title. For "^DOE JR DR/" this gives surname
			// "DOE", suffix "JR" and title "DR".
			__m_sSurname = sTrack1Data.substring(nStartSentinel + 1, nSpace);
			while ((sTrack1Data.charAt(nSpace) == ' ') && nSpace < nSeparator) {
				++nSpace;
			}
			if (nSpace < nSeparator) {
				int nStartSuffix = nSpace;
				nStartSuffix++;
				while (true) {
					if (sTrack1Data.charAt(nStartSuffix) != ' '
							&& nStartSuffix < nSeparator)
						++nStartSuffix;
					else
						break;
				}
				__m_sSuffix = sTrack1Data.substring(nSpace, nStartSuffix);

				if (nStartSuffix < nSeparator)
					__m_sTitle = sTrack1Data.substring(nStartSuffix + 1,
							nSeparator);
			}
		}

	} // vParseTrack1

	/**
	 * vParseTrack2 inserts decoded track 2 data into Mag Stripe Reader
	 * properties
	 * 
	 * @param _TrackDatabyteArray
	 *            byte array containing the track 2 data that can be parsed
	 */
	protected void vParseTrack2(final byte[] _TrackDatabyteArray) {
		// Parses only when bit 2 of __m_nTracksToRead is set; it overwrites any account number set
		// from track 1.
		if ((__m_nTracksToRead & 2) < 1) {
			s_Logger
					.warn("TracksToRead is not set to read Track2.  Track2 data not parsed.");
			return;
		}
		String sTrack2Data = new String(_TrackDatabyteArray);

		s_Logger.debug("Track2 data length: " + sTrack2Data.length());

		if (0 == sTrack2Data.length()) {
			s_Logger.warn("Track2 data is empty String");
			return;
		}
		// Formatted string:
		// Track2DatabyteArray = Account Number=date+3:Service Code+Discretion
		// Except American Express Cards
		// Formatted String:
		// Track2DatabyteArray= Account Number + [Additional Data]
		int nStartSentinel = sTrack2Data.indexOf('=');
		// Example "1234=EEEESSSDD": '=' is at 4, so the account is "1234"; a non-numeric account
		// is replaced by an empty string, but expiry and service code parsing still go on.
		if (nStartSentinel > 0) {
			__m_sAccountNumber = sTrack2Data.substring(0, nStartSentinel);
			if (IngenicoUtility.isNumeric(__m_sAccountNumber) == false)
				__m_sAccountNumber = "";
		} else if (m_bForceT2Parsing == true)
			__m_sAccountNumber = sTrack2Data.substring(0,
					_TrackDatabyteArray.length);
		else {
			__m_sAccountNumber = "";
			s_Logger.debug("AccountNumber does not exist on Track2 data");
			// Without '=' and without forced parsing, the account is cleared and expiry and
			// service code keep their previous values.
			return;
		}

		// In the example the length is 14 and 13 > 8, so the expiry is characters 5 to 8, "EEEE";
		// a shorter tail gives everything after '='.
		if (((sTrack2Data.length() - 1) > nStartSentinel + 4))
			__m_sExpirationDate = sTrack2Data.substring(nStartSentinel + 1,
					nStartSentinel + 5);
		else
			__m_sExpirationDate = sTrack2Data.substring(nStartSentinel + 1);

		// Four or fewer characters from '=' onward leave the service code unchanged. In the
		// example 13 > 11, so the service code is "SSS" and the discretionary data is "DD".
		if ((sTrack2Data.length() - nStartSentinel) <= 4) // there is nothing
															// after '='
			s_Logger.info("= at the end of track2 data.");
		else if ((sTrack2Data.length() - 1) > nStartSentinel + 7) {
			__m_sServiceCode = sTrack2Data.substring(nStartSentinel + 5,
					nStartSentinel + 8);
			__m_Track2DiscretionaryDatabyteArray = sTrack2Data.substring(
					nStartSentinel + 8).getBytes();
		} else {
			__m_sServiceCode = sTrack2Data.substring(nStartSentinel + 5);
		}

	} // vParseTrack2

	/**
	 * vParseTrack3 inserts decoded track 3 data into Mag Stripe Reader
	 * properties
	 * 
	 * @param _TrackDatabyteArray
	 *            byte array containing the track 3 data that can be parsed
	 */
	protected void vParseTrack3(byte[] _TrackDatabyteArray) {
		// Parses only when bit 4 of __m_nTracksToRead is set, and only fills the account number;
		// no other property comes from track 3.
		if ((__m_nTracksToRead & 4) < 1) {
			s_Logger
					.warn("TracksToRead is not set to read Track3.  Track3 data not parsed.");
			return;
		}
		if (_TrackDatabyteArray == null || 0 == _TrackDatabyteArray.length) {
			s_Logger.warn("track data byte array is empty");
			return;
		}
		String sTrack3DataString = new String(_TrackDatabyteArray);
		s_Logger.debug("Track3 data length: " + sTrack3DataString.length());
		if (0 == sTrack3DataString.length()) {
			s_Logger.warn("Track3 data is empty String");
			__m_nTrack3Length = 0;
			return;
		}
		// Formatted string:
		// Track3ByteArray = Account Number=date+3:Service Code+Discretion
		// Except American Express Cards
		// Formatted string:
		// Track3ByteArray= Additional Data
		if (__m_sAccountNumber.length() < 1) {
			// Runs only when the earlier tracks left the account empty, and needs
			// __m_sAccountNumber to be non-null. With '=' it applies the same numeric rule as
			// track 2; otherwise the whole track is taken unchecked.
			int nStartSentinel = sTrack3DataString.indexOf('=');
			if (nStartSentinel > 0) {
				__m_sAccountNumber = sTrack3DataString.substring(0,
						nStartSentinel);
				if (IngenicoUtility.isNumeric(__m_sAccountNumber) == false)
					__m_sAccountNumber = "";
			} else if (sTrack3DataString.length() > 0)
				__m_sAccountNumber = sTrack3DataString.substring(0,
						_TrackDatabyteArray.length);
			else {
				__m_sAccountNumber = "";
				s_Logger.debug("AccountNumber does not exist on Track3 data");
				return;
			}
		}
	} // vParseTrack3

	/**
	 * initializeTrackData
	 */
	protected void initializeTrackData() {
		// Uses empty arrays and strings rather than null, so the getters and the length test in
		// vParseTrack3 work between reads.
		__m_Track1DatabyteArray = new byte[0];
		__m_Track1DiscretionaryDatabyteArray = new byte[0];
		__m_Track2DatabyteArray = new byte[0];
		__m_Track2DiscretionaryDatabyteArray = new byte[0];
		__m_Track3DatabyteArray = new byte[0];
		__m_Track4DatabyteArray = new byte[0];
		__m_sAccountNumber = "";
		__m_sExpirationDate = "";

		__m_sTitle = "";
		__m_sFirstName = "";
		__m_sMiddleInitial = "";
		__m_sSurname = "";
		__m_sSuffix = "";
		__m_sServiceCode = "";

		__m_nTrack1Length = 0;
		__m_nTrack2Length = 0;
		__m_nTrack3Length = 0;
		s_Logger.info("MSR Card Data properties initialized.");
	}

	/**
	 * vMakeTrackData takes a data string, separates data for ISO tracks one, two and three, and loads
	 * data into data member fields in device service.
	 * 
	 * @param RawData
	 * @throws JposException
	 */
	protected void vMakeTrackData(String RawData) throws JposException {
		s_Logger.info("BaseMSRService Make track data");
		int z = 0;
		int x = 0;
		int y = 0;
		int index = 0;
		// clear Track Data byte array fields
		initializeTrackData();
		// There should be a 'track1' control byte of 97d
		try {
			// The scan stops before the last character, so that character is neither tested as a
			// marker nor counted.
			while (index < RawData.length()
					&& index != RawData.length() - 1) {
				if (('a' == RawData.charAt(index)) // 01100001
						|| ('\u00f1' == RawData.charAt(index))) // 11110001
				{
					x = index;
					// The marker sets the high bit and the shared step below adds 1 in the same
					// pass. Example "Xa%B1?b;2?o": track 1 counts indexes 1 to 5, giving 5, and
					// track 2 counts indexes 6 to 9, giving 4.
					__m_nTrack1Length = 0X8000;
					__m_nTrack2Length &= 0X7FFF;
					__m_nTrack3Length &= 0X7FFF;
					s_Logger.debug("Track1 info received.");
				} else if (('b' == RawData.charAt(index))
						|| ('\u00f2' == RawData.charAt(index))) {
					y = index;
					__m_nTrack1Length &= 0X7FFF;
					__m_nTrack2Length = 0X8000;
					__m_nTrack3Length &= 0X7FFF;
					s_Logger.debug("Track2 info received.");
				} else if (('c' == RawData.charAt(index))
						|| ('s' == RawData.charAt(index))) {
					z = index;
					__m_nTrack1Length &= 0X7FFF;
					__m_nTrack2Length &= 0X7FFF;
					__m_nTrack3Length = 0X8000;
					s_Logger.debug("Track3 info received.");
				}
				// as we encounter each successive 8000 mask, add to the x, y,
				// and {z} lengths
				if ((__m_nTrack1Length & 0X8000) == 0X8000)
					++__m_nTrack1Length;
				if ((__m_nTrack2Length & 0X8000) == 0X8000)
					++__m_nTrack2Length;
				if ((__m_nTrack3Length & 0X8000) == 0X8000)
					++__m_nTrack3Length;

				++index;
			}

		} catch (Exception _e) {
			s_Logger.error("Could not find beginning of track data");
			throw new JposException(111,
					"Could not find beginnig of track data!", _e);
		}
		// neutralize the high order bit in the length
		__m_nTrack1Length &= 0X7FFF;
		// Drops the active-track flag so that only the counts remain.
		__m_nTrack2Length &= 0X7FFF;
		__m_nTrack3Length &= 0X7FFF;
		try {
			// get track 1 data, if there is any
			if (x > 0 && RawData.charAt(x) != 241) {
				s_Logger.debug("Track1 has data");
				__m_Track1DatabyteArray = new byte[__m_nTrack1Length];
				// In the example x = 1 and the length is 5. Without sentinels it takes indexes 3
				// to 5, "B1?"; with sentinels it takes indexes 2 to 5, "%B1?".
				if (getTransmitSentinels() == true) {
					// transmit not to strip the start and end sentinel
					__m_Track1DatabyteArray = RawData.substring(x + 1,
							x + __m_nTrack1Length).getBytes();
				} else // strip the start and end sentinel
				{
					__m_Track1DatabyteArray = RawData.substring(x + 2,
							x + __m_nTrack1Length).getBytes();
				}
			}
			// get track 2 data, if there is any
			if (y > 0 && RawData.charAt(y) != 242) {
				s_Logger.debug("Track2 has data");
				__m_Track2DatabyteArray = new byte[__m_nTrack2Length];
				// In the example y = 6 and the length is 4, giving indexes 7 to 9, ";2?"; the
				// character after the marker is kept.
				__m_Track2DatabyteArray = RawData.substring(y + 1,
						y + __m_nTrack2Length).getBytes();
			}
			// get track 3 data, if there is any
			if (z > 0 && RawData.charAt(z) != 's') {
				s_Logger.debug("Track3 has data");
				// Trailing NUL and 'o' characters are removed from the count before copying, but
				// the count never drops below 1.
				boolean bSentinel = false;

				// trim trailing NUL and 'o' terminator characters
				while (!bSentinel) {

					if (__m_nTrack3Length <= 1) {
						__m_nTrack3Length = 1;
						bSentinel = true;
						continue;
					}
					if (RawData.charAt(z + __m_nTrack3Length - 1) == 0
							|| RawData.charAt(z + __m_nTrack3Length - 1) == 'o') {
						--__m_nTrack3Length;
					} else
						bSentinel = true;
				}
				// With a count of 1 the substring below is empty.
				__m_Track3DatabyteArray = new byte[__m_nTrack3Length];
				// now copy the remaining bytes
				__m_Track3DatabyteArray = RawData.substring(z + 1,
						z + __m_nTrack3Length).getBytes();
			}
		} catch (Exception _e) {
			s_Logger.error("Could not make track data", _e);
			throw new JposException(111, "Could not make track data!",
					_e);
		}
	} // make track data

	/**
	 * disableMSRReader Disable the MSR Reader
	 * 
	 * 
	 * @throws JposException
	 */
	protected void disableMSRReader() throws JposException {
		// Fixed disable command; a nonzero status byte at index 3 of the reply counts as failure.
		byte[] DisableMSR = { 0x05, 0x05, 0x0a, 0x02, 0x08 };

		s_Logger.info("Disabling MSR Reader");

		try {
			if (__m_MessageHandler.sendMyMsg(DisableMSR,
					DisableMSR.length)[3] != 0) {
				s_Logger
						.fatal("Could not disable MSR. Error response from device");
				throw new JposException(111,
						"Could not disable the MSR Reader");
			}
		}

		catch (JposException je) {
			// The JposException thrown just above is caught here as well, so callers get it
			// wrapped once more with the same code 111.
			s_Logger.fatal("Could not disable MSR", je);
			getLastError();
			throw new JposException(111,
					"Could not disable the MSR Reader", je);
		} catch (Exception e) {
			getLastError();
			s_Logger.fatal("Could not disable MSR", e);
			throw new JposException(111, "Could not disable MSR reader", e);
		}
	}

	/**
	 * vStartReader sends message to Terminal to enable MSR
	 * 
	 * @throws JposException
	 */
	protected void vStartReader() throws JposException {

		// response starts as three zero bytes so that the loop body runs at least once.
		byte[] messageOut;
		byte[] response = { 0, 0, 0 };

		s_Logger.debug("Enable MSR Reader!");

		// The enable message is sent again as long as byte 2 of the reply is 0.
		while (response[2] == 0) {
			// Maps the track mask to its enable message and records the mask sent, which
			// bWaitOnCardData compares later. Example: mask 5 (tracks 1 and 3) sends
			// DATA_FX_ENABLE_1_3 and stores 5.
			switch (__m_nTracksToRead) {
			case 1:
				messageOut = DATA_FX_ENABLE_1;
				__m_nLastTrackSetting = 1;
				break;
			case 2:
				messageOut = DATA_FX_ENABLE_2;
				__m_nLastTrackSetting = 2;
				break;
			case (1 + 2):
				messageOut = DATA_FX_ENABLE_1_2;
				__m_nLastTrackSetting = 3;
				break;
			case 4:
				messageOut = DATA_FX_ENABLE_3;
				__m_nLastTrackSetting = 4;
				break;
			case (1 + 4):
				messageOut = DATA_FX_ENABLE_1_3;
				__m_nLastTrackSetting = 5;
				break;
			case (2 + 4):
				messageOut = DATA_FX_ENABLE_2_3;
				__m_nLastTrackSetting = 6;
				break;
			case (1 + 2 + 4):
				messageOut = DATA_FX_ENABLE_1_2_3;
				__m_nLastTrackSetting = 7;
				break;
			default:
				s_Logger.warn("Invalid track");
				throw new JposException(106, "Invalid Track Read Settings");
			}

			try {
				response = __m_MessageHandler.sendRcvMsg((byte) 65,
						messageOut, 2);
				// The reply length comes from byte 1, read unsigned, and the last byte within that
				// length must equal IngenicoUtility.calcCRC over the bytes before it.
				int nLengthDataRead = response[1] & 0xff;
				if (IngenicoUtility.calcCRC(response, nLengthDataRead - 1) != response[nLengthDataRead - 1]) {
					s_Logger.warn("CRC check failed while enabling MSR");
					throw new JposException(111, "Invalid CRC");
				}

				// -20 is the signed form of 0xEC, which the device returns when a selected track
				// is not supported.
				if (response[3] == -20) {
					s_Logger
							.fatal("Return code xEC Track not supported. JposException thrown");
					throw new JposException(111, "Track not supported");
				}

				// This byte reports which readers answered; bit 2 and bit 4 are tested below for
				// RFID and smart card.
				__m_nReader = response[4]; // this will get EMV reader responding
											// or not

				s_Logger.info("Readers enabled: " + __m_nReader);

				if ((__m_nRfid == 1)
						&& (__m_nReader & 2) != 2) {
					s_Logger
							.fatal("RFID reader not responding. JposException thrown");
					throw new JposException(200,
							212, "RFID Reader not responding");
				}

				if ((__m_nEmv == 1)
						&& (__m_nReader & 4) != 4) {
					s_Logger
							.fatal("Smart card reader not responding. JposException thrown");
					throw new JposException(200,
							214, "Smart card Reader not responding");
				}
			} catch (JposException e) {
				// Rethrown unchanged so that the extended RFID and smart card codes are not
				// replaced by the generic 111 below.
				throw e;
			}

			catch (Exception e) {
				s_Logger.fatal("Could not start MSR reader " + e.getMessage(), e);
				throw new JposException(111, e.getMessage(), e);
			}
		}
		// Status 0 or 1 is success. Any other status triggers an attempt to log the device's last
		// error, and the method then fails with 111 whether or not that attempt works.
		if (response[3] == 0
				|| response[3] == 1) {
			return;
		}

		s_Logger.fatal("Error response from device. Getting last error");
		try {
			String sLastError = __m_MessageHandler.getLastError();
			s_Logger.fatal(sLastError == null ? "Could not get last error"
					: sLastError);
		} catch (Exception e) {
			s_Logger.fatal("Could not get last error", e);
		}
		throw new JposException(111, "Device failed to enable");

	} // vStartReader()

	/**
	 * Asks the device to check a file name, as a form when bForm is true and otherwise with mode
	 * 1. It returns true for status 0 and false for status -10 or 18; every other status, and any
	 * exception, ends in the same wrapped 111 failure.
	 */
	protected boolean validateFile(String fileName, boolean bForm)
			throws JposException {
		byte[] FileName = fileName.getBytes();
		if (s_Logger.isDebugEnabled()) {
			s_Logger.debug(fileName + " File length= " + FileName.length);
		}
		// The byte length of the name may be at most 12, enough for an 8.3 name such as
		// "LOGO.BMP".
		if (FileName.length > 12) {
			s_Logger.fatal("Can not display file. File name must be 8.3");
			throw new JposException(111, "File name must be 8.3");
		}
		int nIndex = 0;
		try {
			// Layout: 5, total length, 0x95, mode, name bytes, CRC. For an 8-byte name the message
			// is 13 bytes long and the CRC lands at index 12, computed over indexes 0 to 11.
			byte[] messageOut = new byte[FileName.length + 5];

			messageOut[nIndex++] = 5;
			messageOut[nIndex++] = (byte) (FileName.length + 5);
			messageOut[nIndex++] = (byte) 0x95;
			messageOut[nIndex++] = bForm ? (byte) 2
					: (byte) 1;

			System.arraycopy(FileName, 0, messageOut, nIndex, FileName.length);
			nIndex += FileName.length;
			messageOut[messageOut.length - 1] = IngenicoUtility.calcCRC(
					messageOut, messageOut.length - 1);

			byte[] response = __m_MessageHandler.sendMyMsg(messageOut,
					messageOut.length);

			if (response[3] == 0) {
				s_Logger.debug("Got a status code of 0x00");
				return true;

			} else if (response[3] == -10) {
				getLastError();
				s_Logger.fatal("Got a status code of 0xF6");
				return false;

			} else if (response[3] == 18) {
				getLastError();
				s_Logger.fatal("One of the referenced image file does not exist.");
				return false;
			}

			else {
				if (response[3] != -8) {
					getLastError();
					s_Logger
							.fatal("Specified file is a form that did not parse correctly.");
					throw new JposException(111,
							"Specified file is a form that did not parse correctly.");
				}
				s_Logger.fatal("Invalid response code from device");
				throw new JposException(111, "Could not validate form");
			}
		} catch (Exception e) {
			getLastError();
			s_Logger.fatal("Could not validate file", e);
			throw new JposException(111, "Could not validate file", e);
		}
	}

	/**
	 * Finds the positions of the good and error markers of each track in _rawData and returns them
	 * in an MSRParsingParam. When bSetPros is true it also fills __m_TrackErrsbyteArray, may
	 * replace the track 3 array, and throws when a requested track failed or when every requested
	 * track is marked 5.
	 */
	protected MSRParsingParam parseMSRData(String _rawData, boolean bSetPros)
			throws JposException {
		// 6 is the error byte that follows an error marker when a track has no data; it is treated
		// apart from the other error bytes.
		int nTrackException = 6;
		MSRParsingParam payload = new MSRParsingParam();
		// With bSetPros false no field of the service is written; only positions are computed.
		if (bSetPros) {
			__m_TrackErrsbyteArray[0] = 0;
			__m_TrackErrsbyteArray[1] = 0;
			__m_TrackErrsbyteArray[2] = 0;
		}

		payload.m_nTrackErr1 = _rawData.indexOf(0x000000f1, 0);
		payload.m_nTrackGood1 = _rawData.indexOf(0x00000061, 0);
		// With no track 1 marker, the track 2 search starts at index 0; otherwise it starts at the
		// chosen track 1 position.
		if ((payload.m_nTrackGood1 < 0 && payload.m_nTrackErr1 < 0)) {
			payload.m_nTrack1 = payload.m_nTrackGood1; // -1
			payload.m_nTrackGood2 = _rawData.indexOf(0x00000062, 0);
			payload.m_nTrackErr2 = _rawData.indexOf(0x000000f2, 0);
		}

		else {
			// Only the error marker is present: the byte after it is the error code. It is stored
			// when track 1 alone was requested and the code is 6, or when track 1 was requested
			// and the code is not 6.
			if (payload.m_nTrackGood1 < 0) {
				payload.m_nTrack1 = payload.m_nTrackErr1;
				char cError = _rawData.charAt(payload.m_nTrack1 + 1);
				if ((__m_nTracksToRead == 1)
						&& cError == nTrackException) { // also F106 received
					s_Logger.debug("Read track1 && F1");
					if (bSetPros)
						__m_TrackErrsbyteArray[0] = (byte) cError;
				}
				if ((payload.m_nTrackErr1 > -1)
						&& ((__m_nTracksToRead & 1) > 0)
						&& cError != nTrackException) {
					s_Logger.debug("x06 returned");
					if (bSetPros)
						__m_TrackErrsbyteArray[0] = (byte) cError;
				}
			}

			else if ((payload.m_nTrackErr1 < 0)
					|| (payload.m_nTrackGood1 < payload.m_nTrackErr1))
				payload.m_nTrack1 = payload.m_nTrackGood1;
			else
				payload.m_nTrack1 = payload.m_nTrackErr1;

			// Searching from the track 1 position keeps a track 2 marker from being matched before
			// track 1.
			payload.m_nTrackGood2 = _rawData.indexOf(0x00000062,
					payload.m_nTrack1);
			payload.m_nTrackErr2 = _rawData.indexOf(0x000000f2,
					payload.m_nTrack1);
		}

		// With no track 2 marker, the track 3 search starts from track 1, or from index 0 when
		// track 1 is also missing.
		if (payload.m_nTrackGood2 < 0 && payload.m_nTrackErr2 < 0) {
			payload.m_nTrack2 = payload.m_nTrackGood2; // -1
			if (payload.m_nTrack1 < 0) {
				payload.m_nTrackGood3 = _rawData.indexOf(0x00000063, 0);
				payload.m_nTrackErr3 = _rawData.indexOf(0x00000073, 0);
			} else {
				payload.m_nTrackGood3 = _rawData.indexOf(0x00000063,
						payload.m_nTrack1);
				payload.m_nTrackErr3 = _rawData.indexOf(0x00000073,
						payload.m_nTrack1);
			}
		} else {
			// Only the track 2 error marker is present. Its following byte is stored when track 2
			// was requested and the code is not 6, or when track 2 alone was requested and the
			// code is 6.
			if (payload.m_nTrackGood2 < 0) {
				payload.m_nTrack2 = payload.m_nTrackErr2;
				char cError = _rawData.charAt(payload.m_nTrack2 + 1);
				if ((payload.m_nTrackErr2 > -1)
						&& ((__m_nTracksToRead & 2) > 0)
						&& cError != nTrackException) {
					s_Logger.debug("Read track2 && F2");
					if (bSetPros)
						__m_TrackErrsbyteArray[1] = (byte) cError;
				}
				if (__m_nTracksToRead == 2
						&& cError == nTrackException) {
					if (bSetPros)
					{
						__m_TrackErrsbyteArray[1] = (byte) cError;
					}
				}
			} else if ((payload.m_nTrackErr2 < 0)
					|| (payload.m_nTrackGood2 < payload.m_nTrackErr2))
				payload.m_nTrack2 = payload.m_nTrackGood2;
			else {
				payload.m_nTrack2 = payload.m_nTrackErr2;
				char cError = _rawData.charAt(payload.m_nTrack2 + 1);
				if ((payload.m_nTrackErr2 > -1)
						&& ((__m_nTracksToRead & 2) > 0)
						&& cError != nTrackException) { // also F106 received
					s_Logger.debug("Read track2 && F2");
					if (bSetPros)
						__m_TrackErrsbyteArray[1] = (byte) cError;
				}
				if (__m_nTracksToRead == 2
						&& cError == nTrackException) {
					if (bSetPros)
					{
						__m_TrackErrsbyteArray[1] = (byte) cError;
					}
				}
			}

			// The track 3 search starts from the track 2 position; 0x63 is 'c' and 0x73 is 's',
			// the track 3 markers.
			payload.m_nTrackGood3 = _rawData.indexOf(0x00000063,
					payload.m_nTrack2);
			payload.m_nTrackErr3 = _rawData.indexOf(0x00000073, payload.m_nTrack2);
		}

		// Of two track 3 markers the earlier one is used. When the error marker is used, its
		// following byte is stored if track 3 was requested and the code is not 6.
		if (payload.m_nTrackGood3 < 0 && payload.m_nTrackErr3 < 0) {
			payload.m_nTrack3 = payload.m_nTrackGood3;
		} else if (payload.m_nTrackGood3 < 0) {
			payload.m_nTrack3 = payload.m_nTrackErr3;
			char cError = _rawData.charAt(payload.m_nTrack3 + 1);
			if ((payload.m_nTrackErr3 > -1)
					&& ((__m_nTracksToRead & 4) > 0)
					&& cError != nTrackException) {
				s_Logger.debug("Read track3 && 73");
				if (bSetPros) {
					s_Logger.debug("Track3 failed");
					__m_TrackErrsbyteArray[2] = (byte) cError;
				}
			}
		}

		else if ((payload.m_nTrackErr3 < 0)
				|| (payload.m_nTrackGood3 < payload.m_nTrackErr3))
			payload.m_nTrack3 = payload.m_nTrackGood3;
		else {
			payload.m_nTrack3 = payload.m_nTrackErr3;
			char cError = _rawData.charAt(payload.m_nTrack3 + 1);
			if ((payload.m_nTrackErr3 > -1)
					&& ((__m_nTracksToRead & 4) > 0)
					&& cError != nTrackException) { // also F106 received
				s_Logger.debug("Read track3 && 73");
				if (bSetPros) {
					s_Logger.debug("Track3 failed");
					__m_TrackErrsbyteArray[2] = (byte) cError;
				}
			}
		}

		// The end is the first 'o' after the last track found, but any position before length
		// minus 4, including -1 when there is no 'o', is pushed to the last index.
		if (payload.m_nTrack3 > -1) {
			payload.m_nTerminate = _rawData.indexOf(0x0000006f, payload.m_nTrack3);
			if (payload.m_nTerminate < _rawData.length() - 4)
				payload.m_nTerminate = _rawData.length() - 1;
		}
		else if (payload.m_nTrack2 > -1) {
			payload.m_nTerminate = _rawData.indexOf(0x0000006f, payload.m_nTrack2);
			if (payload.m_nTerminate < _rawData.length() - 4)
				payload.m_nTerminate = _rawData.length() - 1;
		}
		else if (payload.m_nTrack1 > -1) {
			payload.m_nTerminate = _rawData.indexOf(0x0000006f, payload.m_nTrack1);
			if (payload.m_nTerminate < _rawData.length() - 4)
				payload.m_nTerminate = _rawData.length() - 1;
		} else
			payload.m_nTerminate = _rawData.indexOf(0x0000006f, 0);
		if (payload.m_nTerminate < 0)
			payload.m_nTerminate = _rawData.length() - 1;
		boolean bSentinel = false;

		// Walks back from the end over NUL and 'o' bytes, stopping at 0, so m_nTerminate ends on
		// the last byte of real data.
		while (!bSentinel) {
			if (payload.m_nTerminate <= 0) {
				payload.m_nTerminate = 0;
				bSentinel = true;
				continue;
			}
			if ((_rawData.charAt(payload.m_nTerminate) == 0)
					|| (_rawData.charAt(payload.m_nTerminate) == 'o'))
				--payload.m_nTerminate;
			else
				bSentinel = true;
		}

		// Requires the track 1 position to be above 0. If it is the error marker, the code becomes
		// 5 and replaces any byte stored above; otherwise bTrack1OK checks the slice up to the
		// next track or past the end.
		if (((__m_nTracksToRead & 1) > 0)
				&& (payload.m_nTrack1 > 0)) {
			if (payload.m_nTrack1 == payload.m_nTrackErr1) {
				if (bSetPros)
					__m_TrackErrsbyteArray[0] = 5;
			} else {
				int nEnd = -1;
				if (payload.m_nTrack2 > payload.m_nTrackGood1)
					nEnd = payload.m_nTrack2;
				else if (payload.m_nTrack3 > payload.m_nTrackGood1)
					nEnd = payload.m_nTrack3;
				else
					nEnd = payload.m_nTerminate + 1;
				if (bSetPros
						&& !bTrack1OK(payload.m_nTrack1, nEnd, new String(_rawData)))
					__m_TrackErrsbyteArray[0] = 5;
			}
		}

		// With no track 2 markers both positions are -1 and compare equal, so a requested but
		// absent track 2 is marked 5 as well.
		if ((__m_nTracksToRead & 2) > 0) {
			if (payload.m_nTrack2 == payload.m_nTrackErr2) {
				if (bSetPros)
					__m_TrackErrsbyteArray[1] = 5;
			} else {
				int nEnd = -1;
				if (payload.m_nTrack3 > payload.m_nTrackGood2)
					nEnd = payload.m_nTrack3;
				else
					nEnd = payload.m_nTerminate + 1;
				if (bSetPros
						&& !bTrack2OK(payload.m_nTrackGood2, nEnd, _rawData))
					__m_TrackErrsbyteArray[1] = 5;
			}
		}

		// Track 3 follows the same equality rule. Its array is cut from just after the good marker
		// through m_nTerminate, and a substring exception there leaves the array as it was.
		if ((__m_nTracksToRead & 4) > 0) {
			if (payload.m_nTrack3 == payload.m_nTrackErr3) {
				if (bSetPros) {
					__m_Track3DatabyteArray = null;
					__m_TrackErrsbyteArray[2] = 5;
				}
			} else if (payload.m_nTerminate > payload.m_nTrackGood3) {
				try {
					if (bSetPros)
						__m_Track3DatabyteArray = _rawData.substring(
								payload.m_nTrackGood3 + 1, payload.m_nTerminate + 1)
								.getBytes();
				} catch (Exception e) {
				}
			}

			else if (bSetPros)
				__m_Track3DatabyteArray = null;
		}

		// Any code other than 0 or 5 is a hard failure and throws at once; otherwise the call
		// fails only when every requested track is marked 5. Example: mask 7 with tracks 1 and 3
		// marked 5 counts 2 errors against 3 tracks, so the payload is returned.
		if (bSetPros) {
			boolean track1Failed = (__m_TrackErrsbyteArray[0] != 5)
					&& __m_TrackErrsbyteArray[0] > 0;
			boolean track2Failed = (__m_TrackErrsbyteArray[1] != 5)
					&& __m_TrackErrsbyteArray[1] > 0;
			boolean track3Failed = (__m_TrackErrsbyteArray[2] != 5)
					&& __m_TrackErrsbyteArray[2] > 0;
			int numberOfTrackRead = 0, nTrackError = 0;
			if ((__m_nTracksToRead & 1) > 0)
				numberOfTrackRead++;
			if ((__m_nTracksToRead & 2) > 0)
				numberOfTrackRead++;
			if ((__m_nTracksToRead & 4) > 0)
				numberOfTrackRead++;

			if (__m_TrackErrsbyteArray[0] == 5)
				nTrackError++;
			if (__m_TrackErrsbyteArray[1] == 5)
				nTrackError++;
			if (__m_TrackErrsbyteArray[2] == 5)
				nTrackError++;
			if (track1Failed || track2Failed || track3Failed) {
				s_Logger.info("At Least One Track Failed");
				s_Logger.info("MSR Raw Data length: " + _rawData.length());
				throw new JposException(111, "At Least One Track Failed");
			}

			if (numberOfTrackRead == nTrackError) {
				s_Logger
						.info(String
								.format("Track to read was %d and all tracks were in error",
										numberOfTrackRead));
				s_Logger.info("MSR Raw Data length: " + _rawData.length());
				throw new JposException(
						111,
						String.format(
								"Track to read was %d and all tracks were in error",
								numberOfTrackRead));
			}

		}
		return payload;
	}

	/**
	 * bWaitOnCardData - waits for UIA to return track data. If TracksToRead has
	 * changed since last read, reenable MSR with new TracksToRead value. If MSR
	 * data is returned, it is parsed into the track error properties.
	 * 
	 * @return boolean (true is success)
	 * @throws JposException
	 */
	protected boolean bWaitOnCardData() throws JposException {
		// Codes are cleared before anything is sent, so a failed read leaves all three at 0.
		__m_TrackErrsbyteArray[0] = 0;
		__m_TrackErrsbyteArray[1] = 0;
		__m_TrackErrsbyteArray[2] = 0;
		// initialize buffer
		__m_sRawData = null;

		// The reader is re-enabled only when the track mask changed since the last enable; a
		// failure there ends the read with 111.
		if (__m_nLastTrackSetting != __m_nTracksToRead) {
			s_Logger.info("Track setting changed. Restart MSR reader");
			try {
				vStartReader();
			} catch (Exception e) {
				s_Logger.fatal("Could not start MSR reader. JposException thrown " + e.getMessage(), e);
				// Two communication failure messages set the error locus to 10 before the wrapped
				// exception is thrown.
				if(e.getMessage().equalsIgnoreCase("Could not receive message from device")||e.getMessage().equalsIgnoreCase("Could not write message to port"))
				{
				__m_nErrorLocus = 10;
				}
				throw new JposException(111,
						"Could not start msr reader", e);
			}
		}

		boolean pollComplete = false;
		UIAMessageMapper uiaMessageMap = null;
		// clear debug queue
		this.getPollDataVector().clear();

		// Each packet is added to the poll vector before its LRC is checked, so the vector holds
		// every packet received in this read, including ones still pending.
		try {
			// poll until data is returned from terminal
			while (!pollComplete) {
				// Every pass sends the same poll message; validateLength rejects replies shorter
				// than 5 bytes with 111.
				byte[] byPoll = __m_MessageHandler.sendMyMsg(UIA_MSG_X42, UIA_MSG_X42.length);

				IngenicoUtility.validateLength(byPoll,
						5, 111, null,
						s_Logger);

				uiaMessageMap = UIAMessageMapper.parseUIAPacket(byPoll);
				getPollDataVector().add(uiaMessageMap);

				uiaMessageMap.validateLRC(111, s_Logger);

				uiaMessageMap.getData();

				// A reply other than command 66, or with response code -16, ends the poll. The
				// method returns false when that reply is the only one received; after earlier
				// packets that reply is dropped and their data is used.
				if (uiaMessageMap.getCommandCode() != 66
						|| uiaMessageMap.getResponseCode() == -16) {

					// ignore if this is the only message received
					if (getPollDataVector().size() > 1) // this means that at
														// least one card data
														// was read
					{
						getPollDataVector().remove(uiaMessageMap);
						pollComplete = true;
						continue;
					}
					return false;
				}

				// more data is pending, keep polling
				if (uiaMessageMap.getResponseCode() == -128) {
					continue;
				}

				// A response code other than 0, -128 or -16 fails the read with 111.
				if (uiaMessageMap.getResponseCode() != 0) {
					s_Logger
							.fatal("Error status from device.  JposException thrown");
					throw new JposException(111,
							"Failure Reading Card Data");
				}

				// EMV Card Data Received; under the key exchange this byte is still enciphered, and
				// the check after decrypt reads the result code instead.
				if ((uiaMessageMap.getResultCode() == 2
						|| uiaMessageMap.getResultCode() == 4)
						&& !KeyExchangeManager.hasKeyExchangeConnect(__m_JposEntry)) {
					s_Logger.debug("EMV Card was detected");
					__m_nStatus = uiaMessageMap.getResultCode();
					__m_nReaderSource = uiaMessageMap.getMSRSourceCode();
					__m_sRawData = "";
					return true;
				}

				// this is a success with data, so stop polling but continue
				// processing
				pollComplete = true;
				// Only a reply with response code 0 reaches this point and ends the loop, keeping
				// its result code and reader source.
				__m_nStatus = uiaMessageMap.getResultCode();
				__m_nReaderSource = uiaMessageMap.getMSRSourceCode();
			}

			// Clear buffer for the card data
			__m_sRawData = "";
			byte[] totalData = null;
			// The data of all kept packets is joined in order of receipt, including the packets
			// that had code -128.
			for (int i = 0; i < getPollDataVector().size(); i++) {
				uiaMessageMap = getPollDataVector().elementAt(i);
				totalData = IngenicoUtility.append(totalData,
						uiaMessageMap.getData());
			}
			byte[] receivedData = totalData;
			// The decrypted array counts as different only when decrypt returns a new array
			// object. Its first byte then becomes both the status and the reader source, and 2 or
			// 4 ends the read as an EMV card.
			totalData = KeyExchangeManager.decrypt(__m_JposEntry,this,__m_MessageHandler,totalData);
			// Data that was decrypted gives the result code, which is also the reader source, in
			// its first byte.
			if (totalData != receivedData && totalData != null && totalData.length > 0) {
				__m_nStatus = totalData[0];
				__m_nReaderSource = __m_nStatus;
				// EMV Card Data Received
				if (__m_nStatus == 2 || __m_nStatus == 4) {
					s_Logger.debug("EMV Card was detected");
					return true;
				}
			}
			// When there is no data, __m_sRawData stays empty and the length check below fails the
			// read.
			if (totalData == null) {
				byte byTrackException[] = new byte[1];
				byTrackException[0] = uiaMessageMap.getInput()[4];

			} else {
				if (s_Logger.isDebugEnabled()) {
					s_Logger.debug("card data raw bytes length: "
							+ totalData.length);
				}
				// ISO-8859-1 maps each byte to one character, so string positions match byte
				// positions for parseMSRData.
				__m_sRawData += new String(totalData, StandardCharsets.ISO_8859_1);

			}

		} catch (Exception e) {
			s_Logger
					.fatal("Caught Exception at polling for MSR data", e);
			getLastError();
			if(e.getMessage().equalsIgnoreCase("Could not receive message from device")||e.getMessage().equalsIgnoreCase("Could not write message to port"))
			{
			__m_nErrorLocus = 10;
			}
			throw new JposException(111,
					"Failure to receive MSR data", e);
		}

		// Fewer than 3 characters cannot hold a marker and data, so the read fails before parsing.
		if (__m_sRawData.length() < 3) {
			s_Logger
					.debug("Not enough data read from card. JposException thrown");
			throw new JposException(111,
					"Not Enough Data Read From Card");
		}

		// Called with bSetPros true, so the error codes are filled and a failed or all-error read
		// throws here; the returned positions are not kept.
		parseMSRData(__m_sRawData, true);

		return true;
	} // bWaitOnCardData

	/**
	 * directIO
	 * 
	 * @param _nCommand
	 * @param _aByte
	 * @return data
	 * @throws JposException
	 */
	public DirectIOData directIO(byte _nCommand, byte[] _aByte)
			throws JposException {

		// Sends one command and returns its reply wrapped in DirectIOData. The reply is rejected
		// with extended code 214 when its last byte within the length in byte 1 does not match
		// calcCRC.
		byte[] response = null;
		int nLengthDataRead = 0;

		try {
			response = __m_MessageHandler.directIOCall(_nCommand, _aByte);

			nLengthDataRead = response[1] & 0xff;
			if (KeyExchangeManager.IsImplementKeyEchange(__m_JposEntry)) {
				// Under key exchange the 0xa7 reply skips the CRC comparison.
				if (_nCommand == (byte)0xa7){
					//in this case we do not want to enter here because we are not really verifying a checksum
				}else if (IngenicoUtility.calcCRC(response, nLengthDataRead - 1) != response[nLengthDataRead - 1]) {
					throw new JposException(200, 214,
							"Invalid LRC");
				}

			} else if (IngenicoUtility.calcCRC(response, nLengthDataRead - 1) != response[nLengthDataRead - 1]) {
				throw new JposException(200, 214,
						"Invalid LRC");
			}
		}

		catch (JposException je) {
			s_Logger.fatal("JposException at directIO", je);
			throw je;
		} catch (Exception e) {
			s_Logger.fatal("Exception at directIO");
			throw new JposException(111, "Could not directIO", e);
		}
		DirectIOData directIOData = new DirectIOData(_nCommand, response);
		return directIOData;
	}

	/**
	 * directIO
	 * 
	 * @param _nDIO_MessageType
	 * @param _nDataToSend
	 * @param _Obj
	 * @throws JposException
	 */
	public void directIO(int _nDIO_MessageType, int[] _nDataToSend, Object _Obj)
			throws JposException {

		// Dispatches by message type: 161 sends a String through sendRcvMsg, 148 goes through
		// directIOU32 and fills m_sRawData, and every other type is polled like card data and
		// queued as a DirectIO event.
		if (!getDeviceEnabled()) {
			throw new JposException(105, "Device is not enabled");
		}
		boolean pollComplete = false;
		byte[] messageOut = null;
		byte[] response = null;
		byte[] responseWithParsedData = null;
		UIAMessageMapper uiaMessageMap = null;
		//clear debug queue
		this.getDIOPollDataVector().clear();
		// initialize buffer
		m_sRawData = "";

		if (_nDIO_MessageType == 161) {
			// 161 needs __m_nAppVersion of at least 290 and a non-null _Obj, which must be a
			// String or the cast throws ClassCastException.
			if (__m_nAppVersion < 290 || _Obj == null) {
				throw new JposException(111, "Feature not supported.");
			}
			messageOut = ((String) _Obj).getBytes();

			// Wait for response from device
			byte[] responseMessage = null;
			try {

				responseMessage = __m_MessageHandler.sendRcvMsg(
						(byte) _nDIO_MessageType, messageOut, messageOut.length);

				int nLengthDataRead = responseMessage[1] & 0xff;
				if (IngenicoUtility.calcCRC(responseMessage,
						nLengthDataRead - 1) != responseMessage[nLengthDataRead - 1])
					throw new JposException(200, 214,
							"Invalid LRC");
			}

			catch (JposException je) {
				s_Logger.fatal("Could not send DirectIO", je);
				throw je;
			} catch (Exception e) {
				s_Logger.fatal("Could not directIO to terminal");
				throw new JposException(111, "Could not directIO", e);
			}
			// A zero status reads MSR data at once when __m_bOnGuardEnabled is set; the reply is
			// queued as event type 2 in either case.
			if (responseMessage[3] == (byte) 0x00) {
				if (__m_bOnGuardEnabled) {
					try {
						getMSRData();
					} catch (JposException e) {
						s_Logger.fatal("Could not get MSR data");
						throw new JposException(111,
								"Could not get MSR data", e);
					}
				}
			}

			enqueueEvent(responseMessage, 2);
		} else if (_nDIO_MessageType == 148) {

			response = directIOU32(_nDIO_MessageType, _nDataToSend, _Obj, true,
					true);

			if (response != null) {
				m_sRawData = new String(response, StandardCharsets.ISO_8859_1);
			}
		} else {
			// _Obj wins over the int array whenever both are given. Int values are cut to their
			// low byte, so 300 becomes 44.
			if (_Obj != null && _nDataToSend != null) {
				if (_Obj instanceof byte[]) {
					messageOut = (byte[]) _Obj;
				} else {
					messageOut = _Obj.toString().getBytes();
				}
			} else if (_nDataToSend != null) {
				messageOut = new byte[_nDataToSend.length];
				for (int i = 0; i < messageOut.length; i++) {
					messageOut[i] = (byte) _nDataToSend[i];
				}
			} else if (_Obj != null) {
				if (_Obj instanceof byte[]) {
					messageOut = (byte[]) _Obj;
				} else {
					messageOut = _Obj.toString().getBytes();
				}
			}

			// Counts the sends; more than one means the reply was built from several packets.
			int index = 0;
			try {
				// poll until data is returned from terminal
				while (!pollComplete) {
					index++;

					// Send command and put data into buffer
					response = __m_MessageHandler.directIOCall(
							(byte) _nDIO_MessageType, messageOut);

					// Under key exchange, type 167 gets no device reply; a reply with response
					// code 0 is built around whatever directIOCall returned, and the loop ends
					// without validation.
					if (KeyExchangeManager.IsImplementKeyEchange(__m_JposEntry)) {
						if (_nDIO_MessageType == 167) {
							//no response in this case
							responseWithParsedData = UIAMessageMapper
							.generateUIAMessage(
									(byte) _nDIO_MessageType,
									(byte) 0, response);
							response=responseWithParsedData;
							m_sRawData += new String(responseWithParsedData, StandardCharsets.ISO_8859_1);
							getDIOPollDataVector().clear();
							break;
						}else{
						IngenicoUtility.validateLength(response,
								5,
								111, null, s_Logger);
						}
					} else {
						IngenicoUtility.validateLength(response,
								5,
								111, null, s_Logger);
					}

					uiaMessageMap = UIAMessageMapper.parseUIAPacket(response);
					getDIOPollDataVector().add(uiaMessageMap);
					
					uiaMessageMap.validateLRC(111, s_Logger);

					responseWithParsedData = uiaMessageMap.getData();

					// -128 means more data is pending and polling goes on, while -16 ends polling
					// normally; any other nonzero code fails with the code in the message.
					if (uiaMessageMap.getResponseCode() == -128) {
						continue;
					}

					if (uiaMessageMap.getResponseCode() == -16) {
						pollComplete = true;
						continue;
					}

					if (uiaMessageMap.getResponseCode() != 0) {
						s_Logger
								.fatal("Error status from device.  JposException thrown");
						throw new JposException(111,
								"Direct IO command failed with rc: "
										+ uiaMessageMap.getResponseCode());
					}

					pollComplete = true;

				}// end while
				 // 0xA7 does not send any response

				if (_nDIO_MessageType != 167) {
					// Clear buffer for the card data
					m_sRawData = "";
					// The data of every packet is joined and a new reply is built with the last
					// packet's response code.
					byte[] totalData = null;
					for (int i = 0; i < getDIOPollDataVector().size(); i++) {
						uiaMessageMap = (UIAMessageMapper) getDIOPollDataVector().elementAt(i);
						totalData = IngenicoUtility.append(totalData,
								uiaMessageMap.getData());
					}

					// Type 13 data is decrypted first, and the terminal number is replaced when
					// the terminal data is encrypted.
					if (_nDIO_MessageType == 13) {
						// get Terminal Information
						byte[] temp = KeyExchangeManager.decrypt(__m_JposEntry,this,__m_MessageHandler,totalData);
						//if terminal data encrypted, must check to see if terminal number is in message
						if (KeyExchangeManager.isTerminalDataEncrypted(__m_JposEntry,this,__m_MessageHandler)){
							temp = KeyExchangeManager.replaceTermNum(__m_JposEntry,this,__m_MessageHandler,temp);
						}
						
						responseWithParsedData = UIAMessageMapper
								.generateUIAMessage(
										(byte) _nDIO_MessageType,
										uiaMessageMap.getResponseCode(),temp);
								
						response = responseWithParsedData;
					} else {
						responseWithParsedData = UIAMessageMapper
								.generateUIAMessage(
										(byte) _nDIO_MessageType,
										uiaMessageMap.getResponseCode(),
										totalData);

						response = responseWithParsedData;
					}
					// When no reply was built, only byte 4 of the last packet is kept as the event
					// payload and m_sRawData stays empty.
					if (responseWithParsedData == null) {
						responseWithParsedData = new byte[1];
						responseWithParsedData[0] = uiaMessageMap.getInput()[4];
					} else {
						m_sRawData = new String(responseWithParsedData, StandardCharsets.ISO_8859_1);

					}
				}

			}

			catch (JposException je) {
				s_Logger.fatal("Could not send DirectIO", je);
				throw je;
			} catch (Exception e) {
				s_Logger.fatal("Could not directIO to terminal");
				throw new JposException(111, "Could not directIO", e);
			}
			// After several sends the built reply is queued; after a single send the response
			// variable is queued.
			if (index > 1)
				enqueueEvent(responseWithParsedData, 2);
			else
				enqueueEvent(response, 2);

		}

	} // directIO

	/**
	 * dequeueEvent gets next available Event from vector_of_EventQueue
	 * 
	 * @return Object next available event
	 * @throws JposException
	 */
	synchronized protected Object dequeueEvent() throws JposException {
		// Returns null when the queue is missing or empty.
		Object returnEvent = null;

		if (__m_VectorOfEventQueue == null) {
			s_Logger.error("MSR EventsQueue is not initialized");
			return null;
		}

		synchronized (__m_VectorOfEventQueue) {
			if (__m_VectorOfEventQueue.size() > 0)// get last element
			{
				// Takes the last element; data events were inserted at index 0, so this is the
				// oldest one.
				returnEvent = __m_VectorOfEventQueue
						.elementAt(__m_VectorOfEventQueue.size() - 1);
				__m_VectorOfEventQueue.removeElementAt(__m_VectorOfEventQueue
						.size() - 1);

				// Only data-typed objects lower the data count, so error events leave it
				// unchanged.
				if ((returnEvent instanceof DataEvent)
						|| (returnEvent instanceof DirectIOEvent)
						|| (returnEvent instanceof String)
						|| (returnEvent instanceof byte[])
						|| (returnEvent instanceof MSRParsingParam))
					setDataCount(-1);

			}

			// Wakes threads waiting on the queue monitor even when nothing was removed.
			__m_VectorOfEventQueue.notifyAll();
		}
		return returnEvent;
	}

	/**
	 * vEnqueueEvent enqueues Event Object
	 * 
	 * @param _EventObject
	 *            might be card data (String, byte array or MSRParsingParam),
	 *            a DirectIOEvent, or an error event
	 */
	protected synchronized void vEnqueueEvent(Object _EventObject,
			boolean _bWaitOnPath) {
		// Strings, byte arrays and MSRParsingParam objects are data events and go to the front.
		// DirectIOEvent also goes to the front, and anything else is treated as an error, appended
		// at the end and followed by state 4.
		if (__m_VectorOfEventQueue == null) // we don't have the vector of the
											// Queue set up
		{
			// A missing queue is created here rather than the event being dropped.
			__m_VectorOfEventQueue = new Vector();
		}

		synchronized (__m_VectorOfEventQueue) {
			if ((_EventObject instanceof String)
					|| (_EventObject instanceof byte[])
					|| (_EventObject instanceof MSRParsingParam)) {
				s_Logger.debug("Enqueue MSR DataEvent");
				__m_VectorOfEventQueue.insertElementAt(_EventObject, 0);
				// Raises the data count; dequeueEvent lowers it again for the same kinds of
				// object.
				setDataCount(1);
				try {
					if (getDeviceEnabled())
						_m_nSOState = 2;
				} catch (JposException e) {
					s_Logger.fatal("Could not read DeviceEnabled", e);
				}
			} else
			{
				if (_EventObject instanceof DirectIOEvent) {
					s_Logger.debug("Enqueue MSR Direct IO Event");
					__m_VectorOfEventQueue.insertElementAt(_EventObject, 0);
					setDataCount(1);
				} else {
					s_Logger.debug("Enqueue MSR ErrorEvent");
					__m_VectorOfEventQueue.add(_EventObject);
					setState(4);
				}
			}

			__m_VectorOfEventQueue.notifyAll();
		} // synchronized
	} // vEnqueueEvent()

	/**
	 * enqeueEvent (synchronized) This is an overloaded method of the base class that enables MSR events to be added
	 * to the event queue.
	 * 
	 * @param eventObject
	 *            Object to add
	 * @param eventType
	 *            indicates type of object added
	 * 
	 */
	@Override
	protected synchronized void enqueueEvent(Object eventObject, int eventType) {

		// Type 1 (data) and type 2 (DirectIO) are inserted at the front and counted. Type 3
		// (error) is placed at the end when data is pending and at the front otherwise, then sets
		// state 4. Any other type is ignored apart from the notify.
		if (__m_VectorOfEventQueue == null) {
			// There is no queue, so create one
			__m_VectorOfEventQueue = new Vector();
		}

		synchronized (__m_VectorOfEventQueue) {
			switch (eventType) {
			case 1:
				s_Logger.debug("Enqueue MSR DataEvent");
				__m_VectorOfEventQueue.insertElementAt(eventObject, 0);
				setDataCount(1);
				try {
					if (getDeviceEnabled())
						_m_nSOState = 2;
				} catch (JposException e) {
					s_Logger.fatal("Could not read DeviceEnabled", e);
				}
				break;

			case 2:
				s_Logger.debug("Enqueue MSR DIOEvent");
				__m_VectorOfEventQueue.insertElementAt(eventObject, 0);
				setDataCount(1);
				try {
					if (getDeviceEnabled())
						_m_nSOState = 2;
				} catch (JposException e) {
					s_Logger.fatal("Could not read DeviceEnabled", e);
				}
				break;

			case 3:
				s_Logger.debug("Enqueue MSR ErrorEvent");

				// Placed at the end while data is pending, the error is the next element
				// dequeueEvent takes, ahead of that data.
				__m_VectorOfEventQueue.insertElementAt(eventObject,
						((__m_nDataCount > 0) ? __m_VectorOfEventQueue.size()
								: 0));
				setState(4);
				break;
			}

			__m_VectorOfEventQueue.notifyAll();
		}

	}

	/**
	 * vEmptyEventQueue clears events from vector
	 */
	protected void vEmptyEventQueue() {

		// Does nothing before the queue exists; otherwise it empties the queue, resets the count
		// to 0 and wakes any waiters.
		if (__m_VectorOfEventQueue == null)
			return;

		synchronized (__m_VectorOfEventQueue) {
			__m_VectorOfEventQueue.setSize(0);
			resetDataCount();
			__m_VectorOfEventQueue.notifyAll();
		}
	}

	protected void resetDataCount() {
		__m_nDataCount = 0;
	}

	/**
	 * Adds a signed step: +1 on enqueue and -1 on dequeue.
	 */
	protected void setDataCount(int nQuantity) {
		__m_nDataCount += nQuantity;
	}

	/**
	 * Get __m_nDataCount. Returns DataCount (dataQuantity) property.
	 * 
	 * @return DataCount (dataQuantity) value.
	 * @throws JposException
	 */
	public int getDataCount() throws JposException {
		// State 1 is treated as closed here, as in setDecodeData.
		if (getState() == 1) {
			throw new JposException(101,
					"Device is not opened");
		}
		return __m_nDataCount;
	}

	/**
	 * Returns the String data event nearest the end of the queue without
	 * removing it, or null if there is none.
	 */
	private Object oGetLastDataEvent() {
		// __m_VectorOfEventQueue must be non-null, or size() throws NullPointerException; the scan
		// runs from the end, so the String nearest the end is returned.
		int nSize = __m_VectorOfEventQueue.size() - 1;
		for (int i = nSize; i >= 0; --i) {
			if (__m_VectorOfEventQueue.elementAt(i) instanceof String) {
				return __m_VectorOfEventQueue.elementAt(i);
			}
		}
		return null;
	}

	/**
	 * Holds the marker positions that parseMSRData finds, plus per-track text, good flags and
	 * error codes filled by the String constructor. Positions and codes use -1 for not found.
	 */
	public class MSRParsingParam {

		public int m_nTrackErr1;
		public int m_nTrackErr2;
		public int m_nTrackErr3;
		public int m_nTrackGood1;
		public int m_nTrackGood2;
		public int m_nTrackGood3;
		public int m_nTrack1;
		public int m_nTrack2;
		public int m_nTrack3;
		public int m_nTerminate;

		public boolean m_bGoodTrack1;
		public boolean m_bGoodTrack2;
		public boolean m_bGoodTrack3;

		public String m_sTrack1;
		public String m_sTrack2;
		public String m_sTrack3;

		public int m_readerSource;

		public MSRParsingParam() {
			reset();
		}

		/**
		 * Returns every position and code to -1, every flag to false and every text to empty; both
		 * constructors call it first.
		 */
		public void reset() {
			this.m_nTrackErr1 = -1;
			this.m_nTrackErr2 = -1;
			this.m_nTrackErr3 = -1;

			this.m_nTrackGood1 = -1;
			this.m_nTrackGood2 = -1;
			this.m_nTrackGood3 = -1;

			this.m_nTrack1 = -1;
			this.m_nTrack2 = -1;
			this.m_nTrack3 = -1;

			this.m_nTerminate = -1;

			this.m_bGoodTrack1 = false;
			this.m_bGoodTrack2 = false;
			this.m_bGoodTrack3 = false;

			this.m_sTrack1 = "";
			this.m_sTrack2 = "";
			this.m_sTrack3 = "";

			m_readerSource = -1;
		}

		/**
		 * For each track, prints the text when its good flag is set and otherwise prints the error
		 * code.
		 */
		@Override
		public String toString() {
			StringBuffer stringBuffer = new StringBuffer();
			stringBuffer.append("\nTrack data Info: \n");

			if (m_bGoodTrack1)
				stringBuffer.append("track 1:  " + m_sTrack1 + "\n");
			else
				stringBuffer.append("track 1 error:  " + m_nTrackErr1 + "\n");

			if (m_bGoodTrack2)
				stringBuffer.append("track 2:  " + m_sTrack2 + "\n");
			else
				stringBuffer.append("track 2 error:  " + m_nTrackErr2 + "\n");

			if (m_bGoodTrack3)
				stringBuffer.append("track 3:  " + m_sTrack3);
			else
				stringBuffer.append("track 3 error:  " + m_nTrackErr3);

			return stringBuffer.toString();
		}

		// the first byte of the input data is the reader source, followed by
		// the track data
		public MSRParsingParam(String trackData) {
			// Parses data whose first character is the reader source, followed by track 1, 2 and 3
			// sections that each start with a good or error marker. Byte positions in rawData
			// index trackData, so they match only while every character encodes to one byte in the
			// default charset.
			int pos = 0;
			try {
				s_Logger.debug("decode track data, length: "
						+ (trackData == null ? 0 : trackData.length()));

				reset();

				// Starting at 1 rather than -1, a track whose section is never reached reports
				// error 1.
				m_nTrackErr1 = 1;
				m_nTrackErr2 = 1;
				m_nTrackErr3 = 1;

				if (trackData == null || trackData.length() == 0) {
					s_Logger.error("track data input is invalid");
					return;
				}

				byte[] rawData = trackData.getBytes();

				int nLen = trackData.length();
				// The reader source byte; a value of 1 lets a missing track 3 count as good and
				// empty.
				m_readerSource = rawData[0];

				pos = 1;

				// Raw Data
				// |track indicator bytes^firstName^accountNumer^service
				// code|track indicator
				// bytes^accountnumber=expir date^discrete data|track indicator
				// by^discrete data|track
				// sentinel^trkerr indicator byte^trackerr|track sentinel

				// find start byte
				s_Logger.debug("parse track 1 data if any");
				// -15 is the signed byte of 0xf1, the track 1 error marker; the marker is consumed
				// in the test below.
				if (pos < nLen && (rawData[pos] == 'a' || rawData[pos] == -15)) {
					if (rawData[pos++] == 'a') // track 1 found
					{
						s_Logger.debug("find good track1 start byte");
						// A good marker followed by '%' marks track 1 good for now; without '%',
						// error 5 is recorded and the text starts right after the marker.
						if (rawData[pos] == '%') {
							s_Logger.debug("find track1 start sentinel");
							++pos;
							m_bGoodTrack1 = true;
						} else {
							s_Logger.warn("did not find track1 start sentinel");
							m_bGoodTrack1 = false;
							m_nTrackErr1 = 5;
						}

						int p1 = pos;
						// FIND THE POSITION OF '?' END CHARACTER
						int p2 = -1;
						for (int i = p1; i < nLen; ++i) {
							p2 = i;
							pos = i;
							if (rawData[i] == '?') {
								s_Logger.debug("find track1 end sentinel");
								m_sTrack1 = trackData.substring(p1, p2);
								m_bGoodTrack1 = true;
								// need to continue to find check sum even track
								// 1 end sentinel is found
								if (++pos >= nLen) {
									s_Logger
											.warn("Track 1 is the end and also does not have check sum");
								} else if (rawData[pos] != 'b'
										&& rawData[pos] != -14) {
									s_Logger.debug("find track 1 check sum: "
											+ rawData[pos]);
									++pos;
								}
								break;
							} else if (rawData[i] == 'b'
									|| rawData[i] == -14) {
								s_Logger
										.warn("did not find track1 end sentinel, but find start of track 2");

								// A track 2 marker before any '?' gives error 4 when the start
								// sentinel was present. With error 5 (no sentinel at either end),
								// the text up to the marker is accepted as good.
								if (m_bGoodTrack1) {
									m_bGoodTrack1 = false;
									m_nTrackErr1 = 4;
								} else if (m_nTrackErr1 == 5) {
									// track 1 may have good data but miss both
									// start and end sentinels
									s_Logger
											.warn("missing both start and end sentinels, let's assume track 1 is OK");
									m_sTrack1 = trackData.substring(p1, i);
									m_bGoodTrack1 = true;
								}

								break;
							}
							p2 = -1;
						}
						// end of FIND THE POSITION OF '?' END CHARACTER
						if (p2 == -1) {
							// Reached when the data ends before a '?' or the next track marker;
							// parsing stops and tracks 2 and 3 stay not good.
							s_Logger.error("can not decide end of track 1");
							m_bGoodTrack1 = false;
							m_bGoodTrack2 = false;
							m_bGoodTrack3 = false;
							return;
						}
					} else {
						m_bGoodTrack1 = false;
						// After an error marker the next byte is the error code; code 6 is taken
						// as a good empty track.
						m_nTrackErr1 = rawData[pos++];
						s_Logger.warn("error track 1: " + m_nTrackErr1);

						if (m_nTrackErr1 == 6) {
							s_Logger.debug("track 1 no data");
							m_bGoodTrack1 = true;
							m_sTrack1 = "";
						}
					}
				} else {
					s_Logger.warn("missing track 1");
				}

				// find start byte
				while (pos < nLen && rawData[pos] != 'b'
						&& rawData[pos] != -14) // 2
					++pos;

				// The loop above skips to the next track 2 marker, so leftover bytes between
				// tracks are ignored; -14 is the signed byte of 0xf2.
				s_Logger.debug("parse track 2 data if any");
				if (pos < nLen
						&& (rawData[pos] == 'b' || (rawData[pos] == -14))) { // 2
					if (rawData[pos++] == 'b') // track 2 found
					{
						s_Logger.debug("find good track2 start byte");
						// Error 5 is set as soon as a good marker is seen, so a good track 2 also
						// carries 5; toString shows the code only when the good flag is false.
						m_nTrackErr2 = 5;
						if (rawData[pos] == ';') // 3
						{
							s_Logger.debug("find track2 start sentinel");
							++pos;
							m_bGoodTrack2 = true;
						} else {
							s_Logger.warn("did not find track2 start sentinel");
							m_bGoodTrack2 = false;
							m_nTrackErr2 = 5;
						}
						int p1 = pos;
						// FIND THE POSITION OF '?' END CHARACTER
						int p2 = -1;
						// In the example, the scan from 9 finds '?' at 11 and takes "12"; 'y' at
						// 12 is the check byte, so pos ends at 13.
						for (int i = p1; i < nLen; ++i) {
							p2 = i;
							pos = i;
							if (rawData[i] == '?') // 2
							{
								s_Logger.debug("find track2 end sentinel");
								m_sTrack2 = trackData.substring(p1, p2);
								m_bGoodTrack2 = true;
								// need to continue to find check sum even track
								// 2 end sentinel is found
								if (++pos >= nLen) {
									s_Logger
											.warn("Track 2 is the end and also does not have check sum");
								} else if (rawData[pos] != 'c'
										&& rawData[pos] != 's') {
									s_Logger.debug("find track 2 check sum: "
											+ rawData[pos]);
									++pos;
								}
								break;
							} else if (rawData[i] == 'c' || rawData[i] == 's') {
								s_Logger
										.warn("did not find track2 end sentinel, but find track3 start");

								// Same rule as track 1: the start sentinel with no end sentinel
								// gives error 4, and a missing sentinel at both ends is accepted
								// as good.
								if (m_bGoodTrack2) {
									m_bGoodTrack2 = false;
									m_nTrackErr2 = 4;
								} else if (m_nTrackErr2 == 5) {
									// track 2 may have good data but miss both
									// start and end sentinels
									s_Logger
											.warn("missing both start and end sentinels, let's assume track 2 is OK");
									m_sTrack2 = trackData.substring(p1, i);
									m_bGoodTrack2 = true;
								}

								break;
							}
							p2 = -1;
						}
						// end of FIND THE POSITION OF '?' END CHARACTER

						if (p2 == -1) {
							s_Logger.error("can not decide track 2 end");
							m_bGoodTrack2 = false;
							m_bGoodTrack3 = false;
							return;
						}
					} else {
						m_bGoodTrack2 = false;
						// The error code byte follows the marker; 6 again means a good empty
						// track.
						m_nTrackErr2 = rawData[pos++];
						s_Logger.warn("track 2 error: " + m_nTrackErr2);

						if (m_nTrackErr2 == 6) {
							s_Logger.debug("track 2 no data");
							m_bGoodTrack2 = true;
							m_sTrack2 = "";
						}
					}
				} else {
					s_Logger.warn("missing track 2");
				}

				// find start byte
				while (pos < nLen && rawData[pos] != 'c'
						&& rawData[pos] != 's') // 2
					++pos;

				s_Logger.debug("parse track 3 data if any");
				// In the example the 'c' at 13 is followed by ';', so the text starts at 15.
				if (pos < nLen
						&& (rawData[pos] == 'c' || (rawData[pos] == 's'))) {
					// track 3 locate at the end of buffer and does not has a
					// start sentinel
					// need to handle this case
					if ((pos + 1) >= nLen && rawData[pos] == 'c') {
						// A good track 3 marker as the final byte is taken as a good empty track.
						s_Logger
								.warn("Track 3 reaches the end and also does not have start sentinel");
						s_Logger
								.debug("This card may not be a standard card (Gift card and Drivers License)");
						// The early return leaves the later sections unparsed, which is harmless
						// here since track 3 is the last.
						m_bGoodTrack3 = true;
						m_sTrack3 = "";
						return;
					} else if (rawData[pos++] == 'c') // track 3 found
					{
						s_Logger.debug("find good track3 start byte");
						m_nTrackErr3 = 5;
						if (rawData[pos] == ';') // 3
						{
							s_Logger.debug("find track3 start sentinel");
							++pos;
							m_bGoodTrack3 = true;
						} else if (rawData[pos] == '%') // 3 //hard code is not
														// good way, but it is a
														// special case
						{
							// '%' after a track 3 marker is accepted as a start sentinel as well
							// as ';'.
							s_Logger
									.warn("find non-standard track3 start sentinel");
							++pos;
							m_bGoodTrack3 = true;
						} else {
							s_Logger
									.debug("did not find track3 start sentinel");
							m_bGoodTrack3 = false;
							m_nTrackErr3 = 5;
						}
						// The end sentinel is looked for at the last index, then the one before
						// it, then anywhere back to pos. In the example (length 19) index 18 is
						// 'z' and index 17 is '?', so the text is "34".
						int p1 = pos;
						int p2 = -1;
						// need to check the end sentinel for track 3
						// cause the track length reported for track 3 is
						// dynamic one
						// so the track 3 may be followed other bytes
						if (rawData[nLen - 1] == '?') {
							s_Logger
									.debug("find track3 end sentinel at the end");
							p2 = nLen - 1;
							m_sTrack3 = trackData.substring(p1, p2);
							m_bGoodTrack3 = true;
						} else if (rawData[nLen - 2] == '?') {
							s_Logger
									.debug("find track3 end sentinel before track check sum");
							p2 = nLen - 2;
							m_sTrack3 = trackData.substring(p1, p2);
							m_bGoodTrack3 = true;
						} else {
							s_Logger
									.warn("The last or the one before last character is not a track 3 end sentinel");

							for (int i = nLen - 1; i >= pos; --i) {
								if (rawData[i] == '?') {
									s_Logger
											.debug("find track3 end sentinel in middle at position: "
													+ i);
									p2 = i;
									m_sTrack3 = trackData.substring(p1, p2);
									m_bGoodTrack3 = true;
									break;
								}
							}

							// With no '?' at all, error 5 means text to the end is accepted as
							// good; otherwise error 4 is recorded.
							if (p2 == -1) {
								if (m_nTrackErr3 == 5) {
									// track 3 may have good data but miss both
									// start and end sentinels
									s_Logger
											.warn("missing both start and end sentinels for track 3");
									s_Logger
											.warn("let's assume track 3 is ok");
									m_sTrack3 = trackData.substring(p1, nLen);
									m_bGoodTrack3 = true;
									return;
								}
								s_Logger.warn("can not decide track 3 end");
								m_bGoodTrack3 = false;
								m_nTrackErr3 = 4;
								return;
							}

						}
					} else {
						m_bGoodTrack3 = false;
						// An error marker in the last position has no code byte, so error 9 is
						// recorded instead.
						if (pos <= (nLen - 1))
							m_nTrackErr3 = rawData[pos++];
						else
							m_nTrackErr3 = 9;
						s_Logger.warn("track 3 error: " + m_nTrackErr3);

						if (m_nTrackErr3 == 6) {
							s_Logger.debug("track 3 no data");
							m_bGoodTrack3 = true;
							m_sTrack3 = "";
						}
					}
				} else {
					s_Logger.warn("missing track 3");
					// Without a track 3 marker, data from reader source 1 counts track 3 as good
					// and empty; any other source keeps error 1.
					if (m_readerSource == 1) {
						s_Logger
								.warn("Track data is come from cless, let's just assume that UIA does not return track 3");
						m_bGoodTrack3 = true;
						m_sTrack3 = "";
					}
					return;
				}
			} catch (Exception e) {
				s_Logger.debug("curent position: " + pos);
				s_Logger.error("Parse tack data error: " + e.getMessage());
			}
		}
	}

}
