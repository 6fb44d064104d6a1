package com.alnolix.api.jpos.services;

import jpos.services.SignatureCaptureService113;

/**
 * The JavaPOS signature capture service interface of the vendor's signature capture services.
 */
public interface IngenicoSignatureCaptureService113 extends SignatureCaptureService113 {
}
