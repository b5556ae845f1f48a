/*
 * Stand-in for the JCSI encrypted PKCS#8 private key (outside code that can't be had), on the
 * JDK's JCE.
 */
package com.dstc.security.keymanage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * A DER encoded EncryptedPrivateKeyInfo (PKCS#8), encrypted with a password based cipher that
 * the JDK knows (e.g. PBEWithSHA1AndDESede), holding an RSA, DSA or EC key.
 */
public class PKCS8EncryptedPrivateKey {

	private static final String[] KEY_ALGORITHMS = {"RSA", "DSA", "EC"};

	private EncryptedPrivateKeyInfo info;

	private PrivateKey key;

	/**
	 * Reads the encrypted key from the stream, to its end.
	 */
	public PKCS8EncryptedPrivateKey(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
		in.close();
		info = new EncryptedPrivateKeyInfo(out.toByteArray());
	}

	/**
	 * Decrypts the key with the password.
	 */
	public void decrypt(char[] password) throws PKCS8Exception {
		PKCS8EncodedKeySpec spec;
		try {
			String algorithm = info.getAlgName();
			SecretKey secret = SecretKeyFactory.getInstance(algorithm).generateSecret(
					new PBEKeySpec(password));
			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(Cipher.DECRYPT_MODE, secret, info.getAlgParameters());
			spec = info.getKeySpec(cipher);
		} catch (GeneralSecurityException e) {
			throw new PKCS8Exception("cannot decrypt the key: " + e);
		}
		for (int i = 0; i < KEY_ALGORITHMS.length; i++) {
			try {
				key = KeyFactory.getInstance(KEY_ALGORITHMS[i]).generatePrivate(spec);
				return;
			} catch (GeneralSecurityException e) {
				// another algorithm
			}
		}
		throw new PKCS8Exception("unknown key algorithm");
	}

	/**
	 * @return the decrypted key, or null before decrypt
	 */
	public PrivateKey getPrivateKey() {
		return key;
	}
}
