/*
 * Keeps one shared registry of KeyExchangeConnect objects, keyed by a communication key built from
 * a JposEntry's device bus type and bus parameters, so services on the same physical link share
 * one connection. startKeyExchange decides whether Diffie-Hellman exchange applies: the service
 * class must be listed, and then either the EnableDHKeyExchange property or the terminal's
 * reported DH_ENABLED value must allow it. It then registers the client and runs the exchange, and
 * endKeyExchange unregisters the client and tears the connection down after the last client
 * leaves. encrypt, decrypt, replaceTermNum and directIO find the connection by the same key and
 * use it only once its exchange flag is set. The methods that register, remove or use connections
 * are static synchronized, so they run one at a time across all callers.
 */
package com.alnolix.jpos.services.i6k;

import com.alnolix.api.jpos.config.EthernetConst;
import com.alnolix.api.jpos.config.HIDConst;
import com.alnolix.jpos.MessageHandler;
import com.alnolix.jpos.UIAConst;
import com.alnolix.jpos.services.MessageHandlerClient;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.config.RS232Const;

import org.apache.log4j.Logger;

/**
 * Holds only static members; implementing the constant interfaces lets JPOS_E_FAILURE and
 * JPOS_E_EXTENDED be used unqualified.
 */
public final class KeyExchangeManager implements UIAConst, JposConst {
	/**
	 * Separates the connection-type tag from the parameter part, e.g. an RS232 entry whose listed
	 * properties hold "COM3" and "9600" gives "conn_type_rs232-com3@9600".
	 */
	public static final String			      KEY_DELIMITER_COMM			 = "-";
	public static final String			      KEY_DELIMITER_PARAM			 = "@";
	/**
	 * Connection-type tags lead every comm key; they are lowercased when the key is built, so only
	 * their spelling, not their case, matters.
	 */
	public static final String			      CONN_TYPE_RS232				 = "CONN_TYPE_RS232";
	public static final String			      CONN_TYPE_USBHID				 = "CONN_TYPE_USBHID";
	public static final String			      CONN_TYPE_ETHERNET			 = "CONN_TYPE_ETHERNET";
	public static final String			      CONN_TYPE_UNKNOWN				 = "CONN_TYPE_UNKNOWN";

	/**
	 * Service classes allowed to take part in key exchange; validateServicesName needs an exact,
	 * case-sensitive match against one of these five names.
	 */
	public static final String[]		      SERVICES_NAME_IMPL_LIST		 = { "com.alnolix.jpos.services.i6k.LineDisplayService",
																				"com.alnolix.jpos.services.i6k.FormService",
																				"com.alnolix.jpos.services.i6k.MSRService",
																				"com.alnolix.jpos.services.i6k.PINPadService",
																				"com.alnolix.jpos.services.i6k.SignatureCaptureService" };

	/**
	 * Maps comm key to the connection shared by every client on that link; it is static, so one
	 * table serves every service instance loaded by this class.
	 */
	private static Hashtable<String, KeyExchangeConnect> m_keyExchangeConnect	 = null;

	/**
	 * Used by directIO; the removal methods and endKeyExchange take a Logger parameter of the same
	 * name that hides this field inside them.
	 */
	private static Logger				      s_Logger						 = Logger.getLogger( KeyExchangeManager.class ); //$NON-NLS-1$

	static {
		// Creates the registry when the class loads, before any method can use it.
		if (m_keyExchangeConnect == null)
			m_keyExchangeConnect = new Hashtable<String, KeyExchangeConnect>( );
	}

	/**
	 * Trims and case-folds deviceBus before comparing, so " hid " yields CONN_TYPE_USBHID; the
	 * entry must carry deviceBus as a String property.
	 */
	public static String generateDeviceBusProtocolKeyName(JposEntry entry) {
		String deviceBus = (String) entry.getPropertyValue( "deviceBus" );

		if (deviceBus.trim( ).equalsIgnoreCase( "RS232" ))
			return CONN_TYPE_RS232;
		else if (deviceBus.trim( ).equalsIgnoreCase( "HID" ))
			return CONN_TYPE_USBHID;
		else if (deviceBus.trim( ).equalsIgnoreCase( "Ethernet" ))
			return CONN_TYPE_ETHERNET;
		else
			return CONN_TYPE_UNKNOWN;
	}

	/**
	 * Chooses the property-name list for the bus; an unknown bus gives an empty parameter part, so
	 * all unknown-bus entries share the key "conn_type_unknown-".
	 */
	public static String generateDeviceBusParametersKeyName(JposEntry entry) {
		String deviceBus = (String) entry.getPropertyValue( "deviceBus" );

		if (deviceBus.trim( ).equalsIgnoreCase( "RS232" ))
			return generateDeviceBusParametersKeyName( entry, RS232Const.RS232_PROPS );
		else if (deviceBus.trim( ).equalsIgnoreCase( "HID" ))
			return generateDeviceBusParametersKeyName( entry, HIDConst.HID_PROPS );
		else if (deviceBus.trim( ).equalsIgnoreCase( "Ethernet" ))
			return generateDeviceBusParametersKeyName( entry, EthernetConst.ETHERNET_PROPS );
		else
			return "";
	}

	/**
	 * Joins the entry's values for the given property names in array order, trimming each and
	 * lowercasing the whole result.
	 */
	public static String generateDeviceBusParametersKeyName(JposEntry entry, String[] properties) {
		StringBuffer keyName = new StringBuffer( );

		for (int index = 0; index < properties.length; index++) {
			String propertyValue = String.valueOf( (Object) entry.getPropertyValue( properties[index] ) );

			if (propertyValue != null)
				keyName.append( propertyValue.trim( ) );

			// Puts the delimiter only between values, so three properties give exactly two '@'
			// characters and no trailing one.
			if (index < (properties.length - 1))
				keyName.append( KEY_DELIMITER_PARAM );
		}

		return keyName.toString( ).toLowerCase( );
	}

	/**
	 * The same entry settings always produce the same key, which is what lets several services on
	 * one link find a single shared connection.
	 */
	public static String generateCommKey(JposEntry entry) {
		StringBuffer buff = new StringBuffer( );

		buff.append( generateDeviceBusProtocolKeyName( entry ) );
		buff.append( KEY_DELIMITER_COMM );
		buff.append( generateDeviceBusParametersKeyName( entry ) );

		return buff.toString( ).toLowerCase( );
	}

	/**
	 * Public route to addKeyExchangeConnect; the result is typed Object, so callers cast it to
	 * KeyExchangeConnect.
	 */
	public static synchronized Object getKeyExchangeConnect(JposEntry               entry,
                                                            MessageHandlerClient    msgHdlrClient,
                                                            MessageHandler          msgHdlr)

                                                            throws JposException {
		return addKeyExchangeConnect( entry, msgHdlrClient, msgHdlr );
	}

	/**
	 * True when any client already holds a connection on this entry's link, whoever registered it.
	 */
	public static synchronized boolean hasKeyExchangeConnect(JposEntry entry) {
		String commKey = generateCommKey( entry );

		if (m_keyExchangeConnect.containsKey( commKey ))
			return true;
		else
			return false;
	}

	/**
	 * Stricter than the one-argument form: the connection must exist and this particular client
	 * must be registered on it.
	 */
	public static synchronized boolean hasKeyExchangeConnect(JposEntry              entry,
                                                             MessageHandlerClient   msgHdlrClient) {
		String commKey = generateCommKey( entry );

		if (m_keyExchangeConnect.containsKey( commKey ) && m_keyExchangeConnect.get( commKey ).getKeyExchangeMsgHdlrJposEntryWrapper( ).containsClient( msgHdlrClient ))
			return true;
		else
			return false;

	}

	/**
	 * Reuses the connection already stored under the key and adds the client, or creates one
	 * holding just this client and stores it; no exchange is run here, which is left to
	 * executeKeyExchange.
	 */
	protected static synchronized Object addKeyExchangeConnect(JposEntry                 entry,
                                                               MessageHandlerClient      msgHdlrClient,
                                                               MessageHandler            msgHdlr)

                                                               throws JposException {
		String commKey = generateCommKey( entry );

		if (m_keyExchangeConnect.containsKey( commKey )) {
			KeyExchangeConnect keyExchangeConnect = (KeyExchangeConnect) m_keyExchangeConnect.get( commKey );
			keyExchangeConnect.getKeyExchangeMsgHdlrJposEntryWrapper( ).addClient( msgHdlrClient );
			return keyExchangeConnect;
		} else {
			KeyExchangeConnect keyExchangeConnect = new KeyExchangeConnect( );
			keyExchangeConnect.getKeyExchangeMsgHdlrJposEntryWrapper( ).addClient( msgHdlrClient );
			m_keyExchangeConnect.put( commKey, keyExchangeConnect );
			return keyExchangeConnect;
		}
	}

	/**
	 * Unregisters the client and tears the connection down only when no clients remain; the result
	 * is true on every path, including when no connection exists.
	 */
	protected static synchronized boolean removeKeyExchangeConnect(JposEntry                entry,
                                                                   MessageHandlerClient     msgHdlrClient,
                                                                   MessageHandler           msgHdlr,
                                                                   Logger                   s_Logger) {
		String commKey = generateCommKey( entry );

		if (!m_keyExchangeConnect.containsKey( commKey ))
			return true;

		KeyExchangeConnect keyExchangeConnect = (KeyExchangeConnect) m_keyExchangeConnect.get( commKey );
		keyExchangeConnect.getKeyExchangeMsgHdlrJposEntryWrapper( ).removeClient( msgHdlrClient );

		// Other clients still share the link, so the connection must stay up for them.
		if (keyExchangeConnect.getKeyExchangeMsgHdlrJposEntryWrapper( ).clientSize( ) > 0)
			return true;

		// Sends the disable request through the last client; any failure is logged at debug level
		// and swallowed so the map entry is still removed.
		try {
			keyExchangeConnect.performKeyExchangeEnableDH( entry, msgHdlrClient, msgHdlr, false );
		} catch (Exception e) {
			s_Logger.debug( e.getMessage( ) );
		}

		// After removal, a later start on the same link builds a fresh connection and exchange.
		m_keyExchangeConnect.remove( commKey );
		return true;
	}

	/**
	 * Removes only when the given object is the connection currently stored under this entry's
	 * key; a reference to a connection that has since been replaced gives false and changes
	 * nothing.
	 */
	protected static synchronized boolean removeKeyExchangeConnect(Object                   object_KeyExchangeConnect,
                                                                   JposEntry                entry,
                                                                   MessageHandlerClient     msgHdlrClient,
                                                                   MessageHandler           msgHdlr,
                                                                   Logger                   s_Logger) {
		String commKey = generateCommKey( entry );
		boolean rtnBln = false;

		if (m_keyExchangeConnect.containsValue( object_KeyExchangeConnect ) && object_KeyExchangeConnect.equals( m_keyExchangeConnect.get( commKey ) )) {
			rtnBln = removeKeyExchangeConnect( entry, msgHdlrClient, msgHdlr, s_Logger );
		}

		return rtnBln;
	}

	/**
	 * Looks up by key and compares with equals; the key must be present in the registry.
	 */
	public static boolean matchConnect(Object key, KeyExchangeConnect value) {
		return ((KeyExchangeConnect) ((Object) m_keyExchangeConnect.get( key ))).equals( value );
	}

	/**
	 * This and the following accessors are not synchronized; they rely on Hashtable's own locking
	 * and return live views of the shared map, not copies.
	 */
	public static boolean isKeyExchangeConnectEmpty() {
		return m_keyExchangeConnect.isEmpty( );
	}

	public static Enumeration enumKeyExchangeConnectElements() {
		return m_keyExchangeConnect.elements( );
	}

	public static Enumeration enumKeyExchangeConnectKeys() {
		return m_keyExchangeConnect.keys( );
	}

	public static Set getKeyExchangeConnectEntrySet() {
		return m_keyExchangeConnect.entrySet( );
	}

	/**
	 * Drops every connection without sending the disable request that removeKeyExchangeConnect
	 * sends for the last client.
	 */
	public static synchronized void removeAllKeyExchangeConnect() {
		m_keyExchangeConnect.clear( );
	}

	/**
	 * Probes the terminal with a throwaway connection that is never put in the registry: it runs
	 * GetIds, builds the id map and reads DH_ENABLED and DH_SESSION. A JposException is printed
	 * and the result stays false.
	 */
	public static synchronized boolean isTerminalDataEncrypted(JposEntry             entry,
                                                               MessageHandlerClient  msgHdlrClient,
                                                               MessageHandler        msgHdlr) {
		boolean isTerminalDataEncryptedBln = false;
		KeyExchangeConnect keyConnect;

		try {
			keyConnect = new KeyExchangeConnect( );
			keyConnect.getKeyExchangeMsgHdlrJposEntryWrapper( ).addClient( msgHdlrClient );
			keyConnect.getKeyExchangeMsgHdlrJposEntryWrapper( ).executeGetIds( entry, msgHdlrClient, msgHdlr );

			keyConnect.getKeyExchangeMsgHdlrJposEntryWrapper( ).buildIDsMap( );

			boolean isDHEnablePropFound = keyConnect.getKeyExchangeMsgHdlrJposEntryWrapper( ).getIdsInfoMap( ).containsKey( "DH_ENABLED".toUpperCase( ) );
			boolean isDHSessionPropFound = keyConnect.getKeyExchangeMsgHdlrJposEntryWrapper( ).getIdsInfoMap( ).containsKey( "DH_SESSION".toUpperCase( ) );

			// Both ids must be reported, but only DH_ENABLED decides: "true" or "1" in any case
			// gives true, e.g. "TRUE" does, "yes" does not.
			if (isDHEnablePropFound && isDHSessionPropFound) {
				String dhEnablePropVal = ((String) keyConnect.getKeyExchangeMsgHdlrJposEntryWrapper( ).getIdsInfoMap( ).get( "DH_ENABLED".toUpperCase( ) )).trim( );
				String dhSessionPropVal = ((String) keyConnect.getKeyExchangeMsgHdlrJposEntryWrapper( ).getIdsInfoMap( ).get( "DH_SESSION".toUpperCase( ) )).trim( );

				if (dhEnablePropVal.trim( ).equalsIgnoreCase( "true" ) || dhEnablePropVal.trim( ).equalsIgnoreCase( "1" ))
					isTerminalDataEncryptedBln = true;
			}

		} catch (JposException e) {
			e.printStackTrace( );
		}

		return isTerminalDataEncryptedBln;
	}

	/**
	 * Returns quietly for null arguments, an unlisted service class, or a client already
	 * registered on this link, so repeated calls by one client are no-ops.
	 */
	public static synchronized void startKeyExchange(JposEntry entry, MessageHandlerClient msgHdlrClient, MessageHandler msgHdlr) throws JposException {

		if (entry == null || msgHdlrClient == null || msgHdlr == null)
			return;
		if (!IsImplementKeyEchange( entry ))
			return;
		if (hasKeyExchangeConnect( entry, msgHdlrClient ))
			return;

		boolean isEnableDHKeyExchangeBln = false;
		// EnableDHKeyExchange set to "true" forces the exchange; when it is absent or holds any
		// other value, the terminal is asked instead.
		if (entry.hasPropertyWithName( "EnableDHKeyExchange" )) {
			if (((String) entry.getPropertyValue( "EnableDHKeyExchange" )).trim( ).equalsIgnoreCase( "true" ))
				isEnableDHKeyExchangeBln = true;
			else
				isEnableDHKeyExchangeBln = isTerminalDataEncrypted( entry, msgHdlrClient, msgHdlr );
		} else
			isEnableDHKeyExchangeBln = isTerminalDataEncrypted( entry, msgHdlrClient, msgHdlr );

		// When the exchange is not enabled nothing is registered, so later encrypt and decrypt
		// calls pass data through unless another client's connection on the link has completed its
		// exchange.
		if (isEnableDHKeyExchangeBln) {
			try {
				executeKeyExchange( entry, msgHdlrClient, msgHdlr );
			} catch (Exception e) {
				// Any failure in the exchange is rethrown as JPOS_E_FAILURE carrying only the
				// original message.
				throw new JposException( JPOS_E_FAILURE, e.getMessage( ) );
			}
		}
	}

	/**
	 * Applies the same guards as startKeyExchange and then unregisters the client; the disable
	 * request goes out only when it was the last one.
	 */
	public static synchronized void endKeyExchange(JposEntry                 entry,
                                                   MessageHandlerClient      msgHdlrClient,
                                                   MessageHandler            msgHdlr,
                                                   Logger                    s_Logger)

                                                   throws JposException {
		if (entry == null || msgHdlrClient == null || msgHdlr == null)
			return;
		if (!IsImplementKeyEchange( entry ))
			return;

		removeKeyExchangeConnect( entry, msgHdlrClient, msgHdlr, s_Logger );
	}

	/**
	 * Swaps every occurrence of the decrypted terminal serial in the buffer for the real serial,
	 * using String.replace. The bytes are converted through the platform default charset in both
	 * directions; unregistered clients get the buffer back unchanged.
	 */
	public static synchronized byte[] replaceTermNum(JposEntry                 entry,
                                                     MessageHandlerClient      msgHdlrClient,
                                                     MessageHandler            msgHdlr,
                                                     byte[]                    tbytBuff)

                                                     throws JposException {
		byte[] rtnByByte = null;
		if (entry == null || msgHdlrClient == null || msgHdlr == null || tbytBuff == null)
			return tbytBuff;
		if (!IsImplementKeyEchange( entry ))
			return tbytBuff;
		if (!hasKeyExchangeConnect( entry, msgHdlrClient ))
			return tbytBuff;

		String commKey = generateCommKey( entry );
		KeyExchangeConnect keyExchangeConnect = (KeyExchangeConnect) m_keyExchangeConnect.get( commKey );
		String termSerialReal = (String) keyExchangeConnect.getKeyExchangeMsgHdlrJposEntryWrapper( ).getOdInfoMap( ).get( "TERM_SERIAL#".toUpperCase( ) );
		String termSerialDecrypted = (String) keyExchangeConnect.getKeyExchangeMsgHdlrJposEntryWrapper( ).getOdInfoDecryptMap( ).get( "TERM_SERIAL#".toUpperCase( ) );

		rtnByByte = (new String( tbytBuff )).replace( termSerialDecrypted, termSerialReal ).getBytes( );
		return rtnByByte;
	}

	/**
	 * Returns the buffer unchanged for null arguments or an unlisted service. Otherwise it
	 * decrypts through the shared connection once that connection's exchange flag is set.
	 */
	public static synchronized byte[] decrypt(JposEntry                entry,
                                              MessageHandlerClient     msgHdlrClient,
                                              MessageHandler           msgHdlr,
                                              byte[]                   tbytBuff)

                                              throws JposException {
		byte[] rtnByByte = null;

		if (entry == null || msgHdlrClient == null || msgHdlr == null || tbytBuff == null)
			return tbytBuff;
		if (!IsImplementKeyEchange( entry ))
			return tbytBuff;
		// This client is not registered; with no EnableDHKeyExchange property it can still use a
		// connection that another client on the same link has completed.
		if (!hasKeyExchangeConnect( entry, msgHdlrClient )) {
			if (!entry.hasPropertyWithName( "EnableDHKeyExchange" )) {
				String commKey = generateCommKey( entry );
				KeyExchangeConnect keyExchangeConnect = (KeyExchangeConnect) m_keyExchangeConnect.get( commKey );

				try {
					if (keyExchangeConnect == null)
						return tbytBuff;
					else if (keyExchangeConnect.isExecuteKeyExchangeFlag( ) == false)
						return tbytBuff;
				} catch (Exception e) {
					throw new JposException( JPOS_E_FAILURE, e.getMessage( ) );
				}

			} else {
				// A "true" setting registers the client and runs the exchange now, so the first
				// decrypt call can set up the link; any other value falls back to using another
				// client's completed connection.
				if (((String) entry.getPropertyValue( "EnableDHKeyExchange" )).trim( ).equalsIgnoreCase( "true" )) {
					try {
						executeKeyExchange( entry, msgHdlrClient, msgHdlr );
					} catch (Exception e) {
						throw new JposException( JPOS_E_FAILURE, e.getMessage( ) );
					}
				} else {
					String commKey = generateCommKey( entry );
					KeyExchangeConnect keyExchangeConnect = (KeyExchangeConnect) m_keyExchangeConnect.get( commKey );
					if (keyExchangeConnect == null)
						return tbytBuff;
					else if (keyExchangeConnect.isExecuteKeyExchangeFlag( ) == false)
						return tbytBuff;
				}
			}
		}

		// Reached only when a connection exists under the key: the client was registered, the
		// exchange just ran, or another client's flagged connection was found.
		String commKey = generateCommKey( entry );
		KeyExchangeConnect keyExchangeConnect = (KeyExchangeConnect) m_keyExchangeConnect.get( commKey );
		try {
			// A registered connection whose exchange flag is not set hands the data back
			// unchanged.
			if (keyExchangeConnect.isExecuteKeyExchangeFlag( )) {
				rtnByByte = keyExchangeConnect.decrypt( tbytBuff );
			} else
				rtnByByte = tbytBuff;

			return rtnByByte;
		} catch (Exception e) {
			throw new JposException( JPOS_E_FAILURE, e.getMessage( ) );
		}
	}

	/**
	 * Mirrors decrypt step for step, with encrypt in place of decrypt at the end; changes to
	 * either gate should be made in both.
	 */
	public static synchronized byte[] encrypt(JposEntry                  entry,
                                              MessageHandlerClient       msgHdlrClient,
                                              MessageHandler             msgHdlr,
                                              byte[]                     tbytBuff)

                                              throws JposException {
		byte[] rtnByByte = null;

		if (entry == null || msgHdlrClient == null || msgHdlr == null || tbytBuff == null)
			return tbytBuff;
		if (!IsImplementKeyEchange( entry ))
			return tbytBuff;
		if (!hasKeyExchangeConnect( entry, msgHdlrClient )) {
			if (!entry.hasPropertyWithName( "EnableDHKeyExchange" )) {
				String commKey = generateCommKey( entry );
				KeyExchangeConnect keyExchangeConnect = (KeyExchangeConnect) m_keyExchangeConnect.get( commKey );

				try {
					if (keyExchangeConnect == null)
						return tbytBuff;
					else if (keyExchangeConnect.isExecuteKeyExchangeFlag( ) == false)
						return tbytBuff;
				} catch (Exception e) {
					throw new JposException( JPOS_E_FAILURE, e.getMessage( ) );
				}

			} else {
				if (((String) entry.getPropertyValue( "EnableDHKeyExchange" )).trim( ).equalsIgnoreCase( "true" )) {
					try {
						executeKeyExchange( entry, msgHdlrClient, msgHdlr );
					} catch (Exception e) {
						throw new JposException( JPOS_E_FAILURE, e.getMessage( ) );
					}
				} else {
					String commKey = generateCommKey( entry );
					KeyExchangeConnect keyExchangeConnect = (KeyExchangeConnect) m_keyExchangeConnect.get( commKey );
					if (keyExchangeConnect == null)
						return tbytBuff;
					else if (keyExchangeConnect.isExecuteKeyExchangeFlag( ) == false)
						return tbytBuff;
				}
			}
		}

		String commKey = generateCommKey( entry );
		KeyExchangeConnect keyExchangeConnect = (KeyExchangeConnect) m_keyExchangeConnect.get( commKey );
		try {
			if (keyExchangeConnect.isExecuteKeyExchangeFlag( )) {
				rtnByByte = keyExchangeConnect.encrypt( tbytBuff );
			} else
				rtnByByte = tbytBuff;

			return rtnByByte;
		} catch (Exception e) {
			throw new JposException( JPOS_E_FAILURE, e.getMessage( ) );
		}
	}

	/**
	 * Either verifies a submitted terminal-serial hash or returns the real terminal serial,
	 * failing with JPOS_E_EXTENDED and an extended code: 223 for an unlisted service, 219 if
	 * HashVerification is not "true", and 220 if EnableDHKeyExchange is not "true" or no
	 * connection exists. It uses 221 when the exchange flag is clear and 222 when the exchange
	 * fails or the real serial is empty. Unlike the other entry points, entry must be non-null
	 * here.
	 */
	public static synchronized byte[] directIO(JposEntry                entry,
                                               MessageHandlerClient     msgHdlrClient,
                                               MessageHandler           msgHdlr,
                                               byte[]                   data)

                                               throws JposException {
		byte[] rtnByByte = null;

		if (!IsImplementKeyEchange( entry )) {
			int errorCode = 223;
			String errorMsg = "Diffie-Hellman key exchange not implemented";
			s_Logger.fatal( errorMsg );
			throw new JposException( JPOS_E_EXTENDED, errorCode, errorMsg, null );
		} else {
			if (!entry.hasPropertyWithName( "HashVerification" )) {
				int errorCode = 219;
				String errorMsg = "Not Configured for Hash Verification";
				s_Logger.fatal( errorMsg );
				throw new JposException( JPOS_E_EXTENDED, errorCode, errorMsg, null );
			} else {
				if (!((String) entry.getPropertyValue( "HashVerification" )).trim( ).equalsIgnoreCase( "true" )) {
					int errorCode = 219;
					String errorMsg = "Not Configured for Hash Verification";
					s_Logger.fatal( errorMsg );
					throw new JposException( JPOS_E_EXTENDED, errorCode, errorMsg, null );
				} else {

					// An unregistered client may still proceed, but only by running the exchange
					// now, which requires EnableDHKeyExchange to be "true".
					if (!hasKeyExchangeConnect( entry, msgHdlrClient )) {

						if (!entry.hasPropertyWithName( "EnableDHKeyExchange" )) {
							int errorCode = 220;
							String errorMsg = "Not Configured for Diffie Hellman";
							s_Logger.fatal( errorMsg );
							throw new JposException( JPOS_E_EXTENDED, errorCode, errorMsg, null );
						} else {

							if (!((String) entry.getPropertyValue( "EnableDHKeyExchange" )).trim( ).equalsIgnoreCase( "true" )) {
								int errorCode = 220;
								String errorMsg = "Not Configured for Diffie Hellman";
								s_Logger.fatal( errorMsg );
								throw new JposException( JPOS_E_EXTENDED, errorCode, errorMsg, null );
							} else {
								try {
									executeKeyExchange( entry, msgHdlrClient, msgHdlr );
								} catch (Exception e) {
									int errorCode = 222;
									String errorMsg = "Hash Received but with error decoding";
									s_Logger.fatal( errorMsg );
									throw new JposException( JPOS_E_EXTENDED, errorCode, errorMsg, e );
								}
							}
						}
					} else {

						// A registered client is still refused unless the entry itself enables the
						// exchange.
						if (!entry.hasPropertyWithName( "EnableDHKeyExchange" )) {
							int errorCode = 220;
							String errorMsg = "Not Configured for Diffie Hellman";
							s_Logger.fatal( errorMsg );
							throw new JposException( JPOS_E_EXTENDED, errorCode, errorMsg, null );
						}

						else {
							if (!((String) entry.getPropertyValue( "EnableDHKeyExchange" )).trim( ).equalsIgnoreCase( "true" )) {
								int errorCode = 220;
								String errorMsg = "Not Configured for Diffie Hellman";
								s_Logger.fatal( errorMsg );
								throw new JposException( JPOS_E_EXTENDED, errorCode, errorMsg, null );
							}
						}
					}

					String commKey = generateCommKey( entry );
					KeyExchangeConnect keyExchangeConnect = (KeyExchangeConnect) m_keyExchangeConnect.get( commKey );
					if (keyExchangeConnect == null) {
						{
							int errorCode = 220;
							String errorMsg = "Not Configured for Diffie Hellman";
							s_Logger.fatal( errorMsg );
							throw new JposException( JPOS_E_EXTENDED, errorCode, errorMsg, null );
						}
					}

					// A connection exists but its exchange never completed, so there is no key
					// material to verify against.
					if (keyExchangeConnect.isExecuteKeyExchangeFlag( ) == false) {
						int errorCode = 221;
						String errorMsg = "No Hash Received";
						s_Logger.fatal( errorMsg );
						throw new JposException( JPOS_E_EXTENDED, errorCode, errorMsg, null );
					}

					// The serial returned to callers and used as the reference for verification.
					String termSerialReal = (String) keyExchangeConnect.getKeyExchangeMsgHdlrJposEntryWrapper( ).getOdInfoMap( ).get( "TERM_SERIAL#".toUpperCase( ) );

					if (termSerialReal == null || termSerialReal.length( ) == 0) {
						{
							int errorCode = 222;
							String errorMsg = "Hash Received but with error decoding";
							s_Logger.fatal( errorMsg );
							throw new JposException( JPOS_E_EXTENDED, errorCode, errorMsg, null );
						}
					}

					String dataStrSubmited = "";

					// Null data is treated like empty data, which means "return the serial" rather
					// than "verify".
					if (data != null)
						dataStrSubmited = new String( data );
					dataStrSubmited = dataStrSubmited.trim( );

					// With submitted data, verify its hash; otherwise return the terminal serial number
					if (dataStrSubmited.length( ) > 0) {

						// The comparison's return value is not read; only an exception from this
						// call stops the success message from being returned.
						keyExchangeConnect.getKeyExchangeMsgHdlrJposEntryWrapper( ).compareGetStatsHashTerminalSerialNumber( dataStrSubmited );

						// Echoes the submitted data as given, untrimmed, inside the message.
						String messageStrHashVerificationSucceed = String.format( "Hash Verification of terminal number [%s] succeed", new String( data ) );

						rtnByByte = messageStrHashVerificationSucceed.getBytes( );
					}

					else
						rtnByByte = termSerialReal.getBytes( );

					return rtnByByte;

				}
			}
		}
	}

	/**
	 * True only when serviceClass is present and listed; any exception while reading or checking
	 * it, such as a non-String value, leaves the result false.
	 */
	public static boolean IsImplementKeyEchange(JposEntry entry) {
		boolean IsImplementKeyEchangeBln = false;

		if (entry.hasPropertyWithName( "serviceClass" )) {
			String strValue = null;

			try {
				IsImplementKeyEchangeBln = validateServicesName( (String)entry.getPropertyValue( "serviceClass" ) );
			} catch (Exception e) {
				
			}
		}

		return IsImplementKeyEchangeBln;
	}

	/**
	 * Exact, case-sensitive comparison against each listed name; the first match returns true.
	 */
	public static boolean validateServicesName(String serviceClassName) {
		for (int i = 0; i < SERVICES_NAME_IMPL_LIST.length; i++) {
			if (serviceClassName.equals( SERVICES_NAME_IMPL_LIST[ i ] )) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Registers the client, creating the shared connection if needed, before running the exchange
	 * on it. Because registration comes first, a failed exchange still leaves the client
	 * registered and the connection in the map.
	 */
	protected static synchronized void executeKeyExchange(JposEntry                 entry,
                                                          MessageHandlerClient      msgHdlrClient,
                                                          MessageHandler            msgHdlr)

                                                          throws JposException {

		KeyExchangeConnect keyExchangeConnect = (KeyExchangeConnect) addKeyExchangeConnect( entry, msgHdlrClient, msgHdlr );

		keyExchangeConnect.executeKeyExchange( entry, msgHdlrClient, msgHdlr );
	}
}
