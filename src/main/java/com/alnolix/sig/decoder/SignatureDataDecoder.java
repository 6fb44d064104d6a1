package com.alnolix.sig.decoder;

import java.awt.Point;

/**
 * Turns the raw signature bytes that a terminal sends into points. Every stroke is followed by
 * the pen-up point (-1,-1), the mark that the services and the application look for. Null or
 * empty data gives an empty array. The et1k services load the class named by the sigDecoder
 * property, so an implementation needs a public no-arg constructor.
 */
public interface SignatureDataDecoder
{
	/** Decodes data from a U32 terminal (platform 0). */
	public Point[] decodeBinarySignatureData(byte[] baRawData);

	/** Decodes data from the given platform: 0 = U32 (i6k, et1k), 1 = Telium. */
	public Point[] decodeBinarySignatureData(byte[] baRawData, int nPlatform);
}
