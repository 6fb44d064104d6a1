package com.alnolix.api.jpos.services;

import jpos.services.LineDisplayService113;

/**
 * The JavaPOS line display service interface of the vendor's line display services.
 */
public interface IngenicoLineDisplayService113 extends LineDisplayService113 {
}
