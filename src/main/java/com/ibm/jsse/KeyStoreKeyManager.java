package com.ibm.jsse;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;

import javax.net.ssl.X509KeyManager;

/**
 * Keystore implementation of KeyManager.
 */
final class KeyStoreKeyManager
	implements X509KeyManager
{
	private KeyStore	keyStore;
	private char		password[];

	com.ibm.sslite.KeyStoreProvider engine;

	KeyStoreKeyManager
		(KeyStore _keyStore, char _password[])
		throws		KeyStoreException,
					NoSuchAlgorithmException,
					UnrecoverableKeyException
	{
		keyStore = _keyStore;
		password = _password;

		engine = new com.ibm.sslite.KeyStoreProvider();

		// Now check all keys
		try
		{
			engine.load
				(keyStore,
				 password == null ? "" : new String (password));

			com.ibm.sslite.SslKeyOperation ops [] = engine.getKeys(-1);
			for (int i = 0; i < ops.length; i++)
				if ((engine.getFlags(ops[i]) & 4) == 0)
					engine.setFlags(ops[i], 0);
		}
		catch (com.ibm.sslite.SslProtocolException ex)
		{
			if(ex.reason == 3)
				throw new UnrecoverableKeyException();
			else if(ex.reason == 23)
				throw new NoSuchAlgorithmException();
			throw new KeyStoreException();
		}
	}
    
    KeyStoreKeyManager (KeyStore _keyStore, char _password[], String provider)
		throws		KeyStoreException,
					NoSuchAlgorithmException,
					UnrecoverableKeyException
	{
		keyStore = _keyStore;
		password = _password;

		engine = new com.ibm.sslite.KeyStoreProvider();

		// Now check all keys
		try
		{
			engine.open
				(keyStore,
				 password == null ? "" : new String (password), provider);

			com.ibm.sslite.SslKeyOperation ops [] = engine.getKeys(-1);
			for (int i = 0; i < ops.length; i++){
				if ((engine.getFlags(ops[i]) & 4) == 0)
					engine.setFlags(ops[i], 0);
			}
		}
		catch (com.ibm.sslite.SslProtocolException ex)
		{
			if(ex.reason == 3)
				throw new UnrecoverableKeyException();
			else if(ex.reason == 23)
				throw new NoSuchAlgorithmException();
			throw new KeyStoreException();
		}

	}

	/**
	 * Returns an array of matching alias strings in a keystore
	 */
	private String[] findAliases (
		String key_type, Principal issuers[], boolean server)
	{
		int len = (issuers == null)? 0: issuers.length;
		HashMap hMap = new HashMap();
		try 
		{
			Enumeration  e = keyStore.aliases();
			while (e.hasMoreElements()) 
			{
				String alias = (String)e.nextElement();
				
				if (!keyStore.isKeyEntry(alias))
					continue;
					
				Certificate cert[] = keyStore.getCertificateChain(alias);
				if (cert == null || cert.length == 0)
					continue;
					
				if (!(cert[0] instanceof X509Certificate))
					continue;

				if (! key_type.equals
					(((X509Certificate)cert[0]).getPublicKey().getAlgorithm()))
					continue;
				
				/* Match the issuers on the entire chain. */
                
                if (len == 0)
                {
                    hMap.put(alias, alias);
					continue;
				}

				boolean match = false;
				
				for (int i = 0; i < cert.length; i++) 
				{
					if(!(cert[i] instanceof X509Certificate))
						break;
					match = false;
					X509Certificate xcert = 
						(X509Certificate)cert[i];
					Principal prin = xcert.getIssuerDN();
				
					for (int j = 0; j < len; j++) 
					{
						if (prin.equals(issuers[j])) 
						{
							hMap.put(alias, alias);
							match = true;
							// Now stop checking more tha one certificate
							break;
						}
					}
					if(match)
						break;
				}
			}
		}
		catch(Exception e)
		{
		}
		return (String[]) hMap.values().toArray(new String[hMap.size()]);
	}

	/**
	 * Get the matching aliases for authenticating the client side of a secure
	 * socket, given the key algorithm type and the certificate authorities
	 * the server trusts.
	 */
	public String[] getClientAliases (String key_type, Principal[] issuers)
	{
		return findAliases(key_type, issuers, false);
	}

	/**
	 * Choose an alias for authenticating the client side of a secure
	 * socket, given the key algorithm types, the certificate authorities trusted
	 * by the server and the socket connecting the server and client.
	 */
	public String chooseClientAlias (String key_type[], Principal issuers[],
		Socket socket)
	{
        String aliase[]; 
		
		if (key_type == null)
			return null;
		
		for (int i = 0 ; i < key_type . length ; i++)
		{
		    aliase = getClientAliases(key_type[i], issuers);
			/* Return first alias of the first matching key type */ 
			if ((aliase != null) && (aliase.length > 0))
				return aliase[0];
		}	
		/* No alias now*/
		return null;
	}

	/**
	 * Get the matching aliases for authenticating the server side of a secure
	 * socket, given the public key algorithm type, and optionally
	 * the certificate authorities trusted by the client.
	 */
	public String[] getServerAliases (String key_type, Principal[] issuers)
	{
		if (key_type == null)
			return null;
		else
			return findAliases(key_type, issuers, true);
	}

	/**
	 * Choose an alias for authenticating the server side of a secure
	 * socket, given the key algorithm type and a socket.
	 */
	public String chooseServerAlias (String key_type, Principal issuers[],
		Socket socket)
	{
		if (key_type == null)
			return null;
			
		String        aliase[] = getServerAliases(key_type, issuers); 
		if ((aliase != null) && (aliase.length > 0))
			return aliase[0];
			
		return null;
	}

	/** Retrieve a certificate chain.
	 * @param alias the alias for the certificate chain.
	 * @return the certificate chain (ordered with the use's certificate first and
	 * then the certicate authority last).
	 */
	public X509Certificate[] getCertificateChain(String alias)
	{
		if (alias == null)
			return null;
			
		try{
			if (!keyStore.isKeyEntry(alias))
				return null;

			Certificate cert[] = keyStore.getCertificateChain(alias);
			
			if (cert == null || cert.length <= 0)
				return null;
			/* Check the first element is X509 certificate or not*/
			if (!(cert[0] instanceof X509Certificate))
				return null;

			if(cert instanceof X509Certificate[])
				return (X509Certificate [])cert;
		
			/* Copy others certificates in cert */
			X509Certificate certificateRtn[] = new X509Certificate[cert.length];
			System.arraycopy(cert, 0,certificateRtn, 0, certificateRtn.length );
			return certificateRtn;
		}
		catch(Exception e)
		{
			return null;
		}
	}

	/** Retrieve a private key.
	 * @param alias the alias for the private key.
	 * @return the private key.
	 */
	public PrivateKey getPrivateKey(String alias)
	{
		if(alias == null)
			return null;
		try{
			return (PrivateKey)keyStore.getKey(alias, password);
		}
		catch (Exception exception)	
		{
			return null;
		}
	}
}
