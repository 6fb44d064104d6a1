package com.alnolix.api.jpos.services;

import com.alnolix.api.jpos.events.DirectIOData;

import jpos.JposException;
import jpos.services.SignatureCaptureService113;

/**
 * The JavaPOS signature capture service interface, with the vendor direct IO that hands back the
 * terminal's reply.
 */
public interface IngenicoSignatureCaptureService113 extends SignatureCaptureService113 {

	public DirectIOData directIO(int command, int data, Object object) throws JposException;
}
