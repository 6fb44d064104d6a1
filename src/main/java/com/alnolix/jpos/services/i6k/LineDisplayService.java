/*
 * Drives a terminal's text screen as a JavaPOS line display by turning service calls into framed
 * byte messages sent through a message handler. open takes the pixel size and text grid from the
 * configured terminal model code, downloads the window-zero form file and asks the device to show
 * that form by name. displayText splits text on carriage returns, wraps it to the active window's
 * column count and keeps each window's lines in a bounded list, so refreshWindow can show the form
 * again and resend those lines. createWindow rewrites the scrolling element of the window-one form
 * file, downloads it in 1000-byte chunks and saves the geometry that setCurrentWindow,
 * refreshWindow and destroyWindow switch between. In code MAC mode the window operations are
 * refused and displayText sends the whole string as one message.
 */
package com.alnolix.jpos.services.i6k;

import com.alnolix.form.icg.IcgManager;
import com.alnolix.form.icg.ScrollingElement;
import com.alnolix.jpos.MessageHandler_I6k;
import com.alnolix.jpos.UIAConst;
import com.alnolix.jpos.services.BaseLineDisplayService;
import com.alnolix.util.IngenicoUtility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.services.EventCallbacks;
import jpos.services.LineDisplayService17;

import org.apache.log4j.Logger;

/**
 * Shares window state with the base class: the active origin (__m_nVpRow, __m_nVpCol), the active
 * size (__m_nRows, __m_nColumns), window one's saved geometry, and one line list per window. Each
 * window method updates these fields before it talks to the device, and displayText wraps text
 * using whatever size is active at that moment.
 */
public class LineDisplayService extends BaseLineDisplayService implements
        LineDisplayService17, UIAConst
{
    /**
     * Sent as the last header byte of every displayTextAt message. open sets it to 0x02, or to the
     * configured attribute in the high nibble and font in the low nibble.
     */
    private byte m_yFont;

    /**
     * Cached Class object, used only to build the logger. It is filled in by classForName the
     * first time the static initializer runs.
     */
    static Class lineDisplayServiceClass;

    /**
     * The field above is still null during class initialization, so the conditional always
     * resolves the class by name and caches it before the logger is created.
     */
    private static Logger s_Logger = Logger.getLogger (
            lineDisplayServiceClass == null
                    ? (lineDisplayServiceClass = classForName ("com.alnolix.jpos.services.i6k.LineDisplayService"))
                    : lineDisplayServiceClass);

    /**
     * Window ids. WIN0 always covers the whole device grid; WIN1 is the optional viewport window
     * whose geometry createWindow saves.
     */
    public static final int WIN0 = 0;

    public static final int WIN1 = 1;

    /**
     * Instantiates a new line display service.
     * 
     * @param logicalName
     *            - jpos.xml logical device name
     * @param jposEntry
     *            - jpos.xml JposEntry object
     * @throws JposException
     *           the jpos exception
     */
    public LineDisplayService (String logicalName, JposEntry jposEntry)
            throws JposException
    {
        // Every device command in this class goes through this handler, so it is replaced here,
        // right after the base constructor, before any other method can run.
        super (logicalName, jposEntry);
        __m_MessageHandler = new MessageHandler_I6k (this, jposEntry);
    }

    /**
     * Used for the debug log at the end of open. By that point the description has been set for
     * any known model code.
     */
    public String toString ()
    {
        StringBuffer sb = new StringBuffer ();

        sb.append ("\nHash code: ").append (hashCode ())
                .append ("\nDevice Service Description: ")
                .append (__m_sDeviceServiceDescription)
                .append ("\nDevice Service Version: ")
                .append (__m_nDeviceServiceVersion);

        return sb.toString ();

    }

    /**
     * Opens the line display
     * 
     * @param logicalDeviceName
     *            - logical name of line display
     * @param eventCallbacks
     *            - event callback interface
     * @throws JposException
     * @see jpos.services.EventCallbacks
     */
    public synchronized void open (String logicalDeviceName,
            EventCallbacks eventCallbacks) throws JposException
    {
        // The base open runs first; this method then fills in the device-specific fields and marks
        // the device opened only at the end.
        super.open (logicalDeviceName, eventCallbacks);

        // Both entries must be present and must hold Byte values for the casts below, or the
        // default 0x02 is kept.
        m_yFont = 0x02;
        if (__m_JposEntry.hasPropertyWithName ("font")
                && __m_JposEntry.hasPropertyWithName ("attribute"))
        {
            // Example: attribute 1 and font 3 give (1 << 4) | 3 = 0x13. Only the low four bits of
            // the font byte should be set, or they overlap the attribute nibble.
            m_yFont = (byte) ((((Byte) (__m_JposEntry
                    .getPropertyValue ("attribute"))).byteValue () << 4) | ((Byte) (__m_JposEntry
                    .getPropertyValue ("font"))).byteValue ());
        }

        // Picks the pixel size, text grid and description strings from the model code. For an
        // unknown code the default case changes nothing, so these fields keep whatever values they
        // already had.
        switch (__m_nTerminalModel)
        {
        case 3070: // 128x64, 8x21
            __m_nMaximumX = 128;
            __m_nMaximumY = 64;
            __m_sScreenModeList = "8x21";
            __m_nDeviceColumns = 21;
            __m_nDeviceRows = 8;
            __m_sDeviceServiceDescription = "Ingenico 3070 LineDisplay JPOS Service Driver";
            __m_sPhysicalDeviceName = "Ingenico 3070";
            __m_sPhysicalDeviceDescription = "Ingenico 3070 LineDisplay";
            break;
        // Same 8-row by 21-column text grid as the first case, but on a wider 168-pixel panel.
        case 6510:
            __m_nMaximumX = 168;
            __m_nMaximumY = 64;
            __m_sScreenModeList = "8x21";
            __m_nDeviceColumns = 21;
            __m_nDeviceRows = 8;
            __m_sDeviceServiceDescription = "Ingenico 6510 LineDisplay JPOS Service Driver";
            __m_sPhysicalDeviceName = "Ingenico 6510";
            __m_sPhysicalDeviceDescription = "Ingenico 6510 LineDisplay";
            break;
        case 6550: // 240X160, 10X30
            __m_nMaximumX = 240;
            __m_nMaximumY = 160;
            __m_sScreenModeList = "10x30";
            __m_nDeviceColumns = 30;
            __m_nDeviceRows = 10;
            __m_sDeviceServiceDescription = "Ingenico 6550 LineDisplay JPOS Service Driver";
            __m_sPhysicalDeviceName = "Ingenico 6550";
            __m_sPhysicalDeviceDescription = "Ingenico 6550 LineDisplay";
            break;
        case 6580: // 320X234,14 X40
            __m_nMaximumX = 320;
            __m_nMaximumY = 234;
            __m_sScreenModeList = "14x40";
            __m_nDeviceColumns = 40;
            __m_nDeviceRows = 14;
            __m_sDeviceServiceDescription = "Ingenico 6580 LineDisplay JPOS Service Driver";
            __m_sPhysicalDeviceName = "Ingenico 6580";
            __m_sPhysicalDeviceDescription = "Ingenico 6580 LineDisplay";
            break;
        case 6770: // 320X240,15x40
            __m_nMaximumX = 320;
            __m_nMaximumY = 240;
            __m_sScreenModeList = "15x40";
            __m_nDeviceColumns = 40;
            __m_nDeviceRows = 15;
            __m_sDeviceServiceDescription = "Ingenico 6770 LineDisplay JPOS Service Driver";
            __m_sPhysicalDeviceName = "Ingenico 6770";
            __m_sPhysicalDeviceDescription = "Ingenico 6770 LineDisplay";
            break;
        case 6780: // 320X234, 14x40
            __m_nMaximumX = 320;
            __m_nMaximumY = 234;
            __m_sScreenModeList = "14x40";
            __m_nDeviceColumns = 40;
            __m_nDeviceRows = 14;
            __m_sDeviceServiceDescription = "Ingenico 6780 LineDisplay JPOS Service Driver";
            __m_sPhysicalDeviceName = "Ingenico 6780";
            __m_sPhysicalDeviceDescription = "Ingenico 6780 LineDisplay";
            break;
        default:
        }

        // The active window starts as the full device grid; setCurrentWindow, createWindow and
        // destroyWindow change these two values later.
        __m_nColumns = __m_nDeviceColumns;
        __m_nRows = __m_nDeviceRows;

        try
        {
            // Window support exists only outside code MAC mode. Every public window method refuses
            // to work in that mode with "Feature not available".
            if (!__m_bCodeMacEnabled)
            {
                __m_bWin1Avail = true;
                // for handling multiple windows, by default, setup window zero
                // when the device is opened
                setupWindow (WIN0);
            }

            // Once the form file is downloaded, the device is asked to show the Window0 form by
            // name. The String overload sends that request; the int overload also resends the
            // stored text lines.
            if (__m_JposEntry.hasPropertyWithName ("ConfigPath")
                    && __m_JposEntry.hasPropertyWithName ("Window0"))
                refreshWindow ((String) (__m_JposEntry
                        .getPropertyValue ("Window0")));
        }
        catch (Exception e)
        {
            // Any failure here, including a missing form file, a failed download or a bad device
            // status, is reported as JPOS_E_FAILURE with the original exception attached.
            throw new JposException (
                    JposConst.JPOS_E_FAILURE,
                    "LineDisplay failed at open - Could not create default window",
                    e);
        }

        // This line is reached only if window setup succeeded, so a failed open leaves the device
        // not opened.
        setOpenedStatus (true);

        // The device's last-error text is logged at info level even after a successful open.
        if (s_Logger.isInfoEnabled ())
        {
            String msg = __m_MessageHandler.getLastError ();

            if (msg == null)
                msg = "Could not get last error";

            s_Logger.info (msg);
        }

        if (s_Logger.isDebugEnabled ())
        {
            s_Logger.debug (this.toString ());
        }

    }

    /**
     * Sets the current window.
     * 
     * @param window
     *            the new current window
     * @throws JposException
     *           the jpos exception
     */
    public void setCurrentWindow (int window) throws JposException
    {
        // Checks run in a fixed order: the device must be open (it need not be enabled), the mode
        // must allow windows, and the id must be 0 or 1.
        if (!getOpen ())
            throw new JposException (JposConst.JPOS_E_CLOSED,
                    "Device is not opened");

        if (__m_bCodeMacEnabled)
            throw new JposException (JposConst.JPOS_E_FAILURE,
                    "Feature not available.");

        // Only WIN0 and WIN1 exist; any other id, negative or larger, is rejected as
        // JPOS_E_ILLEGAL.
        if (window > WIN1)
            throw new JposException (JposConst.JPOS_E_ILLEGAL, "Invalid window");

        if (window < WIN0)
            throw new JposException (JposConst.JPOS_E_ILLEGAL, "Invalid window");

        try
        {
            // Switching to window one restores the origin and size saved by createWindow. If
            // window one is not available, the request is rejected and the current window is left
            // as it was.
            if (window == WIN1)
            {
                if (__m_bWin1Avail)
                {
                    __m_nCurrentWindow = window;
                    __m_nVpRow = __m_nVp1Row;
                    __m_nVpCol = __m_nVp1Col;
                    __m_nRows = __m_nWin1Rows;
                    __m_nColumns = __m_nWin1Columns;
                }
                else
                    throw new JposException (JposConst.JPOS_E_ILLEGAL,
                            "Invalid window");
            }
            else if (window == WIN0)
            {
                // always available, no need to test
                __m_nCurrentWindow = window;
                // Window zero always starts at the top-left corner and spans the full device grid,
                // so no saved values are needed.
                __m_nVpRow = 0;
                __m_nVpCol = 0;
                __m_nRows = __m_nDeviceRows;
                __m_nColumns = __m_nDeviceColumns;
            }
            // reload the window
            // this will now be within current window
            refreshWindow (window);

        }
        catch (JposException jpos)
        {
            // Rethrown unchanged so callers keep the specific code (for example JPOS_E_ILLEGAL)
            // instead of a generic failure.
            throw jpos;
        }
        catch (Exception e)
        {
            throw new JposException (JposConst.JPOS_E_FAILURE,
                    "Could not set current window", e);
        }
    }

    /**
     * Clear text.
     * 
     * @throws JposException
     *           the jpos exception
     */
    public void clearText () throws JposException
    {
        // Needs the device enabled, not just open. The same clear message is used for either
        // window.
        if (!getDeviceEnabled ())
            throw new JposException (JposConst.JPOS_E_DISABLED,
                    "Device is not enabled");

        //
        // tell device to clear window
        //
        try
        {
            // Up to two attempts. A reply whose status byte is nonzero leads to one more try;
            // after a second nonzero status the method returns without an error.
            byte [] bytes;
            int iRetries = 0;

            while (iRetries < 2)
            {
                bytes = __m_MessageHandler.sendMyMsg (UIA_MSG_X30,
                        UIA_MSG_X30.length);

                // Byte 1 of the reply gives its length, and the last byte within that length is a
                // checksum over the bytes before it. Example: length 6 means bytes 0 to 4 are
                // checked against bytes[5].
                int len = bytes [1] & 0xFF;
                if (IngenicoUtility.calcCRC (bytes, len - 1) != bytes [len - 1])
                    throw new JposException (JposConst.JPOS_E_FAILURE,
                            "Invalid CRC");

                // Byte 3 of the reply holds the status; zero ends the loop.
                if (bytes [3] != 0)
                    ++iRetries;
                else
                    break;
            }
        }
        catch (JposException jpos)
        {
            // Only JposException is wrapped here. Other exceptions from the handler pass through
            // unchanged.
            throw new JposException (JposConst.JPOS_E_FAILURE,
                    "Could not clear text", jpos);
        }
        finally
        {
            // The current window's stored lines are discarded whether or not the device accepted
            // the clear, so a later refreshWindow for this window sends no text.
            if (__m_nCurrentWindow == WIN1)
            {
                __m_Vector1 = null;
                __m_Vector1 = new Vector<> ();
            }
            else
            {
                __m_Vector0 = null;
                __m_Vector0 = new Vector<> ();
            }
        }
    }

    /**
     * Creates the window.
     * 
     * @param vp_r_row
     *            the vp_r_row
     * @param vp_r_column
     *            the vp_r_column
     * @param vp_rows
     *            the vp_rows
     * @param vp_columns
     *            the vp_columns
     * @param w_rows
     *            the w_rows
     * @param w_columns
     *            the w_columns
     * @throws JposException
     *           the jpos exception
     */
    public void createWindow (int vp_r_row, int vp_r_column, int vp_rows,
            int vp_columns, int w_rows, int w_columns) throws JposException
    {
        // Logged at fatal level before throwing, like the other argument checks in this method.
        if (!getDeviceEnabled ())
        {
            s_Logger.fatal ("LineDisplay not enabled");
            throw new JposException (JposConst.JPOS_E_DISABLED,
                    "Device is not enabled");
        }

        if (__m_bCodeMacEnabled)
            throw new JposException (JposConst.JPOS_E_FAILURE,
                    "Feature not available.");

        // The viewport and the window must have the same size, so window one never scrolls within
        // a larger text area.
        if (vp_rows != w_rows)
        {
            s_Logger.fatal ("Viewport row must equal window height");
            throw new JposException (JposConst.JPOS_E_ILLEGAL,
                    "Viewport row must equal window height");
        }

        if (vp_columns != w_columns)
        {
            s_Logger.fatal ("Viewport columns must equal window width");
            throw new JposException (JposConst.JPOS_E_ILLEGAL,
                    "Viewport Column must equal window width");
        }

        // The size is limited to the device grid, and the window is created as window one. Its
        // origin is not checked against the grid.
        if ((vp_rows > __m_nDeviceRows) || (vp_columns > __m_nDeviceColumns))
        {
            s_Logger.fatal ("Viewport height/width may not be greater than device rows/columns");
            throw new JposException (JposConst.JPOS_E_ILLEGAL,
                    "May not create new windows");
        }
        else
        {
            // Window one's geometry is saved so setCurrentWindow and refreshWindow can restore it
            // later; the active fields are also set so the new window takes effect at once.
            s_Logger.debug ("Creating window one");
            __m_nVp1Row = vp_r_row;
            __m_nVp1Col = vp_r_column;
            __m_nWin1Rows = w_rows;
            __m_nWin1Columns = w_columns;

            // now for window manipulation code based on the values
            // passed in from the params
            __m_nVpRow = vp_r_row;
            __m_nVpCol = vp_r_column;
            __m_nRows = w_rows;
            __m_nColumns = w_columns;

            // the GOAL: update icg from file.. # of rows and columns
            // using the icg API and then send to device

            IcgManager icgManager = new IcgManager ();

            // The path is ConfigPath followed directly by Window1, each trimmed, with nothing
            // added between them. Example: "cfg/" and "w1" give "cfg/w1", so ConfigPath has to end
            // with a separator.
            File file = null;

            if (__m_JposEntry.hasPropertyWithName ("ConfigPath")
                    && __m_JposEntry.hasPropertyWithName ("Window1"))
            {
                StringBuffer sb = new StringBuffer ();
                sb.append (
                        ((String) (__m_JposEntry.getPropertyValue ("ConfigPath")))
                                .trim ())
                        .append (
                                ((String) (__m_JposEntry
                                        .getPropertyValue ("Window1"))).trim ());

                file = new File (sb.toString ());
            }

            //
            // Check to see if file is available
            //
            if (file.exists ())
            {
                // The form file is parsed into a list of elements, and the first element whose
                // class name ends with the ScrollingElement class name is moved to the window's
                // position and size.
                icgManager.parseICG (file);

                Object obj;

                //
                // Get the objects thru the getparsedICG method
                //
                Vector vec = icgManager.getParsedICG ();

                Enumeration enums = vec.elements ();

                while (enums.hasMoreElements ())
                {
                    obj = enums.nextElement ();

                    if (obj.getClass ().getName ().endsWith (
                            "com.alnolix.form.icg.ScrollingElement"))
                    {
                        // Text cells become pixels: x and width use 8 pixels per column, y uses 8
                        // per row, and height uses 16 per row. Example: origin row 2, column 3
                        // with 4 rows and 10 columns gives x=24, y=16, cx=80, cy=64.
                        ScrollingElement elm = (ScrollingElement) obj;

                        // change the position and size
                        elm.setX (vp_r_column * 8);
                        elm.setY (vp_r_row * 8);
                        elm.setCX (8 * w_columns);
                        elm.setCY (w_rows * 16);

                        // The changed element is moved to the end of the list, and the loop stops
                        // after the first match, so at most one scrolling element is resized.
                        vec.remove (obj);
                        vec.add (elm);
                        break;
                    }
                }

                //
                // Finished with changing file, so update the _ICG object
                // and write back to file
                //
                icgManager.updateICG (vec);

                // to re-write file with updated changes
                icgManager.writeICG (file);

                // now download the file
                setupWindow (WIN1);
                // setupWindow resets the active origin and size to the full device grid. After
                // this call the active row and column counts are the device's until
                // setCurrentWindow or refreshWindow(WIN1) loads the saved window-one values.
                __m_nCurrentWindow = WIN1;

                //
                // Make window one available
                //
                __m_bWin1Avail = true;

            }
            else
            {
                //
                // File does not exist...
                //
                s_Logger.fatal ("Form file does not exist");
                // Window one's geometry has already been saved at this point, but availability
                // stays as it was, because the flag is only set after a successful download.
                throw new JposException (JposConst.JPOS_E_FAILURE,
                        "Form name is not valid");
            }
        }
    }

    /**
     * Refresh window.
     * 
     * @param window
     *            the window
     * @throws JposException
     *           the jpos exception
     */
    public void refreshWindow (int window) throws JposException
    {
        // Needs the device enabled and windows allowed. Then the device shows the window's form
        // again, and the stored lines are joined and sent in one message.
        if (!getDeviceEnabled ())
            throw new JposException (JposConst.JPOS_E_DISABLED,
                    "Device is not enabled");

        if (__m_bCodeMacEnabled)
            throw new JposException (JposConst.JPOS_E_FAILURE,
                    "Feature not available.");

        // Stays true when the window has no stored lines. In that case only the form is shown
        // again and no text message is sent.
        boolean bEmptyVector = false;

        if (window == WIN1)
        {
            // Window one can be refreshed only while it is available. The saved geometry becomes
            // active before the form is requested.
            if (__m_bWin1Avail)
            {
                s_Logger.debug ("Refreshing window one");

                __m_nCurrentWindow = window;
                __m_nVpRow = __m_nVp1Row;
                __m_nVpCol = __m_nVp1Col;
                __m_nRows = __m_nWin1Rows;
                __m_nColumns = __m_nWin1Columns;

                // now to refresh the window.
                // call function that writes to currentwindow
                refreshWindow ((String) (__m_JposEntry
                        .getPropertyValue ("Window1")));

                // The form is requested by the name in the Window1 property; the lines stored for
                // window one are then resent below.
                if (__m_Vector1.size () == 0)
                    bEmptyVector = true;
            }
            else
            {
                s_Logger.fatal ("Window one does not exist");
                throw new JposException (JposConst.JPOS_E_ILLEGAL,
                        "Invalid window");
            }
        }
        // default to default screen
        else if (window == WIN0)
        {
            s_Logger.debug ("Refreshing _default window");

            // now to refresh the window.
            // call function that writes to currentwindow
            __m_nCurrentWindow = window;
            // Window zero gets its full-grid geometry back before its form, named by the Window0
            // property, is requested.
            __m_nVpRow = 0;
            __m_nVpCol = 0;
            __m_nRows = __m_nDeviceRows;
            __m_nColumns = __m_nDeviceColumns;

            refreshWindow ((String) (__m_JposEntry.getPropertyValue ("Window0")));

            s_Logger.debug ("Refreshing default window_");
            s_Logger.debug ("Vector size: " + __m_Vector0.size ());
            if (__m_Vector0.size () == 0)
                bEmptyVector = true;
        }

        // For an id other than 0 or 1, neither branch above runs and bEmptyVector stays false, so
        // the switch default below throws JPOS_E_ILLEGAL.
        if (!bEmptyVector)
        {
            // this is the information that gets displayed...
            StringBuffer stringbuffer = new StringBuffer ();
            switch (window)
            {
            // default window
            case WIN0:
                s_Logger.debug ("Refreshing default window");
                s_Logger.debug ("Vector size: " + __m_Vector0.size ());

                // Each stored line loses one trailing '\r' before exactly one is appended, so
                // lines are separated by a single '\r'. Example: "AB" and "CD\r" become
                // "AB\rCD\r", and the separator after the last line is removed below.
                for (Enumeration enum1 = __m_Vector0.elements (); enum1
                        .hasMoreElements ();)
                {
                    stringbuffer.append ((String) enum1.nextElement ());

                    if (stringbuffer.length () > 0 && (stringbuffer.charAt (stringbuffer.length () - 1) == '\r'))
                    {
                        stringbuffer.deleteCharAt (stringbuffer.length () - 1);
                    }
                    stringbuffer.append ('\r');
                }
                // The list was checked to be non-empty, so the buffer ends with a separator that
                // can be removed here.
                stringbuffer.deleteCharAt (stringbuffer.length () - 1);
                s_Logger.debug ("Refreshing default window2");
                // Records which window's text was sent last.
                __m_nWindowInUse = WIN0;
                break;
            // window 1
            case WIN1:
                s_Logger.debug ("Refreshing window one");

                for (Enumeration enum1 = __m_Vector1.elements (); enum1
                        .hasMoreElements ();)
                {
                    stringbuffer.append ((String) enum1.nextElement ());

                    if (stringbuffer.length () > 0 && (stringbuffer.charAt (stringbuffer.length () - 1) == '\r'))
                    {
                        stringbuffer.deleteCharAt (stringbuffer.length () - 1);
                    }
                    stringbuffer.append ('\r');
                }
                stringbuffer.deleteCharAt (stringbuffer.length () - 1);
                __m_nWindowInUse = WIN1;
                break;

            default:
                s_Logger.warn ("Invalid window");
                throw new JposException (JposConst.JPOS_E_ILLEGAL,
                        "Invalid window");
            }

            s_Logger.debug ("YYYYY");
            s_Logger.debug (stringbuffer.toString ());

            // The text is encoded with the platform's default charset.
            byte [] temp = new String (stringbuffer).getBytes ();

            if (temp.length == 0)
                s_Logger.debug ("Byte array size is 0");
            else
                s_Logger.debug ("Byte array size is not zero");

            if (temp == null)
                s_Logger.debug ("Bytes are null");
            else
                s_Logger.debug ("byte array is  not null");

            byte [] applData;
            try
            {
                // Sends the joined text with command byte 50. In the reply, status 69 in byte 3 is
                // reported as truncated text, and any other nonzero status fails. Byte 2 is copied
                // into the error message.
                applData = __m_MessageHandler.sendLongMsg (
                        (byte) 50, temp, temp.length);

                // check for errors
                if (applData [3] == 69)
                {
                    s_Logger.fatal ("Text string truncated -too long");
                    throw new JposException (JposConst.JPOS_E_FAILURE, "["
                            + applData [2] + "] Text string truncated (too long)");
                }

                if (applData [4] != 55)
                {
                    s_Logger.fatal ("Invalid CRC");
                    throw new JposException (JposConst.JPOS_E_FAILURE,
                            "Invalid CRC");
                }

                if (applData [3] != 0)
                {
                    s_Logger.fatal ("Error status returned from device");
                    throw new JposException (JposConst.JPOS_E_FAILURE, "["
                            + applData [2] + "] Display text failed");
                }
            }
            catch (JposException jpos)
            {
                // Device status errors are logged and rethrown unchanged; any other exception is
                // wrapped as JPOS_E_FAILURE.
                s_Logger.fatal ("JposException. Could not refresh window");
                throw jpos;
            }
            catch (Exception e)
            {
                s_Logger.fatal ("Exception. Could not refresh window");
                throw new JposException (JposConst.JPOS_E_FAILURE,
                        "Could not refresh window", e);
            }
        }
    }

    /**
     * Destroy window.
     * 
     * @throws JposException
     *           the jpos exception
     */
    public void destroyWindow () throws JposException
    {
        // return to window zero - if the current window was 1
        if (!getDeviceEnabled ())
        {
            // The device must be enabled and windows must be allowed, as for the other window
            // methods.
            s_Logger.fatal ("Device not enabled");
            throw new JposException (JposConst.JPOS_E_DISABLED,
                    "Device is not enabled");
        }

        if (__m_bCodeMacEnabled)
            throw new JposException (JposConst.JPOS_E_FAILURE,
                    "Feature not available.");

        // Fails when window one is not available, so destroying twice in a row gives
        // JPOS_E_ILLEGAL the second time.
        if (!__m_bWin1Avail)
        {
            s_Logger.fatal ("Window one does not exist");
            throw new JposException (JposConst.JPOS_E_ILLEGAL,
                    "Cannot destroy default window");
        }

        // The saved geometry is zeroed and availability cleared, so window one cannot be selected
        // or refreshed again until createWindow runs.
        __m_nVp1Row = 0;
        __m_nVp1Col = 0;
        __m_nWin1Rows = 0;
        __m_nWin1Columns = 0;

        __m_nColumns = __m_nDeviceColumns;
        __m_nRows = __m_nDeviceRows;
        __m_nRows = __m_nDeviceRows;
        __m_nCurrentWindow = WIN0;
        __m_nVpRow = 0;
        __m_nVpCol = 0;
        __m_bWin1Avail = false;
        // Window one's stored lines are dropped and the flags are reset, so nothing from the old
        // window one comes back.
        __m_Vector1 = new Vector<> ();
        __m_bWin1Destroyed = true;
        __m_bRefreshed = false;

        // Window zero becomes current again and is shown with its own stored lines.
        refreshWindow (WIN0);
    }

    /**
     * Display text.
     * 
     * @param szData
     *            the sz data
     * @param attribute
     *            the attribute
     * @throws JposException
     *           the jpos exception
     */
    public void displayText (String szData, int attribute)
            throws JposException
    {
        // The device must be enabled. The attribute check comes next, so any non-zero attribute is
        // rejected in both modes.
        if (!getDeviceEnabled ())
            throw new JposException (JposConst.JPOS_E_DISABLED,
                    "Device is not enabled");

        if (attribute != 0)
        {
            s_Logger.fatal ("Illegal text attribute.");

            throw new JposException (JposConst.JPOS_E_ILLEGAL,
                    "Invalid text blink attribute");
        }

        // In code MAC mode the string goes out as one message, with no wrapping and without being
        // stored in either window's line list.
        if (__m_bCodeMacEnabled)
        {
            if (attribute != 0)
                throw new JposException (JposConst.JPOS_E_ILLEGAL,
                        "Invalid text blink attribute");

            byte [] string = szData.getBytes ();

            byte [] recv_msg;
            try
            {
                // Sent with command byte 50 through sendRcvMsg. Status -9 in byte 3 is a security
                // exception; 0 and 69 are both accepted; any other status fails.
                recv_msg = __m_MessageHandler.sendRcvMsg (
                        (byte) 50, string, string.length);

                if (recv_msg [3] == -9)
                {
                    s_Logger.fatal ("Security voilation. JposException thrown");
                    throw new JposException (
                            JposConst.JPOS_E_FAILURE, "["
                                    + recv_msg [2]
                                    + "] Security exception");
                }

                if ((recv_msg [3] != 0) & (recv_msg [3] != 69))
                {
                    throw new JposException (JposConst.JPOS_E_FAILURE,
                            "Could not DisplayTextAt");
                }

            }
            catch (JposException jpos)
            {
                throw jpos;
            }
            catch (Exception e)
            {
                throw new JposException (JposConst.JPOS_E_FAILURE,
                        "Could not display text", e);
            }

        }
        else
        {
            try
            {
                // In normal mode the text is cut into segments at each '\r', each segment is
                // wrapped to the active window's column count, and each piece is shown as one
                // line.
                int position = 0;
                Vector vec1 = new Vector ();
                boolean bExit = false;

                // Each pass handles the text from position up to and including the next '\r'. Once
                // no '\r' is left, the rest is handled and the loop ends.
                while (bExit == false)
                {
                    int startAt = position;
                    if (szData.indexOf ('\r', startAt) != -1)
                    {

                        // if the position of the carriage return is < data
                        // length, break it up
                        position = szData.indexOf ('\r', startAt);

                        // The segment includes its '\r', so length below counts it. Example with
                        // 21 columns: 21 text characters plus '\r' make length 22, which is split
                        // into 21 characters and a piece holding only '\r', and that piece becomes
                        // an empty line.
                        StringBuffer strbuff = new StringBuffer (szData
                                .substring (startAt, position + 1));

                        s_Logger.debug ("Carriage return r present");
                        s_Logger.debug (strbuff.toString ());

                        // validate that the string before it conforms to
                        // the row length or not..
                        int length = strbuff.length ();
                        // A segment no longer than the column count is stored whole; longer ones
                        // are cut into rows of exactly __m_nColumns characters plus a final tail.
                        int startptr = 0;

                        // if string length < # of colums or equal,. no need to
                        // break it down..
                        if (length <= __m_nColumns)
                        {
                            // do nothing, insert the carriage return
                            vec1.add (strbuff);
                        }
                        else
                        {
                            // text size greater than # columns... resize..
                            boolean bcompleted = false;

                            // Example with 21 columns and a 50-character segment: the first row
                            // takes 0 to 21; 50-21=29 is more than 21, so the next row takes 21 to
                            // 42; 50-42=8 is not, so the tail 42 to 50 (8 characters including the
                            // '\r') ends the loop.
                            while (bcompleted == false)
                            {
                                StringBuffer strbuff2 = new StringBuffer ();
                                // strip off one row of columns and append
                                // carriage return
                                strbuff2
                                        .append (strbuff.substring (startptr,
                                                (startptr + __m_nColumns)));

                                s_Logger.debug ("insert carriage return");
                                s_Logger.debug (strbuff2.toString ());

                                // Each row gets a '\r' appended only to mark a line end; it is
                                // removed again before the row is shown.
                                strbuff2.append ('\r');
                                vec1.add (strbuff2);

                                // determine when last portion is going to
                                // be reached based on length of entire string
                                if ((length - (startptr + __m_nColumns)) > __m_nColumns)
                                {
                                    startptr += __m_nColumns;
                                }
                                // this is the last part of the string, append
                                // and exit
                                else
                                {
                                    // size of original string <= number of
                                    // columns..
                                    startptr += __m_nColumns;

                                    // The tail always has at least one character, because the loop
                                    // only moves on while more than a full row remains.
                                    StringBuffer strbuff3 = new StringBuffer (
                                            strbuff.substring (startptr));

                                    s_Logger.debug ("chop of line");
                                    s_Logger.debug (strbuff3.toString ());

                                    // populate vector with final string before
                                    // carriage return
                                    vec1.add (strbuff3);

                                    bcompleted = true;

                                } // end else
                            } // end while
                        } // end else
                    } // end text with '\r'

                    else // no carriage returns
                    {
                        // No '\r' remains, so the rest of the text is the last segment. If that
                        // rest is empty, as when the text ends with '\r', it is skipped and no
                        // extra blank line is added.
                        StringBuffer strbuff = new StringBuffer (szData
                                .substring (startAt));

                        s_Logger.debug ("No carrriage returns");
                        s_Logger.debug (strbuff.toString ());

                        // validate that the string before it conforms to
                        // the row length or not..

                        int length = strbuff.length ();
                        int startptr = 0;

                        // if string length < # of colums or equal,. no need to
                        // break it down..
                        if (length <= __m_nColumns)
                        {
                            // do nothing, insert the carriage return
                            if (length > 0)
                                vec1.add (strbuff);
                        }
                        else
                        {
                            // text size greater than # columns... resize..
                            boolean bcompleted = false;

                            // The same wrapping as above, but this segment has no '\r'. Example
                            // with 21 columns and 45 characters: rows of 21 and 21, then a tail of
                            // 3.
                            while (bcompleted == false)
                            {
                                StringBuffer strbuff2 = new StringBuffer ();
                                // strip off one row of columns and append
                                // carriage return
                                strbuff2
                                        .append (strbuff.substring (startptr,
                                                (startptr + __m_nColumns)));

                                s_Logger.debug ("ln 538");
                                s_Logger.debug (strbuff2.toString ());

                                strbuff2.append ('\r');
                                vec1.add (strbuff2);

                                // determine when last portion is going to
                                // be reached based on length of entire string
                                if ((length - (startptr + __m_nColumns)) > __m_nColumns)
                                    startptr += __m_nColumns;
                                // this is the last part of the string, append
                                // and exit
                                else
                                {
                                    // size of original string <= number of
                                    // columns..
                                    startptr += __m_nColumns;

                                    StringBuffer strbuff3 = new StringBuffer (
                                            strbuff.substring (startptr));

                                    s_Logger.debug ("ln 548");
                                    s_Logger.debug (strbuff3.toString ());

                                    vec1.add (strbuff3);
                                    bcompleted = true;

                                } // end else
                            } // end while
                        } // end else

                        // Only this branch ends the outer loop.
                        bExit = true;
                    }
                    // After a '\r' was found, position holds its index, so adding one starts the
                    // next pass just past it.
                    position += 1;
                }

                // place the string to the vector
                StringBuffer strbuff = null;

                // Each piece loses its trailing '\r' and is shown through displayText_, which also
                // stores it in the current window's line list.
                for (Enumeration enum1 = vec1.elements (); enum1
                        .hasMoreElements ();)
                {
                    strbuff = (StringBuffer) enum1.nextElement ();

                    // remove carriage return from string buffer, then
                    // display
                    if ((strbuff.charAt (strbuff.length () - 1) == '\r'))
                    {

                        strbuff.deleteCharAt (strbuff.length () - 1);

                    }

                    displayText_ (new String (strbuff));
                } // end - for loop
            }
            catch (Exception jpos)
            {
                // Every exception here is wrapped again, including device status errors from
                // displayText_, so callers always get JPOS_E_FAILURE with the original as the
                // cause.
                s_Logger.fatal ("Could not display text", jpos);
                throw new JposException (JposConst.JPOS_E_FAILURE,
                        "Could not display text", jpos);
            }

        }
    }

    /**
     * Stores one line of text in the current window's vector and sends it to
     * the device.
     * 
     * @param szData
     *            the sz data
     * @throws JposException
     *           the jpos exception
     */
    private void displayText_ (String szData) throws JposException
    {
        // save this text into the vector for later use if needbe
        if (__m_nCurrentWindow == WIN0)
        {
            // Each window keeps at most __m_nRows lines; when there are more the oldest are
            // dropped. Example with 8 rows: the 9th line removes the first. refreshWindow(int)
            // redraws from this list.
            __m_Vector0.addElement (szData);

            // need to check if the vector was full, in which case, the
            // first element must be deleted
            while ((__m_Vector0.size ()) > (__m_nRows))
                __m_Vector0.removeElementAt (0);
        }
        else if (__m_nCurrentWindow == WIN1)
        {
            try
            {
                s_Logger.debug ("Adding data to vector");

                // Window one's list is trimmed the same way. The limit is the active __m_nRows, so
                // the size that is active when a line is added decides how many lines are kept.
                __m_Vector1.addElement (szData);

                s_Logger.debug ("Done adding data to vector");

                // need to check if the vector was full, in which case, the
                // first element must be deleted
                while ((__m_Vector1.size ()) > (__m_nRows))
                {
                    // delete the first element
                    __m_Vector1.removeElementAt (0);
                }

                s_Logger.debug ("Done");

            }
            catch (NegativeArraySizeException n)
            {
                s_Logger.fatal ("Caught Negative array exception", n);
            }

        }

        if (szData == null)
        {
            throw new JposException (JposConst.JPOS_E_FAILURE,
                    "Text string is null");
        }

        // An empty line is stored above but nothing is sent, so the blank line only appears when
        // the window is refreshed.
        if (szData.length () == 0)
        {
            s_Logger.debug ("Data string length is zero");
        }

        else
        {
            s_Logger.debug ("ln 601 string: " + szData);

            byte [] bytes = szData.getBytes ();

            int nLen = bytes.length;

            s_Logger.debug ("Length = " + nLen);

            // copy the data
            byte [] data = new byte [nLen];

            System.arraycopy (bytes, 0, data, 0, nLen);

            byte [] applData;

            try
            {
                // Sent with the same command byte 50 as refreshWindow; the reply's status byte is
                // checked the same way.
                applData = __m_MessageHandler.sendLongMsg (
                        (byte) 50, data, data.length);

                // check for errors
                if (applData [3] == 69)
                {
                    throw new JposException (JposConst.JPOS_E_FAILURE, "["
                            + applData [2] + "] Text string truncated (too long)");
                }

                if (applData [4] != 55)
                {
                    throw new JposException (JposConst.JPOS_E_FAILURE,
                            "Invalid CRC");
                }

                if (applData [3] == 69)
                {
                    throw new JposException (JposConst.JPOS_E_FAILURE, "["
                            + applData [2] + "] Text string truncated (too long)");
                }

                if (applData [3] != 0)
                {
                    throw new JposException (JposConst.JPOS_E_FAILURE, "["
                            + applData [2] + "] Display text failed");
                }

            }
            catch (JposException jpos)
            {
                // Logged and rethrown; displayText then wraps it again as JPOS_E_FAILURE.
                s_Logger.fatal ("JposException while displaying text");
                throw jpos;
            }
        }

    }

    /**
     * Display text at.
     * 
     * @param row
     *            the row
     * @param column
     *            the column
     * @param szData
     *            the sz data
     * @param attribute
     *            the attribute
     * @throws JposException
     *           the jpos exception
     */
    public void displayTextAt (int row, int column, String szData, int attribute)
            throws JposException
    {
        // Needs the device enabled only. It works in both modes, and it does not touch either
        // window's line list, so refreshWindow will not redraw this text.
        if (!getDeviceEnabled ())
        {
            throw new JposException (JposConst.JPOS_E_DISABLED,
                    "Device is not enabled");
        }

        // Row and column are checked against the whole device grid, not the active window's size.
        if (row >= __m_nDeviceRows)
        {
            throw new JposException (JposConst.JPOS_E_ILLEGAL,
                    "Row outside of range");
        }

        if (column >= __m_nDeviceColumns)
        {
            throw new JposException (JposConst.JPOS_E_ILLEGAL,
                    "Column outside of range");
        }

        // truncate data that would run past the last device column
        if ((szData.length () + column) > __m_nDeviceColumns)
        {
        	// Example: with 21 columns, column 18 and "ABCDEF", 6+18=24 is more than 21, so only
        	// 21-18=3 characters, "ABC", are kept.
        	szData = szData.substring (0, (__m_nDeviceColumns - column));
        }

        // The text is converted to the device's byte encoding by the utility before it is framed.
        byte [] pBytes = IngenicoUtility.getUniCapt32Bytes (szData);

        // Payload layout: text byte count, row, column, font byte, then the text bytes, which
        // makes it four bytes longer than the text.
        byte [] data = new byte [pBytes.length + 4];

        data [0] = (byte) (data.length - 4);

        data [1] = (byte) row;
        data [2] = (byte) column;
        data [3] = m_yFont;

        System.arraycopy (pBytes, 0, data, 4, pBytes.length);

        try
        {
            // Sent with command byte 52. Here the checksum is taken over every reply byte except
            // the last, not over a length read from byte 1 as in clearText.
            byte [] bytes = __m_MessageHandler.sendRcvMsg ((byte) 52,
                    data, data.length);

            if (IngenicoUtility.calcCRC (bytes, bytes.length - 1) != bytes [bytes.length - 1])
            {
                throw new JposException (JposConst.JPOS_E_FAILURE,
                        "Invalid CRC");
            }

            // Status -9 in byte 3 is reported as a security exception, and any other nonzero
            // status as a display failure. Byte 2 goes into the message.
            if (bytes [3] == -9)
            {
                s_Logger.fatal ("Security voilation. JposException thrown");
                throw new JposException (JposConst.JPOS_E_FAILURE, "["
                        + bytes [2] + "] Security exception");
            }

            if (bytes [3] != 0)
            {
                throw new JposException (JposConst.JPOS_E_FAILURE, "["
                        + bytes [2] + "] Display text failed");
            }
        }
        catch (JposException jpos)
        {
            // Rethrown unchanged so the status-specific message survives; other exceptions are
            // wrapped as JPOS_E_FAILURE.
            throw jpos;
        }
        catch (Exception e)
        {
            throw new JposException (JposConst.JPOS_E_FAILURE,
                    "Could not display text at", e);
        }
    }

    /**
     * Setup window.
     * 
     * @param window
     *            the window
     * @throws JposException
     *           the jpos exception
     */
    private void setupWindow (int window) throws JposException
    {
        // The active origin and size are reset to the full device grid first, for whichever window
        // is set up.
        __m_nVpRow = 0;
        __m_nVpCol = 0;
        __m_nRows = __m_nDeviceRows;
        __m_nColumns = __m_nDeviceColumns;

        // For an id other than WIN0 or WIN1, neither case runs, so nothing is downloaded and no
        // error is raised.
        switch (window)
        {
        case WIN0:
            File file = null;

            // The form path is ConfigPath followed directly by the window's property, the same way
            // createWindow builds it.
            if (__m_JposEntry.hasPropertyWithName ("ConfigPath")
                    && __m_JposEntry.hasPropertyWithName ("Window0"))
            {
                StringBuffer sb = new StringBuffer ();
                sb.append (
                        ((String) (__m_JposEntry.getPropertyValue ("ConfigPath")))
                                .trim ()).append (
                        ((String) (__m_JposEntry.getPropertyValue ("Window0")))
                                .trim ());

                file = new File (sb.toString ());
            }

            // The file is downloaded only if it exists; otherwise open and createWindow fail with
            // "Form name is not valid".
            if (file.exists ())
                downloadFile (file);
            else
            {
                s_Logger.fatal ("Form file does not exist");
                throw new JposException (JposConst.JPOS_E_FAILURE,
                        "Form name is not valid.");
            }
            break;

        case WIN1:
            File file1 = null;

            if (__m_JposEntry.hasPropertyWithName ("ConfigPath")
                    && __m_JposEntry.hasPropertyWithName ("Window1"))
            {
                StringBuffer sb = new StringBuffer ();
                sb.append (
                        ((String) (__m_JposEntry.getPropertyValue ("ConfigPath")))
                                .trim ()).append (
                        ((String) (__m_JposEntry.getPropertyValue ("Window1")))
                                .trim ());

                file1 = new File (sb.toString ());
            }

            if (file1.exists ())
            {
                downloadFile (file1);
                // Only the window-one case makes its window current; the window-zero case leaves
                // __m_nCurrentWindow as it was.
                __m_nCurrentWindow = WIN1;
            }
            else
            {
                s_Logger.fatal ("Form file does not exist");
                throw new JposException (JposConst.JPOS_E_FAILURE,
                        "Form name is not valid");
            }
            break;
        }
    }

    /**
     * Refresh window.
     * 
     * @param name
     *            the name
     * @throws JposException
     *           the jpos exception
     */
    private void refreshWindow (String name) throws JposException
    {
        // Builds the request to show a form by name: bytes 5 and 0, the total frame length as two
        // bytes (low byte first), command byte 0x92, the name, then a checksum over everything
        // before it. Example: a 2-byte name gives an 8-byte frame with length bytes 8 and 0.
        byte [] str = name.getBytes ();

        int idx = 0;
        try
        {
            byte [] data = new byte [str.length + 6];

            data [idx++] = 5;
            data [idx++] = 0;
            data [idx++] = (byte) (data.length & 0xFF);
            data [idx++] = (byte) (data.length >> 8);

            data [idx++] = (byte) 0x92;

            System.arraycopy (str, 0, data, idx, str.length);

            idx += str.length;

            data [data.length - 1] = IngenicoUtility.calcCRC (data,
                    data.length - 1);

            // Only transport failures come back as exceptions here; the reply bytes are not
            // examined.
            __m_MessageHandler.sendMyMsg (data, data.length);
        }
        catch (Exception expt)
        {
            throw new JposException (JposConst.JPOS_E_FAILURE,
                    "Could not refresh window", expt);
        }

    }

    /**
     * Clear win.
     * 
     * @throws JposException
     *           the jpos exception
     */
    private void clearWin () throws JposException
    {

        // Runs the same clear request and two-attempt retry as clearText, but does not check that
        // the device is enabled and keeps the stored lines.
        try
        {
            byte [] bytes;
            int iRetries = 0;

            while (iRetries < 2)
            {
                bytes = __m_MessageHandler.sendMyMsg (UIA_MSG_X30,
                        UIA_MSG_X30.length);

                int len = bytes [1] & 0xFF;
                if (IngenicoUtility.calcCRC (bytes, len - 1) != bytes [len - 1])
                    throw new JposException (JposConst.JPOS_E_FAILURE,
                            "Invalid CRC");

                if (bytes [3] != 0)
                    ++iRetries;
                else
                    break;
            }
        }
        catch (JposException jpos)
        {
            throw new JposException (JposConst.JPOS_E_FAILURE,
                    "Could not clear text", jpos);
        }
    }

    /**
     * Download file.
     * 
     * @param file
     *            the file
     * @throws JposException
     *           the jpos exception
     */
    protected void downloadFile (File file) throws JposException
    {

        // Only the file's own name is sent, not its directory. It may be at most 12 bytes, which
        // is an eight-character name, a dot and a three-character extension.
        byte [] name = file.getName ().getBytes ();

        if (name.length > 12) // 8.3 name
        {
            throw new JposException (JposConst.JPOS_E_FAILURE,
                    "File name must be 8.3");
        }
        BufferedInputStream bis = null;

        int idx = 0;
        int dataLen = -1;

        try
        {
            bis = new BufferedInputStream (
                    new FileInputStream (file));

            // The byte count from available() is taken as the file's size and drives all the
            // chunking below.
            int avail = bis.available ();

            // Full 1000-byte chunks are sent while more than 1000 bytes remain, then the rest.
            // Example: 2500 bytes gives two full frames, after which 500 remain for the final data
            // frame; exactly 1000 bytes skips this loop and goes out as one frame below.
            while (avail - 1000 > 0)
            {
                // Frame layout: bytes 5 and 0, total length as two bytes (low byte first), command
                // byte 0x91, the name, a 0xFF byte, the data, then a checksum. Example: an 8-byte
                // name gives 1015 bytes, so the length bytes are 0xF7 and 0x03.
                byte data [] = new byte [1000 + 7 + name.length];

                data [idx++] = 5;
                data [idx++] = 0;
                data [idx++] = (byte) (data.length & 0xFF);
                data [idx++] = (byte) (data.length >> 8);
                data [idx++] = (byte) 0x91;

                System.arraycopy (name, 0, data, idx, name.length);
                idx += name.length;

                data [idx++] = (byte) 0xFF;

                bis.read (data, idx, 1000);
                data [data.length - 1] = IngenicoUtility.calcCRC (data,
                        data.length - 1);

                //
                // Read a 1000 bytes and send it across
                //
                byte msg [] = __m_MessageHandler.sendMyMsg (data, data.length);

                // A nonzero status in byte 3 of any reply stops the download. The catch below then
                // logs the device's last error.
                if (msg [3] != 0)
                {
                    s_Logger.fatal ("Could not download file. Error status from device. JposException thrown");
                    throw new JposException (JposConst.JPOS_E_FAILURE,
                            "Could not load file");
                }

                // idx is reset because the next frame is built from index 0 again.
                idx = 0;
                avail -= 1000;
            }

            // The remainder frame has the same layout and relies on idx being 0, either from the
            // start or from the reset at the end of the loop.
            if (avail > 0)
            {
                //
                // Read what is left
                //
                byte data [] = new byte [avail + 7 + name.length];

                data [idx++] = 5;
                data [idx++] = 0;
                data [idx++] = (byte) (data.length & 0xFF);
                data [idx++] = (byte) (data.length >> 8);
                data [idx++] = (byte) 0x91;

                System.arraycopy (name, 0, data, idx, name.length);
                idx += name.length;

                data [idx++] = (byte) 0xFF;

                bis.read (data, idx, avail);
                data [data.length - 1] = IngenicoUtility.calcCRC (data,
                        data.length - 1);

                byte msg [] = __m_MessageHandler.sendMyMsg (data, data.length);

                if (msg [3] != 0)
                {
                    s_Logger.fatal ("Could not download file. Error status from device. JposException thrown");
                    throw new JposException (JposConst.JPOS_E_FAILURE,
                            "Could not load file");
                }
            }

            // After all data frames, one more frame goes out with the same header, name and 0xFF
            // byte but no content bytes. Example: an 8-byte name gives a 15-byte frame.
            idx = 0;

            byte data [] = new byte [name.length + 7];

            data [idx++] = 5;
            data [idx++] = 0;
            data [idx++] = (byte) (data.length & 0xFF);
            data [idx++] = (byte) (data.length >> 8);
            data [idx++] = (byte) 0x91;

            System.arraycopy (name, 0, data, idx, name.length);

            idx += name.length;

            data [idx++] = (byte) 0xFF;

            data [data.length - 1] = IngenicoUtility.calcCRC (data,
                    data.length - 1);

            byte msg [] = __m_MessageHandler.sendMyMsg (data, data.length);
            if (msg [3] != 0)
            {
                s_Logger.fatal ("Could not download file. Error status from device. JposException thrown");
                throw new JposException (JposConst.JPOS_E_FAILURE,
                        "Could not load file");
            }
            bis.close ();
        }
        catch (JposException jpos)
        {
            // Before rethrowing, the device is asked for its last error text so it appears in the
            // log. Problems while reading that text are only logged.
            s_Logger.fatal ("Could not download file", jpos);
            // get error message
            s_Logger.fatal ("Getting last error from device");
            String msg = null;
            try
            {
                msg = __m_MessageHandler.getLastError ();
                if (msg == null)
                    msg = "Could not get last error";

                s_Logger.fatal (msg);
            }
            catch (Exception expt)
            {
                s_Logger.fatal ("Could not get last error", expt);
            }
            throw jpos;
        }
        catch (Exception e)
        {
            // Other failures, such as the file not opening or a read error, are wrapped as
            // JPOS_E_FAILURE.
            s_Logger.fatal ("Could not download file", e);
            throw new JposException (JposConst.JPOS_E_FAILURE,
                    "Could not load file", e);
        }
        finally
        {
            // The stream is closed again here on every path. An IOException raised while closing
            // replaces any exception already on its way out.
            try
            {
                bis.close ();
            }
            catch (IOException e)
            {
                s_Logger.fatal ("Could not close stream", e);
                throw new JposException (JposConst.JPOS_E_FAILURE,
                        "Could not close io stream", e);
            }
        }
    }

	/**
	 * Class for name.
	 *
	 * @param name the name
	 * @return the class
	 */
    static Class classForName (String name)
    {
        // A missing class becomes NoClassDefFoundError, so the static logger setup fails with an
        // Error rather than a checked exception.
        try
        {
            return Class.forName (name);
        }
        catch (ClassNotFoundException ex)
        {
            throw new NoClassDefFoundError (ex.getMessage ());
        }
    }

}
