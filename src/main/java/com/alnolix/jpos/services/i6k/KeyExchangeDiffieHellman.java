package com.alnolix.jpos.services.i6k;

import com.alnolix.util.IngenicoUtility;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * This class is for (Remote client) to use for D.H. Key exchange (Symmetric
 * key)
 *
 */
public class KeyExchangeDiffieHellman {

	/*
	 * BIT LENGTH static definitions used to generate the prime parameters
	 */
	public static final int DH_PARAM_LENGTH_512 = 512;
	public static final int DH_PARAM_LENGTH_1024 = 1024;
	public static final int DH_PARAM_LENGTH_MIN = DH_PARAM_LENGTH_512;
	public static final int DH_PARAM_LENGTH_AX = DH_PARAM_LENGTH_1024;
	public static final int DH_PARAM_LENGTH_DEFAULT = DH_PARAM_LENGTH_AX;

	public static final String ASYMETRIC_ENCRYPTION_ALGORITHM_NAME_DH_LONG = "DiffieHellman";
	public static final String ASYMETRIC_ENCRYPTION_ALGORITHM_NAME_DH_SHORT = "DH";
	public static final String ASYMETRIC_ENCRYPTION_ALGORITHM_NAME_SECRET_KEY = "AES";

	/**
	 * <li><b>SHA</b></li>
	 * <li><b>SHA-1</b></li>
	 * <li><b>MD5</b></li>
	 */
	public static final String HASHING_MESSAGE_DIGEST_ALGORITHM_NAME_MD5 = "MD5";
	/* SHA */
	public static final String HASHING_MESSAGE_DIGEST_ALGORITHM_NAME_SHA = "SHA";
	/* SHA-1 */
	public static final String HASHING_MESSAGE_DIGEST_ALGORITHM_NAME_SHA1 = "SHA-1";

	/**
	 * Default instance of the log4j Logger
	 */
	private static Logger s_Logger = Logger.getLogger(KeyExchangeDiffieHellman.class);
	;
	private int m_bitLength = 1024;

	/**
	 * p - MODULE Number Prime
	 */
	private BigInteger m_p;
	/**
	 * g - Base Generator or Primitive Root
	 */
	private BigInteger m_g;
	/**
	 * v - public value received from the terminal
	 */
	private BigInteger m_v;
	/**
	 * raw bytes of v
	 */
	private byte[] m_bV;

	/**
	 * same as {@link #getKeyPairGenerator()}
	 */
	private KeyPairGenerator m_kpg;

	/**
	 * same as {@link #getDHParameterSpec(BigInteger, BigInteger)}
	 */
	private DHParameterSpec m_paramSpec;

	/**
	 * same as {@link #getKeyPair()}
	 */
	private KeyPair m_kp;

	private KeyFactory m_kfactory;

	private DHPublicKeySpec m_kspec;

	private KeyAgreement m_KeyAgreement;

	private MessageDigest m_hashMsgDigest;
	private String m_MessageDigestAlgorithm;

	/* Key specification AES */
	private SecretKeySpec m_skeySpecDriver;

	/*
	 * algorithm name of the secret key, open for external definition
	 */
	private String m_algorithmSecretKey = ASYMETRIC_ENCRYPTION_ALGORITHM_NAME_SECRET_KEY;

	/*
	 * terminal public key, used to generate the shared secret
	 */
	private DHPublicKey m_terminalPubKey = null;
	private SecretKey m_secretKey = null;
	private byte[] m_sharedSecretFull = null;
	/*
	 * Shared Secret Key and Initial Vector derived from the full shared secret
	 */
	private byte[] m_sharedSecret16 = null;
	private byte[] m_iV16 = null;

	Cipher m_encryptCipher;
	Cipher m_decryptCipher;

	/**
	 * Default constructor.
	 */
	public KeyExchangeDiffieHellman() {
		Provider[] providers = Security.getProviders();

		for (int i = 0; i < providers.length; i++) {
			String providerName = providers[i].getName();
		}

		this.generatePrimeParameters();
	}

	/**
	 * Constructor.
	 * 
	 * @param useBitLength
	 */
	public KeyExchangeDiffieHellman(int useBitLength) {
		this.setBitLength(useBitLength);
		this.generatePrimeParameters();

	};

	public void setBitLength(int bitLength) {
		this.m_bitLength = bitLength;
	}

	public int getBitLength() {
		return this.m_bitLength;
	}

	/**
	 * @return
	 */
	public int getByteLength() {

		return this.getBitLength() / Byte.SIZE;
	}

	private void setP(BigInteger p) {
		this.m_p = p;
	}

	public BigInteger getP() {
		return this.m_p;
	}

	private void setG(BigInteger g) {
		this.m_g = g;
	}

	public BigInteger getG() {
		return this.m_g;
	}

	private void setV(BigInteger v) {
		this.m_v = v;
	}

	public BigInteger getV() {
		return this.m_v;
	}

	protected SecretKeySpec getSecretKeySpecDriver() {
		return this.m_skeySpecDriver;
	}

	protected void setSecretKeySpecDriver(SecretKeySpec keySpecDriver) {
		this.m_skeySpecDriver = keySpecDriver;
	}

	/**
	 * Public key of the local key pair
	 * 
	 * @throws NoSuchAlgorithmException
	 */
	public DHPublicKey getPublicKey() throws NoSuchAlgorithmException {
		return (DHPublicKey) this.getKeyPair().getPublic();
	}

	/**
	 * Private key of the local key pair
	 * 
	 * @throws NoSuchAlgorithmException
	 */
	public DHPrivateKey getPrivateKey() throws NoSuchAlgorithmException {
		return (DHPrivateKey) this.getKeyPair().getPrivate();
	}

	/**
	 * The public value Y of the local Public KEY
	 * 
	 * @throws NoSuchAlgorithmException
	 */
	public BigInteger getU() throws NoSuchAlgorithmException {
		return this.getPublicKey().getY();
	}

	/**
	 * Generate a KeyPairGenerator that can be used to generate new KeyPair objects
	 * to do key agreement with another party
	 * 
	 * @throws NoSuchAlgorithmException
	 */
	public KeyPairGenerator getKeyPairGenerator() throws NoSuchAlgorithmException {
		if (this.m_kpg == null) {
			this.m_kpg = KeyPairGenerator.getInstance(ASYMETRIC_ENCRYPTION_ALGORITHM_NAME_DH_LONG);
		}
		return this.m_kpg;
	}

	/**
	 * Create the DH parameter spec, re-created when p or g change
	 */
	public DHParameterSpec getDHParameterSpec(BigInteger p, BigInteger g) {

		if (this.m_paramSpec == null) {
			this.m_paramSpec = new DHParameterSpec(p, g);
		}
		else if (p != null && g != null && !(p.equals(this.getP()) && g.equals(this.getG()))) {
			/* Set the new Parameters */
			this.setP(p);
			this.setG(g);
			/* re-create the DHParamSpec for the given P and G */
			this.m_paramSpec = new DHParameterSpec(p, g);
		}

		return this.m_paramSpec;
	}

	/**
	 * Create the DH parameter spec for the stored p and g
	 */
	public DHParameterSpec getDHParameterSpec() {
		return this.getDHParameterSpec(this.getP(), this.getG());
	}

	/**
	 * KEY PAIR
	 */
	private void setKeyPair(KeyPair kp) {
		this.m_kp = kp;
	}

	/**
	 * get the Key Pair, generated when not present
	 * 
	 * @return the keyPair
	 * @throws NoSuchAlgorithmException
	 * 
	 */
	public KeyPair getKeyPair() throws NoSuchAlgorithmException {
		if (this.m_kp == null) {
			this.m_kp = this.getKeyPairGenerator().generateKeyPair();
		}
		return this.m_kp;
	}

	/**
	 * Get the DH KeyFactory
	 * 
	 * @throws NoSuchAlgorithmException
	 */
	public KeyFactory getKeyFactory() throws NoSuchAlgorithmException {
		if (this.m_kfactory == null) {
			this.m_kfactory = KeyFactory.getInstance(ASYMETRIC_ENCRYPTION_ALGORITHM_NAME_DH_LONG);
		}
		return this.m_kfactory;
	}

	/**
	 * Set the DHPublicKeySpec
	 * 
	 * @param keySpec
	 */
	private void setPublicKeySpec(DHPublicKeySpec keySpec) {
		this.m_kspec = keySpec;
	}

	/**
	 * Get the DHPublicKeySpec; when not present, new prime parameters and a new
	 * key pair are generated
	 * 
	 * @throws Exception
	 */
	public DHPublicKeySpec getPublicKeySpec() throws Exception {
		if (this.m_kspec == null) {
			this.generatePrimeParameters();

			this.createSpecificKey(this.getP(), this.getG());
		}
		return this.m_kspec;
	}

	/**
	 * Get the KeyAgreement for the algorithm and provider of the KeyPairGenerator
	 * 
	 * @throws InvalidAlgorithmParameterException
	 * @throws NoSuchAlgorithmException
	 */
	public KeyAgreement getKeyAgreement() throws InvalidAlgorithmParameterException, Exception {
		if (this.m_KeyAgreement == null) {
			this.getKeyPairGenerator().getAlgorithm();
			this.getKeyPairGenerator().getProvider().getName();

			this.m_KeyAgreement = this.getKeyAgreement(this.getKeyPairGenerator().getAlgorithm(),
					this.getKeyPairGenerator().getProvider());
		}
		return this.m_KeyAgreement;
	}

	/**
	 * Get the KeyAgreement object creates a KeyAgreement object that implements the
	 * specified algorithm.
	 * 
	 * @param algorithm
	 * @param provider
	 * @return
	 * @throws InvalidAlgorithmParameterException
	 * @throws Exception
	 */
	public KeyAgreement getKeyAgreement(String algorithm, String provider) throws InvalidAlgorithmParameterException, Exception {
		if (this.m_KeyAgreement == null) {
			this.m_KeyAgreement = KeyAgreement.getInstance(algorithm, provider);
		}

		return this.m_KeyAgreement;
	}

	public KeyAgreement getKeyAgreement(String algorithm, Provider provider) throws InvalidAlgorithmParameterException, Exception {
		if (this.m_KeyAgreement == null) {
			this.m_KeyAgreement = KeyAgreement.getInstance(algorithm, provider);
		}

		return this.m_KeyAgreement;
	}

	/**
	 * Get a MessageDigest object that implements the specified algorithm
	 * 
	 * @param messageDigestName
	 * @return
	 * @throws NoSuchAlgorithmException
	 */
	public MessageDigest getMessageDigest(String messageDigestName) throws NoSuchAlgorithmException {
		if (this.m_hashMsgDigest == null
				|| (messageDigestName != null && !messageDigestName.equalsIgnoreCase(m_MessageDigestAlgorithm))) {
			this.m_hashMsgDigest = MessageDigest.getInstance(messageDigestName);
			this.m_MessageDigestAlgorithm = messageDigestName;
		}

		return this.m_hashMsgDigest;
	}

	/**
	 * Get a MessageDigest object that implements the SHA-1 equivalent
	 * 
	 * @return
	 * @throws NoSuchAlgorithmException
	 */
	public MessageDigest getMessageDigest() throws NoSuchAlgorithmException {
		return this.getMessageDigest(HASHING_MESSAGE_DIGEST_ALGORITHM_NAME_SHA1);
	}

	/**
	 * Generate the Prime Modulus p, and Base Generator g
	 * 
	 * @param bitLengthFull
	 */
	public void generatePrimeParameters(int bitLengthFull) {
		this.resetAll();

		s_Logger.debug(String
				.format("generate Prime Parameters modulus 'p'and Base generator 'g' with bit length %d", bitLengthFull));

		SecureRandom random = new SecureRandom();
		this.setP(BigInteger.probablePrime(bitLengthFull, random));
		BigInteger g;
		do {
			g = BigInteger.probablePrime(bitLengthFull, random);
		} while (g.compareTo(this.getP()) >= 0);
		this.setG(g);
	}

	/**
	 * Generate the Prime Modulus p, and Base Generator g using the stored BitLength
	 * Value
	 */
	public void generatePrimeParameters() {
		this.generatePrimeParameters(this.getBitLength());
		;
	}

	/**
	 * create DH PARAMETER SPEC AND KEY PAIR
	 * 
	 * @param p
	 * @param g
	 * @throws Exception
	 * 
	 */
	public void createSpecificKey(BigInteger p, BigInteger g) throws Exception {

		s_Logger.debug("createSpecificKey given the Prime modulus 'p'and Base generator 'g'");

		DHParameterSpec paramSpec = this.getDHParameterSpec(p, g);

		this.getKeyPairGenerator().initialize(paramSpec);
		/*
		 * Reset the key pair so that it is re-generated with the new parameters
		 */
		this.setKeyPair( null ) ;
		
		this.setPublicKeySpec(this.getKeyFactory().getKeySpec(this.getKeyPair().getPublic(),
				DHPublicKeySpec.class));

	}

	/**
	 * This method will reset the specs and re-create new Public and Private keys
	 * for the stored p and g
	 * 
	 * @throws Exception
	 */
	public void createSpecificKey() throws Exception {
		this.resetSpecs();
		this.createSpecificKey(this.getP(), this.getG());
	}

	/**
	 * Set all primes, specs and generators to null values
	 */
	public void resetAll() {
		this.resetPrimes();
		this.resetSpecs();
		this.resetGenerators();

	}

	/**
	 * Set prime, base, v and secret key spec to null values
	 */
	public void resetPrimes() {
		this.setP(null);
		this.setG(null);
		this.setBytesV(null);
		this.setV(null);
		this.setSecretKeySpecDriver(null);
	}

	/**
	 * Set key pair, specs and key agreement to null values
	 */
	public void resetSpecs() {
		this.setKeyPair(null);

		this.setPublicKeySpec(null);

		this.m_paramSpec = null;

		this.m_KeyAgreement = null;
	}

	/**
	 * Set generators, factory and message digest to null values
	 */
	public void resetGenerators() {
		this.m_kpg = null;
		this.m_kfactory = null;
		this.m_hashMsgDigest = null;
		this.m_MessageDigestAlgorithm = null;
	}

	/**
	 * @param algorithmSecretKey the algorithmSecretKey to set
	 */
	public void setAlgorithmSecretKey(String algorithmSecretKey) {
		this.m_algorithmSecretKey = algorithmSecretKey;
	}

	/**
	 * @return the algorithmSecretKey
	 */
	public String getAlgorithmSecretKey() {
		return this.m_algorithmSecretKey;
	}

	/**
	 * @return the terminalPubKey
	 */
	public DHPublicKey getTerminalPublicKey() {
		return this.m_terminalPubKey;
	}

	/**
	 * @return the secretKey
	 */
	public SecretKey getSecretKey() {
		return this.m_secretKey;
	}

	/**
	 * @return the sharedSecretFull
	 */
	protected byte[] getSharedSecretFull() {
		return this.m_sharedSecretFull;
	}

	/**
	 * @return the sharedSecret16
	 */
	protected byte[] getSharedSecret16() {
		return this.m_sharedSecret16;
	}

	/**
	 * @return the initial vector
	 */
	protected byte[] getParamIV16() {
		return this.m_iV16;
	}

	/**
	 * @return the encryptCipher
	 */
	public Cipher getEncryptCipher() {
		return this.m_encryptCipher;
	}

	/**
	 * @return the decryptCipher
	 */
	public Cipher getDecryptCipher() {
		return this.m_decryptCipher;
	}

	public byte[] getBytesV() {
		return this.m_bV;
	}

	public void setBytesV(byte[] bytesV) {
		this.m_bV = bytesV;
	}

	/**
	 * this need to be executed ONLY AFTER THE CREATE PAIR KEY was performed!
	 * 
	 * @throws Exception
	 * @throws InvalidAlgorithmParameterException
	 */
	public void initializedDHCipher(byte[] bytesV) throws InvalidAlgorithmParameterException, Exception {

		this.setBytesV(bytesV);

		/* 1 convert THE CARD RESPONSE to STRING FORMAT */
		String subV = IngenicoUtility.getMsgBytes_(this.getBytesV(), this.getBytesV().length);
		/* 2 REMOVE SPACES */
		subV = IngenicoUtility.removeSpaces(subV);
		/* 3 Generate Big-Int Number V */
		this.setV(new BigInteger(subV, 16));

		/* 4 Generate PUBLIC KEY SPECIFICATION */
		this.setPublicKeySpec(new DHPublicKeySpec(this.getV(), this.getP(), this.getG()));

		this.m_terminalPubKey = (DHPublicKey) this.getKeyFactory().generatePublic(this.getPublicKeySpec());

		this.m_KeyAgreement = KeyAgreement.getInstance("DH");
		m_KeyAgreement.init(this.getKeyPair().getPrivate());
		m_KeyAgreement.doPhase(m_terminalPubKey, true);

		this.m_sharedSecretFull = m_KeyAgreement.generateSecret();
		subV = IngenicoUtility.getMsgBytes_(m_sharedSecretFull, m_sharedSecretFull.length);
		subV = IngenicoUtility.removeSpaces(subV);

		m_sharedSecret16 = IngenicoUtility.subArray(m_sharedSecretFull, 0, 15);
		m_iV16 = IngenicoUtility.subArray(m_sharedSecretFull, 16, 31);

		String subShared16 = IngenicoUtility.getMsgBytes_(m_sharedSecret16, m_sharedSecret16.length);
		subShared16 = IngenicoUtility.removeSpaces(subShared16);

		String subIV16 = IngenicoUtility.getMsgBytes_(m_iV16, m_iV16.length);
		subIV16 = IngenicoUtility.removeSpaces(subIV16);

		/*
		 * Prepare objects to perform the "EnCrypt"/"DeCrypt" methods, using
		 * "AES/CBC/NoPadding"
		 */
		this.setSecretKeySpecDriver(new SecretKeySpec(m_sharedSecret16,
				KeyExchangeDiffieHellman.ASYMETRIC_ENCRYPTION_ALGORITHM_NAME_SECRET_KEY));

		/* Prepare CIPHER INSTANCES */
		IvParameterSpec iv1 = new IvParameterSpec(m_iV16);
		IvParameterSpec iv2 = new IvParameterSpec(m_iV16);

		m_encryptCipher = Cipher.getInstance("AES/CBC/NoPadding");
		m_decryptCipher = Cipher.getInstance("AES/CBC/NoPadding");
		m_encryptCipher.init(Cipher.ENCRYPT_MODE, this.getSecretKeySpecDriver(), iv1);
		m_decryptCipher.init(Cipher.DECRYPT_MODE, this.getSecretKeySpecDriver(), iv2);
	}

	/**
	 * Use the default cipher.ENCRYPT_MODE after the initialize DH was performed
	 * correctly<br>
	 * 
	 * @param bytesToEncrypt
	 * @return
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public byte[] encrypt(byte[] bytesToEncrypt) throws IllegalBlockSizeException, BadPaddingException {
		return m_encryptCipher.doFinal(bytesToEncrypt);
	}

	/**
	 * Use the default cipher.DECRYPT_MODE after the initialize DH was performed
	 * correctly<br>
	 * 
	 * @param bytesToEncrypt
	 * @return
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public byte[] decrypt(byte[] bytesToEncrypt) throws IllegalBlockSizeException, BadPaddingException {
		return m_decryptCipher.doFinal(bytesToEncrypt);
	}

}
