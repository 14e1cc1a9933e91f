package com.ibm.jsse;

import java.io.File;
import java.io.FileInputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.X509KeyManager;

public final class KeyStoreKeyManagerFactory extends KeyManagerFactorySpi {

	private X509KeyManager keyManager;
	// Debug output flag, read from a system property.
	private static boolean debug = false;
	static {
		String debugValue = ((String) java.security.AccessController
				.doPrivileged(new KeyManagerDebugPropertyAction()));
		if (debugValue != null) {
			debug = debugValue.equalsIgnoreCase(decodeString(""));
		}
	}

	public KeyStoreKeyManagerFactory() {
	}

	protected void engineInit(KeyStore ks, char[] password)
			throws KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableKeyException {
		initKeyManagers(ks, password, null);
	}

	protected void engineInit(ManagerFactoryParameters params)
			throws InvalidAlgorithmParameterException {
		KeyStore ks = null;
		String provider = null;

		if (params == null) {
			throw new InvalidAlgorithmParameterException(
					decodeString(""));
		} else if (params instanceof KeyManagerFactoryParametersSpec) {
			// Use JCE provider specified in the KeyManagerFactoryParametersSpec
			// used to configure this factory
			provider = ((KeyManagerFactoryParametersSpec) params)
					.getKeyManagerJCEProvider();
			// Use KeyStore specified in the KeyManagerFactoryParametersSpec
			// used to configure this factory
			ks = ((KeyManagerFactoryParametersSpec) params).getKeyManagerKS();
			// Use password specified in the KeyManagerFactoryParametersSpec
			// used to configure this factory
			char[] pwd = ((KeyManagerFactoryParametersSpec) params)
					.getKeyManagerPWD();
			try {
				initKeyManagers(ks, pwd, provider);
			} catch (Exception e) {
				throw new InvalidAlgorithmParameterException(e.getMessage());
			}
		} else {
			throw new InvalidAlgorithmParameterException();
		}
		if (debug) {
			System.out.println(decodeString("")
					+ provider);
		}
	}

	protected KeyManager[] engineGetKeyManagers() {
		return new KeyManager[] { keyManager };
	}

	private void initKeyManagers(KeyStore ks, char[] password,
			String providerName) throws KeyStoreException,
			NoSuchAlgorithmException, UnrecoverableKeyException {
		// Get the platform file separator
		String sep = File.separator;
		String defaultKeyStorePassword = decodeString("");
		FileInputStream fis = null;
		if (ks == null) {
			try {
				// Check if property for key store is set
				String ksName = System.getProperty(decodeString(""),
						"");
				if (ksName.length() == 0) {
					ksName = "";
					// Check if key store file exists in a default location
					File file = new File(
							System.getProperty(decodeString(""))
									+ sep + decodeString("")
									+ sep + decodeString("")
									+ sep + decodeString(""));
					if (file.exists()) {
						ksName = file.getPath();
					}
					else {
						file = new File(
								System.getProperty(decodeString(""))
									+ sep + decodeString("")
									+ sep + decodeString("")
									+ sep + decodeString(""));
						if (file.exists()) {
							ksName = file.getPath();
						}
					}		
				}
				String ksType = System.getProperty(
						decodeString(""),
						KeyStore.getDefaultType());
				String ksPassword = System.getProperty(
						decodeString(""),
						defaultKeyStorePassword);
				if (debug) {
					System.out
							.println(decodeString("")
									+ ksName);
					System.out
							.println(decodeString("")
									+ ksType);
				}
				if (ksName.length() != 0) {
					fis = new FileInputStream(ksName);
				}
				// Check for the keystore type property. If set create the
				// keystore object with this type
				if (ksType.length() != 0) {
					if (debug) {
						System.out
								.println(decodeString(""));
					}
					ks = KeyStore.getInstance(ksType);
				} else {
					if (debug) {
						System.out
								.println(decodeString(""));
					}
					// Create the keystore with the fallback type
					ks = KeyStore.getInstance(decodeString(""));
				}
				char[] passphrase = null;
				if (ksPassword.length() != 0) {
					passphrase = ksPassword.toCharArray();
				}
				// Load the keystore contents
				ks.load(fis, passphrase);
				if (debug) {
					System.out
							.println(decodeString(""));
				}
				// Create the key manager object over the loaded keystore
				if (providerName == null) {
					keyManager = new KeyStoreKeyManager(ks, passphrase);
				} else {
					keyManager = new KeyStoreKeyManager(ks, passphrase, providerName);
				}
				// close the keystore file
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {
				if (fis != null) {
					try { fis.close(); } catch (java.io.IOException ignored) { }
				}
				if (debug) {
					System.out.println(e.getMessage());
				}
				throw new RuntimeException(
						decodeString("")
								+ e.getMessage());
			}
		} else {
			// Keystore was passed in so no need to create one.
			if (providerName == null) {
				keyManager = new KeyStoreKeyManager(ks, password);
			} else {
				keyManager = new KeyStoreKeyManager(ks, password, providerName);
			}
		}
	}

	// Decodes an obfuscated string literal.
	private static String decodeString(String a) {
		char[] c = a.toCharArray();
		boolean w = (c.length > 1 ? false : true);
		for (int i = 0, n = c.length; w || i < n; i++) {
			w = false;
			c[i] = (char) (c[i] ^ ("1c-e%".charAt(i % 5)));
		}
		return new String(c);
	}
}
