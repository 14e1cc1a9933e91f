/*
 * Holds the settings that secure sockets share and answers the handshake's callbacks about peer
 * certificates. Key and trust managers given to initManagers, or built from platform defaults by
 * getDefault, are registered as providers and kept for the trust checks. Those checks turn the
 * peer's linked SslKeyOperation chain into X.509 certificates and ask each trust manager in turn
 * until one accepts. Protocol names chosen through setEnabledProtocols become a level, and
 * applyLevel turns each level into the inherited rsaCiphers, dhCiphers and exportCiphers flags
 * that getEnabledProtocols reads back. The trust checks pass on the authType last recorded by
 * checkPeerName, a single field shared by every socket that uses this context.
 */
package com.ibm.jsse;

import java.io.ByteArrayInputStream;
import java.security.AccessController;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

import com.ibm.sslite.SslKeyOperation;
import com.ibm.sslite.SslParameters;
import com.ibm.sslite.ProtocolSession;
import com.ibm.sslite.SslProtocolException;

/**
 * Overrides the SslParameters callbacks; every objectKey they receive is cast to SecureSocket, so
 * any other key type fails with ClassCastException.
 */
final class JsseContext extends SslParameters {

    /**
     * One session cache per role: both constructors tag serverSide as side 0 and clientSide as
     * side 1.
     */
    SessionCache                         serverSide;
    SessionCache                         clientSide;
    /**
     * Kept as given by initManagers and read by the trust checks; either array may be null.
     */
    KeyManager[]                         keyManagers;
    TrustManager[]                       trustManagers;
    SecureRandom                         random;

    /**
     * Built lazily by getDefault under the class lock; it stays null after a failed build, so the
     * next call tries again.
     */
    private static JsseContext           defaultInstance;

    private static boolean               debugEnabled;

    static {
        // Read once at class load through a privileged action; debugging turns on only when the
        // returned value equals the decryptString result ignoring case, and a null value leaves it
        // false.
        String str = (String) AccessController.doPrivileged(new JsseContextDebugPropertyAction());
        if (str != null)
        {
            debugEnabled = str.equalsIgnoreCase(decryptString(""));
        }
    }

    /**
     * Key-exchange name set by checkPeerName via mapProtocolName and passed to checkServerTrusted
     * or checkClientTrusted; it is null until the first checkPeerName call.
     */
    private String                       authType;

    /**
     * 0 means no client authentication, 1 want and 2 need, as written by the setters below.
     */
    private byte                         clientAuthMode   = 0;

    /**
     * These codes serve as switch labels in applyLevel and as levelCodes entries, so only their
     * distinctness matters.
     */
    private final int                    levelRsaDh       = 0;
    private final int                    levelRsa         = 20;
    private final int                    levelDh          = 30;
    private final int                    levelExport      = 31;
    private final int                    levelAll         = 10;

    // The level of each entry of protocolNames, in the order getEnabledProtocols lists them
    private final int[]                  levelCodes       = { levelRsa, levelDh,
            levelExport, levelExport, levelAll, levelRsaDh };

	/**
	 * setEnabledProtocols matches requested names against these with equals and takes the level at
	 * the same index of levelCodes; indexes 2 and 3 both give levelExport.
	 */
	private final String[]               protocolNames    = { decryptString(""),
            decryptString(""), decryptString(""),
            decryptString(""), decryptString(""),
            decryptString("") };

    /**
     * The default level is levelRsaDh: the RSA and DH groups are on and export is off.
     */
    JsseContext() {
        serverSide = new SessionCache();
        serverSide.setSide(0);
        clientSide = new SessionCache();
        clientSide.setSide(1);
        verbose = debugEnabled;
        applyLevel(levelRsaDh);
    }

    /**
     * A level outside the five codes matches no case in applyLevel, so the inherited flags keep
     * whatever SslParameters set.
     */
    JsseContext(int level) {
        serverSide = new SessionCache();
        serverSide.setSide(0);
        clientSide = new SessionCache();
        clientSide.setSide(1);
        verbose = debugEnabled;
        applyLevel(level);
    }

    /**
     * Counts the chain first by following getNext until it reaches null or a node that points to
     * itself, then walks again from first and decodes each getEncoded() into the
     * javax.security.cert form. For example, A→B→B counts 2 and returns [A, B]. A null start, or
     * any entry that fails to parse, yields null; the stack trace is printed only under debugging.
     */
    static final X509Certificate[] toX509Chain(SslKeyOperation first) {
        if (first != null) {
            SslKeyOperation key = first;
            SslKeyOperation next;
            int chainLength = 1;

            // the chain ends at a missing or self-referencing successor
            while (((next = key.getNext()) != null) && (key != next)) {
                key = next;
                chainLength++;
            }

            X509Certificate[] chain = new X509Certificate[chainLength];
            try {
                for (int i = 0; i < chainLength; i++, first = first.getNext())
                    chain[i] = X509Certificate.getInstance(first.getEncoded());
                return chain;
            } catch (CertificateException exception) {
                if (debugEnabled)
                    exception.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Counts the same way as toX509Chain but produces java.security.cert certificates through a
     * CertificateFactory fetched anew for each entry; any parse failure yields null rather than a
     * partial array.
     */
    static final Certificate[] toCertificateChain(SslKeyOperation first) {
        if (first != null) {
            SslKeyOperation key = first;
            SslKeyOperation next;
            int chainLength = 1;

            while (((next = key.getNext()) != null) && (key != next)) {
                key = next;
                chainLength++;
            }

            java.security.cert.X509Certificate[] chain = new java.security.cert.X509Certificate[chainLength];
            try {
                for (int i = 0; i < chainLength; i++, first = first.getNext())
                    chain[i] = (java.security.cert.X509Certificate) CertificateFactory.getInstance(decryptString("")).generateCertificate(new ByteArrayInputStream(first.getEncoded()));
                return chain;
            } catch (java.security.cert.CertificateException exception) {
                if (debugEnabled)
                    exception.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Fills the single default instance with the platform's default-algorithm managers. A null
     * KeyStore makes the trust factory use its default trust material, and init(null, null) gives
     * the key factory no keystore. Any failure is rethrown as a RuntimeException carrying the
     * cause's message, and defaultInstance is assigned only after initManagers succeeds.
     */
    static synchronized JsseContext getDefault() {
        if (defaultInstance != null)
            return defaultInstance;

        try {
            KeyManager[] keyManagers = null;
            TrustManager[] trustManagers = null;

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

            tmf.init((KeyStore) null);
            trustManagers = tmf.getTrustManagers();

            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

            kmf.init(null, null);
            keyManagers = kmf.getKeyManagers();

            JsseContext context = new JsseContext();

            context.initManagers(keyManagers, trustManagers, null);
            defaultInstance = context;
        } catch (Exception exception) {
            throw new RuntimeException(decryptString("") + exception.getMessage());
        }
        return defaultInstance;
    }

    /**
     * Joins the non-null names, each followed by a space, so {"A", null, "B"} becomes "A B ", and
     * passes the result to setCipherSuites. A rejected list surfaces as an
     * IllegalArgumentException without the original message.
     */
    final void setCipherList(String[] cipherNames) {
        StringBuffer buffer = new StringBuffer();
        try {
            for (int i = 0; i < cipherNames.length; i++) {
                if (cipherNames[i] != null) {
                    buffer.append(cipherNames[i]);
                    buffer.append(" ");
                }
            }
            setCipherSuites(buffer.toString());
            return;
        } catch (SslProtocolException exception) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Reads the suites of a fresh SslParameters, so the answer ignores any setCipherList on this
     * context.
     */
    final String[] getSupportedCiphers() {
        return (new SslParameters()).getCipherSuites();
    }
    
    /**
     * Each add matches a levelCodes entry in order. rsaCiphers adds the levelRsa name, dhCiphers
     * the levelDh name and exportCiphers both levelExport names. Then the levelAll name is added
     * when all three flags are set, or the levelRsaDh name when RSA and DH are set without export.
     * For example, the default levelRsaDh yields three names, levelAll five and levelExport two.
     */
    final synchronized String[] getEnabledProtocols() {
    	String[] enabledProtocols = null;
    	try {
	        Vector resultVector = new Vector();
	
	        if (rsaCiphers)
	            resultVector.add(decryptString(""));
	
	        if (dhCiphers)
	            resultVector.add(decryptString(""));
	
	        if (exportCiphers) {
	            resultVector.add(decryptString(""));
	            resultVector.add(decryptString(""));
	
	            if (rsaCiphers && dhCiphers)
	                resultVector.add(decryptString(""));
	
	        } else if (rsaCiphers && dhCiphers)
	            resultVector.add(decryptString(""));
	
	        if (debugEnabled)
	            System.out.println(decryptString("") + resultVector.toString());
	
	        enabledProtocols = (String[]) resultVector.toArray(new String[0]);
	
    	} catch(Exception e) {
    		// A failure here is only printed, and the method then returns null.
    		System.out.println(decryptString(""));
    	}
        
        return enabledProtocols;
    }

    /**
     * Validates every name before changing anything: a null array throws, and a name not found in
     * protocolNames throws IllegalArgumentException carrying that name. The accepted names are
     * then applied in order. Each applyLevel overwrites all three flags, so the last name decides:
     * the levelRsa name followed by the levelDh name leaves only DH enabled. An empty array
     * changes nothing.
     */
    final void setEnabledProtocols(String[] protocols) throws IllegalArgumentException {
        StringBuffer buffer = new StringBuffer();
        int level = levelRsaDh;

        if (protocols == null)
            throw new IllegalArgumentException(decryptString(""));

        for (int i = 0; i < protocols.length; i++)
            for (int j = 0; j < protocolNames.length; j++) {
                if (protocols[i].equals(protocolNames[j])) {
                    buffer.append(protocols[i]);
                    buffer.append(" ");
                    break;
                } else if (j == protocolNames.length - 1) {
                    throw new IllegalArgumentException(protocols[i]);
                }
            }
        StringTokenizer tokenizer = new StringTokenizer(buffer.toString());
        // Holds the same lock as getEnabledProtocols, so a reader sees either the old flags or the
        // flags after the whole list has been applied.
        synchronized (this) {
            while (tokenizer.hasMoreTokens()) {
                String name = tokenizer.nextToken();

                for (int j = 0; j < protocolNames.length; j++) {
                    if (name.equals(protocolNames[j])) {
                        level = levelCodes[j];
                    }
                }
                applyLevel(level);
            }
        }
    }

     /**
      * Need and want share clientAuthMode, so setting need replaces an earlier want; false clears
      * both and turns clientAuthRequested off.
      */
     public void setNeedClientAuth(boolean flag) {
        clientAuthMode = (flag ? (byte) 2 : (byte)0);
        if(clientAuthMode != 0) {
        	clientAuthRequested = true;
        } else {
        	clientAuthRequested = false;
        }
    }

    public boolean getNeedClientAuth() {
        return clientAuthMode == 2;
    }

    /**
     * setWantClientAuth(false) also clears an earlier need, since both setters write the same
     * byte.
     */
    public void setWantClientAuth(boolean flag) {
        clientAuthMode = (flag ? (byte) 1 : (byte)0);
        if(clientAuthMode == 0) {
        	clientAuthRequested = false;
        } else {
        	clientAuthRequested = true;
        }
    }

    public boolean getWantClientAuth() {
        return clientAuthMode == 1;
    }

    /**
     * Stores both arrays, then turns each non-null entry into a provider, handling key managers
     * before trust managers. A keystore-backed manager contributes its own engine. A wrapper is
     * unwrapped once, or twice through the legacy wrapper, to look for that engine; otherwise the
     * outer entry itself is cast and wrapped in a KeyTrustProvider with the given SecureRandom. An
     * entry of any other type throws KeyManagementException, and by then the fields are already
     * set and earlier providers already added.
     */
    final void initManagers(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom secureRandom)
            throws KeyManagementException {
        this.keyManagers = keyManagers;
        this.trustManagers = trustManagers;

        for (int i = 0; (keyManagers != null) && (i < keyManagers.length); i++) {
            if (keyManagers[i] != null) {
                if (keyManagers[i] instanceof KeyStoreKeyManager) {
                    addProvider(((KeyStoreKeyManager) keyManagers[i]).engine);
                } else if (keyManagers[i] instanceof com.ibm.net.ssl.JsseKeyManagerWrapper) {
                    Object object = ((com.ibm.net.ssl.JsseKeyManagerWrapper) keyManagers[i]).getWrapped();
                    if (object instanceof com.ibm.net.ssl.LegacyKeyManagerWrapper) {
                        Object m = ((com.ibm.net.ssl.LegacyKeyManagerWrapper) object).getWrapped();
                        if (m instanceof KeyStoreKeyManager) {
                            addProvider(((KeyStoreKeyManager) m).engine);
                        } else {
                            addProvider(new KeyTrustProvider((X509KeyManager) keyManagers[i], null, secureRandom));
                        }
                    } else if (object instanceof com.ibm.net.ssl.X509KeyManager) {
                        addProvider(new KeyTrustProvider((X509KeyManager) keyManagers[i], null, secureRandom));
					} else {
                        throw new KeyManagementException();
                    }
                } else if (keyManagers[i] instanceof X509KeyManager) {
                    addProvider(new KeyTrustProvider((X509KeyManager) keyManagers[i], null, secureRandom));
                } else {
                    throw new KeyManagementException();
                }
            }
        }
        // Trust managers go through the same unwrapping, and each KeyTrustProvider built here gets
        // a null key manager.
        for (int i = 0; (trustManagers != null) && (i < trustManagers.length); i++) {
            if (trustManagers[i] != null) {
                if (trustManagers[i] instanceof KeyStoreTrustManager) {
                    addProvider(((KeyStoreTrustManager) trustManagers[i]).engine);
                } else if (trustManagers[i] instanceof com.ibm.net.ssl.JsseTrustManagerWrapper) {
                    Object object = ((com.ibm.net.ssl.JsseTrustManagerWrapper) trustManagers[i]).getWrapped();
                    if (object instanceof com.ibm.net.ssl.LegacyTrustManagerWrapper) {
                        Object m = ((com.ibm.net.ssl.LegacyTrustManagerWrapper) object).getWrapped();
                        if (m instanceof KeyStoreTrustManager) {
                            addProvider(((KeyStoreTrustManager) m).engine);
                        } else {
                            addProvider(new KeyTrustProvider(null, (X509TrustManager) trustManagers[i], secureRandom));
                        }
                    } else if (object instanceof com.ibm.net.ssl.X509TrustManager) {
                        addProvider(new KeyTrustProvider(null, (X509TrustManager) trustManagers[i], secureRandom));
                    } else {
                        throw new KeyManagementException();
                    }
                } else if (trustManagers[i] instanceof X509TrustManager) {
                    addProvider(new KeyTrustProvider(null, (X509TrustManager) trustManagers[i], secureRandom));
                } else {
                    throw new KeyManagementException();
                }
            }
        }
    }

    /**
     * Records authType from the session's protocol name for the trust checks that follow, and lets
     * the handshake go on only while the socket still allows new sessions to be created.
     */
    protected boolean checkPeerName(Object objectKey, ProtocolSession protocolSession) {
        if (verbose)
            System.out.println(decryptString("") + objectKey + "");
        authType = mapProtocolName(protocolSession.getProtocolName());
        return ((SecureSocket) objectKey).enableSessionCreation;
    }

    protected boolean processMessage(Object objectKey, ProtocolSession protocolSession, byte data[]) {
        if (verbose)
            System.out.println(decryptString("") + objectKey + "");
        // Delegates to the socket's notifyHandshakeCompleted and returns its answer.
        return ((SecureSocket) objectKey).notifyHandshakeCompleted(protocolSession);
    }

    /**
     * Returns true only on a server socket in want mode (clientAuthMode 1); in need mode, or on a
     * client socket, the certificate is not skipped.
     */
    protected boolean skipClientCertificate(Object objectKey) {
        if (verbose)
            System.out.println(decryptString("") + objectKey + "");
        if (((SecureSocket) objectKey).useClientMode) {
            if (verbose)
            	System.out.println(decryptString(""));
        } else if (clientAuthMode == 1)
            return true;
        return false;
    }

    /**
     * Picks the trust-manager list, converts the peer chain, then asks the managers in order until
     * one accepts: a client socket checks the server's chain and a server socket checks the
     * client's. A CertificateException from one manager just moves on to the next. The result is
     * false only when every manager rejects, none is of the two handled types, or there are none.
     */
    protected boolean verifyCertificateChain(Object objectKey, SslKeyOperation key) {
        if (verbose)
            System.out.println(decryptString("") + objectKey + "");

        TrustManager[] trustManagers = this.trustManagers;
        // The platform defaults are consulted only when both arrays are null, so a context with
        // key managers but no trust managers trusts nothing.
        if (keyManagers == null && trustManagers == null)
            trustManagers = defaultTrustManagers();

        // A null key gives a null chain, which is handed to the managers as is.
        java.security.cert.X509Certificate[] chain = toJavaCertificates(key);

        boolean trusted = false;

        if (((SecureSocket) objectKey).useClientMode) {

            for (int i = 0; (!trusted && (trustManagers != null) && (i < trustManagers.length)); i++) {
                if (trustManagers[i] instanceof KeyStoreTrustManager) {
                    try {
                        ((KeyStoreTrustManager) trustManagers[i]).checkServerTrusted(chain, authType);
                        trusted = true;
                    } catch (java.security.cert.CertificateException certException) {
                    }
                } else if (trustManagers[i] instanceof X509TrustManager) {
                    try {
                        ((X509TrustManager) trustManagers[i]).checkServerTrusted(chain, authType);
                        trusted = true;
                    } catch (java.security.cert.CertificateException certException) {
                    }
                }
            }
        } else {
            for (int i = 0; (!trusted && (trustManagers != null) && (i < trustManagers.length)); i++) {
                if (trustManagers[i] instanceof KeyStoreTrustManager) {
                    try {
                        ((KeyStoreTrustManager) trustManagers[i]).checkClientTrusted(chain, authType);
                        trusted = true;
                    } catch (java.security.cert.CertificateException certException) {
                    }
                } else if (trustManagers[i] instanceof X509TrustManager) {
                    try {
                        ((X509TrustManager) trustManagers[i]).checkClientTrusted(chain, authType);
                        trusted = true;
                    } catch (java.security.cert.CertificateException certException) {
                    }
                }
            }
        }

        return trusted;
    }

    /**
     * Runs the same ordered search as verifyCertificateChain but has no default-trust fallback, so
     * null trustManagers means false.
     */
    protected boolean checkCertificateChain(Object objectKey, SslKeyOperation key) {
        if (verbose)
            System.out.println(decryptString("") + objectKey + "");
        java.security.cert.X509Certificate[] chain = toJavaCertificates(key);

        boolean trusted = false;

        if (((SecureSocket) objectKey).useClientMode) {
            for (int i = 0; (!trusted && (trustManagers != null) && (i < trustManagers.length)); i++) {
                if (trustManagers[i] instanceof KeyStoreTrustManager) {
                    try {
                        ((KeyStoreTrustManager) trustManagers[i]).checkServerTrusted(chain, authType);
                        trusted = true;
                    } catch (java.security.cert.CertificateException certException) {
                    }
                } else if (trustManagers[i] instanceof X509TrustManager) {
                    try {
                        ((X509TrustManager) trustManagers[i]).checkServerTrusted(chain, authType);
                        trusted = true;
                    } catch (java.security.cert.CertificateException certException) {
                    }
                }
            }
        } else {
            // In want mode a server accepts a client that sent no certificate at all; in need mode
            // the null chain still goes to the managers.
            if (clientAuthMode == 1 && key == null)
                return true;
            for (int i = 0; (!trusted && (trustManagers != null) && (i < trustManagers.length)); i++) {
                if (trustManagers[i] instanceof KeyStoreTrustManager) {
                    try {
                        ((KeyStoreTrustManager) trustManagers[i]).checkClientTrusted(chain, authType);
                        trusted = true;
                    } catch (java.security.cert.CertificateException certException) {
                    }
                } else if (trustManagers[i] instanceof X509TrustManager) {
                    try {
                        ((X509TrustManager) trustManagers[i]).checkClientTrusted(chain, authType);
                        trusted = true;
                    } catch (java.security.cert.CertificateException certException) {
                    }
                }
            }
        }

        return trusted;
    }

    /**
     * Runs the same search as checkCertificateChain without the want-mode shortcut, testing the
     * chain built from key.
     */
    protected boolean checkCertificateChainFull(Object objectKey, SslKeyOperation key, SslKeyOperation srvCertChain, SslProtocolException e) {
        if (verbose)
            System.out.println(decryptString("") + objectKey + "");

        java.security.cert.X509Certificate[] chain = toJavaCertificates(key);

        boolean trusted = false;

        if (((SecureSocket) objectKey).useClientMode) {

            for (int i = 0; (!trusted && (trustManagers != null) && (i < trustManagers.length)); i++) {
                if (trustManagers[i] instanceof KeyStoreTrustManager) {
                    try {
                        ((KeyStoreTrustManager) trustManagers[i]).checkServerTrusted(chain, authType);
                        trusted = true;
                    } catch (java.security.cert.CertificateException certException) {
                    }
                } else if (trustManagers[i] instanceof X509TrustManager) {
                    try {
                        ((X509TrustManager) trustManagers[i]).checkServerTrusted(chain, authType);
                        trusted = true;
                    } catch (java.security.cert.CertificateException certException) {
                    }
                }
            }
        } else {
            for (int i = 0; (!trusted && (trustManagers != null) && (i < trustManagers.length)); i++) {
                if (trustManagers[i] instanceof KeyStoreTrustManager) {
                    try {
                        ((KeyStoreTrustManager) trustManagers[i]).checkClientTrusted(chain, authType);
                        trusted = true;
                    } catch (java.security.cert.CertificateException certException) {
                    }
                } else if (trustManagers[i] instanceof X509TrustManager) {
                    try {
                        ((X509TrustManager) trustManagers[i]).checkClientTrusted(chain, authType);
                        trusted = true;
                    } catch (java.security.cert.CertificateException certException) {
                    }
                }
            }
        }

        return trusted;
    }

    /**
     * A null KeyStore makes the factory load the platform's default trust material; any failure
     * yields null, which the caller's loop treats as having no managers.
     */
    private TrustManager[] defaultTrustManagers() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            return tmf.getTrustManagers();
        } catch (Exception e) {
            if (verbose)
                e.printStackTrace();
            return null;
        }
    }

    /**
     * Counts and decodes the chain like toCertificateChain, but a parse failure returns the array
     * as filled so far, with null from the failing entry onward; a null key returns null.
     */
    private java.security.cert.X509Certificate[] toJavaCertificates(SslKeyOperation key)
    {
        java.security.cert.X509Certificate[] chain = null;
        if (key != null) {
            SslKeyOperation last = key;
            SslKeyOperation next;
            int chainLength = 1;

            while (((next = last.getNext()) != null) && (last != next)) {
                last = next;
                chainLength++;
            }

             chain = new java.security.cert.X509Certificate[chainLength];

            try {
                CertificateFactory certFactory = CertificateFactory.getInstance(decryptString(""));
                for (int i = 0; i < chainLength; i++, key = key.getNext()) {
                    chain[i] = (java.security.cert.X509Certificate) certFactory
                            .generateCertificate(new ByteArrayInputStream(key.getEncoded()));
                }
            } catch (Exception e) {
                if (verbose)
                    e.printStackTrace();
            }
        }
        return chain;
    }

    /**
     * Runs substring tests in a fixed order and the first match wins, so a name that contains
     * several of the searched strings maps by the earliest test. A name that contains none is
     * logged under verbose and gets the fallback name.
     */
    private String mapProtocolName(String protName) {
		String name;

        if (protName.indexOf(decryptString("")) != -1)
            name = decryptString("");
        else if (protName.indexOf(decryptString("")) != -1)
            name = decryptString("");
        else if (protName.indexOf(decryptString("")) != -1)
            name = decryptString("");
        else if (protName.indexOf(decryptString("")) != -1)
            name = decryptString("");
        else {
            if (verbose)
				System.out.println(decryptString("") + protName);
            name = decryptString("");
        }
        return name;
    }

    // Enables the cipher groups that belong to the given level
    private void applyLevel(int level) {
		// A level with no matching case leaves all three flags as they were.
		switch(level)
		{
			case levelRsa:
				rsaCiphers = true;
				dhCiphers = false;
				exportCiphers = false;
				break;

			case levelDh:
				rsaCiphers = false;
				dhCiphers = true;
				exportCiphers = false;
				break;

			case levelAll:
				rsaCiphers = true;
				dhCiphers = true;
				exportCiphers = true;
				break;

			case levelRsaDh:
				rsaCiphers = true;
				dhCiphers = true;
				exportCiphers = false;
				break;

			case levelExport:
				rsaCiphers = false;
				dhCiphers = false;
				exportCiphers = true;
				break;
		}
    }

    // XOR with a repeating five-value key; the first character is always processed
    private static String decryptString(String s) {
		// Each character is XORed with the key picked by its index modulo 5: index 7 uses 7 % 5 =
		// 2, which is key 84, and the cycle starts again at index 5 with 119. XOR undoes itself,
		// so applying the method twice returns the input.
		char[] c = s.toCharArray();
		int length = c.length;
		int i = 0;
		do {
			int key;
			switch (i % 5) {
				case 0:
					key = 119;
					break;
				case 1:
					key = 48;
					break;
				case 2:
					key = 84;
					break;
				case 3:
					key = 42;
					break;
				default:
					key = 127;
					break;
			}
			c[i] = (char) (c[i] ^ key);
			i++;
		} while (i < length);
		return new String(c);
	}
}
