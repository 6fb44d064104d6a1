package com.alnolix.jpos.app;

import com.alnolix.util.IngenicoUtility;

/**
 * The helpers the test application shares with the services (isHex and the others) come from
 * IngenicoUtility.
 */
public class Utility extends IngenicoUtility {
}
