/*
 * Contract between jpos.Form and a Form service. The control forwards each of its property and
 * method calls to the method here with the same name and arguments, so a service class must
 * implement every method for setDeviceService's cast to succeed. It extends BaseService, the type
 * the framework hands to the control before that cast.
 */
package jpos.services;

import java.awt.Point;

import jpos.JposException;

/**
 * Service interface of the Form device, the terminal screen that shows stored or downloaded
 * forms and returns what the customer entered on them. jpos.Form calls its service through it.
 */
public interface FormService17 extends BaseService {

	// Properties
	public boolean getDataEventEnabled() throws JposException;
	public void setDataEventEnabled(boolean bEnabled) throws JposException;
	public int getPowerNotify() throws JposException;
	public void setPowerNotify(int nPowerNotify) throws JposException;
	public int getPowerState() throws JposException;
	public String getKeyedData() throws JposException;
	public byte[] getSurveyData() throws JposException;
	public byte[] getButtonData() throws JposException;
	/**
	 * There are two getPointArray forms, one without and one with an index. The control calls
	 * whichever form the application called.
	 */
	public Point[] getPointArray() throws JposException;
	public Point[] getPointArray(int nIndex) throws JposException;
	public String getTerminalInfo() throws JposException;
	public void setPrompt(String sPrompt) throws JposException;
	public void setPromptMAC(String sPromptMAC) throws JposException;
	public void setFormatSpecifier(String sFormatSpecifier) throws JposException;
	public void setFormatSpecifierMAC(String sFormatSpecifierMAC) throws JposException;
	public void setKeypadPrompts(String sPrompt, String sPrompt2) throws JposException;
	public void setKeyboardPrompt(String sKeyboardPrompt) throws JposException;
	public void setLanguage(int nLanguage) throws JposException;

	// Methods
	public void startForm(String sFormName, boolean bStored) throws JposException;
	/**
	 * The three storeForm overloads are separate methods, and each is reached only through its own
	 * overload in the control.
	 */
	public void storeForm(String sFormName) throws JposException;
	public void storeForm(String sFormName, boolean bStoreImages) throws JposException;
	public void storeForm(String sFormName, int nFormNumber, boolean bObjects) throws JposException;
	public void endForm() throws JposException;
	public boolean formExists(String sFormName, boolean bStrict) throws JposException;
	public String retrieveFile(String sFileName) throws JposException;
	public void deleteStoredForms() throws JposException;
	public void compressFlashMemory() throws JposException;
	public void updateAppVars(String sVariables) throws JposException;
	/**
	 * Every argument reaches the service just as the application passed it. Checks on ids,
	 * timeouts, rows and columns belong in the implementation.
	 */
	public void displayDataEntryForm(int nFormId, int nTimeout) throws JposException;
	public void displayKeyboard() throws JposException;
	public void displayKeypad() throws JposException;
	public void enableKeypad() throws JposException;
	public void clearScreen() throws JposException;
	public void clearText() throws JposException;
	public void displayText(String sText, int nAttribute) throws JposException;
	public void displayTextAt(int nRow, int nColumn, String sText, int nAttribute) throws JposException;
	public void setFont(int nFont, int nAttribute) throws JposException;
}
