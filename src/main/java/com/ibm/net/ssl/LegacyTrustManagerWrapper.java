/*
 * Holds any object as a legacy trust manager and returns it unchanged from getWrapped().
 */
package com.ibm.net.ssl;

/**
 * A legacy trust manager wrapping a javax.net.ssl TrustManager.
 */
public class LegacyTrustManagerWrapper {

	private Object wrapped;

	public LegacyTrustManagerWrapper(Object wrapped) {
		this.wrapped = wrapped;
	}

	public Object getWrapped() {
		return wrapped;
	}
}
