package com.ibm.jsse;

import java.security.AccessController;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

/**
 * Keystore implementation of TrustManager.
 */
final class KeyStoreTrustManager
	implements X509TrustManager
{
	/** KeyStore */
	KeyStore keyStore;

	com.ibm.sslite.KeyStoreProvider engine;

	/** Check state of certificate chain in a keystore */
	private void checkChain (
		X509Certificate chain[], boolean server, String authType)
		throws CertificateException
	{
		Date today;
		boolean chain_error;
		com.ibm.sslite.SslKeyOperation child = null;

		if (chain == null || chain.length == 0)
			throw new IllegalArgumentException(s(""));
		
		if (authType == null || authType.length() == 0)
			throw new IllegalArgumentException(s(""));

		today = new Date();
		chain_error = false;
		
		try
		{

			for (int i = 0; i < chain.length && !chain_error; i++)
			{
				chain [i].checkValidity(today);

				com.ibm.sslite.SslKeyOperation parent;

				parent = new com.ibm.sslite.SslKeyOperation
					(chain[i].getEncoded(), null);

				// The first certificate is the one verified below
				if (i == 0)
					child = parent;
				else if (parent.matches(child, true))
					chain_error = true;
			}

			// Verify the first certificate against the key store
			if (!engine.verify (child, server))
				throw new CertificateException();

			checkExtensions(chain[0], authType, server);
			return;
		}
		catch (com.ibm.sslite.SslProtocolException ex)
		{
			if(ex.reason == 2)
			{
				throw new CertificateException(s(""));
			}
			else if(ex.reason == 14)
			{
				throw new CertificateException(s(""));
			}
			else if(ex.reason == 10)
			{
				throw new CertificateException(s(""));
			}
			else if(ex.reason == 23)
			{
				throw new CertificateException(s(""));
			}
			else throw new CertificateException();
		}
		catch (CertificateException ex)
		{
			throw ex;
		}
		
	}

	KeyStoreTrustManager (KeyStore _keyStore )
		throws KeyStoreException
	{	
		keyStore = _keyStore;

		engine = new com.ibm.sslite.KeyStoreProvider();
		try { engine.load(_keyStore, null); }
		catch (Exception e)
		{
			if (debugEnabled)
				e.printStackTrace ();
			throw new KeyStoreException();
		}
	}

	/** Given the partial or complete certificate chain provided by the peer,
	 * build a certificate path to a trusted root and return if it can be validated
	 * and is trusted for client SSL authentication based on the authentication type.
	 * The authentication type is determined by the actual certificate used.
	 * For instance, if RSAPublicKey is used, the authType should be "RSA".
	 *
	 * @param chain the peer certificate chain.
	 * @param authType the key exchange algorithm used.
	 *
	 */
	public void checkClientTrusted (X509Certificate chain[], String authType)
		throws CertificateException
	{
		if (debugEnabled)
		{
			System.out.println (s(""));
			for (int i = 0; i < chain.length; i++)
				System.out.println (s("")+chain[i].toString());
		}

		checkChain(chain, false,  authType);
	}

	/**
	 * Given the partial or complete certificate chain provided by the peer,
	 * build a certificate path to a trusted root and return if it can be validated
	 * and is trusted for server SSL authentication based on the authentication type.
	 * The authentication type is the key exchange algorithm portion
	 * of the cipher suites represented as a String, such as "RSA", "DHE_DSS".
	 *
	 * @param chain the peer certificate chain.
	 * @param authType the key exchange algorithm used.
	 *
	 */
	public void checkServerTrusted (X509Certificate chain[], String authType)
		throws CertificateException
	{
		if (debugEnabled)
		{
			System.out.println (s(""));
			for (int i = 0; i < chain.length; i++)
				System.out.println (s("")+chain[i].toString());
		}

		checkChain(chain, true, authType);
	}

	/**
	 * Return an array of certificate authority certificates
	 * which are trusted for authenticating peers.
	 *
	 * @return an array of acceptable CA issuer certificates, or null on failure.
	 */
	public X509Certificate[] getAcceptedIssuers ()
	{
		HashMap hMap = new HashMap();
		X509Certificate caCerts[] = null;
		try 
		{
			Enumeration  e = keyStore.aliases();
			while (e.hasMoreElements()) 
			{
				String alias = (String)e.nextElement();
				
				if (!keyStore.isCertificateEntry(alias))
					continue;
					
				Certificate cert = keyStore.getCertificate(alias);
				
				if (!(cert instanceof X509Certificate))
					continue;
					
				hMap.put (cert, cert);
			}
			caCerts = new X509Certificate[hMap.size()];
			hMap.values().toArray(caCerts);
		}
		catch(Exception exception)
		{
		}
		return caCerts;
	}

    /**
     * <pre>
     * Check Certificate KeyUsage and ExtendedKeyUsage extensions.
     * </pre>
     *
     * @param   certificate     the X509 certificate to be checked
     * @param   authType        the authentication type.
     * @param   isServer        specifies wether this is to be used for checking a server during TLS/SSL
     *                          handshake, or one for a client TLS handshake.
     *
     * @throws  CertificateException, if the required extensions are not present
     */
    private void checkExtensions(final X509Certificate certificate, final String authType, boolean isServer) throws CertificateException
    {
        Set criticalExtensionOIDs = certificate.getCriticalExtensionOIDs();
        if((criticalExtensionOIDs != null) && !criticalExtensionOIDs.isEmpty())
        {
            if(criticalExtensionOIDs.contains(s("")))
            {
                // Need to check only if it's included in certificate
                boolean keyUsage[] = certificate.getKeyUsage();
                if(keyUsage == null || keyUsage.length == 0)
                {
                    throw new CertificateException(s(""));
                }

                boolean digitalSignature = keyUsage[0];
                boolean keyEncipherment = (keyUsage.length >= 3) && keyUsage[2];
                if(!isServer)
                {
                    if(!digitalSignature)
                        throw new CertificateException(s(""));
                } else
                {
            	    if(authType.indexOf(s("")) != -1)
            	    {
                        if(!digitalSignature)
                            throw new CertificateException(s(""));
            	    } 
                    else if(authType.indexOf(s("")) != -1)
                    {
                        if(!digitalSignature)
                            throw new CertificateException(s(""));
                    } 
                    else if(authType.indexOf(s("")) != -1)
                    {
                        if(!digitalSignature)
                            throw new CertificateException(s(""));
                    } 
                    else if(authType.indexOf(s("")) != -1)
                    {
                        if(!keyEncipherment)
                            throw new CertificateException(s(""));
                    } 
                    else
                    {
                        if(authType.indexOf(s("")) == -1)
                            throw new CertificateException(s(""));
                        if(!digitalSignature)
                            throw new CertificateException(s(""));
                    }
                }
            }

            // Need to check only if it exists
            String property = System.getProperty(s(""));
            if(property.compareTo(s("")) >= 0)
            {
                if(criticalExtensionOIDs.contains(s("")))
                {
                    List extendedKeyUssage = certificate.getExtendedKeyUsage();
                    if((!isServer && !extendedKeyUssage.contains(s(""))) || (isServer && !extendedKeyUssage.contains(s(""))))
                    {
                        throw new CertificateException(s(""));
                    }
                }
            }
        }
    }

/* ***** Debug ***** */

	private static boolean debugEnabled = false;
	static
	{
		String p = (String)AccessController.doPrivileged (new PropertyReader());
		if (p != null)
			debugEnabled = p.equalsIgnoreCase (s(""));
		
	}

/* ***** String decoding ***** */

	private static String s(String value) 
	{
		char chars[] = value.toCharArray();
		int length = chars.length;
		int i = 0;
		do 
		{
			char key;
			switch(i % 5) 
			{
			case 0:
				key = '\u0026';
				break;

			case 1:
				key = '@';
				break;

			case 2:
				key = '\022';
				break;

			case 3:
				key = 'z';
				break;

			default:
				key = '+';
				break;
			}
			chars[i] = (char)(chars[i] ^ key);
			i++;
		} while(i < length);

		return new String(chars);
	}
}
