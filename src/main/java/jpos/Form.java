/*
 * Form device control. An application calls its property and method wrappers, and each one gets
 * the service through formService() and forwards the call unchanged to a FormService17.
 * formService() refuses every call while bOpen is false. Each wrapper turns a RuntimeException
 * from the service into a JPOS_E_FAILURE JposException and lets a JposException through as it is.
 * setDeviceService, called by the framework, stores or clears the service that all wrappers use.
 * Events go the other way: the service fires them on the FormCallbacks made by
 * createEventCallbacks, which hands each one to the listeners held in the four vectors.
 */
package jpos;

import java.awt.Point;
import java.util.Vector;

import jpos.events.DataEvent;
import jpos.events.DataListener;
import jpos.events.DirectIOEvent;
import jpos.events.DirectIOListener;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;
import jpos.services.FormService17;

/**
 * Device control of the Form device. Like the other JavaPOS controls it opens its service
 * through the JavaPOS loader, passes each property and method on to it and hands the service's
 * events to the registered listeners.
 */
public class Form extends BaseJposControl implements JposConst {

	/**
	 * Written only by setDeviceService and read only through formService(). It is null after the
	 * framework passes a null service.
	 */
	protected FormService17 service17;
	/**
	 * There is one vector per event type. They are created in the constructor, so the add methods
	 * and FormCallbacks never find them null. Listeners are called in the order they were added,
	 * and a listener added twice is called twice.
	 */
	protected Vector dataListeners;
	protected Vector directIOListeners;
	protected Vector errorListeners;
	protected Vector statusUpdateListeners;

	/**
	 * The control declares version 1.7 here, which is the level setDeviceService checks the
	 * service's version against.
	 */
	public Form() {
		deviceControlDescription = "JavaPOS Form Device Control";
		deviceControlVersion = deviceVersion17;
		dataListeners = new Vector();
		directIOListeners = new Vector();
		errorListeners = new Vector();
		statusUpdateListeners = new Vector();
	}

	/**
	 * The service, once the control is open. Each call on it passes a JposException on and wraps
	 * anything else, as every control does.
	 */
	private FormService17 formService() throws JposException {
		// This check runs before any service call, so a call made before open or after close fails
		// with JPOS_E_CLOSED and never reaches service17.
		if (!bOpen) {
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		}
		return service17;
	}

	// Properties
	public boolean getDataEventEnabled() throws JposException {
		// Every wrapper has the same shape. JposException is a checked exception, not a
		// RuntimeException, so formService()'s JPOS_E_CLOSED and any JposException from the
		// service leave the try untouched. Only unchecked exceptions, such as a
		// NullPointerException inside the service, are wrapped.
		try {
			return formService().getDataEventEnabled();
		} catch (RuntimeException e) {
			// The service's exception is passed as the third argument, so the caller can still
			// reach it through getOrigException.
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", e);
		}
	}

	/**
	 * Setters also go through formService(), so setting a property on a closed control throws
	 * instead of keeping the value for later.
	 */
	public void setDataEventEnabled(boolean bEnabled) throws JposException {
		try {
			formService().setDataEventEnabled(bEnabled);
		} catch (RuntimeException e) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", e);
		}
	}

	public int getPowerNotify() throws JposException {
		try {
			return formService().getPowerNotify();
		} catch (RuntimeException e) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", e);
		}
	}

	public void setPowerNotify(int nPowerNotify) throws JposException {
		try {
			formService().setPowerNotify(nPowerNotify);
		} catch (RuntimeException e) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", e);
		}
	}

	public int getPowerState() throws JposException {
		try {
			return formService().getPowerState();
		} catch (RuntimeException e) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", e);
		}
	}

	public String getKeyedData() throws JposException {
		try {
			return formService().getKeyedData();
		} catch (RuntimeException e) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", e);
		}
	}

	public byte[] getSurveyData() throws JposException {
		try {
			return formService().getSurveyData();
		} catch (RuntimeException e) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", e);
		}
	}

	public byte[] getButtonData() throws JposException {
		try {
			return formService().getButtonData();
		} catch (RuntimeException e) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", e);
		}
	}

	/**
	 * Both getPointArray forms return the service's array as it comes. The control does no
	 * decoding of its own.
	 */
	public Point[] getPointArray() throws JposException {
		try {
			return formService().getPointArray();
		} catch (RuntimeException e) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", e);
		}
	}

	/**
	 * The index is passed on unchecked, and any range rule for it belongs to the service.
	 */
	public Point[] getPointArray(int nIndex) throws JposException {
		try {
			return formService().getPointArray(nIndex);
		} catch (RuntimeException e) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", e);
		}
	}

	public String getTerminalInfo() throws JposException {
		try {
			return formService().getTerminalInfo();
		} catch (RuntimeException e) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", e);
		}
	}

	/**
	 * Prompt and format setters only forward the string. A null argument reaches the service as
	 * null.
	 */
	public void setPrompt(String sPrompt) throws JposException {
		try {
			formService().setPrompt(sPrompt);
		} catch (RuntimeException e) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", e);
		}
	}

	public void setPromptMAC(String sPromptMAC) throws JposException {
		try {
			formService().setPromptMAC(sPromptMAC);
		} catch (RuntimeException e) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", e);
		}
	}

	public void setFormatSpecifier(String sFormatSpecifier) throws JposException {
		try {
			formService().setFormatSpecifier(sFormatSpecifier);
		} catch (RuntimeException e) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", e);
		}
	}

	public void setFormatSpecifierMAC(String sFormatSpecifierMAC) throws JposException {
		try {
			formService().setFormatSpecifierMAC(sFormatSpecifierMAC);
		} catch (RuntimeException e) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", e);
		}
	}

	public void setKeypadPrompts(String sPrompt, String sPrompt2) throws JposException {
		try {
			formService().setKeypadPrompts(sPrompt, sPrompt2);
		} catch (RuntimeException e) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", e);
		}
	}

	public void setKeyboardPrompt(String sKeyboardPrompt) throws JposException {
		try {
			formService().setKeyboardPrompt(sKeyboardPrompt);
		} catch (RuntimeException e) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", e);
		}
	}

	public void setLanguage(int nLanguage) throws JposException {
		try {
			formService().setLanguage(nLanguage);
		} catch (RuntimeException e) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", e);
		}
	}

	// Methods
	public void startForm(String sFormName, boolean bStored) throws JposException {
		// The methods forward the same way as the properties. The control keeps no form state, so
		// any rule on call order, such as startForm before endForm, is left to the service.
		try {
			formService().startForm(sFormName, bStored);
		} catch (RuntimeException e) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", e);
		}
	}

	public void storeForm(String sFormName) throws JposException {
		try {
			formService().storeForm(sFormName);
		} catch (RuntimeException e) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", e);
		}
	}

	public void storeForm(String sFormName, boolean bStoreImages) throws JposException {
		try {
			formService().storeForm(sFormName, bStoreImages);
		} catch (RuntimeException e) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", e);
		}
	}

	/**
	 * Each of the three storeForm overloads maps to the matching overload in FormService17. None
	 * of them fills in a default and calls another.
	 */
	public void storeForm(String sFormName, int nFormNumber, boolean bObjects) throws JposException {
		try {
			formService().storeForm(sFormName, nFormNumber, bObjects);
		} catch (RuntimeException e) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", e);
		}
	}

	public void endForm() throws JposException {
		try {
			formService().endForm();
		} catch (RuntimeException e) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", e);
		}
	}

	/**
	 * The result comes only from the service. On a closed control this throws JPOS_E_CLOSED rather
	 * than returning false.
	 */
	public boolean formExists(String sFormName, boolean bStrict) throws JposException {
		try {
			return formService().formExists(sFormName, bStrict);
		} catch (RuntimeException e) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", e);
		}
	}

	public String retrieveFile(String sFileName) throws JposException {
		try {
			return formService().retrieveFile(sFileName);
		} catch (RuntimeException e) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", e);
		}
	}

	public void deleteStoredForms() throws JposException {
		try {
			formService().deleteStoredForms();
		} catch (RuntimeException e) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", e);
		}
	}

	public void compressFlashMemory() throws JposException {
		try {
			formService().compressFlashMemory();
		} catch (RuntimeException e) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", e);
		}
	}

	public void updateAppVars(String sVariables) throws JposException {
		try {
			formService().updateAppVars(sVariables);
		} catch (RuntimeException e) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", e);
		}
	}

	/**
	 * The form id and timeout reach the service exactly as given. The control checks neither.
	 */
	public void displayDataEntryForm(int nFormId, int nTimeout) throws JposException {
		try {
			formService().displayDataEntryForm(nFormId, nTimeout);
		} catch (RuntimeException e) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", e);
		}
	}

	public void displayKeyboard() throws JposException {
		try {
			formService().displayKeyboard();
		} catch (RuntimeException e) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", e);
		}
	}

	public void displayKeypad() throws JposException {
		try {
			formService().displayKeypad();
		} catch (RuntimeException e) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", e);
		}
	}

	public void enableKeypad() throws JposException {
		try {
			formService().enableKeypad();
		} catch (RuntimeException e) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", e);
		}
	}

	public void clearScreen() throws JposException {
		try {
			formService().clearScreen();
		} catch (RuntimeException e) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", e);
		}
	}

	public void clearText() throws JposException {
		try {
			formService().clearText();
		} catch (RuntimeException e) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", e);
		}
	}

	public void displayText(String sText, int nAttribute) throws JposException {
		try {
			formService().displayText(sText, nAttribute);
		} catch (RuntimeException e) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", e);
		}
	}

	/**
	 * Row, column, text and attribute are forwarded in the same order they are received.
	 */
	public void displayTextAt(int nRow, int nColumn, String sText, int nAttribute) throws JposException {
		try {
			formService().displayTextAt(nRow, nColumn, sText, nAttribute);
		} catch (RuntimeException e) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", e);
		}
	}

	public void setFont(int nFont, int nAttribute) throws JposException {
		try {
			formService().setFont(nFont, nAttribute);
		} catch (RuntimeException e) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", e);
		}
	}

	// Framework
	protected EventCallbacks createEventCallbacks() {
		// The framework calls this to get the object the service fires events on. Each call makes
		// a new FormCallbacks, and all of them share this control's listener vectors.
		return new FormCallbacks();
	}

	protected void setDeviceService(BaseService service, int nServiceVersion) throws JposException {
		// A null service clears service17, so any later call through an open control would hand
		// the wrappers a null service.
		if (service == null) {
			service17 = null;
		} else if (nServiceVersion >= deviceVersion17) {
			try {
				// A service that does not implement FormService17 makes this cast throw
				// ClassCastException. That is reported as JPOS_E_NOSERVICE, and service17 is not
				// assigned.
				service17 = (FormService17) service;
			} catch (Exception e) {
				// The cast failure is kept as the original exception of the JposException.
				throw new JposException(JPOS_E_NOSERVICE, "Service does not fully implement FormService17 interface", e);
			}
		}
	}

	// Event listener methods
	public void addDataListener(DataListener l) {
		// Vector.addElement is synchronized, so listeners can be added from any thread. Null is
		// not checked here; a null listener fails only when an event is fired.
		dataListeners.addElement(l);
	}

	public void addDirectIOListener(DirectIOListener l) {
		directIOListeners.addElement(l);
	}

	public void addErrorListener(ErrorListener l) {
		errorListeners.addElement(l);
	}

	public void addStatusUpdateListener(StatusUpdateListener l) {
		statusUpdateListeners.addElement(l);
	}

	/**
	 * Hands the service's events to the listeners, in the order they were added.
	 */
	protected class FormCallbacks implements EventCallbacks {

		/**
		 * The source given back to the service is the outer Form, not this callback object.
		 */
		public BaseControl getEventSource() {
			return Form.this;
		}

		public void fireDataEvent(DataEvent e) {
			// toArray copies the vector under its lock. A listener that adds another listener
			// while it is being called therefore neither changes the current round nor causes a
			// ConcurrentModificationException; the new listener is called from the next event on.
			for (Object l : dataListeners.toArray()) {
				((DataListener) l).dataOccurred(e);
			}
		}

		public void fireDirectIOEvent(DirectIOEvent e) {
			for (Object l : directIOListeners.toArray()) {
				((DirectIOListener) l).directIOOccurred(e);
			}
		}

		/**
		 * An exception thrown by one listener ends the loop, so the listeners after it miss that
		 * event.
		 */
		public void fireErrorEvent(ErrorEvent e) {
			for (Object l : errorListeners.toArray()) {
				((ErrorListener) l).errorOccurred(e);
			}
		}

		/**
		 * The control keeps no output-complete listeners, so such events are dropped here.
		 */
		public void fireOutputCompleteEvent(OutputCompleteEvent e) {
		}

		public void fireStatusUpdateEvent(StatusUpdateEvent e) {
			// Status updates use the same snapshot loop as the other events.
			for (Object l : statusUpdateListeners.toArray()) {
				((StatusUpdateListener) l).statusUpdateOccurred(e);
			}
		}
	}
}
