package com.alnolix.api.jpos;

import com.alnolix.api.jpos.services.IngenicoPINPadService113;

import jpos.JposException;

/**
 * The served PINPad control with the terminal's own calls, passed on to a service that
 * implements IngenicoPINPadService113.
 */
public class PINPad extends jpos.PINPad {

	private Object call(ServiceCall<IngenicoPINPadService113> serviceCall) throws JposException {
		return ServiceCall.call(bOpen, service, IngenicoPINPadService113.class, serviceCall);
	}

	public void setPINPrompt(String sPrompt) throws JposException {
		call(s -> { s.setPINPrompt(sPrompt); return null; });
	}

	public void setPINPromptMAC(String sPromptMAC) throws JposException {
		call(s -> { s.setPINPromptMAC(sPromptMAC); return null; });
	}

	public void setFormatSpecifier(String sFormatSpecifier) throws JposException {
		call(s -> { s.setFormatSpecifier(sFormatSpecifier); return null; });
	}

	public void setFormatSpecifierMAC(String sFormatSpecifierMAC) throws JposException {
		call(s -> { s.setFormatSpecifierMAC(sFormatSpecifierMAC); return null; });
	}

	public void updateAppVars(String sVariables) throws JposException {
		call(s -> { s.updateAppVars(sVariables); return null; });
	}

	public boolean verifyAmount(int nType) throws JposException {
		return ((Boolean) call(s -> s.verifyAmount(nType))).booleanValue();
	}

	public String computeMAC(int nKeyId, int nOption, String sData) throws JposException {
		return (String) call(s -> s.computeMAC(nKeyId, nOption, sData));
	}

	public boolean verifyMAC(int nKeyId, String sMAC, String sData) throws JposException {
		return ((Boolean) call(s -> s.verifyMAC(nKeyId, sMAC, sData))).booleanValue();
	}

	public void enablePINEntry(int nScreen) throws JposException {
		call(s -> { s.enablePINEntry(nScreen); return null; });
	}
}
