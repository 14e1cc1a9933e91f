/*
 * Passes a key store, its password and a JCE provider name to a key manager factory as
 * ManagerFactoryParameters. The values are returned exactly as given. The password array is held
 * by reference, so clearing it in the caller clears it here too.
 */
package com.ibm.jsse;

import java.security.KeyStore;

import javax.net.ssl.ManagerFactoryParameters;

/**
 * Parameters of a KeyStoreKeyManagerFactory: the key store, its password
 * and the JCE provider to use.
 */
public final class KeyManagerFactoryParametersSpec implements ManagerFactoryParameters {

	private KeyStore ks;
	private char[] password;
	private String provider;

	public KeyManagerFactoryParametersSpec(KeyStore ks, char[] password, String provider) {
		this.ks = ks;
		this.password = password;
		this.provider = provider;
	}

	public KeyStore getKeyManagerKS() {
		return ks;
	}

	public char[] getKeyManagerPWD() {
		return password;
	}

	public String getKeyManagerJCEProvider() {
		return provider;
	}
}
