/*
 * Stand-in for the JCSI certificate path validator type (outside code that can't be had). The
 * sample passes none; the JDK's trust managers check certificate paths.
 */
package com.dstc.security.pkibase;

public interface PathValidator {
}
