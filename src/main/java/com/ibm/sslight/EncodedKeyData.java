/*
 * Lets a key holder hand over its key material as an encoded string.
 */
package com.ibm.sslight;

/**
 * Implemented by a class holding key material encoded in a string.
 */
public interface EncodedKeyData {

	String getData();
}
