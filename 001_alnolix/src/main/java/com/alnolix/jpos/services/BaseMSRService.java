/*
 * Holds the shared card-reader logic that concrete terminal services extend: the JavaPOS lifecycle
 * (open, claim, release, close), property getters and setters, card-data polling, track splitting
 * and field parsing. bWaitOnCardData restarts the reader through vStartReader when TracksToRead
 * differs from the mask last sent, then polls once and keeps the raw reply in __m_sRawData along
 * with one error byte per track. vMakeTrackData cuts a raw frame into track byte arrays, and
 * vParseTrack1 and vParseTrack2 take account, expiration, service code and name fields from track
 * bytes. Results live in protected fields shared with subclasses and are reset by
 * initializeTrackData. Replies from the device and from directIO go into a Vector event queue, and
 * vEnqueueEvent, dequeueEvent and vEmptyEventQueue keep __m_nDataCount in step with it.
 */
package com.alnolix.jpos.services;

import com.alnolix.jpos.Interface5992Const;
import com.alnolix.jpos.UIAConst;
import com.alnolix.util.IngenicoUtility;

import java.net.InetAddress;
import java.util.Vector;

import jpos.JposException;
import jpos.MSRConst;
import jpos.config.JposEntry;
import jpos.services.EventCallbacks;

import org.apache.log4j.Logger;

public abstract class BaseMSRService extends BaseJposDeviceService implements UIAConst, Interface5992Const,
		MSRConst
{
	// Variables
	protected boolean __m_bCapISO;
	protected boolean __m_bCapJISOne;
	protected boolean __m_bCapJISTwo;
	/**
	 * Bitmask of the tracks to read. Bit 1 is track 1, bit 2 is track 2 and bit 4 is track 3, so 3
	 * means tracks 1 and 2. vStartReader accepts only 1 to 7, and bWaitOnCardData tests the bits
	 * one at a time.
	 */
	protected int __m_nTracksToRead;
	protected boolean __m_bDecodeData;
	protected boolean __m_bParseDecodeData;
	/**
	 * setErrorReportingType accepts only 0 and 1. Under 0, bWaitOnCardData throws when any track
	 * failed; under 1 it throws only when tracks 1 and 2 both failed.
	 */
	protected int __m_nErrorReportingType;
	protected byte[] __m_Track1DatabyteArray;
	protected byte[] __m_Track2DatabyteArray;
	protected byte[] __m_Track3DatabyteArray;
	protected byte[] __m_Track4DatabyteArray;
	/**
	 * While vMakeTrackData scans, bit 0x8000 (32768) marks the track currently being counted and
	 * the low 15 bits hold its length. The bit is masked off once the scan ends.
	 */
	protected int __m_nTrack1Length = 0;
	protected int __m_nTrack2Length = 0;
	protected int __m_nTrack3Length = 0;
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
	 * One error byte each for tracks 1, 2 and 3. bWaitOnCardData clears and fills it on every
	 * poll, and a positive entry counts that track as failed.
	 */
	protected byte[] __m_TrackErrsbyteArray;
	/**
	 * Raw reply from the last poll. It is null until a poll stores a reply and empty after a
	 * card-inserted status.
	 */
	protected String __m_sRawData;
	/**
	 * Track mask last sent by vStartReader. When it differs from __m_nTracksToRead,
	 * bWaitOnCardData re-enables the reader before polling.
	 */
	protected int __m_nLastTrackSetting;
	protected boolean __m_bThreadAlive;
	protected boolean __m_bTransmitSentinels;
	protected boolean __m_bCapTransmitSentinel;
	protected InetAddress __m_InetAddress;
	/**
	 * Byte 4 of the last card-data reply. A value of 2 is the card-inserted case.
	 */
	protected int __m_nStatus;
	/**
	 * When this is 1, vStartReader requires bit 2 in the reader mask of the enable reply.
	 */
	protected int __m_nRfid;
	/**
	 * When this is 1, vStartReader requires bit 4 in the reader mask of the enable reply.
	 */
	protected int __m_nEmv;
	/**
	 * Reader mask taken from byte 4 of the enable reply. open resets it to 0.
	 */
	protected int __m_nReader;
	/**
	 * open sets this to true unless the "disableMsr" entry property exists and is false.
	 */
	protected boolean __m_bDisableMsr;
	/**
	 * open resets this to 0, and bWaitOnCardData sets it to 10 when a failure carries the port
	 * read or port write message.
	 */
	protected int __m_nErrorLocus;
	
	/** If set to true, Track2 data is always parsed, even if '=' delimiter is missing. Default false */
	private boolean m_bForceT2Parsing = false;
	// Object Variables
	private static Logger s_Logger = Logger.getLogger(BaseMSRService.class);
	protected int __m_nSOState;
	/**
	 * Event queue. New entries go in at index 0 and are taken from the end.
	 */
	protected Vector __m_VectorOfEventQueue;
	/**
	 * Counts only the String and byte array entries, which are the data events. The queue size
	 * also includes error events.
	 */
	protected int __m_nDataCount;

	public BaseMSRService(String sLogicalName, JposEntry jePosentry)
		throws JposException
	{
		// The optional "forceT2Parsing" entry property must hold a Boolean. It decides whether
		// track 2 data without '=' is parsed anyway.
		super(sLogicalName, jePosentry);
		if(jePosentry.hasPropertyWithName("forceT2Parsing")){
			m_bForceT2Parsing = ((Boolean) __m_JposEntry.getPropertyValue("forceT2Parsing")).booleanValue();
		}
		s_Logger.info((m_bForceT2Parsing ? "Force track2 parsing enabled" : "Force track2 parsing not enabled" ));
		// The queue and the three-slot error array are created here and not in open, so the same
		// objects are reused when the service is closed and opened again.
		__m_VectorOfEventQueue = new Vector();
		__m_TrackErrsbyteArray = new byte[3];
		__m_nSOState = 16;
		// getDataCount and setDecodeData treat state 1 as not opened, so the service starts in the
		// closed state.
		setState(1);
		__m_bThreadAlive = false;
	}

	public synchronized void open(String sLogicalName, EventCallbacks eventCallbacks)
		throws JposException
	{
		// The base open runs first and the MSR defaults below are applied afterwards, so these
		// values win over anything the base sets.
		super.open(sLogicalName, eventCallbacks);
		__m_nReader = 0;
		__m_bDisableMsr = true;
		__m_nErrorLocus = 0;
		if(__m_JposEntry.hasPropertyWithName("disableMsr") && ((Boolean) __m_JposEntry.getPropertyValue("disableMsr")).booleanValue() == false)
			__m_bDisableMsr = false;
		// Only the listed model numbers fill in the description strings. Any other model keeps
		// whatever values were there before.
		switch(__m_nTerminalModel)
		{
		case 1000: 
			__m_sDeviceServiceDescription = "Ingenico eN-Touch 1000 MSR JPOS Service Driver";
			__m_sPhysicalDeviceName = "Ingenico eN-Touch 1000";
			__m_sPhysicalDeviceDescription = "Ingenico eN-Touch 1000 MSR";
			break;
		case 3070: 
			__m_sDeviceServiceDescription = "Ingenico 3070 MSR JPOS Service Driver";
			__m_sPhysicalDeviceName = "Ingenico 3070";
			__m_sPhysicalDeviceDescription = "Ingenico 3070 MSR";
			break;
		case 6510: 
			__m_sDeviceServiceDescription = "Ingenico 6510 MSR JPOS Service Driver";
			__m_sPhysicalDeviceName = "Ingenico 6510";
			__m_sPhysicalDeviceDescription = "Ingenico 6510 MSR";
			break;
		case 6550: 
			__m_sDeviceServiceDescription = "Ingenico 6550 MSR JPOS Service Driver";
			__m_sPhysicalDeviceName = "Ingenico 6550";
			__m_sPhysicalDeviceDescription = "Ingenico 6550 MSR";
			break;
		case 6580: 
			__m_sDeviceServiceDescription = "Ingenico 6580 MSR JPOS Service Driver";
			__m_sPhysicalDeviceName = "Ingenico 6580";
			__m_sPhysicalDeviceDescription = "Ingenico 6580 MSR";
			break;
		case 6770: 
			__m_sDeviceServiceDescription = "Ingenico 6770 MSR JPOS Service Driver";
			__m_sPhysicalDeviceName = "Ingenico 6770";
			__m_sPhysicalDeviceDescription = "Ingenico 6770 MSR";
			break;
		case 6780: 
			__m_sDeviceServiceDescription = "Ingenico 6780 MSR JPOS Service Driver";
			__m_sPhysicalDeviceName = "Ingenico 6780";
			__m_sPhysicalDeviceDescription = "Ingenico 6780 MSR";
			break;
		}
		// Capability and property defaults: ISO only, sentinels supported but turned off, and
		// decode and parse both on, which satisfies the rule that parsing implies decoding.
		__m_bCapISO = true;
		__m_bCapJISOne = false;
		__m_bCapJISTwo = false;
		__m_nErrorReportingType = 0;
		__m_bCapTransmitSentinel = true;
		__m_bTransmitSentinels = false;
		__m_nSOState = 16;
		__m_bDecodeData = true;
		__m_bParseDecodeData = true;
		__m_nStatus = 0;
		// Clears card data left over from an earlier session so the getters return empty values
		// until the next swipe.
		initializeTrackData();
		s_Logger.debug("MSR open");
	}

	protected void setOpenedStatus(boolean bOpened)
		throws JposException
	{
		// Opening resets the control flags to a disabled, unclaimed state with empty health text.
		// Closing drops the thread references and returns to state 1.
		if(bOpened)
		{
			__m_bDeviceEnabled = false;
			__m_bFreezeEvents = false;
			__m_bDataEventEnabled = false;
			__m_bAutoDisable = false;
			__m_nState = 2;
			__m_nCapPowerReporting = 0;
			__m_nPowerNotify = 0;
			__m_nPowerState = 2000;
			__m_bClaim = false;
			__m_sCheckHealthText = "";
		} else
		{
			__m_QueueThread = null;
			__m_IOThread = null;
			setState(1);
		}
		__m_bOpen = bOpened;
	}

	public synchronized void close()
		throws JposException
	{
		// Disabling and releasing come before the open check and the handler close, so a claimed
		// and enabled device can be closed in one call.
		if(getDeviceEnabled())
			setDeviceEnabled(false);
		if(getClaimed())
			release();
		if(!getOpen())
			throw new JposException(101, "Device not open");
		__m_MessageHandler.close();
		// After this, getOpen reports closed and state 1 is restored, so property getters throw
		// until open is called again.
		setOpenedStatus(false);
		s_Logger.debug("MSR Closed");
	}

	public synchronized void claim(int nTimeout)
		throws JposException
	{
		if(!getOpen())
			throw new JposException(101, "Device not open");
		// A second claim throws instead of being ignored. Claiming only records the status and
		// sends nothing to the terminal.
		if(!getClaimed())
		{
			setClaimedStatus(true);
			if(s_Logger.isInfoEnabled())
			{
				s_Logger.info("MSR claimed");
				s_Logger.info((new StringBuilder("Thread count: ")).append(Thread.activeCount()).toString());
				s_Logger.info(toString());
			}
		} else
		{
			throw new JposException(102, "Device already claimed");
		}
	}

	public synchronized void release()
		throws JposException
	{
		if(!getOpen())
			throw new JposException(101, "Device is not opened");
		if(!getClaimed())
			throw new JposException(103, "Device is not claimed");
		// Disabling before dropping the claim avoids leaving the reader enabled without an owner.
		// Emptying the queue discards pending data and error events and resets DataCount to 0.
		if(getDeviceEnabled())
			setDeviceEnabled(false);
		vEmptyEventQueue();
		setClaimedStatus(false);
		if(s_Logger.isInfoEnabled())
		{
			s_Logger.info("MSR released");
			s_Logger.info((new StringBuilder("Thread count: ")).append(Thread.activeCount()).toString());
			s_Logger.info(toString());
		}
	}

	public void checkHealth(int nLevel)
		throws JposException
	{
		// The checks run in the order open, claimed, enabled, so the first unmet condition decides
		// which exception is thrown.
		if(!getOpen())
			throw new JposException(101, "Device is not opened");
		if(!getClaimed())
			throw new JposException(103, "Device is not claimed");
		if(!getDeviceEnabled())
			throw new JposException(105, "Device is not enabled");
		// Levels 1 and 2 only set the success text and send nothing to the device. Level 3 sets a
		// not-implemented text instead of throwing, and any other level throws.
		switch(nLevel)
		{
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
	 * The capability values are fixed by open and cannot be changed through this class.
	 */
	public boolean getCapISO()
		throws JposException
	{
		if(!getOpen())
			throw new JposException(101, "Device is not opened");
		else
			return __m_bCapISO;
	}

	public boolean getCapJISOne()
		throws JposException
	{
		if(!getOpen())
			throw new JposException(101, "Device is not opened");
		else
			return __m_bCapJISOne;
	}

	public boolean getCapJISTwo()
		throws JposException
	{
		if(!getOpen())
			throw new JposException(101, "Device is not opened");
		else
			return __m_bCapJISTwo;
	}

	public boolean getCapTransmitSentinels()
		throws JposException
	{
		if(!getOpen())
			throw new JposException(101, "Device is not opened");
		else
			return __m_bCapTransmitSentinel;
	}

	/**
	 * The card-field getters return whatever the last parse stored, or "" after
	 * initializeTrackData. A field that a parse does not reach keeps its earlier value.
	 */
	public String getAccountNumber()
		throws JposException
	{
		if(!getOpen())
			throw new JposException(101, "Device is not opened");
		else
			return __m_sAccountNumber;
	}

	public boolean getDecodeData()
		throws JposException
	{
		if(!getOpen())
			throw new JposException(101, "Device is not opened");
		else
			return __m_bDecodeData;
	}

	public void setDecodeData(boolean bDecodeData)
		throws JposException
	{
		// Turning decoding off also turns parsing off (see setParseDecodeData). Together they keep
		// parsing from ever being on while decoding is off.
		if(getState() == 1)
			throw new JposException(101, "Device is not opened");
		__m_bDecodeData = bDecodeData;
		if(!bDecodeData)
			__m_bParseDecodeData = bDecodeData;
		
	}

	public boolean getParseDecodeData()
		throws JposException
	{
		if(!getOpen())
			throw new JposException(101, "Device is not opened");
		else
			return __m_bParseDecodeData;
	}

	public void setParseDecodeData(boolean bParseDecodeData)
		throws JposException
	{
		if(!getOpen())
			throw new JposException(101, "Device is not opened");
		__m_bParseDecodeData = bParseDecodeData;
		// Turning parsing on forces decoding on. Turning parsing off leaves decoding unchanged.
		if(bParseDecodeData)
			__m_bDecodeData = bParseDecodeData;
		
	}

	public int getErrorReportingType()
		throws JposException
	{
		if(!getOpen())
			throw new JposException(101, "Device is not opened");
		else
			return __m_nErrorReportingType;
	}

	public void setErrorReportingType(int nErrorReportingType)
		throws JposException
	{
		if(!getOpen())
			throw new JposException(101, "Device is not opened");
		// Any value other than 0 or 1 is rejected and the current setting is kept.
		if(nErrorReportingType != 0 && nErrorReportingType != 1)
		{
			throw new JposException(106, "Invalid reporting type");
		} else
		{
			__m_nErrorReportingType = nErrorReportingType;
			return;
		}
	}

	public boolean getTransmitSentinels()
		throws JposException
	{
		if(!getOpen())
			throw new JposException(101, "Device is not opened");
		else
			return __m_bTransmitSentinels;
	}

	public void setTransmitSentinels(boolean bTransmitSen)
		throws JposException
	{
		if(!getOpen())
			throw new JposException(101, "Device is not opened");
		// open sets the capability to true, so after open any value is accepted. The setting moves
		// the start of the track 1 copy in vMakeTrackData by one character.
		if(!__m_bCapTransmitSentinel)
		{
			throw new JposException(106, "Device does not Transmit sentinel.");
		} else
		{
			__m_bTransmitSentinels = bTransmitSen;
			return;
		}
	}

	public String getExpirationDate()
		throws JposException
	{
		if(!getOpen())
			throw new JposException(101, "Device is not opened");
		else
			return __m_sExpirationDate;
	}

	public String getFirstName()
		throws JposException
	{
		if(!getOpen())
			throw new JposException(101, "Device is not opened");
		else
			return __m_sFirstName;
	}

	public String getMiddleInitial()
		throws JposException
	{
		if(!getOpen())
			throw new JposException(101, "Device is not opened");
		else
			return __m_sMiddleInitial;
	}

	public String getServiceCode()
		throws JposException
	{
		if(!getOpen())
			throw new JposException(101, "Device is not opened");
		else
			return __m_sServiceCode;
	}

	public String getSuffix()
		throws JposException
	{
		if(!getOpen())
			throw new JposException(101, "Device is not opened");
		else
			return __m_sSuffix;
	}

	public String getSurname()
		throws JposException
	{
		if(!getOpen())
			throw new JposException(101, "Device is not opened");
		else
			return __m_sSurname;
	}

	public String getTitle()
		throws JposException
	{
		if(!getOpen())
			throw new JposException(101, "Device is not opened");
		else
			return __m_sTitle;
	}

	/**
	 * The track getters return the field arrays themselves, so a caller that writes into an array
	 * changes the service's copy.
	 */
	public byte[] getTrack1Data()
		throws JposException
	{
		if(!getOpen())
			throw new JposException(101, "Device is not opened");
		else
			return __m_Track1DatabyteArray;
	}

	public byte[] getTrack1DiscretionaryData()
		throws JposException
	{
		if(!getOpen())
			throw new JposException(101, "Device is not opened");
		else
			return __m_Track1DiscretionaryDatabyteArray;
	}

	public byte[] getTrack2Data()
		throws JposException
	{
		if(!getOpen())
			throw new JposException(101, "Device is not opened");
		else
			return __m_Track2DatabyteArray;
	}

	public byte[] getTrack2DiscretionaryData()
		throws JposException
	{
		if(!getOpen())
			throw new JposException(101, "Device is not opened");
		else
			return __m_Track2DiscretionaryDatabyteArray;
	}

	public byte[] getTrack3Data()
		throws JposException
	{
		if(!getOpen())
			throw new JposException(101, "Device is not opened");
		else
			return __m_Track3DatabyteArray;
	}

	public byte[] getTrack4Data()
		throws JposException
	{
		if(!getOpen())
			throw new JposException(101, "Device is not opened");
		else
			return __m_Track4DatabyteArray;
	}

	public int getTracksToRead()
		throws JposException
	{
		if(!getOpen())
			throw new JposException(101, "Device is not opened");
		else
			return __m_nTracksToRead;
	}

	public void clearInput()
		throws JposException
	{
		// Only the claim is checked here, with no separate open check. Parsed fields go back to
		// empty and all queued events are dropped.
		if(!getClaimed())
			throw new JposException(111, "Device is not claimed");
		s_Logger.info("MSR.clearInput");
		initializeTrackData();
		vEmptyEventQueue();

	}

	/**
	 * Splits track 1 at '^' into account, name, expiration, service code and discretionary data.
	 * For example, "123^DOE/AL^2512101XY" gives account "123", surname "DOE", first name "AL",
	 * expiration "2512", service code "101" and discretionary "XY".
	 */
	protected void vParseTrack1(byte track1data[])
	{
		// Track 1 is skipped only when the mask is exactly 2. Masks such as 3 or 7 still parse it.
		if(__m_nTracksToRead == 2)
		{
			s_Logger.warn("TracksToRead is set to Track2.  Track1 data not parsed.");
			return;
		}
		String s = new String(track1data);
		int nDataLength = s.length();
		s_Logger.debug((new StringBuilder("Track1 data string: ")).append(s).toString());
		if(0 == nDataLength)
		{
			s_Logger.warn("track data String is empty");
			return;
		}
		// 94 is '^'. A '^' at index 0 or no '^' at all falls through to the debug message at the
		// end and sets no fields.
		int nSeparatorPos = s.indexOf(94);
		if(nSeparatorPos > 0)
		{
			__m_sAccountNumber = s.substring(0, nSeparatorPos);
			int nSecondSeparatorPos = s.indexOf(94, nSeparatorPos <= 0 ? 0 : nSeparatorPos + 1);
			// The expiration takes four characters when more data follows it. Otherwise it takes
			// whatever remains after the second '^', which can be fewer than four.
			if(nDataLength - 1 > nSecondSeparatorPos + 4)
			{
				s_Logger.debug("Data exists after expiration date");
				__m_sExpirationDate = s.substring(nSecondSeparatorPos + 1, nSecondSeparatorPos + 5);
			} else
			{
				__m_sExpirationDate = s.substring(nSecondSeparatorPos + 1);
			}
			// A three-character service code is taken when more characters follow the expiration,
			// and the rest becomes discretionary data. A shorter tail yields a partial service
			// code and no discretionary bytes.
			if(nDataLength - 1 > nSecondSeparatorPos + 7)
			{
				__m_sServiceCode = s.substring(nSecondSeparatorPos + 5, nSecondSeparatorPos + 8);
				__m_Track1DiscretionaryDatabyteArray = s.substring(nSecondSeparatorPos + 8).getBytes();
			} else
			if(nDataLength >= nSecondSeparatorPos + 5)
			{
				__m_sServiceCode = s.substring(nSecondSeparatorPos + 5);
			} else
			{
				__m_sServiceCode = "";
			}
			// 47 is '/', which divides the surname from the first name. Without it, the second '^'
			// is used as the end of the name, so the whole name is treated as surname.
			int nAlphaNamePos = s.indexOf(47, nSeparatorPos > 0 ? nSeparatorPos : 0);
			if(nAlphaNamePos < 0)
			{
				nAlphaNamePos = nSecondSeparatorPos;
				s_Logger.debug("Card without Separator");
			}
			// The first name runs from '/' to the next space or the second '^'. For "DOE/AL B^",
			// the first name is "AL" and the leading spaces are skipped before the rest, "B",
			// becomes the middle initial.
			if(nAlphaNamePos < nSecondSeparatorPos)
			{
				int nSpacePos = s.indexOf(32, nAlphaNamePos);
				if((nSpacePos < 0) || (nSpacePos > nSecondSeparatorPos))
					nSpacePos = nSecondSeparatorPos;
				__m_sFirstName = s.substring(nAlphaNamePos + 1, nSpacePos);
				if(nSpacePos < nSecondSeparatorPos)
				{
					for(; s.charAt(nSpacePos) == ' ' && s.charAt(nSpacePos) != '^'; nSpacePos++);
				}
				if(nSpacePos < nSecondSeparatorPos)
					__m_sMiddleInitial = s.substring(nSpacePos, nSecondSeparatorPos);
			}
			// A space before '/' splits the surname block into surname, suffix and title. For
			// "1^DOE JR DR/AL^", the surname is "DOE", the suffix is "JR" (indexes 6 to 8) and the
			// title is "DR" (indexes 9 to 11).
			int nSpacePos = s.indexOf(32, nSeparatorPos + 1);
			if(nSpacePos >= 0 && nSpacePos <= nAlphaNamePos)
			{
				__m_sSurname = s.substring(nSeparatorPos + 1, nSpacePos);
				for(; s.charAt(nSpacePos) == ' ' && nSpacePos < nAlphaNamePos; nSpacePos++);
				if(nSpacePos < nAlphaNamePos)
				{
					int nCommaPos = nSpacePos + 1;
					for(; s.charAt(nCommaPos) != ' ' && nCommaPos < nAlphaNamePos; nCommaPos++);
					__m_sSuffix = s.substring(nSpacePos, nCommaPos);
					if(nCommaPos < nAlphaNamePos)
						__m_sTitle = s.substring(nCommaPos + 1, nAlphaNamePos);
				}
			} else
			if(nAlphaNamePos == -1)
			{
				__m_sSurname = "";
			} else
			{
				__m_sSurname = s.substring(nSeparatorPos + 1, nAlphaNamePos);
			}
		} else
		{
			s_Logger.debug("Missing ^ delimiter: Could not parse AccountNumber from track 1.");
		}
	}

	/*
	 * Checks that track 1 data is ok before attempting to parse out the data.
	 */
	private boolean bTrack1OK(int startposition, int endposition,String trackdata)
	{
		boolean bisok = true;
		
		try{
			// The bounds come from bWaitOnCardData. An end index of -1 (no 'o' found) or an end
			// before the start makes substring throw, and that is reported as not OK.
			String string = trackdata.substring(startposition,endposition);
			int pos = string.indexOf(94);
			// The search for the second '^' starts just past the first, so the two positions can
			// only be equal when neither is found.
			int pos2 = string.indexOf(94, pos > 0 ? pos + 1 : 0);
			
			//If there is no end sentinel then we will maybe assume that the track is ok.
			if(pos2 == -1){
				bisok = true;
			}
			else if(pos == -1){
				bisok= false;
			}
			else if(pos2 <= pos){
				bisok = false;
			}
		}
		catch (Exception e)
		{
			s_Logger.warn("Track1 data may not be OK");
			bisok = false;
		}
		
		return bisok;
	}
	
	
	/**
	 * Splits track 2 at '='. For example, "123=2512101XY" gives account "123", expiration "2512",
	 * service code "101" and discretionary "XY".
	 */
	protected void vParseTrack2(byte track2data[])
	{
		// Track 2 is skipped only when the mask is exactly 1.
		if(__m_nTracksToRead == 1)
		{
			s_Logger.warn("TracksToRead is set to Track1.  Track2 data not parsed.");
			return;
		}
		String s = new String(track2data);
		int nDataLength = s.length();
		s_Logger.debug((new StringBuilder("Track2 data string: ")).append(s).toString());
		if(0 == nDataLength)
		{
			s_Logger.warn("Track2 data is empty String");
			return;
		}
		// 61 is '='. A '=' at index 0 is handled like a missing one, because the account must have
		// at least one character.
		int nSeparatorPos = s.indexOf(61);
		if(nSeparatorPos > 0)
		{
			__m_sAccountNumber = s.substring(0, nSeparatorPos);
			// An account that fails the numeric check is stored as "", but expiration and service
			// code are still parsed.
			if(IngenicoUtility.isNumberic(__m_sAccountNumber) == false)
				__m_sAccountNumber = "";
		} else
		{
            // With forced parsing the whole string becomes the account. Because nSeparatorPos is
            // then -1, the expiration is read from offsets 0 to 3 and the service code from 4 to
            // 6.
            if(m_bForceT2Parsing){
            	__m_sAccountNumber = s.substring(0, track2data.length);
            }else{
    			__m_sAccountNumber = "";
    			s_Logger.debug("AccountNumber does not exist on Track2 data");
    			return;
            }
		}
		// With "123=25", only two characters follow '=', so the expiration becomes "25".
		if(nDataLength - 1 > nSeparatorPos + 4){
			__m_sExpirationDate = s.substring(nSeparatorPos + 1, nSeparatorPos + 5);
		}
		else{
			__m_sExpirationDate = s.substring(nSeparatorPos + 1);
		}
		// When three or fewer characters follow '=', the service code is left unchanged. For
		// "123=25", nLengthafter is 6 - 3 = 3.
		int nLengthafter = nDataLength - nSeparatorPos;
		if(nLengthafter <= 4){
			s_Logger.info("= at the end of track2 data.");
		}else if(nDataLength - 1 > nSeparatorPos + 7){
			__m_sServiceCode = s.substring(nSeparatorPos + 5, nSeparatorPos + 8);
			__m_Track2DiscretionaryDatabyteArray = s.substring(nSeparatorPos + 8).getBytes();
		} else{
			__m_sServiceCode = s.substring(nSeparatorPos + 5);
		}
	}

	/*
	 * Track 2 data is always considered ok.
	 */
	private boolean bTrack2OK(int startposition, int endposition,String trackdata)
	{
		boolean bisok = true;
		
		return bisok;
	}
	
	/**
	 * Empty arrays and strings are used instead of null, so the getters return empty values.
	 * Zeroing the lengths matters because vMakeTrackData changes them with &= and ++ and would
	 * otherwise carry over old counts.
	 */
	protected void initializeTrackData()
	{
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

	protected void vMakeTrackData(String s)
		throws JposException
	{
		s_Logger.info("BaseMSRService Make track data");
		int nStartTrack1 = 0;
		int nStartTrack2 = 0;
		int nStartTrack3 = 0;
		int i = 5;
		initializeTrackData();
		try
		{
			do
			{
				// The scan stops two characters before the end, so the last two characters never
				// count toward a track's length.
				if(i >= s.length() || i == s.length() - 2)
					break;
				if('a' == s.charAt(i) || '\u00f1' == s.charAt(i))
				{
					// Setting a track's length to exactly 0x8000 both restarts its count and marks
					// it as the active track. The &= 32767 lines freeze the other tracks' counts.
					nStartTrack1 = i;
					__m_nTrack1Length = 32768;
					__m_nTrack2Length &= 32767;
					__m_nTrack3Length &= 32767;
					s_Logger.debug("Track1 info received.");
				} else
				if('b' == s.charAt(i) || '\u00f2' == s.charAt(i))
				{
					nStartTrack2 = i;
					__m_nTrack1Length &= 32767;
					__m_nTrack2Length = 32768;
					__m_nTrack3Length &= 32767;
					s_Logger.debug("Track2 info received.");
				} else
				if('c' == s.charAt(i) || 's' == s.charAt(i))
				{
					nStartTrack3 = i;
					__m_nTrack1Length &= 32767;
					__m_nTrack2Length &= 32767;
					__m_nTrack3Length = 32768;
					s_Logger.debug("Track3 info received.");
				}
				// Only the flagged track grows, and its marker character is included in the count.
				// For "xxxxxaPXb12" followed by two trailing characters, track 1 counts 3 (a, P,
				// X) and track 2 counts 3 (b, 1, 2).
				if((__m_nTrack1Length & 32768) == 32768)
					__m_nTrack1Length++;
				if((__m_nTrack2Length & 32768) == 32768)
					__m_nTrack2Length++;
				if((__m_nTrack3Length & 32768) == 32768)
					__m_nTrack3Length++;
				i++;
			} while(true);
		}
		catch(Exception e)
		{
			s_Logger.fatal("Could not find beginning of track data");
			throw new JposException(111, "Could not find beginnig of track data!", e);
		}
		// Clears the flag bit so the values are plain lengths.
		__m_nTrack1Length &= 32767;
		__m_nTrack2Length &= 32767;
		__m_nTrack3Length &= 32767;
		try
		{
			if(nStartTrack1 > 0 && s.charAt(nStartTrack1) != '\u00f1')
			{
				s_Logger.debug("Track1 has data");
				__m_Track1DatabyteArray = new byte[__m_nTrack1Length];
				// With sentinels on, copying starts one character after the marker. With sentinels
				// off, it starts two after, which also drops the character following the marker.
				// In the example, track 1 becomes "PX" with sentinels on and "X" with them off.
				if(getTransmitSentinels())
					__m_Track1DatabyteArray = s.substring(nStartTrack1 + 1, nStartTrack1 + __m_nTrack1Length).getBytes();
				else
					__m_Track1DatabyteArray = s.substring(nStartTrack1 + 2, nStartTrack1 + __m_nTrack1Length).getBytes();
			}
			if(nStartTrack2 > 0 && s.charAt(nStartTrack2) != '\u00f2')
			{
				s_Logger.debug("Track2 has data");
				__m_Track2DatabyteArray = new byte[__m_nTrack2Length];
				// Tracks 2 and 3 always skip only the marker. In the example, track 2 becomes
				// "12".
				__m_Track2DatabyteArray = s.substring(nStartTrack2 + 1, nStartTrack2 + __m_nTrack2Length).getBytes();
			}
			if(nStartTrack3 > 0 && s.charAt(nStartTrack3) != 's')
			{
				s_Logger.debug("Track3 has data");
				__m_Track3DatabyteArray = new byte[__m_nTrack3Length];
				__m_Track3DatabyteArray = s.substring(nStartTrack3 + 1, nStartTrack3 + __m_nTrack3Length).getBytes();
			}
		}
		catch(Exception e)
		{
			s_Logger.fatal("Could not make track data", e);
			throw new JposException(111, "Could not make track data!", e);
		}
	}

	protected void disableMSRReader()
		throws JposException
	{
		// A fixed five-byte command sent with sendMyMsg. Only byte 3 of the reply is checked.
		byte abyData[] = {
			5, 5, 10, 2, 8
		};
		s_Logger.info("Disabling MSR Reader");
		int nState = 0;
		try
		{
			byte abyResponse[] = __m_MessageHandler.sendMyMsg(abyData, 5);
			// A nonzero byte 3 is a device-reported error. nState records this so the catch block
			// fetches the device's last error only in that case, not for transport failures.
			if(abyResponse[3] != 0)
			{
				s_Logger.fatal("Could not disable MSR. Error response from device");
				nState = 1;
				throw new JposException(111, "Could not disable the MSR Reader");
			}
		}
		catch(JposException e)
		{
			s_Logger.fatal("Could not disable MSR", e);
			if(nState == 1)
			{
				s_Logger.fatal("Getting last error from device");
				try
				{
					String sErrMsg = __m_MessageHandler.getLastError();
					if(sErrMsg == null)
						sErrMsg = "Could not get last error";
					s_Logger.fatal(sErrMsg);
				}
				catch(Exception e1)
				{
					s_Logger.fatal("Could not get last error", e1);
				}
			}
			// Every failure, including a non-JposException, is rethrown as a JposException with
			// the cause attached.
			throw new JposException(111, "Could not disable the MSR Reader", e);
		}
		catch(Exception e)
		{
			s_Logger.fatal("Could not disable MSR", e);
			throw new JposException(111, "Could not disable MSR reader", e);
		}
	}

	protected void vStartReader()
		throws JposException
	{
		// The starting array makes byte 2 zero so the loop runs at least once. It then repeats
		// while the reply's byte 2 is still 0.
		byte abyResponse[] = {
			0, 0, 0
		};
		s_Logger.info("Enable MSR Reader!");
		do
		{
			if(abyResponse[2] != 0)
				break;
			byte abyData[];
			// Maps the track mask to an enable command. For example, 5 selects DATA_FX_ENABLE_1_3,
			// and the chosen mask is stored so bWaitOnCardData can detect a later change. Values
			// outside 1 to 7 throw before anything is sent.
			switch(__m_nTracksToRead)
			{
			case 1:
				abyData = DATA_FX_ENABLE_1;
				__m_nLastTrackSetting = 1;
				break;

			case 2:
				abyData = DATA_FX_ENABLE_2;
				__m_nLastTrackSetting = 2;
				break;

			case 3:
				abyData = DATA_FX_ENABLE_1_2;
				__m_nLastTrackSetting = 3;
				break;

			case 4:
				abyData = DATA_FX_ENABLE_3;
				__m_nLastTrackSetting = 4;
				break;

			case 5:
				abyData = DATA_FX_ENABLE_1_3;
				__m_nLastTrackSetting = 5;
				break;

			case 6:
				abyData = DATA_FX_ENABLE_2_3;
				__m_nLastTrackSetting = 6;
				break;

			case 7:
				abyData = DATA_FX_ENABLE_1_2_3;
				__m_nLastTrackSetting = 7;
				break;

			default:
				s_Logger.warn("Invalid track");
				throw new JposException(106, "Invalid Track Read Settings");
			}
			try
			{
				abyResponse = __m_MessageHandler.sendRcvMsg((byte) 65, abyData, 2);
				// Byte 1 gives the frame length, and the check byte sits at that length minus 1.
				// For a length of 7, the byte at index 6 must equal calcCRC(abyResponse, 6).
				int nMessageLength = abyResponse[1] & 255;
				if(IngenicoUtility.calcCRC(abyResponse, nMessageLength - 1) != abyResponse[nMessageLength - 1])
				{
					s_Logger.warn("CRC check failed while enabling MSR");
					throw new JposException(111, "Invalid CRC");
				}
				// -20 is the signed form of 0xEC, which the log reports as track not supported.
				if(abyResponse[3] == -20)
				{
					s_Logger.fatal("Return code xEC Track not supported. JposException thrown");
					throw new JposException(111, "Track not supported");
				}
				__m_nReader = abyResponse[4];
				s_Logger.info((new StringBuilder("Readers enabled: ")).append(__m_nReader).toString());
				// When RFID or smart-card use is configured, the matching bit in the reader mask
				// must be set, or enabling fails with an extended error code.
				if(__m_nRfid == 1 && (__m_nReader & 2) != 2)
				{
					s_Logger.fatal("RFID reader not responding. JposException thrown");
					throw new JposException(200, 212, "RFID Reader not responding");
				}
				if(__m_nEmv == 1 && (__m_nReader & 4) != 4)
				{
					s_Logger.fatal("Smart card reader not responding. JposException thrown");
					throw new JposException(200, 214, "Smart card Reader not responding");
				}
			}
			catch(JposException e)
			{
				throw e;
			}
			catch(Exception e)
			{
				s_Logger.fatal((new StringBuilder("Could not start MSR reader ")).append(e.getMessage()).toString(), e);
				throw new JposException(111, e.getMessage(), e);
			}
		} while(true);
		// After the loop, reply byte 3 must be 0 or 1. Otherwise the device's last error is logged
		// and enabling fails.
		if(abyResponse[3] != 0 && abyResponse[3] != 1)
		{
			s_Logger.fatal("Error response from device. Getting last error");
			try
			{
				String sErrMsg = __m_MessageHandler.getLastError();
				if(sErrMsg == null)
					sErrMsg = "Could not get last error";
				s_Logger.fatal(sErrMsg);
			}
			catch(Exception e)
			{
				s_Logger.fatal("Could not get last error", e);
			}
			throw new JposException(111, "Device failed to enable");
		}
	}

	/**
	 * Polls the terminal once. It returns false when no card data is ready yet, and returns true
	 * once __m_sRawData holds a reply. Before returning true, it records per-track errors and
	 * throws if they break the reporting rules.
	 */
	protected boolean bWaitOnCardData()
		throws JposException
	{
		int count=0;
		int nState = 0;
		__m_TrackErrsbyteArray[0] = 0;
		__m_TrackErrsbyteArray[1] = 0;
		__m_TrackErrsbyteArray[2] = 0;
		__m_sRawData = null;
		// A changed TracksToRead is sent to the device before the poll. Transport messages from
		// that step also set __m_nErrorLocus to 10.
		if(__m_nLastTrackSetting != __m_nTracksToRead)
		{
			s_Logger.info("Track setting changed. Restart MSR reader");
			try
			{
				vStartReader();
			}
			catch(Exception e)
			{
				s_Logger.fatal((new StringBuilder("Could not start MSR reader. JposException thrown ")).append(e.getMessage()).toString(), e);
				if(e.getMessage().equalsIgnoreCase("Could not receive message from device") ||
					e.getMessage().equalsIgnoreCase("Could not write message to port"))
					__m_nErrorLocus = 10;
				throw new JposException(111, "Could not start msr reader", e);
			}
		}
		nState = 0;
		try
		{
			byte abyResponse[];
			int nMessageLength; 
			abyResponse = __m_MessageHandler.sendMyMsg(UIA_MSG_X42, UIA_MSG_X42.length);
			// Replies shorter than 5 bytes are rejected before bytes 1 to 4 are read.
			if (null == abyResponse || abyResponse.length < 5)
			{
				s_Logger.fatal("Invalid response length");
				throw new JposException(111, "Invalid response length from device.");
			}
			
			nMessageLength = abyResponse[1] & 255;
			 
			if(IngenicoUtility.calcCRC(abyResponse, nMessageLength - 1) != abyResponse[nMessageLength - 1])
			{
				s_Logger.fatal("CRC check failed on device response message");
				throw new JposException(111, "Invalid CRC");
			}
			
			// Not an MSR response, or no card data ready yet
			if(abyResponse[2] != 66 || abyResponse[3] == -16)
			{
				return false;
			}
			// Any other nonzero status is a device error. nState lets the catch block fetch the
			// device's last error only for this case.
			if(abyResponse[3] != 0)
			{
				nState = 1;
				s_Logger.fatal("Error status from device.  JposException thrown");
				throw new JposException(111, "Failure Reading Card Data");
			}
			// Status 2 ends the poll at once with empty raw data. The per-track checks below are
			// skipped.
			if(abyResponse[4] == 2)
			{
				s_Logger.info("Card inserted");
				__m_nStatus = abyResponse[4];
				__m_sRawData = "";
				return true;
			}
			__m_nStatus = abyResponse[4];
			__m_sRawData = new String(abyResponse);
		}
		catch(Exception e)
		{
			s_Logger.fatal("Caught Exception at polling for MSR data", e);
			if(nState == 1)
			{
				s_Logger.fatal("Getting last error from device");
				try
				{
					String sErrMsg = __m_MessageHandler.getLastError();
					if(sErrMsg == null)
						sErrMsg = "Could not get last error";
					s_Logger.fatal(sErrMsg);
				}
				catch(Exception e1)
				{
					s_Logger.fatal("Could not get last error", e1);
				}
			}
			if(e.getMessage().equalsIgnoreCase("Could not receive message from device") ||
				e.getMessage().equalsIgnoreCase("Could not write message to port"))
				__m_nErrorLocus = 10;
			throw new JposException(111, "Failure to receive MSR data", e);
		}
		// The raw reply must have at least 8 characters before any track checks run.
		if(__m_sRawData.length() < 8)
		{
			s_Logger.debug("Not enough data read from card. JposException thrown");
			throw new JposException(111, "Not Enough Data Read From Card");
		}
		int nIndex = __m_sRawData.indexOf((char) 241);
		if(__m_sRawData.length() > nIndex + 2 && nIndex > 0)
		{
			if(__m_nTracksToRead == 1 && nIndex + 1 == __m_sRawData.indexOf('\006'))
			{
				s_Logger.debug("Read track1 && F1");
				__m_TrackErrsbyteArray[0] = (byte) __m_sRawData.charAt(nIndex + 1);
			}
			if(nIndex > -1 && (__m_nTracksToRead & 1) > 0 && __m_sRawData.indexOf('\006') != nIndex + 1)
			{
				s_Logger.debug("x06 returned");
				__m_TrackErrsbyteArray[0] = (byte) __m_sRawData.charAt(nIndex + 1);
			}
		}
		nIndex = __m_sRawData.indexOf((char) 242);
		if(__m_sRawData.length() > nIndex + 2 && nIndex > 0)
		{
			if(nIndex > -1 && (__m_nTracksToRead & 2) > 0 && __m_sRawData.indexOf('\006') != nIndex + 1)
			{
				s_Logger.debug("Read track2 && F2");
				__m_TrackErrsbyteArray[1] = (byte) __m_sRawData.charAt(nIndex + 1);
			}
			if(__m_nTracksToRead == 2 && __m_sRawData.indexOf('\006') == nIndex + 1)
				__m_TrackErrsbyteArray[1] = (byte) __m_sRawData.charAt(nIndex + 1);
		}
		// For 's', the '\006' search starts at the marker itself. The character after 's' becomes
		// the track 3 error byte unless it is that '\006'.
		nIndex = __m_sRawData.indexOf('s');
		if(__m_sRawData.length() > nIndex + 2 && nIndex > 0)
			if(nIndex > -1 && (__m_nTracksToRead & 4) > 0 && __m_sRawData.indexOf('\006', nIndex) != nIndex + 1)
			{
				s_Logger.debug("Track3 failed");
				__m_TrackErrsbyteArray[2] = (byte) __m_sRawData.charAt(nIndex + 1);
			}
		// The searches start at index 5, like vMakeTrackData, so header bytes are never taken as
		// track markers.
		int nTrack1Start = __m_sRawData.indexOf('a', 5);
		int nTrack2Start = __m_sRawData.indexOf('b', 5);
		int nTrack3Start = __m_sRawData.indexOf('c', 5);
		int nDataEnd = __m_sRawData.indexOf('o', 5);
		if((__m_nTracksToRead & 1) > 0 && nTrack1Start > 0)
		{
			// Track 1 ends at whichever of the track 2 or track 3 markers comes after it, checked
			// in that order, or else at 'o'. With 'a' at 6, 'b' at 30 and 'c' at 50, the end is
			// 30.
			int nTrack1End = nTrack2Start <= nTrack1Start ? nTrack3Start <= nTrack1Start ? nDataEnd : nTrack3Start : nTrack2Start;
			// The check starts two characters past 'a'. A failure sets error byte 5, which
			// replaces any byte recorded above.
			if(!bTrack1OK(nTrack1Start+2, nTrack1End,__m_sRawData))
			{
				__m_TrackErrsbyteArray[0] = 5;
			}
		}
		if((__m_nTracksToRead & 2) > 0 && nTrack2Start > 0)
		{
			int nTrack2End = nTrack3Start <= nTrack2Start ? nDataEnd : nTrack3Start;
			if(!bTrack2OK(nTrack2Start+1,nTrack2End,__m_sRawData))
				__m_TrackErrsbyteArray[1] = 5;
		}
		// Track 3 bytes are read straight from the raw reply, between 'c' and 'o'. The array is
		// set to null when either marker is missing or out of order.
		if((__m_nTracksToRead & 4) > 0)
		{
			if(nTrack3Start <= 0 || nDataEnd <= nTrack3Start)
			{
				__m_Track3DatabyteArray = null;
			} else
			{
				try
				{
					__m_Track3DatabyteArray = __m_sRawData.substring(nTrack3Start + 1, nDataEnd).getBytes();
				}
				catch(Exception exception) { }
			}
		}
		// Only positive error bytes count as failures. The 0x8x and higher values show up as
		// negative bytes and do not count.
		if(__m_nErrorReportingType == 0 && (__m_TrackErrsbyteArray[0] > 0 || __m_TrackErrsbyteArray[1] > 0 || __m_TrackErrsbyteArray[2] > 0))
			throw new JposException(111, "At Least One Track Failed");
		if(__m_nErrorReportingType == 1 && __m_TrackErrsbyteArray[0] > 0 && __m_TrackErrsbyteArray[1] > 0)
			throw new JposException(111, "At Least One Track Failed");
		return true;
	}

	public void directIO(byte byCmd, byte abyData[])
		throws JposException
	{
		byte abyResponse[] = null;
		int nMessageLength = 0;
		try
		{
			// The reply must carry a valid length and check byte. A good reply is queued as a data
			// event, which raises DataCount.
			abyResponse = __m_MessageHandler.directIOCall(byCmd, abyData);
			nMessageLength = abyResponse[1] & 255;
			// Zero short length: the length is taken from bytes 2 and 3
			if(nMessageLength == 0)
				nMessageLength = (abyResponse[3] & 255) << 8 | abyResponse[2] & 255;
			// In the long form, a low byte of 0x10 (byte 2) and a high byte of 0x01 (byte 3) give
			// a length of 272, and the check byte is read at index 271.
			if(IngenicoUtility.calcCRC(abyResponse, nMessageLength - 1) != abyResponse[nMessageLength - 1])
				throw new JposException(200, 214, "Invalid LRC");
		}
		catch(JposException e)
		{
			s_Logger.fatal("Could not send DirectIO", e);
			throw e;
		}
		catch(Exception e)
		{
			s_Logger.fatal("Could not directIO to terminal");
			throw new JposException(111, "Could not directIO", e);
		}
		vEnqueueEvent(abyResponse, false);
	}

	public void directIO(int nCommand, int anData[], Object obj)
		throws JposException
	{
		// This overload checks that the device is open. The byte overload, when called directly,
		// does not.
		if(!getOpen())
			throw new JposException(101, "Device is not opened");
		if(anData != null)
		{
			byte[] abyData = new byte[anData.length];
			// Each int keeps only its low 8 bits. For example, 300 becomes 44 and -1 becomes 0xFF.
			for(int i = 0; i < abyData.length; i++)
				abyData[i] = (byte) anData[i];

			directIO((byte) nCommand, abyData);
		} else
		{
			// With no data, the call is sent with a null payload. The length, check-byte and
			// enqueue steps match the byte overload.
			byte[] abyResponse = null;
			int nMessageLength = 0;
			try
			{
				abyResponse = __m_MessageHandler.directIOCall((byte) nCommand, null);
				nMessageLength = abyResponse[1] & 255;
				// Zero short length: the length is taken from bytes 2 and 3
				if(nMessageLength == 0)
					nMessageLength = (abyResponse[3] & 255) << 8 | abyResponse[2] & 255;
				if(IngenicoUtility.calcCRC(abyResponse, nMessageLength - 1) != abyResponse[nMessageLength - 1])
					throw new JposException(200, 214, "Invalid LRC");
			}
			catch(JposException e)
			{
				s_Logger.fatal("Could not send DirectIO", e);
				throw e;
			}
			catch(Exception e)
			{
				s_Logger.fatal("Could not directIO to terminal");
				throw new JposException(111, "Could not directIO", e);
			}
			vEnqueueEvent(abyResponse, false);
		}
	}

	/**
	 * New events go in at index 0 and are taken from the end, so the queue is FIFO. Only String
	 * and byte array entries lower the data count.
	 */
	protected Object dequeueEvent()
		throws JposException
	{
		Object object = null;
		if(__m_VectorOfEventQueue.size() > 0)
		{
			// The entry at the end is the oldest, unless an error event was appended there by
			// vEnqueueEvent. An empty queue returns null and leaves the count unchanged.
			object = __m_VectorOfEventQueue.elementAt(__m_VectorOfEventQueue.size() - 1);
			__m_VectorOfEventQueue.removeElementAt(__m_VectorOfEventQueue.size() - 1);
			if((object instanceof String) || (object instanceof byte[]))
			{
				setDataCount(-1);
			}
			return object;
		} else
		{
			return null;
		}
	}

	protected void vEnqueueEvent(Object object1, boolean flag1)
	{
		// Strings and byte arrays are data events: they go in at the front and raise DataCount by
		// one. When the device is enabled, __m_nSOState is also set to 4.
		if((object1 instanceof String) || (object1 instanceof byte[]))
		{
			s_Logger.debug("Enqueue MSR DataEvent");
			__m_VectorOfEventQueue.insertElementAt(object1, 0);
			setDataCount(1);
			try
			{
				if(getDeviceEnabled())
					__m_nSOState = 4;
			}
			catch(JposException e)
			{
				s_Logger.fatal("Could not read DeviceEnabled", e);
			}
			
		} else
		{
			s_Logger.debug("Enqueue MSR ErrorEvent");
			// Any other object is an error event. With flag1 true it is appended at the end, so
			// dequeueEvent returns it before every entry already waiting. In either case the state
			// is set to 4.
			__m_VectorOfEventQueue.insertElementAt(object1, !flag1 ? 0 : __m_VectorOfEventQueue.size());
			setState(4);
		}
	}

	private void vEmptyEventQueue()
	{
		// Removes every entry, error events included, and resets the count to match.
		__m_VectorOfEventQueue.setSize(0);
		resetDataCount();
	}

	protected void resetDataCount()
	{
		__m_nDataCount = 0;
	}

	/**
	 * Takes a delta, not an absolute value: +1 when a data event is enqueued and -1 when one is
	 * dequeued.
	 */
	protected void setDataCount(int delta)
	{
		__m_nDataCount += delta;
	}

	public int getDataCount()
		throws JposException
	{
		// Uses the state value instead of getOpen to decide whether the device is opened.
		if(getState() == 1)
			throw new JposException(101, "Device is not opened");
		else
			return __m_nDataCount;
	}

	private Object oGetLastDataEvent()
	{
		// Searches from the end, which is the oldest side, so it returns the oldest String entry.
		// Byte arrays and error objects are skipped, and the queue is not changed.
		for(int i = __m_VectorOfEventQueue.size() - 1; i >= 0; i--)
			if(__m_VectorOfEventQueue.elementAt(i) instanceof String)
				return __m_VectorOfEventQueue.elementAt(i);

		return null;
	}

}
