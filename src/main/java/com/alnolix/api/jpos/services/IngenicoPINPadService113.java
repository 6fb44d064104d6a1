package com.alnolix.api.jpos.services;

import jpos.JposException;
import jpos.services.PINPadService113;

/**
 * The PINPad service with the terminal's own calls beside the standard ones: PIN and MAC
 * prompts, format specifiers, application variables, amount and MAC checks, and PIN entry on a
 * given screen. com.alnolix.api.jpos.PINPad calls them.
 */
public interface IngenicoPINPadService113 extends PINPadService113 {

	public void setPINPrompt(String sPrompt) throws JposException;
	public void setPINPromptMAC(String sPromptMAC) throws JposException;
	public void setFormatSpecifier(String sFormatSpecifier) throws JposException;
	public void setFormatSpecifierMAC(String sFormatSpecifierMAC) throws JposException;
	public void updateAppVars(String sVariables) throws JposException;
	public boolean verifyAmount(int nType) throws JposException;
	public String computeMAC(int nKeyId, int nOption, String sData) throws JposException;
	public boolean verifyMAC(int nKeyId, String sMAC, String sData) throws JposException;
	public void enablePINEntry(int nScreen) throws JposException;
}
