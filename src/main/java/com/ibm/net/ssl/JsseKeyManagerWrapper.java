/*
 * Lets an object of any type stand in as a javax.net.ssl KeyManager; getWrapped() returns it
 * unchanged.
 */
package com.ibm.net.ssl;

/**
 * A javax.net.ssl KeyManager wrapping another key manager.
 */
public class JsseKeyManagerWrapper implements javax.net.ssl.KeyManager {

	private Object wrapped;

	public JsseKeyManagerWrapper(Object wrapped) {
		this.wrapped = wrapped;
	}

	public Object getWrapped() {
		return wrapped;
	}
}
