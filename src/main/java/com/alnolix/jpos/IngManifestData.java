package com.alnolix.jpos;

/**
 * One entry of a terminal's file manifest: file name, time, date and size, each kept as the text
 * the terminal sent. Each field has a setter and a getter of the same name.
 */
public class IngManifestData
{
	private String m_sFileNameData;
	private String m_sTimeData;
	private String m_sDateData;
	private String m_sSizeData;

	public IngManifestData()
	{
		Reset();
	}

	/** Sets every field to the empty string. */
	public void Reset()
	{
		m_sFileNameData = "";
		m_sTimeData = "";
		m_sDateData = "";
		m_sSizeData = "";
	}

	public String FileNameData()
	{
		return m_sFileNameData;
	}

	public void FileNameData(String sFileNameData)
	{
		m_sFileNameData = sFileNameData;
	}

	public String TimeData()
	{
		return m_sTimeData;
	}

	public void TimeData(String sTimeData)
	{
		m_sTimeData = sTimeData;
	}

	public String DateData()
	{
		return m_sDateData;
	}

	public void DateData(String sDateData)
	{
		m_sDateData = sDateData;
	}

	public String SizeData()
	{
		return m_sSizeData;
	}

	public void SizeData(String sSizeData)
	{
		m_sSizeData = sSizeData;
	}
}
