package com.alnolix.jpos;

/**
 * The column widths of a manifest with CRC32 values.
 */
public class IngManifestDataCRC32MaxLength extends IngManifestDataMaxLength
{
	public int m_nMaxCRC32Data;
}
