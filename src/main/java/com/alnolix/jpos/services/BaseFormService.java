/*
 * Implements the JavaPOS form-device service on top of BaseJposDeviceService, shared by several
 * terminal models. open picks per-model screen geometry and descriptions, and the open, claim and
 * enable lifecycle gates the property getters. Terminal reply packets are turned into byte arrays
 * and Point arrays held in protected fields, which the getters hand back. A vector serves as a
 * FIFO event queue: enqueueEvent inserts at the front, dequeueEvent takes from the back, and
 * __m_nDataCount tracks queued data events. clearFormInput resets captured input and, if a form or
 * keypad was running, sends an abort request whose reply is checked by CRC and status byte.
 */
package com.alnolix.jpos.services;

import com.alnolix.sig.decoder.SignatureDataDecoder;
import com.alnolix.util.IngenicoUtility;

import java.awt.Point;
import java.io.File;
import java.util.Vector;

import jpos.FormConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.ErrorEvent;
import jpos.services.EventCallbacks;

import org.apache.log4j.Logger;

public abstract class BaseFormService extends BaseJposDeviceService
  implements FormConst, Runnable
{
  protected int __m_nSOState;
  protected int __m_nErrorStatus;
  /**
   * Event queue: newest entries sit at index 0 and the oldest at the end, where dequeueEvent takes
   * them.
   */
  protected Vector __m_VectorOfEventsQueue;
  /**
   * Number of counted events in the queue; enqueueEvent raises it for types 1, 2 and 4, and
   * dequeueEvent lowers it for anything that is not an ErrorEvent.
   */
  protected int __m_nDataCount;
  protected boolean __m_bCapDisplay;
  protected boolean __m_bCapRealTimeData;
  protected boolean __m_bCapUserTerminated;
  protected boolean __m_bCapPhysicalKeypad;
  protected int __m_nCapBitmap;
  protected boolean __m_bCapFormatSpecifier;
  protected boolean __m_bCapMAC;
  protected boolean __m_bCapSurvey;
  protected boolean __m_bCapDataEntryForm;
  protected boolean __m_bCapSplitScreen;
  protected int __m_nMaxRows;
  protected int __m_nMaxCols;
  protected int __m_niMaximumX;
  protected int __m_nMaximumY;
  protected int __m_nMarqueeType;
  protected byte[] __m_SurveyDatabyteArray;
  protected byte[] __m_ButtonDatabyteArray;
  protected String __m_sKeyedData;
  protected byte __m_yFontStyle;
  protected SignatureDataDecoder __m_SignatureDataDecoder;
  /**
   * Raw signature or script packets, one byte array per entry; baMakeRawDataArray joins their
   * payloads.
   */
  protected Vector __m_VectorOfRawScriptData;
  /**
   * One Point array per entry; getPointArray indexes into this list.
   */
  protected Vector __m_VectorOfPointsOfScriptData;
  protected byte[] __m_byteArrayOfRawData;
  protected Point[] __m_PointArray;
  protected boolean __m_bKeypadRunning;
  protected boolean __m_bFormRunning;
  protected byte[][] __m_Fx11byteArrays;
  protected int __m_nStoredFormNumber;
  protected String __m_sFormName;
  protected boolean __m_bIsThreadAlive;
  protected int __m_nLanguage;
  private static Logger s_Logger = Logger.getLogger(BaseFormService.class);

  public BaseFormService(String str, JposEntry jpe) throws JposException
  {
    super(str, jpe);
  }

  /**
   * Runs the base open first, so a failure there leaves these fields untouched. The switch then
   * fills geometry and descriptions per model. Model 1000 sets only descriptions, and an unknown
   * model only logs a warning, so both keep whatever geometry values were already present.
   * Afterwards the queue and count are reset and the service is put into state 1, the JavaPOS
   * closed state that the getters below test for.
   */
  public synchronized void open(String logicalName, EventCallbacks cb)
    throws JposException
  {
    try
    {
      super.open(logicalName, cb);
    } catch (JposException je) {
      throw je;
    }
    switch (__m_nTerminalModel) {
    case 1000:
      __m_sDeviceServiceDescription = "Ingenico eN-Touch 1000 Form JPOS Service Driver";

      __m_sPhysicalDeviceName = "Ingenico eN-Touch 1000";
      __m_sPhysicalDeviceDescription = "Ingenico eN-Touch 1000 Form";
      break;
    case 3070:
      __m_niMaximumX = 2048;
      __m_nMaximumY = 1536;
      __m_sScreenModeList = "8x16";
      __m_nDeviceColumns = 16;
      __m_nDeviceRows = 4;
      __m_nMaxCols = 16;
      __m_nMaxRows = 4;
      __m_bCapPhysicalKeypad = true;
      __m_sDeviceServiceDescription = "Ingenico 3070 Form JPOS Service Driver";

      __m_sPhysicalDeviceName = "Ingenico 3070";
      __m_sPhysicalDeviceDescription = "Ingenico 3070 Form";
      break;
    case 6510:
      __m_niMaximumX = 2048;
      __m_nMaximumY = 1536;
      __m_sScreenModeList = "8x16";
      __m_nDeviceColumns = 16;
      __m_nDeviceRows = 8;
      __m_nMaxCols = 16;
      __m_nMaxRows = 8;
      __m_bCapPhysicalKeypad = true;
      __m_sDeviceServiceDescription = "Ingenico 6510 Form JPOS Service Driver";

      __m_sPhysicalDeviceName = "Ingenico 6510";
      __m_sPhysicalDeviceDescription = "Ingenico 6510 Form";
      break;
    case 6550:
      __m_niMaximumX = 2048;
      __m_nMaximumY = 1536;
      __m_sScreenModeList = "10x30";
      __m_nDeviceColumns = 30;
      __m_nDeviceRows = 10;
      __m_nMaxCols = 30;
      __m_nMaxRows = 10;
      __m_bCapPhysicalKeypad = true;
      __m_sDeviceServiceDescription = "Ingenico 6550 Form JPOS Service Driver";

      __m_sPhysicalDeviceName = "Ingenico 6550";
      __m_sPhysicalDeviceDescription = "Ingenico 6550 Form";
      break;
    case 6580:
      __m_niMaximumX = 2048;
      __m_nMaximumY = 1536;
      __m_sScreenModeList = "14x40";
      __m_nDeviceColumns = 40;
      __m_nDeviceRows = 14;
      __m_nMaxCols = 40;
      __m_nMaxRows = 14;
      __m_bCapPhysicalKeypad = true;
      __m_sDeviceServiceDescription = "Ingenico 6580 Form JPOS Service Driver";

      __m_sPhysicalDeviceName = "Ingenico 6580";
      __m_sPhysicalDeviceDescription = "Ingenico 6580 Form";
      break;
    case 6770:
      __m_niMaximumX = 2048;
      __m_nMaximumY = 1536;
      __m_sScreenModeList = "15x40";
      __m_nDeviceColumns = 40;
      __m_nDeviceRows = 15;
      __m_nMaxCols = 40;
      __m_nMaxRows = 15;
      __m_bCapPhysicalKeypad = false;
      __m_sDeviceServiceDescription = "Ingenico 6770 Form JPOS Service Driver";

      __m_sPhysicalDeviceName = "Ingenico 6770";
      __m_sPhysicalDeviceDescription = "Ingenico 6770 Form";
      break;
    case 6780:
      __m_niMaximumX = 2048;
      __m_nMaximumY = 1536;
      __m_sScreenModeList = "14x40";
      __m_nDeviceColumns = 40;
      __m_nDeviceRows = 14;
      __m_nMaxCols = 40;
      __m_nMaxRows = 14;
      __m_bCapPhysicalKeypad = true;
      __m_sDeviceServiceDescription = "Ingenico 6780 Form JPOS Service Driver";

      __m_sPhysicalDeviceName = "Ingenico 6780";
      __m_sPhysicalDeviceDescription = "Ingenico 6780 Form";
      break;
    default:
      s_Logger.warn("Unknown terminal");
    }

    __m_VectorOfEventsQueue = new Vector();
    __m_nDataCount = 0;
    setState(1);
    __m_nSOState = 16;
    __m_bIsThreadAlive = false;

    __m_ButtonDatabyteArray = null;
    __m_SurveyDatabyteArray = null;

    __m_bCapDisplay = true;
    __m_bCapUserTerminated = true;

    __m_nLanguage = 1;
  }

  /**
   * Opening resets the JavaPOS properties to a disabled, unclaimed, idle state with standard power
   * reporting. Closing drops both thread references and returns to state 1. __m_bOpen is written
   * last, so it changes only after the rest of the state is set.
   */
  protected void setOpenedStatus(boolean opened)
    throws JposException
  {
    if (opened) {
      __m_bDeviceEnabled = false;
      __m_bFreezeEvents = false;
      __m_bDataEventEnabled = false;
      __m_bAutoDisable = false;
      __m_nState = 2;
      __m_nCapPowerReporting = 1;
      __m_nPowerNotify = 0;
      __m_nPowerState = 2001;
      __m_bClaim = false;
      __m_sCheckHealthText = "";
    } else {
      __m_QueueThread = null;
      __m_IOThread = null;
      setState(1);
    }
    __m_bOpen = opened;
  }

  /**
   * Disables and releases the device before checking that it is open. Done in this order, a
   * claimed and enabled device is wound down before the message handler is closed.
   */
  public synchronized void close()
    throws JposException
  {
    if (getDeviceEnabled())
      setDeviceEnabled(false);
    if (getClaimed()) {
      release();
    }
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    __m_MessageHandler.close();
    setOpenedStatus(false);
  }

  /**
   * A second claim while already claimed throws error 102 and leaves the claim unchanged.
   */
  public synchronized void claim(int i1)
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }

    if (!getClaimed())
      setClaimedStatus(true);
    else
      throw new JposException(102, "Device is not claimed");
  }

  /**
   * Disables first, then empties the event queue and zeroes the data count. Events pending at
   * release are therefore lost, and the service goes back to idle state 2.
   */
  public synchronized void release()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    if (!getClaimed()) {
      throw new JposException(103, "Device is not claimed");
    }
    if (getDeviceEnabled())
      setDeviceEnabled(false);
    vEmptyEventQueue();
    __m_QueueThread = null;
    __m_IOThread = null;
    setState(2);
    __m_nSOState = 16;
    setClaimedStatus(false);
  }

  public boolean getCapDisplay()
    throws JposException
  {
    if (getState() == 1) {
      throw new JposException(106, "Device is not opened");
    }
    return __m_bCapDisplay;
  }

  public boolean getCapRealTimeData()
    throws JposException
  {
    if (getState() == 1) {
      throw new JposException(106, "Device is not opened");
    }
    return __m_bCapRealTimeData;
  }

  public int getCapBitmap()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_nCapBitmap;
  }

  public boolean getCapUserTerminated()
    throws JposException
  {
    if (getState() == 1) {
      throw new JposException(106, "Device is not opened");
    }
    return __m_bCapUserTerminated;
  }

  public int getMaximumX()
    throws JposException
  {
    if (getState() == 1) {
      throw new JposException(106, "Device is not opened");
    }
    return __m_niMaximumX;
  }

  public int getMaximumY()
    throws JposException
  {
    if (getState() == 1) {
      throw new JposException(106, "Device is not opened");
    }
    return __m_nMaximumY;
  }

  /**
   * Index 0 returns the current point array. Index -1 returns the first stored stroke when at
   * least one exists. Any other index returns that stroke if it is in range. Everything else,
   * including -1 with an empty list, gives null; for example, i = 3 with two stored strokes
   * returns null.
   */
  public Point[] getPointArray(int i)
    throws JposException
  {
    if (!getClaimed()) {
      throw new JposException(106, "Device is not claimed");
    }
    if (i == 0)
      return __m_PointArray;
    if ((i == -1) && 
      (__m_VectorOfPointsOfScriptData.size() > 0))
    {
      return (Point[])__m_VectorOfPointsOfScriptData.elementAt(0);
    }
    for (int j = 0; j < __m_VectorOfPointsOfScriptData.size(); j++) {
      if (j != i) continue;
      return (Point[])__m_VectorOfPointsOfScriptData.elementAt(j);
    }

    return null;
  }

  /**
   * Prefers the first raw script packet when one is stored and not null, and otherwise falls back
   * to the raw signature bytes.
   */
  public byte[] getRawData()
    throws JposException
  {
    if (!getClaimed()) {
      throw new JposException(106, "Device is not claimed");
    }
    if ((__m_VectorOfRawScriptData.size() > 0) && (__m_VectorOfRawScriptData.elementAt(0) != null))
    {
      return (byte[])__m_VectorOfRawScriptData.elementAt(0);
    }
    return __m_byteArrayOfRawData;
  }

  public byte[] getRawSigData()
    throws JposException
  {
    if (!getClaimed()) {
      throw new JposException(106, "Device is not claimed");
    }
    return __m_byteArrayOfRawData;
  }

  public byte[] getRawScriptData()
    throws JposException
  {
    if (!getClaimed()) {
      throw new JposException(106, "Device is not claimed");
    }
    return __m_VectorOfRawScriptData.size() > 0 ? (byte[])__m_VectorOfRawScriptData.elementAt(0) : null;
  }

  public String getKeyedData()
    throws JposException
  {
    if (!getDeviceEnabled()) {
      throw new JposException(106, "Device is not enabled");
    }
    return __m_sKeyedData;
  }

  public byte[] getSurveyData()
    throws JposException
  {
    if (!getDeviceEnabled()) {
      throw new JposException(106, "Device is not enabled");
    }
    return __m_SurveyDatabyteArray;
  }

  public int getFont()
    throws JposException
  {
    if (!getClaimed()) {
      throw new JposException(106, "Device is not claimed");
    }
    return __m_yFontStyle;
  }

  public String getTerminalInfo()
    throws JposException
  {
    if (!getClaimed()) {
      throw new JposException(106, "Device is not claimed");
    }
    return __m_sTerminalInfo;
  }

  /**
   * No device I/O is done: levels 1 and 2 only set a success text and level 3 reports that it is
   * not implemented. Any other level throws error 106 without changing the health text.
   */
  public void checkHealth(int i)
    throws JposException
  {
    switch (i) {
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

  public byte[] getButtonData()
    throws JposException
  {
    if (!getDeviceEnabled()) {
      throw new JposException(106, "Device is not enabled");
    }
    return __m_ButtonDatabyteArray;
  }

  /**
   * Payload length is byte 1 minus 5, capped by what the array holds after its 4-byte header and
   * floored at 0. Example: byte 1 = 12 in a 16-byte array gives min(7, 12) = 7 bytes, copied from
   * index 4 to 10. An array of 0 or 1 bytes gives an empty result instead of an exception.
   */
  protected void vMakeButtonData(byte[] buttonData) {
    int len = buttonData.length > 1 ? Math.min((0xFF & buttonData[1]) - 5, buttonData.length - 4) : 0;
    __m_ButtonDatabyteArray = new byte[Math.max(0, len)];
    for (int i = 0; i < __m_ButtonDatabyteArray.length; i++)
      __m_ButtonDatabyteArray[i] = buttonData[(i + 4)];
  }

  /**
   * Uses the same byte-1-minus-5 length and offset 4 as button data, but without the cap. A
   * negative length or a source that is too short fails inside the try and surfaces as error 111.
   */
  protected void vMakeSurveyData(byte[] surveyData)
    throws JposException
  {
    try {
      __m_SurveyDatabyteArray = new byte[(0xFF & surveyData[1]) - 5];
      System.arraycopy(surveyData, 4, __m_SurveyDatabyteArray, 0, __m_SurveyDatabyteArray.length);
    }
    catch (Exception e) {
      throw new JposException(111, "Could not make survey data", e);
    }
  }

  /**
   * Two passes: the first checks every packet and sums the payload sizes so the result can be
   * allocated once, and the second copies the payloads in queue order. Example: packets with byte
   * 1 = 20 and 10 contribute 14 and 4 bytes, giving an 18-byte array. Checking len against length
   * minus 5 keeps every read of index 5 + k inside the packet.
   */
  protected byte[] baMakeRawDataArray() throws JposException {
    byte[] baPointData = null;
    byte[] fullData = null;

    // Each packet carries its length in byte 1; payload starts at offset 5
    int length = 0;
    for (int h = 0; h < __m_VectorOfRawScriptData.size(); h++) {
      baPointData = (byte[])__m_VectorOfRawScriptData.elementAt(h);
      if (baPointData == null || baPointData.length < 2) {
        throw new JposException(111, "Invalid Point Data Read");
      }
      int len = (0xFF & baPointData[1]) - 6;
      if (len < 0 || len > baPointData.length - 5) {
        throw new JposException(111, "Invalid Point Data Read");
      }
      length += len;
    }

    fullData = new byte[length];
    int i = 0;
    for (int j = 0; j < __m_VectorOfRawScriptData.size(); j++) {
      baPointData = (byte[])__m_VectorOfRawScriptData.elementAt(j);
      try {
        int len = (0xFF & baPointData[1]) - 6;
        for (int k = 0; k < len; k++)
          fullData[(i + k)] = baPointData[(5 + k)];
        i += len;
      } catch (ArrayIndexOutOfBoundsException aioobe) {
        throw new JposException(111, "Invalid Point Data Read", aioobe);
      }
    }
    return fullData;
  }

  public int getMaximumCols() throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }

    return __m_nMaxCols;
  }

  public int getMaximumRows()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_nMaxRows;
  }

  public boolean getCapPhysicalKeypad()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_bCapPhysicalKeypad;
  }

  public boolean getCapMAC()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_bCapMAC;
  }

  public boolean getCapSurvey()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_bCapSurvey;
  }

  public boolean getCapDataEntryForm()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_bCapDataEntryForm;
  }

  public boolean getCapSplitScreen()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_bCapSplitScreen;
  }

  public int getDeviceRows()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_nMaxRows;
  }

  public int getDeviceColumns()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_nMaxCols;
  }

  public int getColumns()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_nMaxCols;
  }

  public int getCols()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_nMaxCols;
  }

  public int getRows()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return __m_nMaxRows;
  }

  public boolean getRealTimeDataEnabled()
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(101, "Device is not opened");
    }
    return false;
  }

  public void setRealTimeDataEnabled(boolean bRealTimeDataEnabled)
    throws JposException
  {
    if (!getOpen())
      throw new JposException(101, "Device is not opened");
  }

  /**
   * Each int in data is narrowed to its low 8 bits, so 300 is sent as 44. The reply is queued as a
   * data event only after its trailing check byte matches; any failure is logged and thrown, and
   * nothing is queued.
   */
  public void directIO(int command, int[] data, Object obj)
    throws JposException
  {
    if (!getDeviceEnabled()) {
      throw new JposException(111, "Device is not enabled");
    }
    byte[] baData = null;
    byte[] reply = null;

    if (data != null) {
      baData = new byte[data.length];

      for (int i = 0; i < baData.length; i++) {
        baData[i] = (byte)data[i];
      }
    }
    try
    {
      int lenReply;
      reply = __m_MessageHandler.directIOCall((byte)command, baData);
      // A zero length byte means the length is given as 16 bits in bytes 2 and 3
      if ((0xFF & reply[1]) != 0)
        lenReply = 0xFF & reply[1];
      else {
        // Example: reply[2] = 0x2C and reply[3] = 0x01 give a length of 0x012C = 300. The check
        // byte is then compared at index 299 against a CRC computed over the 299 bytes before it.
        lenReply = (0xFF & reply[3]) << 8 | 0xFF & reply[2];
      }
      int lrc = IngenicoUtility.calcCRC(reply, lenReply - 1);
      if (lrc != reply[(lenReply - 1)])
        throw new JposException(200, 214, "Invalid LRC");
    }
    catch (JposException e) {
      s_Logger.fatal("Could not send DirectIO", e);
      throw e;
    } catch (Exception e) {
      s_Logger.fatal("Could not directIO to terminal");
      throw new JposException(111, "Could not directIO", e);
    }

    enqueueEvent(reply, 2);
  }

  /**
   * Removing from the end returns the oldest entry, because enqueueEvent adds normal events at
   * index 0. An empty queue returns null and leaves the count unchanged.
   */
  protected Object dequeueEvent() throws JposException {
    Object xObject = null;

    if (__m_VectorOfEventsQueue.size() > 0) {
      xObject = __m_VectorOfEventsQueue.elementAt(__m_VectorOfEventsQueue.size() - 1);

      __m_VectorOfEventsQueue.removeElementAt(__m_VectorOfEventsQueue.size() - 1);

      // Every type that enqueueEvent counted lowers the count; error events were not counted.
      if (!(xObject instanceof ErrorEvent)) {
        setDataCount(-1);
      }

    }

    return xObject;
  }

  /**
   * Types 1, 2 and 4 are counted data events added at the front. Type 3 is not counted and moves
   * the state to 4, the JavaPOS error state. When data is pending, it is appended at the back, so
   * dequeueEvent returns it before the pending data. Otherwise it goes to the front. Unknown types
   * are dropped silently.
   */
  protected void enqueueEvent(Object obj, int nEventType) {
    switch (nEventType)
    {
    case 1:
      __m_VectorOfEventsQueue.insertElementAt(obj, 0);

      setDataCount(1);
      break;
    case 2:
      __m_VectorOfEventsQueue.insertElementAt(obj, 0);

      setDataCount(1);
      break;
    case 3:
      __m_VectorOfEventsQueue.insertElementAt(obj, __m_nDataCount > 0 ? __m_VectorOfEventsQueue.size() : 0);

      setState(4);
      break;
    case 4:
      __m_VectorOfEventsQueue.insertElementAt(obj, 0);

      setDataCount(1);
      break;
    }
  }

  /**
   * Shrinking the vector to size 0 removes every entry, and the count is reset to match.
   */
  protected void vEmptyEventQueue()
  {
    __m_VectorOfEventsQueue.setSize(0);

    resetDataCount();
  }

  protected void resetDataCount()
  {
    __m_nDataCount = 0;
  }

  protected void setDataCount(int nDelta)
  {
    __m_nDataCount += nDelta;
  }

  /**
   * The path must name an existing directory; otherwise the previous form path is kept.
   */
  public void setFormPath(String path)
    throws JposException
  {
    if (!getOpen()) {
      throw new JposException(111, "Device is not claimed");
    }
    File file = new File(path);
    if (!file.isDirectory()) {
      throw new JposException(111, "Form path is not a valid directory.");
    }
    __m_sFormPath = path;
    if (s_Logger.isDebugEnabled())
      s_Logger.debug(__m_sFormPath);
  }
  public String getFormPath() throws JposException {
    if (!getOpen()) {
      throw new JposException(111, "Device is not claimed");
    }
    return __m_sFormPath;
  }
  public int getDataCount() throws JposException {
    if (getState() == 1) {
      throw new JposException(101, "Device is not opened");
    }

    return __m_nDataCount;
  }

  /**
   * Scans from the oldest entry toward the newest and returns the first String found, which is the
   * oldest queued String, or null if none is queued.
   */
  private Object oGetLastDataEvent()
  {
    for (int j = __m_VectorOfEventsQueue.size() - 1; j >= 0; j--) {
      if ((__m_VectorOfEventsQueue.elementAt(j) instanceof String)) {
        return __m_VectorOfEventsQueue.elementAt(j);
      }
    }
    return null;
  }
  /**
   * Replaces every capture buffer with a fresh empty value instead of clearing shared arrays in
   * place. Survey data becomes a 2-byte array while button data becomes null, and the service
   * returns to idle state 2.
   */
  protected void clearInput() throws JposException {
    __m_PointArray = new Point[0];
    __m_byteArrayOfRawData = new byte[0];
    __m_VectorOfRawScriptData = new Vector();
    __m_VectorOfPointsOfScriptData = new Vector();
    __m_SurveyDatabyteArray = new byte[2];
    __m_ButtonDatabyteArray = null;
    __m_bFormRunning = false;
    __m_bKeypadRunning = false;
    __m_sKeyedData = "";
    setState(2);
    __m_nSOState = 16;
  }

  /**
   * The device must be claimed. The running flags are read before captured input is cleared.
   */
  public void clearFormInput() throws JposException
  {
    if (!getClaimed()) {
      s_Logger.fatal("Device not claimed");
      throw new JposException(111, "Device is not claimed");
    }
    // The flags must be read before clearInput, which sets both to false; read afterwards, the
    // abort request would never be sent.
    boolean running = (__m_bFormRunning) || (__m_bKeypadRunning);
    clearInput();
    if (running) {
      s_Logger.debug("Form or keypad active");
      try {
        vAbortForm();
      } catch (JposException je) {
        s_Logger.fatal("Could not clearFormInput", je);
        throw je;
      }
    }
  }
  /**
   * Validates the reply in two steps: the last byte of the reply, whose length is in byte 1, must
   * equal the CRC of the bytes before it, and byte 3 must be zero. Every failure, including the
   * two checks here, is rethrown as a single "Could not abort form" error 111, and the finally
   * block logs the outcome either way.
   */
  private void vAbortForm() throws JposException {
    // Abort form request sent to the terminal
    byte[] baP000507 = { 0, 4, 10, 11 };
    boolean abortFormOK = true;
    try {
      byte[] afReply = __m_MessageHandler.sendMyMsg(baP000507, baP000507.length);

      int lenCalc = 0xFF & afReply[1];
      if (IngenicoUtility.calcCRC(afReply, lenCalc - 1) != afReply[(lenCalc - 1)]) {
        abortFormOK = false;
        throw new JposException(111, "Invalid CRC");
      }

      if (afReply[3] != 0) {
        abortFormOK = false;
        s_Logger.fatal("Error status returned during abort form");
        throw new JposException(111, "Abort Form Failed");
      }
    }
    catch (Exception e) {
      abortFormOK = false;
      s_Logger.fatal("Could not abort form");
      throw new JposException(111, "Could not abort form", e);
    } finally {
      s_Logger.info(abortFormOK ? "Form aborted" : "Form could not be aborted");
    }
  }
}
