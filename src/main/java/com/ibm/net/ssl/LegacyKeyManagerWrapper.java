/*
 * Holds any object as a legacy key manager and returns it unchanged from getWrapped().
 */
package com.ibm.net.ssl;

/**
 * A legacy key manager wrapping a javax.net.ssl KeyManager.
 */
public class LegacyKeyManagerWrapper {

	private Object wrapped;

	public LegacyKeyManagerWrapper(Object wrapped) {
		this.wrapped = wrapped;
	}

	public Object getWrapped() {
		return wrapped;
	}
}
