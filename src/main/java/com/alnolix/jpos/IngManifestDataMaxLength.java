package com.alnolix.jpos;

/**
 * The longest value of each manifest field, used as the column widths of the manifest text.
 */
public class IngManifestDataMaxLength
{
	public int m_nMaxFileNameData;
	public int m_nMaxTimeData;
	public int m_nMaxDateData;
	public int m_nMaxSizeData;
}
