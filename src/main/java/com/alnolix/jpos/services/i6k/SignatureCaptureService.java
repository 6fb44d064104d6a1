/*
 * Drives a signature pad through a message handler. open picks a decoder for the configured
 * signature encoding. beginCapture gets the named form onto the terminal, either by displaying it
 * directly or by downloading the local form file (and, when not optimizing, its images) and then
 * displaying it. The signature bytes come back through endCapture, or through the IO thread when a
 * form button is pressed, and are decoded into points. Enabling starts two threads on the same
 * run(): one polls for button presses while __m_nSOState is 4, and the other delivers queued data,
 * DirectIO and error events to the application.
 */
package com.alnolix.jpos.services.i6k;

import com.alnolix.form.ICGForm;
import com.alnolix.jpos.MessageHandler_I6k;
import com.alnolix.jpos.UIAConst;
import com.alnolix.jpos.services.BaseSignatureCaptureService;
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
import java.util.Set;
import java.util.Vector;

import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.services.EventCallbacks;
import jpos.services.SignatureCaptureService17;

import org.apache.log4j.Logger;

/**
 * Provides access to a signature capture device. The Signature Capture Service
 * provides functionality to allow an application to collect signature data from
 * a customer.
 * <p>
 * This service can display a form, along with the images it references, on the
 * lcd and capture the xy data of the signature.
 * <p>
 * This class provides a POS application with the instance of the
 * <code>SignatureCaptureService</code> interface.
 * 
 * @see jpos.services.SignatureCaptureService17
 */
public class SignatureCaptureService extends BaseSignatureCaptureService implements SignatureCaptureService17, UIAConst,
    Runnable
{
    /**
     * Form parser shared by beginCapture, storeForm and displayForm. vReadData loads a form file,
     * and getImgFileSet and hasControlButton then answer for the file read last, so each caller
     * reads the file again before asking.
     */
    private ICGForm m_IcgForm;
    /**
     * Set at open from the "optimize" entry property. When true, the images a form references are
     * not downloaded. With app version 282 or higher, beginCapture also takes the route that
     * displays the form by name without touching a local file.
     */
    private boolean m_bOptimize;

    // Clear the terminal screen when the device is disabled
    private boolean              m_bClearScreen    = true;
    /**
     * Set from the "JposSpec" entry property. It makes getPointArray return a copy and makes a
     * button press with no decoded points report DataEvent status 0.
     */
    private boolean              m_bJposSpec;
    
	/**
	 * Flags byte from the last successful display reply on app version 282+. beginCapture requires
	 * bit 0x10 and starts button polling when bit 0x01 or 0x08 is set. It is reset to 0 at each
	 * open, so flags from an earlier session cannot carry over.
	 */
	private int m_nbitOR;
    private static Logger s_Logger = Logger.getLogger(com.alnolix.jpos.services.i6k.SignatureCaptureService.class);
    
    /**
     * Constructor for the service
     * 
     * @param deviceName
     *            the device service name.
     * @param entry
     *            the jposentry.
     * @throws JposException
     */
    public SignatureCaptureService(String deviceName, JposEntry entry) throws JposException
    {
        // The base class is built first. The lines below read __m_JposEntry and assign
        // __m_MessageHandler.
        super(deviceName, entry);
        
        // The property must hold a Boolean, because any other type fails the cast and the
        // constructor throws ClassCastException. When the property is absent, the screen-clearing
        // default of true is kept.
        if (entry.hasPropertyWithName("clearScreen") && (!(Boolean) entry.getPropertyValue("clearScreen"))) {
            m_bClearScreen = false;
        }
        
        m_bJposSpec = false;
        // Same Boolean rule as above. Only an explicit true enables the spec-style point and
        // DataEvent handling.
        if (__m_JposEntry.hasPropertyWithName("JposSpec") && (Boolean) (__m_JposEntry.getPropertyValue("JposSpec"))) {
            m_bJposSpec = true;
            s_Logger.debug("Property JposSpec is set to true");
        }
        
        // Every device exchange in this class goes through this handler: sendMyMsg for prebuilt
        // frames, sendRcvMsg in updateFormElement, plus getLastError and clearTerminalScreen.
        __m_MessageHandler = new MessageHandler_I6k(this, entry);
        
        // One parser instance is kept for the service's whole life and reloaded on each vReadData
        // call.
        m_IcgForm = new ICGForm();
    }

    /**
     * Used by open for debug logging of the service identity and version.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("\nHash code: ").append(hashCode());
        sb.append("\nDevice Service Description: ").append(__m_sDeviceServiceDescription);
        sb.append("\nDevice Service Version: ").append(__m_nDeviceServiceVersion);
        return sb.toString();
    }

    /**
     * Opens a connection to the logical device referenced by this instance.
     * 
     * @param logicalName
     *            the logical name of the device to open a connection to.
     * @param eventCallbacks
     *            the eventCallback object.
     * 
     * @see jpos.services.EventCallbacks
     * 
     * @throws JposException
     */
    public synchronized void open(String logicalName, EventCallbacks eventCallbacks) throws JposException
    {
        // The base open runs first. Everything below reads entry properties and resets per-session
        // capture state.
        super.open(logicalName, eventCallbacks);
        byte sigEncodingFormat = 0;

        if (__m_JposEntry.hasPropertyWithName("sigFormat")) {
            // "sigFormat" must be stored as a Byte. A value of 1 selects the three-byte ASCII
            // decoder. A value of 0, an absent property or any other value falls to the four-byte
            // raw decoder.
            sigEncodingFormat = (Byte) (__m_JposEntry.getPropertyValue("sigFormat"));
        }

        switch (sigEncodingFormat) {

            case 1: // Three-byte ASCII encoded format
                _m_SignatureDecoder = new ThreeByteASCIIDecoder();
                break;

            case 0: // Four-byte raw format
            default:
                _m_SignatureDecoder = new FourByteRawDecoder();
                break;
        }

        // Capture buffers start empty, not null, so getRawData and getPointArray return
        // zero-length arrays before the first capture.
        _m_VectorOfRawPointData = new Vector<>();
        _m_RawDatabyteArray = new byte[0];
        _m_PointArray = new Point[0];
        // With the capability false, setRealTimeDataEnabled rejects every request with 106 after
        // open, unless another part of the service sets this flag.
        _m_bCapRealTimeData = false;
        
        // Cleared so that a display reply from an earlier session cannot make the next
        // beginCapture skip the signature-box check.
        m_nbitOR=0;
        m_bOptimize = false;
        if (__m_JposEntry.hasPropertyWithName("optimize")
            && ((Boolean) (__m_JposEntry.getPropertyValue("optimize")))) {
            m_bOptimize = true;
            s_Logger.debug("Property optimize is set to true");
        }

        setOpenedStatus(true);
        if (s_Logger.isInfoEnabled()) {
            // The handler's last error is fetched only to be logged at info level. A null result
            // is logged as a fixed message.
            String err = __m_MessageHandler.getLastError();
            s_Logger.info(err == null ? "Could not get last error" : err);
        }

        if (s_Logger.isDebugEnabled()) {
            s_Logger.debug(toString());
        }
    }

    /**
     * Retrieves the array of points from the device. The end of a section of
     * pen movement is marked with the point (-1,-1).
     * 
     * @return the point array.
     * @throws JposException
     */
    public Point[] getPointArray() throws JposException
    {
        // Reading points requires a claim. The error code used here is 106.
        if (!getClaimed()) {
            throw new JposException(106, "Device is not claimed");
        }
        
        Point previous_marker = new Point(-1, -1);
        Point requested_marker = new Point(-1, -1);

        // In spec mode a new array of the same length is filled and returned. Otherwise the stored
        // array itself is returned, so changes made by the caller would alter the points this
        // service holds until the next capture or clearInput.
        if (m_bJposSpec) {
            // Copy of the point array with end of section markers replaced
            Point sig_array[] = new Point[_m_PointArray.length];
            for (int i = 0; i < sig_array.length; i++) {
                if (_m_PointArray[i] == previous_marker) {
                    sig_array[i] = requested_marker;
                } else {
                    sig_array[i] = _m_PointArray[i];
                }
            }
            return sig_array;
        }

        return _m_PointArray;
    }

    /**
     * Checks for the ability to capture real-time data.
     * 
     * @return true if the device can capture real-time data; false otherwise.
     * 
     * @throws JposException
     */
    public boolean getCapRealTimeData() throws JposException
    {
    	// State 1 is the JavaPOS closed state. Any other state lets the stored flag be read.
    	if(getState()==1){
    		throw new JposException(101, "Device is not open");
    	}
        return _m_bCapRealTimeData;
    }

    /**
     * Checks for whether the device is currently sending real-time data.
     * 
     * @return true if the device sends real time data; false otherwise.
     * 
     * @throws JposException
     */
    public boolean getRealTimeDataEnabled() throws JposException
    {
    	if(getState()==1){
    		throw new JposException(101, "Device is not open");
    	}
        return _m_bRealTimeDataEnabled;
    }

    /**
     * Enables the device to send real time data to the application. The device
     * must be capable of sending real time data.
     * 
     * @param realTimeDataEnabled
     *            enables or disables real time data.
     * 
     * @throws JposException
     * 
     * @see {@link jpos.SignatureCaptureConst}
     */
    public void setRealTimeDataEnabled(boolean realTimeDataEnabled) throws JposException
    {
    	if(getState()==1){
    		throw new JposException(101, "Device is not open");
    	}
        // The request is accepted only when the capability flag is true, and the call fails with
        // 106 otherwise.
        if (getCapRealTimeData()) {
            _m_bRealTimeDataEnabled = realTimeDataEnabled;
        } else {
            throw new JposException(106, "Device not capable of Real Time Signature");
        }
    }

    /**
     * Starts signature capture by displaying the given form on the device. The
     * form name must be a property of the device's configuration entry.
     * 
     * @param formName
     *            specifies the form to display.
     * @throws JposException
     */
    public void beginCapture(String formName) throws JposException
    {
        // Capture needs an enabled device. setDeviceEnabled has already required open and claimed,
        // so clearInput below will not fail on the claim check.
        if (!getDeviceEnabled()) {
            s_Logger.warn("SignatureCapture not enabled");
            throw new JposException(106, "Device is not enabled");
        }

        // The form name must be a key of the configuration entry, and its value is the form's file
        // name. A null or unknown name goes to the 106 error at the end.
        if (formName != null && __m_JposEntry.hasPropertyWithName(formName)) {
            // Drops points, raw bytes and queued events from any earlier capture before the new
            // form starts.
            clearInput();
            
            if (s_Logger.isDebugEnabled()) {
                s_Logger.debug("Signature formName is: " + formName);
            }

            // Two routes. With code MAC enabled, or with app version 282+ and optimize on, the
            // configured file name is sent straight to the terminal's display command and no local
            // file is read. Otherwise the form is resolved under ConfigPath, made available
            // locally, parsed, and stored or displayed as needed.
            if (__m_bCodeMacEnabled || (__m_nAppVersion >= 282 && m_bOptimize))
            {
                try {
                    // displayFile fills m_nbitOR from the display reply, and the checks below
                    // depend on that value.
                    displayFile((String) (__m_JposEntry.getPropertyValue(formName)));
                    // Bit 0x10 must be set. For example, 0x19 passes and also starts polling
                    // because 0x01 and 0x08 are set, while 0x10 alone passes without polling.
                    if ((m_nbitOR & 0x10) != 0x10) {
                        s_Logger.fatal("Form does not have a signature box!");
                        throw new JposException(111, "Form does not have a signature box.");
                    }
                    
                    if ((m_nbitOR & 0x01) == 0x01 || (m_nbitOR & 0x08) == 0x08) {
                        // State 4 makes the IO thread in run() poll the terminal for a button
                        // press.
                        __m_nSOState = 4;
                    }
                    setState(3);
                } catch (Exception e) {
                    // Any failure, including the missing-signature-box exception above, is logged
                    // and rethrown as a new 111 "Form file does not exist". The original message
                    // survives only as the cause.
                    s_Logger.fatal("Could not start form", e);
                    throw new JposException(111, "Form file does not exist", e);
                }
            }
            else {
                StringBuffer fileName = new StringBuffer();
    
                // The path is ConfigPath and the form's file name joined with no separator added.
                // ConfigPath "cfg/" and "SIG.FRM" give "cfg/SIG.FRM", so ConfigPath must end with
                // a separator.
                fileName.append(__m_JposEntry.getPropertyValue("ConfigPath"));
                fileName.append(__m_JposEntry.getPropertyValue(formName));
                String Filename = fileName.toString();
                s_Logger.debug(Filename);
                File file = new File(Filename);
                
                try {
                    // When the form file is missing locally, the terminal is asked whether it
                    // holds it. If it does, the form text is fetched with retrieveFile and written
                    // to the local path so that ICGForm can parse it below.
                    if (!file.exists()){
                        if (!validateFile(file, true)) {
                            s_Logger.fatal("Signature form file does not exist " + Filename);
                            throw new JposException(111, "Signature form file does not exist");
                        }
                        String formContent = retrieveFile(formName);
                        // FileWriter writes with the platform default charset, the same one
                        // retrieveFile uses to turn the received bytes into text.
                        FileWriter fwriter = new FileWriter(file);
                        fwriter.write(formContent);
                        fwriter.close();  // close file
                    }
                }
                catch (Exception e) {
                    s_Logger.fatal("Could not begin signature", e);
                    throw new JposException(111, "Signature form file does not exist", e);
                }
                
                // If we get here, begin signature capture.
                int debugVal = 0; // used for debug messages only.
                
                // debugVal counts completed steps for the finally log: 0 means nothing finished, 1
                // means stored, and 2 means stored and displayed. The optimized display-only path
                // sets 10, which falls to the default log branch.
                try {
                // The local file is parsed first so that the image set and the control-button flag
                // are known for the branches below.
                m_IcgForm.vReadData(file);
                // validateFile runs before m_bOptimize is tested, so the terminal is queried on
                // every pass through here, and it can throw. The store step is skipped only when
                // the terminal already has the form and optimize is on.
                if (validateFile(file, true) && m_bOptimize) {
                    displayForm(formName);
                    debugVal = 10;
                }
                else
                {
                    if (!m_bOptimize) {
                        s_Logger.debug("optimize is false. Store all images referenced in signature form");
                        // With optimize off, images are downloaded only when the form references
                        // at least one. Otherwise just the form file is stored.
                        if (m_IcgForm.getImgFileSet().size() > 0) {
                            storeForm(formName, true);
                            debugVal += 1;
                            
                            displayForm(formName);
                            debugVal += 1;
                        }
                        else 
                        {
                            storeForm(formName, false);
                            debugVal += 1;
                            
                            displayForm(formName);
                            debugVal += 1;
                        }
                    }
                    else {
                        s_Logger.debug("optimize is true. Do not store images.");
                        storeForm(formName, false);
                        debugVal += 1;
                        
                        displayForm(formName);
                        debugVal += 1;
                    }
                }
                
                // A control button found in the local form also switches on polling, so a press
                // can end capture without the application calling endCapture.
                if (m_IcgForm.hasControlButton()) {
                   s_Logger.debug("Signature form has action button. Poll for button event");
                   __m_nSOState = 4;
                }
                } catch (JposException jpe) {
                    s_Logger.fatal("Could not begin signature", jpe);
                    // JposExceptions from storeForm, displayForm or validateFile keep their own
                    // codes and messages. Any other exception is wrapped as 111 below.
                    throw jpe;
                }
                catch (Exception e) {
                    s_Logger.fatal("Could not begin signature", e);
                    throw new JposException(111, "Could not begin signature", e);
                }
                finally {
                        // Runs on success and on failure, so the log shows how far the
                        // store-and-display sequence got.
                        if (s_Logger.isDebugEnabled()) {
                            switch (debugVal) {
                            
                                case 0:
                                    s_Logger.debug("Could not store signature form");
                                    break;
                                
                                case 1:
                                    s_Logger.debug("Could not display signature form");
                                    break;
                                    
                                case 2:
                                    s_Logger.debug("Signature form started");
                                    break;
                                    
                                default:
                                    s_Logger.debug("default. Should not see this line");
                                    break;
                             }
                        }
                }
            }
            // Reset only after the form started, so that endCapture or the next button press
            // fetches data for this capture. A failure above leaves the flag as it was.
            __m_bGotSignature = false;

        } else {
            s_Logger.warn("Signature form name is not valid");
            throw new JposException(106, "Signature form name is not valid");
        }
    }

    /**
     * The file is resolved from ConfigPath plus the entry value when both properties exist;
     * otherwise formName itself is taken as a path. The form file is downloaded, and when
     * bStoreImages is set, every image path the form references is downloaded after it.
     */
    private void storeForm(String formName, boolean bStoreImages) throws JposException
    {
        s_Logger.debug(formName == null ? "Signature formName is NULL" : formName);

        s_Logger.debug(bStoreImages ? "Store sig form image" : "Do not store sig form image");

        File Infile = null;

        try {
            if (__m_JposEntry.hasPropertyWithName("ConfigPath") && __m_JposEntry.hasPropertyWithName(formName)) {
                StringBuffer fileName = new StringBuffer();

                fileName.append((String) (__m_JposEntry.getPropertyValue("ConfigPath")));
                fileName.append((String) (__m_JposEntry.getPropertyValue(formName)));
                String Filename = fileName.toString();
                s_Logger.debug(Filename);
                Infile = new File(Filename);
            }
			else {
				// Fallback for names absent from the entry. Only a non-null formName reaches here
				// as a direct file path, and null throws 111.
				if (formName != null) {
				    s_Logger.debug("Signature form not in configuration file. formName parameter MUST be fully qualified file name");
                    Infile = new File(formName);
                }
                else {
                    s_Logger.fatal("Error collecting form name in storeForm");
				    throw new JposException(111, "Error collecting formName in storeForm()");
				}
            }
            

            // A missing file throws 111 here, but the catch at the end rewraps it with a different
            // message.
            if (!Infile.exists()) {
                s_Logger.fatal("Signature file does not exist");
                throw new JposException(111, "Form name is not valid");
            }

            s_Logger.info("Downloading signature file");
            // On app version 282+, the file's byte length is announced first. A 2048-byte file
            // sends "FILE_LEN=2048" through updateFormElement before the chunks.
            if (__m_nAppVersion >= 282 && Infile.exists()) {
                updateFormElement("FILE_LEN=".concat(Long.toString(Infile.length())));
            }

            // Only the file's bare name travels with the data, so displayFile and validateFile
            // address the same file by that name.
            downloadFile(Infile);

            if (bStoreImages) {
                // Gather Image file(s) referenced in signature form file,
                // download them.
                s_Logger.fatal("Downloading image file:");
                // The form is read again because this method resolves its own path, which may
                // differ from the file beginCapture parsed.
                m_IcgForm.vReadData(Infile);

                Set imgFileSet = m_IcgForm.getImgFileSet();
                Iterator imgFileSetIter = imgFileSet.iterator();

                while (imgFileSetIter.hasNext()) {

                    String imgFileStr = (String) imgFileSetIter.next();
                    s_Logger.debug(imgFileStr);
                    // Image paths are used exactly as the form lists them. Relative paths resolve
                    // against the working directory.
                    File imgFile = new File(imgFileStr);

                    // A missing image sends no length. downloadFile then fails to open the stream,
                    // and the catch below turns that into 111.
                    if (__m_nAppVersion >= 282 && imgFile.exists()) {
                        updateFormElement("FILE_LEN=".concat(Long.toString(imgFile.length())));
                    }
                    downloadFile(imgFile);
                }
            }
        } catch (Exception e) {
            // Every failure, including the JposExceptions thrown above, leaves as a new 111 with
            // the original as the cause.
            s_Logger.fatal("Could not storeForm");
            throw new JposException(111, "Form name does not specify an actual file", e);
        }
    }

    /**
     * Sends a text attribute such as "FILE_LEN=2048" as message 0xA1 and requires a reply whose
     * last byte is the CRC of the rest and whose status byte at index 3 is 0x00.
     */
    public void updateFormElement(String attribute) throws JposException
    {
        // A null or empty attribute fails with 106 before any version or enable check.
        if (attribute != null && !attribute.equalsIgnoreCase("")) {
			boolean errorFlag = false;
			byte[] data;

			// The version check comes before the enabled check, so an old app reports "not
			// supported" even on a disabled device.
			if (__m_nAppVersion < 282) {
				s_Logger.warn("UIA (UPOS Interface App) must be version 2.82 or higher");
				throw new JposException(111, "Feature not supported.");
			}

			if (!getDeviceEnabled()) {
				throw new JposException(105, "Device is not enabled");
			}

            data = attribute.getBytes();

            try {
                // sendRcvMsg takes the message ID and payload separately, unlike the prebuilt
                // frames passed to sendMyMsg elsewhere.
                byte[] reply = __m_MessageHandler.sendRcvMsg((byte) 0xA1, data, data.length);

                // The CRC covers every reply byte except the last, which holds the CRC itself.
                if (IngenicoUtility.calcCRC(reply, reply.length - 1) != reply[reply.length - 1]) {
                    throw new JposException(111, "Invalid CRC");
                }

                // A nonzero status is a device-reported error. errorFlag marks it so that the
                // catch fetches the device's last error only for this case and not for CRC or
                // transport failures.
                if (reply[3] != (byte)0x00) {
					errorFlag = true;
					s_Logger.fatal("Error status from device.  JposException thrown");
                    throw new JposException(111, "[" + reply[2] + "] Could not set variable.");
                }
            }
            catch (JposException jpe) {
                s_Logger.fatal("Could not set variable", jpe);
				// Only JposException is caught. A runtime exception such as an out-of-range index
				// on a short reply propagates unwrapped and is not logged here.
				if (errorFlag) {
					s_Logger.fatal("Getting last error from device:");
					try {
						String err = __m_MessageHandler.getLastError();
						s_Logger.fatal((err == null) ? "Could not get last error from device" : err);
					}
					catch (Exception e) {
						s_Logger.fatal("Could not get last error");
					}
				}

                throw jpe;
            }

        } else {
            // Reached for null or empty input, and reported with code 106.
            s_Logger.fatal("Invalid parameters");
            throw new JposException(106, "Invalid text blink attribute");
        }
    }

    /**
     * Unlike storeForm, this method requires both ConfigPath and the form property, with no
     * fallback to a direct path. It loads the form into m_IcgForm, confirms the local file exists,
     * and then asks the terminal to display it by its bare name.
     */
    private void displayForm(String formName) throws JposException
    {
        s_Logger.debug(formName == null ? "Signature formName in NULL" : formName);
        File Infile = null;
        
        try {
            if (__m_JposEntry.hasPropertyWithName("ConfigPath") && __m_JposEntry.hasPropertyWithName(formName)) {
                StringBuffer fileName = new StringBuffer();

                fileName.append((String) (__m_JposEntry.getPropertyValue("ConfigPath")));
                fileName.append((String) (__m_JposEntry.getPropertyValue(formName)));
                String Filename = fileName.toString();
                s_Logger.debug(Filename);
                Infile = new File(Filename);
            } else {
                s_Logger.fatal("Error collecting form name in storeForm");
                throw new JposException(111, "Error collecting formName in startForm()");
            }

            // The parser is reloaded before the existence check, so m_IcgForm reflects this form
            // whenever the display succeeds.
            m_IcgForm.vReadData(Infile);
            if (!Infile.exists()) {
                s_Logger.fatal("Signature file does not exist");
                throw new JposException(111, "Form name is not valid");
            }
            s_Logger.debug("Signature file exists");

            // Only the last path component is sent, matching the name downloadFile used when
            // storing the file.
            displayFile(Infile.getName());

        } catch (Exception e) {
            // Any failure, including a device error from displayFile, is rewrapped as 111 with
            // this fixed message.
            s_Logger.fatal("Could not display signature file");
            throw new JposException(111, "Form name does not specify an actual file", e);
        }
    }

    /**
     * Sends the file as a sequence of 0x91 frames. Each frame is 0x05, 0x00, size LSB, size MSB,
     * 0x91, the file name, 0xFF, up to 1000 data bytes and a CRC, so its size is 7 + name + data.
     * A final frame with no data ends the file.
     */
    protected void downloadFile(File Infile) throws JposException
    {
        byte[] send = null;
        byte[] temp = Infile.getName().getBytes();
        
        // Names longer than 12 bytes are rejected because the name rides in every frame.
        // "ABCDEFGH.TXT" is exactly 12 and is accepted.
        if (temp.length > 12) {
            s_Logger.fatal("File name must be in 8.3 format");
            throw new JposException(111, "File name must be in 8.3 format");
        }
        
        int offset = 0;
        BufferedInputStream bis = null;
        boolean errorFlag = false;
        
        try {
            bis = new BufferedInputStream(new FileInputStream(Infile));
            // The stream's available byte count is taken as the file size and drives the chunk
            // loop below.
            int i = bis.available();
            
            // The loop runs only while more than 1000 bytes remain. For a 2500-byte file named
            // "SIG.FRM", two frames of 1014 bytes go out, leaving 500. A file of exactly 1000
            // bytes skips the loop and goes out as the remainder frame.
            while (i - 1000 > 0) {
                send = new byte[1000 + 7 + temp.length];
                offset = 0;
                send[offset++] = 0x05; // Message Start Character
                send[offset++] = 0x00; // Message Size 0
                // The size field holds the whole frame length, start byte and CRC included,
                // little-endian. For 1014 it is LSB 0xF6 and MSB 0x03.
                send[offset++] = (byte) ((send.length) & 0xFF); // Message Size LSB
                send[offset++] = (byte) ((send.length) >> 8); // Message Size MSB
                send[offset++] = (byte) 0x91; // Message ID
                System.arraycopy(temp, 0, send, offset, temp.length); // Filename
                offset += temp.length;

                send[offset++] = (byte) 0xFF; // Preload File Command
                bis.read(send, offset, 1000);
                // The CRC covers every byte before it and fills the last slot.
                send[send.length - 1] = IngenicoUtility.calcCRC(send, send.length - 1);

                byte[] data = __m_MessageHandler.sendMyMsg(send, send.length);

                // The status byte is at reply index 3, and any nonzero value aborts the transfer
                // after the chunks already sent.
                if (data[3] != (byte) 0x00) {
                    errorFlag = true;
                    s_Logger.fatal("Error response from device during file download");
                    throw new JposException(111, "Could not not send file");
                }

                i = i - 1000;
                offset = 0;
            }

            // The remainder frame continues the example: 500 bytes give 7 + 7 + 500 = 514. An
            // empty file sends no data frame and only the end frame below.
            if (i > 0) {
                offset = 0;
                send = new byte[7 + i + temp.length];
                send[offset++] = 0x05; // Message Start Character
                send[offset++] = 0x00; // Message Size 0
                send[offset++] = (byte) ((send.length) & 0xFF); // Message Size LSB
                send[offset++] = (byte) ((send.length) >> 8); // Message Size MSB
                send[offset++] = (byte) 0x91; // Message ID
                System.arraycopy(temp, 0, send, offset, temp.length); // Filename
                offset += temp.length;

                send[offset++] = (byte) 0xFF; // Preload File Command
                bis.read(send, offset, i);

                send[send.length - 1] = IngenicoUtility.calcCRC(send, send.length - 1);
                byte[] data = __m_MessageHandler.sendMyMsg(send, send.length);

                if (data[3] != (byte) 0x00) {
                    errorFlag = true;
                    s_Logger.fatal("Error response from device during file download");
                    throw new JposException(111, "Could not not send file");
                }
            }

            offset = 0;
            // Send end of file
            send = new byte[7 + temp.length];
            // The end frame has the same header, name and 0xFF command byte but no data, so for
            // "SIG.FRM" it is 14 bytes.
            send[offset++] = 0x05; // Message Start Character
            send[offset++] = 0x00; // Message Size 0
            send[offset++] = (byte) ((send.length) & 0xFF); // Message Size LSB
            send[offset++] = (byte) ((send.length) >> 8); // Message Size MSB
            send[offset++] = (byte) 0x91; // Message ID
            System.arraycopy(temp, 0, send, offset, temp.length); // Filename
            offset += temp.length;

            send[offset++] = (byte) 0xFF; // Preload File Command
            send[send.length - 1] = IngenicoUtility.calcCRC(send, send.length - 1);
            byte[] data = __m_MessageHandler.sendMyMsg(send, send.length);

            if (data[3] != (byte) 0x00) {
                errorFlag = true;
                s_Logger.fatal("Error response from device during file download");
                throw new JposException(111, "Could not not send file");
            }

        } catch (Exception e) {
            s_Logger.fatal("Could not download file", e);
			// The device's last error is fetched only when the terminal reported a failure status,
			// not for I/O or transport errors.
			if (errorFlag) {
				s_Logger.fatal("Getting last error from device");
				try {
					String err = __m_MessageHandler.getLastError();
					s_Logger.fatal((err == null) ? "Could not get last error" : err);
				}
				catch (Exception f) {
					s_Logger.fatal("Could not get last error", f);
				}
			}
             throw new JposException(111, "Could not send file", e);
        } finally {
            try {
                // The stream is closed on every path. A close failure throws 111 from finally,
                // which replaces any exception already leaving the method.
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException e) {
                s_Logger.fatal("Could not close stream");
                throw new JposException(111, "Could not not send file", e);
            }
        }
    }

    /**
     * Asks the terminal to show a stored file with a 0x92 frame: start byte, 0x00, size LSB, size
     * MSB, ID, name, CRC. On app version 282+, it records the form flags byte from a successful
     * reply into m_nbitOR.
     */
    private void displayFile(String Filename) throws JposException
    {
        byte[] data = Filename.getBytes();
        byte[] msg = null;
        int offset = 0;
        boolean errorFlag = false;

        if (data.length > 12) {
            throw new JposException(111, "File name must be 8.3");
        }

        try {
            msg = new byte[1 + 1 + 2 + 1 + data.length + 1];
            // Message Format Start Character LSBLength MSBLength message ID File
            // Name
            // 0x05 Message Content Message Content Message Content Message
            // Content Max 12 Char
            msg[offset++] = 0x05; // Message Start Character
            msg[offset++] = 0x00; // Message Size 0
            // The frame length is name + 6, so "SIG.FRM" (7 bytes) gives 13, which is 0x0D in the
            // LSB and 0 in the MSB.
            msg[offset++] = (byte) ((data.length + 6) & 0xFF); // Message Size
            // LSB
            msg[offset++] = (byte) ((data.length + 6) >> 8); // Message Size MSB
            msg[offset++] = (byte) 0x92; // Message ID
            System.arraycopy(data, 0, msg, offset, data.length);
            offset += data.length;

            // The CRC follows the name directly, since this frame has no command byte.
            msg[msg.length - 1] = IngenicoUtility.calcCRC(msg, msg.length - 1);

            data = __m_MessageHandler.sendMyMsg(msg, msg.length);

            //Get forms OR value from response, applicable only to UIA Version 2.82 or greater
			if ((data[3] == (byte)0x00) && (__m_nAppVersion >= 282)) {
				// The flags byte follows the status byte. On older apps or failed replies,
				// m_nbitOR keeps its earlier value.
				m_nbitOR = data[4]&0xFF;
			}

            // A nonzero status marks a device error so that the catch fetches and logs the last
            // error before rethrowing as 111.
            if (data[3] != (byte) 0x00) {
                errorFlag = true;
                s_Logger.fatal("Error response from device during display file");
                throw new JposException(111, "Could not display form");
            }
        } catch (Exception e) {
            s_Logger.fatal("Error response from device during display file");
			if (errorFlag) {
				try {
					String err = __m_MessageHandler.getLastError();
					s_Logger.fatal((err == null) ? "Could not get last error info" : err);
				}
				catch (Exception f){
					s_Logger.fatal("Could not get last error", f);
				}
			}
            throw new JposException(111, "Form name does not specify an actual file", e);
        }
    }

    /**
     * Handles multithreading for the poll of button press and capture of
     * signature data. Also handles multi-threading for sending data events to
     * the user app.
     */
    public void run()
    {
        // The thread identity is captured once and compared each pass against the two thread
        // fields set by setDeviceEnabled.
        Thread thisThread = Thread.currentThread();

        // Disabling clears this flag and nulls both thread fields, so each thread exits at its
        // next check, within one sleep of 750 ms.
        while (__m_bIsThreadAlive) {
            // Both threads run this same Runnable, and each picks its role by comparing itself
            // with the stored thread references. A thread matching neither reference ends.
            if (thisThread != __m_QueueThread && thisThread != __m_IOThread) {
                return;
            }
            if (thisThread == __m_QueueThread) {
                try {
                    // Events wait in the queue while data events are disabled or events are
                    // frozen.
                    if (getDataEventEnabled() && (!getFreezeEvents())) {
                        Object fireEvent = dequeueEvent();

                        if (fireEvent != null) {
                            // DataEventEnabled is cleared before every delivered event, including
                            // DirectIO and error events. The application must set it again to
                            // receive the next one.
                            setDataEventEnabled(false);
                            
                            if (fireEvent instanceof DataEvent) {
                                s_Logger.info("Firing Signature DataEvent");
                                __m_EventCallbacks.fireDataEvent((DataEvent) fireEvent);
                            } else if (fireEvent instanceof byte[]) {
                                s_Logger.info("Firing Signature DirectIOEvent");

                                // The DirectIO count is incremented for each byte-array event and
                                // used as its event number, with the payload length as the data
                                // field.
                                ++__m_nDirectIOCount;
                                __m_EventCallbacks.fireDirectIOEvent(new DirectIOEvent(__m_EventCallbacks.getEventSource(),
                                    __m_nDirectIOCount, ((byte[]) fireEvent).length, fireEvent));
                            } else {
                                // Any other queued object is cast to ErrorEvent. A different type
                                // fails the cast and is logged by the catch below without being
                                // delivered.
                                s_Logger.warn("Firing ErrorEvent");
                                __m_EventCallbacks.fireErrorEvent((ErrorEvent) fireEvent);
                            }
                        }
                    }
                } catch (Exception e) {
                    s_Logger.fatal("Caught Exception in Queue Thread", e);
                }
            }

            else if (thisThread == __m_IOThread && __m_nSOState == 4) {

                try {
                    // Polling happens only while __m_nSOState is 4, which beginCapture sets. Every
                    // other state just sleeps.
                    pollButtonData();
                } catch (Exception e) {
                    s_Logger.fatal("Caught Exception at polling for button event in IO Thread.", e);
                    __m_nSOState = 16;
                    // The error event carries E_FAILURE with locus JPOS_EL_INPUT and response
                    // JPOS_ER_CLEAR.
                    enqueueEvent(new ErrorEvent(__m_EventCallbacks.getEventSource(),
                        111, 0, 2,
                        12), 3);
                    // The IO thread ends while __m_bIsThreadAlive stays true, so
                    // setDeviceEnabled(true) will not start another one. Only a disable followed
                    // by an enable restarts polling.
                    return;
                }
            }

            try {
                // The 750 ms pause paces both the event queue and the button polling.
                Thread.sleep(750);
            } catch (InterruptedException e) {
                s_Logger.fatal("Caught Exception during sleep");
            }
        }
    }

    /**
     * Requests the signature with UIA_MSG_X02 and keeps asking with UIA_MSG_X05 while the status
     * byte is 0x80. The payload pieces are joined in order and decoded into _m_PointArray by the
     * decoder chosen at open.
     */
    private void getSignatureData() throws JposException
    {
		int offset_;
		int msglen_;
		int totalReadLength = 0;
		boolean errorFlag = false;

        try {

            byte[] SigReply = __m_MessageHandler.sendMyMsg(UIA_MSG_X02, UIA_MSG_X02.length);
            if ((SigReply == null) || (SigReply.length < 5)) {
                s_Logger.fatal("Invalid response length");
                throw new JposException(111, "Invalid response length from device.");
            }

			// In the short header, the length is at index 1 and the status is at index 3. A zero
			// length byte means the long header, with the length at indexes 2 (LSB) and 3 (MSB)
			// and the status at 5. For example, bytes 05 00 2C 01 give length 0x012C = 300.
			offset_ = 3;
			msglen_ = (int) SigReply[offset_-2]&0xFF;

			if (msglen_ == 0){
				offset_ = 5;
				msglen_ = ((int) SigReply[offset_-3]&0xFF) + (((int) SigReply[offset_-2]&0xFF) << 8);
			}

			// The CRC is checked over the first msglen-1 bytes against byte msglen-1.
			if (IngenicoUtility.calcCRC(SigReply, msglen_-1) != SigReply[msglen_-1]) {
				throw new JposException(111, "Invalid CRC");
			}

			// A status of 0xFA or 0xF0 ends the call without touching the raw or point arrays, so
			// they keep what they held before.
			if ((SigReply[offset_] == (byte)0xFA) || (SigReply[offset_] == (byte)0xF0)) {
				return;
			}

            // The payload is everything after the status byte except the final CRC byte, measured
            // from the reply's actual length.
            int splitLength = SigReply.length - offset_ - 2;
            byte[] splitContainer = new byte[splitLength];
            totalReadLength+=splitContainer.length;
            System.arraycopy(SigReply, offset_+1, splitContainer, 0, splitContainer.length);

            Vector<byte[]> temp = new Vector<byte[]>();

            temp.addElement(splitContainer);

            // Status 0x80 means more data follows. Each follow-up reply is checked and its payload
            // appended, until a status other than 0x80 arrives.
            while (SigReply[offset_] == (byte) 0x80) {
                SigReply = __m_MessageHandler.sendMyMsg(UIA_MSG_X05, UIA_MSG_X05.length);
                if ((SigReply == null) || (SigReply.length < 5)) {
                    s_Logger.fatal("Invalid response length");
                    throw new JposException(111, "Invalid response length from device.");
                }
                
				offset_ = 3;
				msglen_ = (int) SigReply[offset_-2]&0xFF;
				
				if(msglen_==0){
					offset_=5;
					msglen_ = ((int) SigReply[offset_-3]&0xFF) + (((int) SigReply[offset_-2]&0xFF) << 8);
				}

				if (IngenicoUtility.calcCRC(SigReply, msglen_-1) != SigReply[msglen_-1]) {
                    s_Logger.fatal(IngenicoUtility.getMsgBytes_(SigReply, SigReply.length));
                    throw new JposException(111, "Invalid CRC");
                }

                splitLength = SigReply.length - offset_ - 2;
                splitContainer = new byte[splitLength];
                totalReadLength += splitContainer.length;
                System.arraycopy(SigReply, offset_+1, splitContainer, 0, splitContainer.length);
                temp.addElement(splitContainer);
            }

            // Only a final status of 0x00 commits the data. The pieces are copied back to back
            // into one array sized by the running total.
            if (SigReply[offset_] == (byte) 0x00) {
                _m_RawDatabyteArray = new byte[totalReadLength];
                int currentIndex = 0;
                int size = temp.size();
                for (int i = 0; i < size; i++) {
                    byte[] tmpArray = (byte[]) temp.elementAt(i);
                    System.arraycopy(tmpArray, 0, _m_RawDatabyteArray, currentIndex, tmpArray.length);
                    currentIndex += tmpArray.length;
                }

                _m_PointArray = _m_SignatureDecoder.decodeBinarySignatureData(_m_RawDatabyteArray);
            } else {
                // Any other final status is a device error. The catch then fetches the last error
                // before rethrowing as 111.
                errorFlag = true;
				throw new JposException(111,
					"Error retrieving script/signature data");
            }

        } catch (Exception e) {
            s_Logger.fatal("Could not get signature data", e);
			if (errorFlag) {
				s_Logger.fatal("Getting last error from device");
				try {
					String err = __m_MessageHandler.getLastError();
					s_Logger.fatal((err == null) ? "Could not get last error" : err);
				}
				catch (Exception f) {
					s_Logger.fatal("Could not get last error", f);
				}
			}

            // Every failure leaves as 111 with the original as the cause.
            throw new JposException(111, "Could not get i6k sig data", e);
        }
    }

    /**
     * Returns the raw signature data.
     * 
     * @return the signature data.
     * @throws JposException
     */
    public byte[] getRawData() throws JposException
    {
        if (getClaimed()) {
            // The stored array itself is returned, empty until a capture completes.
            return _m_RawDatabyteArray;
        } else {
            throw new JposException(106, "Device is not claimed");
        }
    }

    /**
     * Clears the captured point data, the raw data and the event queue.
     * 
     * @throws JposException
     */
    public void clearInput() throws JposException
    {
        // A claim is required. The error code used here is 111.
        if (!getClaimed()) {
            throw new JposException(111, "Device is not claimed");
        }
        // Fresh empty arrays replace the old ones, so arrays already returned to callers keep
        // their contents.
        _m_PointArray = new Point[0];
        _m_RawDatabyteArray = new byte[0];
        _m_VectorOfRawPointData = new Vector<>();
        // Also drops any events still queued from the last capture.
        vEmptyEventQueue();
        s_Logger.debug("SignatureCapture clearInput");
    }

    /**
     * Stops the current capture and retrieves the signature data from the
     * device, unless a signature has already been received.
     * 
     * @throws JposException
     */
    public synchronized void endCapture() throws JposException
    {
        // Skipped when a button press already fetched the data for this capture. A direct call
        // leaves the flag unchanged, so a second direct call requests the data again.
        if (!__m_bGotSignature) {
            // Setting __m_nSOState to 16 makes the IO thread stop polling before the data request.
            __m_nSOState = 16;
            setState(2);
            // The 50 ms pause runs before the data request. An interrupt aborts with 111 and no
            // data is fetched.
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                s_Logger.fatal("Caught InterruptedException during sleep", e);
                throw new JposException(111, "Could not end capture", e);
            }
            try {
                // Any failure to fetch or decode is logged and rewrapped as 111.
                getSignatureData();
            } catch (Exception e) {
                s_Logger.fatal("Could not get signature data", e);
                throw new JposException(111, "Could not end capture", e);
            }
            s_Logger.debug("SignatureCapture.endCapture");
        }
    }

    /**
     * Enables or disables the device. Enabling starts the event queue and
     * polling threads; disabling stops them and, if configured, clears the
     * terminal screen.
     * 
     * @param deviceEnabled
     *            if a device is enabled or not.
     * @throws JposException
     */
    public synchronized void setDeviceEnabled(boolean deviceEnabled) throws JposException
    {
        // The open check comes first, then the claim check, each with its own JavaPOS code.
        if (!getOpen()) {
            throw new JposException(101, "Device is not opened");
        }

        if (!getClaimed()) {
            throw new JposException(103, "Device is not claimed");
        }

        if (s_Logger.isDebugEnabled()) {
            s_Logger.debug(deviceEnabled ? "Enable SignatureCapture" : "Disable SignatureCapture");
        }

        try {
            if (deviceEnabled) {
                // A second enable while the threads run changes nothing here, so duplicate threads
                // are not started.
                if (!__m_bIsThreadAlive) {
                    setState(3);
                    __m_bIsThreadAlive = true;
                    // Both threads get this same Runnable, and run() tells their roles apart by
                    // identity, so each field must be assigned before its thread starts.
                    __m_QueueThread = new Thread(this, "SigCapQueue");
                    __m_QueueThread.start();
                    __m_IOThread = new Thread(this, "SigCapEvents");
                    __m_IOThread.start();
                }
            } else {
                // Disabling does not wait for the threads. One may still be inside a poll or an
                // event delivery when this returns.
                __m_bIsThreadAlive = false;
                __m_IOThread = null;
                __m_QueueThread = null;
                setState(2);
                // The terminal screen is cleared only when the "clearScreen" entry property was
                // not set to false.
                if (m_bClearScreen) {
                    __m_MessageHandler.clearTerminalScreen();
                }
            }
        } catch (Exception e) {
            s_Logger.fatal(deviceEnabled ? "Could not enable device" : "Could not disable device", e);
            throw new JposException(111, "Could not enable/disable device", e);
        }
        // Both enabling and disabling leave polling off until beginCapture sets state 4.
        __m_nSOState = 16;
        setDeviceEnabledStatus(deviceEnabled);
    }

    /**
     * Sends UIA_MSG_X16 and acts on the status byte at index 3, reading only the short header. It
     * returns true once a status was handled, false when the poll itself failed; run() does not
     * use the result.
     */
    private boolean pollButtonData() throws JposException
    {
        int offset = 0;
        byte[] data = null;
        boolean doneProcessingButtonPress = false;
        try {
            data = __m_MessageHandler.sendMyMsg(UIA_MSG_X16, UIA_MSG_X16.length);

            // The length byte at index 1 bounds the CRC check, which covers the bytes before
            // position msg_len-1.
            int msg_len = (int)data[offset+1]&0xFF;

            if ((IngenicoUtility.calcCRC(data, msg_len-1) != data[msg_len-1])) {
				throw new JposException(111, "CRC check failed");
			}
        } catch (Exception jpe) {
            s_Logger.fatal(jpe.getMessage(), jpe);
            // Transport failures are matched by message text. They stop polling and queue an
            // error. Other failures are logged and end this poll without reading a status.
            if (jpe.getMessage().equalsIgnoreCase("Could not receive message from device")
                || jpe.getMessage().equalsIgnoreCase("Could not write message to port")) {
                // Transport failures switch polling off and queue an E_FAILURE error with locus
                // JPOS_EL_INPUT_DATA... see below for the codes used.
                __m_nSOState = 16;
                enqueueEvent(new ErrorEvent(__m_EventCallbacks.getEventSource(),
                    111, 0, 10,
                    12), 3);
                // Returning false here skips the status switch. With __m_nSOState at 16, the IO
                // thread stops polling.
                return false;
            } else {
				s_Logger.fatal("Getting last error from device");
				try {
					String err = __m_MessageHandler.getLastError();
					s_Logger.fatal((err == null) ? "Could not get last error" : err);
				}
				catch (Exception e) {
					s_Logger.fatal("Could not get last error", e);
					throw new JposException(111, "Could not poll for button event", jpe);
				}
				// Other failures leave __m_nSOState at 4, so the next pass polls again. Only a
				// failing getLastError call throws, which makes run() stop polling.
				return false;
            }
        }

        switch (data[3+offset]) {
            case (byte) 0xFA: // No control buttons on signature form
                __m_nSOState = 16;
                // No buttons on the form: polling stops and no event is queued.
                doneProcessingButtonPress = true;
                s_Logger.debug("0xFA No control buttons on signature form");
                break;
            case (byte) 0xF9: // Terminal signature buffer full
                s_Logger.fatal("0xF9  Signature buffer full");
                __m_nSOState = 16;
                // Buffer full queues E_EXTENDED with extended code 249 (0xF9). The locus is
                // JPOS_EL_INPUT_DATA when data is counted and JPOS_EL_INPUT otherwise, with
                // response JPOS_ER_CLEAR.
                enqueueEvent(new ErrorEvent(__m_EventCallbacks.getEventSource(),
                    114, 249, getDataCount() > 0 ? 3
                        : 2, 12), 3);
                doneProcessingButtonPress = true;
                break;
            case (byte) 0xF8: // System error
                s_Logger.fatal("0xF8 System Error.");
                __m_nSOState = 16;
                enqueueEvent(new ErrorEvent(__m_EventCallbacks.getEventSource(),
                    111, 0, getDataCount() > 0 ? 3
                        : 2, 12), 3);
                doneProcessingButtonPress = true;
                break;
            // Status 0xF0 leaves __m_nSOState at 4, so the IO thread polls again after its next
            // sleep.
            case (byte) 0xF0:
                doneProcessingButtonPress = true;
                break;
            case (byte) 0x00: // Button was pressed
                // The lock keeps the state change, the data fetch and the flag update together
                // with respect to the application's synchronized calls such as endCapture and
                // setDeviceEnabled.
                synchronized (this) {
                setState(2);
                __m_nSOState = 16;
                try {
                    // __m_bGotSignature is still false here, so this endCapture call actually
                    // fetches and decodes the signature.
                    endCapture();
                } catch (Exception jpe) {
                    s_Logger.fatal("Could not end signature", jpe);
                    __m_nSOState = 16;
                    enqueueEvent(new ErrorEvent(__m_EventCallbacks.getEventSource(),
                        111, 0, getDataCount() > 0 ? 3
                            : 2, 12), 3);
                    doneProcessingButtonPress = true;
                    // On failure the error event replaces the DataEvent and the switch ends,
                    // leaving __m_bGotSignature false.
                    break;
                }
                // Set so that the application's later endCapture does not request the data a
                // second time.
                __m_bGotSignature = true;
                }
                // In spec mode with no decoded points, the DataEvent status is 0. Otherwise it is
                // the byte after the status byte in the poll reply.
                if((_m_PointArray.length == 0)&&(m_bJposSpec)){
                	enqueueEvent(new DataEvent(__m_EventCallbacks.getEventSource(), 0), 1);
                }
                else{
                	enqueueEvent(new DataEvent(__m_EventCallbacks.getEventSource(), data[3+offset+1]), 1);
                }
                doneProcessingButtonPress = true;
                s_Logger.debug("Got button press on signature form");
                break;
            case (byte) 0xF2: // Signature time out expired
                s_Logger.fatal("Signature time out expired!");
                __m_nSOState = 16;
                // The timeout is reported as E_TIMEOUT, with the same locus and response rule as
                // the other error cases.
                enqueueEvent(new ErrorEvent(__m_EventCallbacks.getEventSource(), 112,
                    0, getDataCount() > 0 ? 3 : 2, 12),
                    3);
                doneProcessingButtonPress = true;
                break;
            // Any unlisted status stops polling and queues a generic E_FAILURE error.
            default:
                s_Logger.fatal("Unknown status received");
                __m_nSOState = 16;
                enqueueEvent(new ErrorEvent(__m_EventCallbacks.getEventSource(),
                    111, 0, getDataCount() > 0 ? 3
                        : 2, 12), 3);
                doneProcessingButtonPress = true;
                break;
        }
        return doneProcessingButtonPress;
    }

    /**
     * Sends a 0x95 frame asking whether the terminal holds the named file. It returns true for
     * status 0x00, false for 0xF6 or 0x12, and throws 111 for 0xF8 or any other code.
     */
    private boolean validateFile(File Infile, boolean IsTemporary) throws JposException
    {
        boolean validFile = true;
        byte[] data = Infile.getName().getBytes();
        
        byte[] msg = null;
        int offset = 0;

        if (data.length > 12) {
            s_Logger.fatal("Can not display file. File name must be 8.3");
            throw new JposException(111, "File name must be 8.3");
        }
        try {

            // This frame has a single length byte, giving name + 5 in total. For "SIG.FRM" that is
            // 12.
            msg = new byte[1 + 1 + 1 + 1 + data.length + 1];
            // Message Format Start Character msglen message ID Temp Indicator
            // File Name
            // 0x05 Message Content Message Content Message Content Message
            // Content Max 12 Char
            msg[offset++] = 0x05; // Message Start Character
            msg[offset++] = (byte) ((data.length + 5) & 0xFF); // Message Size
            msg[offset++] = (byte) 0x95; // Message ID
            // The indicator byte is 0x02 when IsTemporary is true and 0x01 otherwise. Both callers
            // here pass true.
            msg[offset++] = IsTemporary ? (byte) 0x02 : (byte) 0x01; // Temp Indicator
            System.arraycopy(data, 0, msg, offset, data.length);
            offset += data.length;

            msg[msg.length - 1] = IngenicoUtility.calcCRC(msg, msg.length - 1);

            // Every exception from the exchange, including the 111s thrown below, is rewrapped by
            // the catch as "Could not validate file".
            byte[] reply = __m_MessageHandler.sendMyMsg(msg, msg.length);

            if ((reply[3] == (byte) 0x00)) {
                s_Logger.debug("Got a status code of 0x00");
                validFile = true;
            } else if (reply[3] == (byte) 0xF6) {
                s_Logger.fatal("Got a status code of 0xF6");
                validFile = false;
            } else if (reply[3] == (byte) 0x12) {
                s_Logger.fatal("One of the referenced image file does not exist.");
                validFile = false;
            } else if (reply[3] == (byte) 0xF8) {
                s_Logger.fatal("System error 0xF8 returned.");
                throw new JposException(111, "System error returned while validating form file.");
            } else if (reply[3] != (byte) 0x00) {
                s_Logger.fatal("Invalid response code from device");
                throw new JposException(111, "Could not validate form");
            }

        } catch (Exception e) {
            s_Logger.fatal("Could not validate file", e);
            throw new JposException(111, "Could not validate file", e);
        }

        // Reached only for the 0x00, 0xF6 and 0x12 statuses.
        return validFile;
    }

    /**
     * Fetches a form file's text from the terminal with a 0x94 frame, resending the same request
     * while the reply status is 0x80 and appending each payload. The result is the whole file as
     * one string.
     */
    public String retrieveFile(String formName) throws JposException
    {
        s_Logger.debug(formName);
        File Infile = null;
        int offset = 0;
        StringBuffer fBuffer = new StringBuffer();

        try {

            // An entry property gives ConfigPath plus its value. Otherwise a non-null formName is
            // used as the path, and null fails with 111.
            if (__m_JposEntry.hasPropertyWithName(formName)) {
                s_Logger.debug("formName property exists");
                StringBuffer fileName = new StringBuffer();

                fileName.append(__m_JposEntry.getPropertyValue("ConfigPath"));
                fileName.append(__m_JposEntry.getPropertyValue(formName));
                Infile = new File(fileName.toString());
            }
            else {
                if (formName != null) {
                    s_Logger.debug("Form name property contains fully qualified file name");
                    Infile = new File(formName);
                }

                else {
                    s_Logger.fatal("Form name property contains invalid value");
                    throw new JposException(111,
                        "Error collecting formName in startForm()");
                }
            }
        } catch (Exception e) {
            s_Logger.fatal("Form name does not specify an actual file");
            throw new JposException(111,
                "Form name does not specify an actual file", e);
        }

        // Only the bare file name goes to the terminal, so the directory part of the path has no
        // effect on the request.
        byte[] data = Infile.getName().getBytes();
        byte[] msg = null;

        if (data.length > 12) {
            s_Logger.fatal("Can not display file. File name must be 8.3");
            throw new JposException(111, "File name must be 8.3");
        }

        // The frame is start byte, length, ID, name and CRC, with a total of name + 4. For
        // "SIG.FRM" that is 11.
        msg = new byte[1 + 1 + 1 + data.length + 1];
        // Message Format Start Character msglen message ID File Name
        // 0x05 Message Content Message Content Message Content
        // Max 12 Char
        msg[offset++] = 0x05; // Message Start Character
        msg[offset++] = (byte) ((data.length + 4) & 0xFF); // Message Size
        msg[offset++] = (byte) 0x94; // Message ID
        System.arraycopy(data, 0, msg, offset, data.length);
        offset += data.length;

        msg[msg.length - 1] = IngenicoUtility.calcCRC(msg, msg.length - 1);

        boolean done = false;

        try {
            // The same prebuilt request is resent for every chunk, so the terminal tracks the
            // position.
            while (!done) {

                byte[] reply = __m_MessageHandler.sendMyMsg(msg, msg.length);

                // The header is parsed as in getSignatureData: a zero length byte switches to the
                // long header, with the length at indexes 2 and 3 and the status at 5.
                int msg_len = reply[1]&0xFF;

				offset = 3;
				if (msg_len == 0) {
					offset = 5;
					msg_len = ((int) reply[offset-3]&0xFF) + (((int) reply[offset-2]&0xFF) << 8);
				}

				if (IngenicoUtility.calcCRC(reply, msg_len-1) != reply[msg_len-1]) {
					s_Logger.fatal("Device response message CRC check failed");
					throw new JposException(111, "Invalid CRC");
				}

                // Only statuses 0x00 (last chunk) and 0x80 (more to come) are accepted.
                if ((reply[offset] != (byte) 0x00) & (reply[offset] != (byte) 0x80)) {
                    s_Logger.fatal("Invalid response code from device");
                    throw new JposException(111, "Could not display form");
                }

                // The payload excludes the status byte and the trailing CRC byte.
                int dataLength = reply.length - offset - 2;

                byte[] dataContainer = new byte[dataLength];
                System.arraycopy(reply, offset + 1, dataContainer, 0, dataContainer.length);

                // Bytes become text with the platform default charset, the same one FileWriter
                // uses when beginCapture writes the result.
                fBuffer.append(new String(dataContainer));

                if ((reply[offset] != (byte) 0x00) & (reply[offset] != (byte) 0x80)) {
                    offset = 0;
                    throw new JposException(111, "Error retrieving form file");
                }
                // Status 0x80 repeats the loop, and 0x00 ends it.
                done = (reply[offset] != (byte) 0x80);
                offset = 0;
            }

            s_Logger.debug(fBuffer.toString());

        } catch (Exception e) {
            s_Logger.fatal("Could not display file", e);
            throw new JposException(111, "Could not display file", e);
        }
        // The full text is also logged at debug level just before it is returned.
        return fBuffer.toString();
    }

}
