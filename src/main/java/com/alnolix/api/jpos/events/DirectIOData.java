package com.alnolix.api.jpos.events;

/**
 * The result of a directIO command: what the terminal gave back for it (the reply bytes, decoded
 * points, or null when there was nothing to send or read).
 */
public class DirectIOData
{
	private Object m_Source;

	public DirectIOData(int nCommand, Object source)
	{
		m_Source = source;
	}

	/** The data that the command gave back, or null. */
	public Object getSource()
	{
		return m_Source;
	}
}
