package com.alnolix.jpos.services;

import com.alnolix.util.IngenicoUtility;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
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
 * KeyExchange via Diffie Hellman methodology.
 * 
 * Steps to generating a Shared Secret:
 * 
 * 1 - Both sides agree on a DHParameterSpec (Prime modulus: p, and Base
 * generator g )<br>
 * 2 - Each side generates a KeyPair and sends its PublicKey to the other
 * (KeyPairGenerator generates new Keypairs) <br>
 * 3 - Each side creates a KeyAgreement, inits it with its PrivateKey and runs
 * doPhase on the PublicKey of the other <br>
 * 4 - Each side generates the Shared Secret via the KeyAgreement <br>
 * 5 - Both sides end up with the same bytes of the Shared Secret <br>
 * 
 * This implementation takes the first 16 bytes of the Shared Secret as the
 * AES key (SecretKeySpec) and the next 16 bytes as the Initialization Vector
 * for the encrypt and decrypt Ciphers. <br>
 *
 */
public class KeyExchangeDiffieHellman {

/** Supported Diffie-Hellman parameter sizes. */
public static final int DH_PARAM_LENGTH_512 = 512;
public static final int DH_PARAM_LENGTH_1024 = 1024;
public static final int DH_PARAM_LENGTH_MIN = DH_PARAM_LENGTH_512;
public static final int DH_PARAM_LENGTH_AX = DH_PARAM_LENGTH_1024;
public static final int DH_PARAM_LENGTH_DEFAULT = DH_PARAM_LENGTH_AX;

/** Key agreement backed by Diffie-Hellman (PKCS #3). */
public static final String ASYMETRIC_ENCRYPTION_ALGORITHM_NAME_DH_LONG = "DiffieHellman";
public static final String ASYMETRIC_ENCRYPTION_ALGORITHM_NAME_DH_SHORT = "DH";
public static final String ASYMETRIC_ENCRYPTION_ALGORITHM_NAME_SECRET_KEY = "AES";
public static final String HASHING_MESSAGE_DIGEST_ALGORITHM_NAME_MD5 = "MD5";
public static final String HASHING_MESSAGE_DIGEST_ALGORITHM_NAME_SHA = "SHA";
public static final String HASHING_MESSAGE_DIGEST_ALGORITHM_NAME_SHA1 = "SHA-1";

/* ---------------------------------------------------------------- */
private String sPparam = "131660339579190780920469067920654474104519550917490352735108268177733126890591500765040756471770675120110906332950117812667147826657746855129401735232844135510990065977195766994495158030523659828882884931397206281870767247255893469451942893304725310700272777591326371124396890376859318311470134138199522682923";
private String sGParam = "117376103666626561126706414585203548662233654827377827930938186894993209034616145663316322498042153677073076473813429813723294551820839860332196666353965435239569602067695940086087664885987905364574115888199251961573787233367742105741663994287346768290705715365096335015689358041918047436797306859272900932087";

/* ---------------------------------------------------------------- */
private static Logger s_Logger = Logger.getLogger(KeyExchangeDiffieHellman.class);

private int m_bitLength = DH_PARAM_LENGTH_DEFAULT;
private BigInteger m_p; // prime modulus p
private BigInteger m_g; // base generator g

private BigInteger m_v; // 2nd parameter in DH PublicKey Spec
private KeyPairGenerator m_kpg; // generates the KeyPair which
                                // derives PublicKey and PrivateKey
private DHParameterSpec m_paramSpec;
private KeyPair m_kp;
private KeyFactory m_kfactory;
private DHPublicKeySpec m_kspec;
private KeyAgreement m_KeyAgreement;
private MessageDigest m_hashMsgDigest; // for final Hashing function
private String m_MessageDigestAlgorithm;
private SecretKeySpec m_skeySpecDriver; // Initialized with first 16 bytes of
                                        // the shared secret

private String m_algorithmSecretKey = ASYMETRIC_ENCRYPTION_ALGORITHM_NAME_SECRET_KEY;
private DHPublicKey m_terminalPubKey = null;
private SecretKey m_secretKey = null;
private byte[] m_sharedSecretFull = null;
private byte[] m_sharedSecret16 = null;
private byte[] m_iV16 = null;

private byte[] m_bV = null; // 2nd parameter of key specification given on Initialization of Cipher

// for encrypting to Terminal
Cipher m_encryptCipher;

// for decrypting from Terminal
Cipher m_decryptCipher;

/**
 * The provider loop only reads names and has no other effect; p and g are loaded from the fixed
 * decimal strings, but no key pair exists until createSpecificKey or getPublicKeySpec runs.
 */
public KeyExchangeDiffieHellman() {
  /* Enumerates the installed security providers */
  Provider[] allp = Security.getProviders();
  @SuppressWarnings("unused")
  int counter = 0;
  for (int i = 0; i < allp.length; i++) {
    String strProviderName = allp[i].getName();
  }

  generatePrimeParameters();
}

/**
 * The bit length must be set before generatePrimeParameters, though it only goes to the log.
 */
public KeyExchangeDiffieHellman(int nBitLen) {
  setBitLength(nBitLen);
  generatePrimeParameters();
}

public void setBitLength(int nLen) {
  m_bitLength = nLen;
}

public int getBitLength() {
  return m_bitLength;
}

/**
 * Integer division, so 1024 gives 128 and 512 gives 64.
 */
public int getByteLength() {
  return getBitLength() / 8;
}

private void setP(BigInteger p) {
  m_p = p;
}

public BigInteger getP() {
  return m_p;
}

private void setG(BigInteger g) {
  m_g = g;
}

public BigInteger getG() {
  return m_g;
}

private void setV(BigInteger v) {
  m_v = v;
}

public BigInteger getV() {
  return m_v;
}

protected SecretKeySpec getSecretKeySpecDriver() {
  return m_skeySpecDriver;
}

protected void setSecretKeySpecDriver(SecretKeySpec SecretKey) {
  m_skeySpecDriver = SecretKey;
}

public DHPublicKey getPublicKey() throws NoSuchAlgorithmException {
  return (DHPublicKey) getKeyPair().getPublic();
}

public DHPrivateKey getPrivateKey() throws NoSuchAlgorithmException {
  return (DHPrivateKey) getKeyPair().getPrivate();
}

public BigInteger getU() throws NoSuchAlgorithmException {
  return getPublicKey().getY();
}

/**
 * Lazily creates the Diffie-Hellman key pair generator.
 * 
 * @return the key pair generator
 * @throws NoSuchAlgorithmException
 */
public KeyPairGenerator getKeyPairGenerator() throws NoSuchAlgorithmException {
  if (m_kpg == null) {
    m_kpg = KeyPairGenerator.getInstance(ASYMETRIC_ENCRYPTION_ALGORITHM_NAME_DH_LONG);
  }
  return m_kpg;
}

public DHParameterSpec getDHParameterSpec(BigInteger p, BigInteger g) {
  // The spec is cached. On first creation the arguments are not copied into m_p and m_g. Later it
  // is rebuilt only when both arguments are non-null and one differs, so a null argument returns
  // the old spec.
  if (m_paramSpec == null) {
    m_paramSpec = new DHParameterSpec(p, g);
  }
  else {
    /* otherwise.. reset in case user has reset p & g */
    if (p != null && g != null && (!p.equals(getP()) || !g.equals(getG()))) {
      setP(p);
      setG(g);
      m_paramSpec = new DHParameterSpec(p, g);
    }
  }
  return m_paramSpec;
}

public DHParameterSpec getDHParameterSpec() {
  return getDHParameterSpec(getP(), getG());
}

private void setKeyPair(KeyPair kp) {
  m_kp = kp;
}

public KeyPair getKeyPair() throws NoSuchAlgorithmException {
  // Cached until setKeyPair(null) or resetSpecs. Without a prior initialize, the generator uses
  // provider defaults, which need not match p and g.
  if (m_kp == null) {
    m_kp = getKeyPairGenerator().generateKeyPair();
  }
  return m_kp;
}

public KeyFactory getKeyFactory() throws NoSuchAlgorithmException {
  if (m_kfactory == null) {
    m_kfactory = KeyFactory.getInstance(ASYMETRIC_ENCRYPTION_ALGORITHM_NAME_DH_LONG);
  }
  return m_kfactory;
}

private void setPublicKeySpec(DHPublicKeySpec ks) {
  m_kspec = ks;
}

public DHPublicKeySpec getPublicKeySpec() throws Exception {
  // The first call runs generatePrimeParameters, which clears every cached key and spec, and then
  // makes a fresh key pair from the fixed p and g.
  if (m_kspec == null) {
    /* Regenerate preset Prime Parameters.. let default stand.... */
    generatePrimeParameters();

    // This line forces Public and Private Keys to get generated & set (having extracted setting)
    createSpecificKey(getP(), getG());
  }
  return m_kspec;
}

public KeyAgreement getKeyAgreement() throws InvalidAlgorithmParameterException, Exception {
  if (m_KeyAgreement == null) {
    String strGetKPGAlgo = getKeyPairGenerator().getAlgorithm();
    String strGetKGNameOfProvider = getKeyPairGenerator().getProvider().getName();
    // The agreement uses the same algorithm and provider as the key pair generator.
    m_KeyAgreement = getKeyAgreement(getKeyPairGenerator().getAlgorithm(), getKeyPairGenerator().getProvider());
  }

  return m_KeyAgreement;
}

/* Caller reasonably expects KeyAgreement to be filled.. KeyAgreement object */
public KeyAgreement getKeyAgreement(String strAlgorithm, String strProvider) throws InvalidAlgorithmParameterException,
    Exception {

  // Once an agreement is cached, the arguments are ignored.
  if (m_KeyAgreement == null) {
    m_KeyAgreement = KeyAgreement.getInstance(strAlgorithm, strProvider);
  }

  return m_KeyAgreement;
}

public KeyAgreement getKeyAgreement(String strAlgorithm, Provider ofProvider) throws InvalidAlgorithmParameterException,
    Exception {

  if (m_KeyAgreement == null) {
    m_KeyAgreement = KeyAgreement.getInstance(strAlgorithm, ofProvider);
  }

  return m_KeyAgreement;
}

public MessageDigest getMessageDigest(String strMDAlgoName) throws NoSuchAlgorithmException {
  // A digest is created again only when the requested name differs, ignoring case, from the cached
  // one.
  if (m_hashMsgDigest == null || (strMDAlgoName != null && !strMDAlgoName.equalsIgnoreCase(m_MessageDigestAlgorithm))) {
    m_hashMsgDigest = MessageDigest.getInstance(strMDAlgoName);
    m_MessageDigestAlgorithm = strMDAlgoName;
  }

  return m_hashMsgDigest;
}

public MessageDigest getMessageDigest() throws NoSuchAlgorithmException {
  return getMessageDigest(HASHING_MESSAGE_DIGEST_ALGORITHM_NAME_SHA1);
}

/* Tell it to Regenerate wherever we need this process */
public void generatePrimeParameters(int nBitLen) {
  // Keys, specs and generators are dropped, but the ciphers and the terminal public key are kept.
  resetAll(); // ensure all Regenerate

  s_Logger.debug(String.format(
      "generate Prime Parameters modulus 'p'and Base generator 'g' with bit length %d", nBitLen));

  // given known strings
  BigInteger p = new BigInteger(sPparam);

  s_Logger.debug(p.toString());

  // p and g always come from the two decimal strings whatever nBitLen is.
  setP(p);

  BigInteger g = new BigInteger(sGParam);
  setG(g);
  s_Logger.debug(g.toString());
}

/* Switches to an alternative set of p and g; takes effect on the next generatePrimeParameters call */
public void resetPrimeParameters() {
  s_Logger.debug("use a new set of p and g parameters");
  // Only the strings change; the current p and g stay until generatePrimeParameters runs. The
  // terminal must use the same pair or the secrets will differ.
  sPparam = "122771514324677859142069368695806796770594184277102193364293995768444919949040397210936636852329107997121616991759861591119911994646015082068456262949151076350076625343615899774642294072234180548071615362987035463104036922674877052870334147739202830480257735212147235276224180691475959877781451535855893392517";
  sGParam = "93370017655057322172863297682866722448557781822239700264741181021740073974968399266287012329443870130337651677286806476732484775817251038760864897909965748008006816085547591017785590735201831815728174226879517767507747602085311678481418048557557478491379889743111410666879050392405238677010068469757135501021";
}

public void generatePrimeParameters() {
  generatePrimeParameters(getBitLength());
}

/*
 * Filling Up the KeyPair and PubicKeySpec... it is only based on Prime Parameters p and g
 */
public void createSpecificKey(BigInteger p, BigInteger g) throws Exception {
  s_Logger.debug("createSpecificKey given the Prime modulus 'p'and Base generator 'g'");

  /* Initialize the KeyPair Generator with p&g */
  getKeyPairGenerator().initialize(getDHParameterSpec(p, g)); // or set p&g if new

  /* Just tell it to regenerate... it will recreate the public key */
  setKeyPair(null);

  // The key pair was cleared above, so getKeyPair makes a new pair from the just initialized
  // generator, and its public value becomes the stored spec.
  setPublicKeySpec(getKeyFactory().getKeySpec(getKeyPair().getPublic(), DHPublicKeySpec.class));
}

/*
 * Filling Up the KeyPair and PubicKeySpec... it is only based on existing Prime Parameters p and g
 */
public void createSpecificKey() throws Exception {
  /* Reset any existing based on p and g..only which may have been set subsequent to above call */

  resetSpecs();

  /* recreate the keys from the current p and g */
  createSpecificKey(getP(), getG());
}

/**
 * Primes first, then specs, then generators, so nothing cached still refers to the old p and g.
 */
public void resetAll() {
  resetPrimes();
  resetSpecs();
  resetGenerators();
}

public void resetPrimes() {
  setP(null);
  setG(null);
  setBytesV(null);
  setV(null);

  /* lastly.. once replaced the DH Spec can also be redone */
  setSecretKeySpecDriver(null);
}

public void resetSpecs() {
  setKeyPair(null);
  setPublicKeySpec(null);
  // Clearing the spec lets the next getDHParameterSpec build one from the new p and g.
  m_paramSpec = null;
  m_KeyAgreement = null;
}

public void resetGenerators() {
  m_kpg = null;
  m_kfactory = null;
  m_hashMsgDigest = null;
  m_MessageDigestAlgorithm = null;
}

public void setAlgorithmSecretKey(String strAlgo) {
  m_algorithmSecretKey = strAlgo;
}

public String getAlgorithmSecretKey() {
  return m_algorithmSecretKey;
}

public DHPublicKey getTerminalPublicKey() {
  return m_terminalPubKey;
}

public SecretKey getSecretKey() {
  return m_secretKey;
}

protected byte[] getSharedSecretFull() {
  return m_sharedSecretFull;
}

protected byte[] getSharedSecret16() {
  return m_sharedSecret16;
}

protected byte[] getParamIV16() {
  return m_iV16;
}

public Cipher getEncryptCipher() {
  return m_encryptCipher;
}

public Cipher getDecryptCipher() {
  return m_decryptCipher;
}

public byte[] getBytesV() {
  return m_bV;
}

public void setBytesV(byte[] bV) {
  m_bV = bV;
}

/*
 * Given the Bytes that represent the 2nd parameter of the DHPublicKeySpec, we
 * want to recreate the PublicKeySpec object. A padding scheme of 1 selects
 * PKCS5 padding, any other value no padding.
 */
public void initializedDHCipher(byte[] bV, int nPaddingScheme) throws InvalidAlgorithmParameterException, Exception {

  setBytesV(bV);
  // The bytes become hex text without spaces and are read as an unsigned big-endian number. A null
  // bV throws here.
  String strAsString = IngenicoUtility.removeSpaces(IngenicoUtility.getMsgBytes_(getBytesV(), getBytesV().length));
  setV(new BigInteger(strAsString, 16));

  // Uses the terminal's value with our p and g, so generatePrimeParameters must have run and the
  // terminal must share p and g. This replaces the stored spec, so getPublicKeySpec returns the
  // terminal's spec afterwards.
  setPublicKeySpec(new DHPublicKeySpec(getV(), getP(), getG()));

  m_terminalPubKey = (DHPublicKey) getKeyFactory().generatePublic(getPublicKeySpec());

  /* create a fresh key agreement */
  m_KeyAgreement = KeyAgreement.getInstance("DH");

  /* now just pass inner keypair private to be init */
  m_KeyAgreement.init(getKeyPair().getPrivate());

  /* combine with the terminal's public key */
  m_KeyAgreement.doPhase(m_terminalPubKey, true);

  // The agreement uses the private key of the current key pair; if none exists one is made here,
  // and the terminal must have received its public value. For a 1024-bit p the secret is up to 128
  // bytes, and the slices below need at least 32.
  m_sharedSecretFull = m_KeyAgreement.generateSecret();

  /* debug show bytes */
  String strFull = IngenicoUtility.removeSpaces(IngenicoUtility.getMsgBytes_(m_sharedSecretFull,
      m_sharedSecretFull.length));

  // The terminal computes the same secret, so key and IV match only if both sides take the same
  // byte ranges.
  m_sharedSecret16 = IngenicoUtility.subArray(m_sharedSecretFull, 0, 15);
  m_iV16 = IngenicoUtility.subArray(m_sharedSecretFull, 16, 31);

  /* debug show bytes */
  strFull = IngenicoUtility.removeSpaces(IngenicoUtility.getMsgBytes_(m_sharedSecret16, m_sharedSecret16.length));
  strFull = IngenicoUtility.removeSpaces(IngenicoUtility.getMsgBytes_(m_iV16, m_iV16.length));

  // first 16 bytes of the shared secret form the AES key
  setSecretKeySpecDriver(new SecretKeySpec(m_sharedSecret16, ASYMETRIC_ENCRYPTION_ALGORITHM_NAME_SECRET_KEY));

  // next 16 bytes of the shared secret form the IV
  IvParameterSpec ivSpec = new IvParameterSpec(m_iV16);
  // Both ciphers start from the same IV bytes but keep their own CBC state.
  IvParameterSpec ivSpec2 = new IvParameterSpec(m_iV16);

  // Only 1 selects PKCS5 padding. With NoPadding every call to encrypt or decrypt must pass a
  // multiple of 16 bytes, else IllegalBlockSizeException.
  if (nPaddingScheme == 1) {
    m_encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    m_decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
  }
  else {
    m_encryptCipher = Cipher.getInstance("AES/CBC/NoPadding");
    m_decryptCipher = Cipher.getInstance("AES/CBC/NoPadding");
  }

  // for encrypting data... very simple
  m_encryptCipher.init(Cipher.ENCRYPT_MODE, getSecretKeySpecDriver(), ivSpec);

  // for decrypting data... very simple
  m_decryptCipher.init(Cipher.DECRYPT_MODE, getSecretKeySpecDriver(), ivSpec2);
}

/**
 * Function to get encrypted data on each fragment being sent to Spectra Pro
 * @param data plain bytes
 * @return encrypted bytes
 * @throws IllegalBlockSizeException
 * @throws BadPaddingException
 */
public byte[] encrypt(byte [] data) throws IllegalBlockSizeException,
BadPaddingException {
	// Null until initializedDHCipher runs. doFinal returns the cipher to its initialized state, so
	// each fragment is encrypted from the same key and IV, independent of earlier fragments.
	byte [] encryptedBytes = m_encryptCipher.doFinal(data);
	return encryptedBytes;
}

/**
 * Function to get decrypted data on each fragment received from Spectra Pro
 * @param data encrypted bytes
 * @return decrypted bytes
 * @throws IllegalBlockSizeException
 * @throws BadPaddingException
 */
public byte[] decrypt(byte[] data) throws IllegalBlockSizeException,
BadPaddingException {
	// Each fragment is decrypted from the original IV as well, so fragments must be encrypted the
	// same way one by one; a wrong padding scheme gives BadPaddingException or garbage.
	byte[]  decryptedBytes = m_decryptCipher.doFinal(data);
	return decryptedBytes;
}




}
