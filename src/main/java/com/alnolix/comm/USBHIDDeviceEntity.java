/*
 * Wraps one HID device shared by several clients. It sends a message as fixed 32-byte output
 * reports and rebuilds a reply from the input reports. The device is opened on the first write or
 * read, and sendMsg performs the write and the read under the object lock, so exchanges from
 * different clients do not interleave. Clients are registered through addClients; when the last
 * one closes, the device is closed and USBHIDManager is told to drop it. Status changes go to
 * every registered client, each cast to BaseJposDeviceService.
 */
package com.alnolix.comm;

import com.codeminders.hidapi.HIDDevice;
import com.codeminders.hidapi.HIDDeviceInfo;
import com.alnolix.jpos.DeviceStatusEventConst;
import com.alnolix.jpos.services.BaseJposDeviceService;
import com.alnolix.jpos.services.MessageHandlerClient;
import com.alnolix.util.IngenicoUtility;

import java.io.IOException;
import java.util.Vector;

import org.apache.log4j.Logger;

public class USBHIDDeviceEntity implements DeviceStatusEventConst {

	private HIDDevice m_hiddevice;
	private HIDDeviceInfo m_deviceinfo;
	/**
	 * Each 32-byte report spends 2 bytes on protocol fields, leaving 30 bytes of payload per
	 * report in both directions.
	 */
	private final int m_NumProtocolBytes = 2;
	private final int m_OutputReportByteLength = 32;
	private final int m_ProtocolType = 1;
	private final int m_max_packet = 100;
	private static final int BUFSIZE = 0x800;
	private int m_nTimeout;

	private int m_bpMsgBlock_count = 0;

	private Vector<MessageHandlerClient> m_clients;
	private Vector<byte[]> m_msgvector;

	private static Logger s_Logger = Logger
			.getLogger(USBHIDDeviceEntity.class);

	USBHIDDeviceEntity(HIDDeviceInfo deviceinfo) {
		m_msgvector = new Vector<byte[]>();
		m_deviceinfo = deviceinfo;
		m_clients = new Vector<MessageHandlerClient>();
		m_nTimeout = 10000;

	}

	public synchronized void addClients(MessageHandlerClient client) {

		if (m_clients.contains(client))
			return;

		m_clients.add(client);

		s_Logger.debug("add client: " + client);
	}

	public synchronized byte[] sendMsg(byte[] data, int length) throws CommException {
		write(data, length);
		return read();
	}

	/**
	 * Splits the message into 30-byte payloads, one report each. For example, 70 bytes go out as
	 * reports carrying 30, 30 and 10 bytes, each with its payload length in the second byte. A
	 * length of 0 writes no report at all.
	 */
	public synchronized void write(byte[] msg, int length)
			throws CommException {

		try {
			if (m_hiddevice == null) {
				m_hiddevice = m_deviceinfo.open();
			}

			int headerbytes = m_OutputReportByteLength - m_NumProtocolBytes;
			int bytes_sent = 0;

			byte[] outBuf = new byte[m_OutputReportByteLength];

			// each report: type byte, payload length byte, then payload
			while (bytes_sent < length) {
				int index = 0;
				outBuf[index++] = 2;
				outBuf[index++] = 0;

				if ((length - bytes_sent) >= headerbytes) {
					System.arraycopy(msg, bytes_sent, outBuf, index, headerbytes);
					bytes_sent += headerbytes;
					outBuf[1] = Short.valueOf((short) headerbytes).byteValue();
				} else {
					System.arraycopy(msg, bytes_sent, outBuf, index, length
							- bytes_sent);
					outBuf[1] = Short.valueOf((short) (length - bytes_sent))
							.byteValue();
					bytes_sent = length;
				}
				m_hiddevice.write(outBuf);
			}
			if (s_Logger.isDebugEnabled()) {
				s_Logger.debug("HID write: "
						+ IngenicoUtility.getMsgBytes_(msg, length));
			}
		} catch (Exception e) {
			s_Logger.debug("write failed!");
			throw new CommException(e.toString(), e);
		}
	}

	/**
	 * Blocks on reads that each wait up to m_nTimeout ms. It stops when a read returns no data or
	 * when the collected payload reaches the length announced in the first report. It then copies
	 * up to 30 bytes from each stored report, starting at offset 2. Example: an announced length
	 * of 45 stops after two full reports (60 payload bytes) and copies 30 bytes plus 15 bytes. If
	 * nothing arrives, msg_len stays 0 and an empty array is returned.
	 */
	public synchronized byte[] read() throws CommException {
		byte[] msgBlock = null;
		try {
			if (m_hiddevice == null) {
				m_hiddevice = m_deviceinfo.open();
			}
			int total_len = 0;
			int msg_len = 0;
			boolean is_first_pkg = true;
			int bytesToCopy;

			int bytesinpkg = 0;

			m_bpMsgBlock_count = 0;

			m_hiddevice.enableBlocking();
			
			int headerbytes = m_OutputReportByteLength - m_NumProtocolBytes;

			byte[] readbuf = new byte[m_OutputReportByteLength];

			m_msgvector.clear();

			while ((bytesinpkg = m_hiddevice.readTimeout(readbuf, m_nTimeout)) > 0) {

				// A report shorter than the 2 protocol bytes adds nothing rather than a negative
				// count.
				total_len += Math.max(bytesinpkg - m_NumProtocolBytes, 0);

				// message length: one byte, or two bytes (low, high) when the first is zero
				if (is_first_pkg) {
					msg_len = readbuf[3] & 0xff;
					if (msg_len == 0)
					{
						// Example: byte 3 = 0, byte 4 = 0x2C and byte 5 = 0x01 give 0x012C = 300
						// bytes.
						msg_len = (readbuf[5] & 0xff) << 8 | readbuf[4] & 0xff;
					}

					is_first_pkg = false;

				}
				m_msgvector.add(readbuf);
				// A fresh buffer is needed because the vector keeps a reference to the one just
				// added.
				readbuf = new byte[m_OutputReportByteLength];
				if (total_len >= msg_len)
					break;
			}
			m_hiddevice.disableBlocking();
			
			// The copy is capped by both the announced length and the payload actually received,
			// so a read that times out early returns only what arrived.
			bytesToCopy = Math.max(Math.min(msg_len, total_len), 0);
			msgBlock = new byte[bytesToCopy];

			int bytes_to_be_copied = 0;

			int copy_offset = 0;
			for (int i = 0; i < m_msgvector.size(); i++) {

				bytes_to_be_copied = (bytesToCopy > headerbytes) ? headerbytes
						: bytesToCopy;

				System.arraycopy(m_msgvector.get(i), 2, msgBlock, copy_offset,
						bytes_to_be_copied);
				bytesToCopy = (bytesToCopy - bytes_to_be_copied);

				copy_offset = (copy_offset + bytes_to_be_copied);
			}
			
			if (s_Logger.isDebugEnabled()) {

				
				s_Logger.debug("HID read: "
						+ IngenicoUtility.getMsgBytes_(msgBlock,
								msgBlock.length));
			}
		} catch (IOException e) {
			s_Logger.error(e);
			throw new CommException(e.toString(), e);
		}

		return msgBlock;
	}

	/**
	 * The device stays open while any other client remains registered; removing a client that was
	 * never added leaves the list as it was.
	 */
	public synchronized void close(MessageHandlerClient client) throws CommException {

		s_Logger.debug("close client: " + client.toString());
		m_clients.remove(client);

		if (m_clients.isEmpty()) {
			close();
			USBHIDManager.getInstance().closedevice(m_deviceinfo);
		}

	}

	public synchronized void close() throws CommException {
		if (m_hiddevice != null) {
			try {
				m_hiddevice.close();
				m_hiddevice = null;
			} catch (IOException e) {
				s_Logger.error(e);
				throw (new CommException(e.toString(), e));
			}
		}
	}

	/**
	 * Every registered client is cast to BaseJposDeviceService, so a client of any other type
	 * makes this throw ClassCastException.
	 */
	public void USBHIDDeviceEntityStatusChanged(int port_status) {

		for (int i = 0; i < m_clients.size(); i++) {
			BaseJposDeviceService service = (BaseJposDeviceService) m_clients
					.get(i);

		}

		for (int i = 0; i < m_clients.size(); i++) {
			BaseJposDeviceService service = (BaseJposDeviceService) m_clients
					.get(i);
			service.deviceStatusChanged(port_status);
		}
	}

	/**
	 * Milliseconds; each readTimeout call in read waits up to this long.
	 */
	public synchronized void setTimeOut(int nTimeout) {
		m_nTimeout = nTimeout;
	}

	public int getTimeOut() {
		return m_nTimeout;
	}

}
