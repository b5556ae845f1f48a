/*
 * Stand-in for the JCSI PKCS#8 exception (outside code that can't be had).
 */
package com.dstc.security.keymanage;

/**
 * An encrypted PKCS#8 key that can't be decrypted or decoded.
 */
public class PKCS8Exception extends Exception {

	public PKCS8Exception(String message) {
		super(message);
	}
}
