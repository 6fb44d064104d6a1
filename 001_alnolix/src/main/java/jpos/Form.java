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

	protected FormService17 service17;
	protected Vector dataListeners;
	protected Vector directIOListeners;
	protected Vector errorListeners;
	protected Vector statusUpdateListeners;

	public Form() {
		deviceControlDescription = "JavaPOS Form Device Control";
		deviceControlVersion = deviceVersion17;
		dataListeners = new Vector();
		directIOListeners = new Vector();
		errorListeners = new Vector();
		statusUpdateListeners = new Vector();
	}

	/**
	 * One call on the service, as every control makes it: only while open, passing a
	 * JposException on and wrapping anything else.
	 */
	private interface ServiceCall {
		Object call() throws Exception;
	}

	private Object call(ServiceCall serviceCall) throws JposException {
		if (!bOpen) {
			throw new JposException(JPOS_E_CLOSED, "Control not opened");
		}
		try {
			return serviceCall.call();
		} catch (JposException je) {
			throw je;
		} catch (Exception e) {
			throw new JposException(JPOS_E_FAILURE, "Unhandled exception from Device Service", e);
		}
	}

	// Properties
	public boolean getDataEventEnabled() throws JposException {
		return ((Boolean) call(() -> service17.getDataEventEnabled())).booleanValue();
	}

	public void setDataEventEnabled(boolean bEnabled) throws JposException {
		call(() -> { service17.setDataEventEnabled(bEnabled); return null; });
	}

	public int getPowerNotify() throws JposException {
		return ((Integer) call(() -> service17.getPowerNotify())).intValue();
	}

	public void setPowerNotify(int nPowerNotify) throws JposException {
		call(() -> { service17.setPowerNotify(nPowerNotify); return null; });
	}

	public int getPowerState() throws JposException {
		return ((Integer) call(() -> service17.getPowerState())).intValue();
	}

	public String getKeyedData() throws JposException {
		return (String) call(() -> service17.getKeyedData());
	}

	public byte[] getSurveyData() throws JposException {
		return (byte[]) call(() -> service17.getSurveyData());
	}

	public byte[] getButtonData() throws JposException {
		return (byte[]) call(() -> service17.getButtonData());
	}

	public Point[] getPointArray() throws JposException {
		return (Point[]) call(() -> service17.getPointArray());
	}

	public Point[] getPointArray(int nIndex) throws JposException {
		return (Point[]) call(() -> service17.getPointArray(nIndex));
	}

	public String getTerminalInfo() throws JposException {
		return (String) call(() -> service17.getTerminalInfo());
	}

	public void setPrompt(String sPrompt) throws JposException {
		call(() -> { service17.setPrompt(sPrompt); return null; });
	}

	public void setPromptMAC(String sPromptMAC) throws JposException {
		call(() -> { service17.setPromptMAC(sPromptMAC); return null; });
	}

	public void setFormatSpecifier(String sFormatSpecifier) throws JposException {
		call(() -> { service17.setFormatSpecifier(sFormatSpecifier); return null; });
	}

	public void setFormatSpecifierMAC(String sFormatSpecifierMAC) throws JposException {
		call(() -> { service17.setFormatSpecifierMAC(sFormatSpecifierMAC); return null; });
	}

	public void setKeypadPrompts(String sPrompt, String sPrompt2) throws JposException {
		call(() -> { service17.setKeypadPrompts(sPrompt, sPrompt2); return null; });
	}

	public void setKeyboardPrompt(String sKeyboardPrompt) throws JposException {
		call(() -> { service17.setKeyboardPrompt(sKeyboardPrompt); return null; });
	}

	public void setLanguage(int nLanguage) throws JposException {
		call(() -> { service17.setLanguage(nLanguage); return null; });
	}

	// Methods
	public void startForm(String sFormName, boolean bStored) throws JposException {
		call(() -> { service17.startForm(sFormName, bStored); return null; });
	}

	public void storeForm(String sFormName) throws JposException {
		call(() -> { service17.storeForm(sFormName); return null; });
	}

	public void storeForm(String sFormName, boolean bStoreImages) throws JposException {
		call(() -> { service17.storeForm(sFormName, bStoreImages); return null; });
	}

	public void storeForm(String sFormName, int nFormNumber, boolean bObjects) throws JposException {
		call(() -> { service17.storeForm(sFormName, nFormNumber, bObjects); return null; });
	}

	public void endForm() throws JposException {
		call(() -> { service17.endForm(); return null; });
	}

	public boolean formExists(String sFormName, boolean bStrict) throws JposException {
		return ((Boolean) call(() -> service17.formExists(sFormName, bStrict))).booleanValue();
	}

	public String retrieveFile(String sFileName) throws JposException {
		return (String) call(() -> service17.retrieveFile(sFileName));
	}

	public void deleteStoredForms() throws JposException {
		call(() -> { service17.deleteStoredForms(); return null; });
	}

	public void compressFlashMemory() throws JposException {
		call(() -> { service17.compressFlashMemory(); return null; });
	}

	public void updateAppVars(String sVariables) throws JposException {
		call(() -> { service17.updateAppVars(sVariables); return null; });
	}

	public void displayDataEntryForm(int nFormId, int nTimeout) throws JposException {
		call(() -> { service17.displayDataEntryForm(nFormId, nTimeout); return null; });
	}

	public void displayKeyboard() throws JposException {
		call(() -> { service17.displayKeyboard(); return null; });
	}

	public void displayKeypad() throws JposException {
		call(() -> { service17.displayKeypad(); return null; });
	}

	public void enableKeypad() throws JposException {
		call(() -> { service17.enableKeypad(); return null; });
	}

	public void clearScreen() throws JposException {
		call(() -> { service17.clearScreen(); return null; });
	}

	public void clearText() throws JposException {
		call(() -> { service17.clearText(); return null; });
	}

	public void displayText(String sText, int nAttribute) throws JposException {
		call(() -> { service17.displayText(sText, nAttribute); return null; });
	}

	public void displayTextAt(int nRow, int nColumn, String sText, int nAttribute) throws JposException {
		call(() -> { service17.displayTextAt(nRow, nColumn, sText, nAttribute); return null; });
	}

	public void setFont(int nFont, int nAttribute) throws JposException {
		call(() -> { service17.setFont(nFont, nAttribute); return null; });
	}

	// Framework
	protected EventCallbacks createEventCallbacks() {
		return new FormCallbacks();
	}

	protected void setDeviceService(BaseService service, int nServiceVersion) throws JposException {
		if (service == null) {
			service17 = null;
		} else if (nServiceVersion >= deviceVersion17) {
			try {
				service17 = (FormService17) service;
			} catch (Exception e) {
				throw new JposException(JPOS_E_NOSERVICE, "Service does not fully implement FormService17 interface", e);
			}
		}
	}

	// Event listener methods
	public void addDataListener(DataListener l) {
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

		public BaseControl getEventSource() {
			return Form.this;
		}

		public void fireDataEvent(DataEvent e) {
			for (Object l : dataListeners.toArray()) {
				((DataListener) l).dataOccurred(e);
			}
		}

		public void fireDirectIOEvent(DirectIOEvent e) {
			for (Object l : directIOListeners.toArray()) {
				((DirectIOListener) l).directIOOccurred(e);
			}
		}

		public void fireErrorEvent(ErrorEvent e) {
			for (Object l : errorListeners.toArray()) {
				((ErrorListener) l).errorOccurred(e);
			}
		}

		public void fireOutputCompleteEvent(OutputCompleteEvent e) {
		}

		public void fireStatusUpdateEvent(StatusUpdateEvent e) {
			for (Object l : statusUpdateListeners.toArray()) {
				((StatusUpdateListener) l).statusUpdateOccurred(e);
			}
		}
	}
}
