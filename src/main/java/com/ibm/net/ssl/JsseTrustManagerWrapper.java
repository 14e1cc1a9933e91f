/*
 * Lets an object of any type stand in as a javax.net.ssl TrustManager; getWrapped() returns it
 * unchanged.
 */
package com.ibm.net.ssl;

/**
 * A javax.net.ssl TrustManager wrapping another trust manager.
 */
public class JsseTrustManagerWrapper implements javax.net.ssl.TrustManager {

	private Object wrapped;

	public JsseTrustManagerWrapper(Object wrapped) {
		this.wrapped = wrapped;
	}

	public Object getWrapped() {
		return wrapped;
	}
}
