package com.alnolix.api.jpos.services;

import com.alnolix.api.jpos.events.DirectIOData;

import jpos.JposException;
import jpos.services.LineDisplayService113;

/**
 * The JavaPOS line display service interface, with the vendor direct IO that hands back the
 * terminal's reply.
 */
public interface IngenicoLineDisplayService113 extends LineDisplayService113 {

	public DirectIOData directIO(int command, int data, Object object) throws JposException;
}
