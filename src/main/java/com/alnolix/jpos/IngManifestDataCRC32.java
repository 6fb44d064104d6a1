package com.alnolix.jpos;

/**
 * A manifest entry that also carries the file's CRC32, as the text the terminal sent.
 */
public class IngManifestDataCRC32 extends IngManifestData
{
	private String m_sCRC32Data;

	/** Sets every field, the CRC32 included, to the empty string. */
	public void Reset()
	{
		super.Reset();
		m_sCRC32Data = "";
	}

	public String CRC32Data()
	{
		return m_sCRC32Data;
	}

	public void CRC32Data(String sCRC32Data)
	{
		m_sCRC32Data = sCRC32Data;
	}
}
