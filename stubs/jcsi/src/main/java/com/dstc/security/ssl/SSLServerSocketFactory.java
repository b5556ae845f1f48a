/*
 * Stand-in for the JCSI SSL server socket factory (outside code that can't be had), on the JDK's
 * JSSE.
 */
package com.dstc.security.ssl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import com.dstc.security.pkibase.PathValidator;

/**
 * Makes factories of TLS server sockets that present a key and its certificate chain.
 */
public class SSLServerSocketFactory {

	private static final char[] STORE_PASSWORD = "jcsi".toCharArray();

	private SSLServerSocketFactory() {
	}

	/**
	 * @param random the random source, or null for the default one
	 * @param key the server's private key
	 * @param chain the server's certificate first, then those that issued it
	 * @param validator not used: client certificates are checked by the trust managers
	 * @param trustManagers the client certificates trusted, or null for the default ones
	 * @return the factory of TLS server sockets
	 */
	public static javax.net.ssl.SSLServerSocketFactory getInstance(SecureRandom random,
			PrivateKey key, X509Certificate[] chain, PathValidator validator,
			TrustManager[] trustManagers) throws GeneralSecurityException {
		try {
			KeyStore store = KeyStore.getInstance("JKS");
			store.load(null, null);
			store.setKeyEntry("server", key, STORE_PASSWORD, chain);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(store, STORE_PASSWORD);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), trustManagers, random);
			return context.getServerSocketFactory();
		} catch (java.io.IOException e) {
			throw new GeneralSecurityException(e.toString());
		}
	}
}
