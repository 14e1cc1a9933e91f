/*
 * Opens and checks HTTPS connections on top of HttpClient, optionally through a proxy. The static
 * getConnection methods reuse a cached connection keyed by URL and socket factory, or build a new
 * one whose constructor resolves host and port and opens the server. createSocket then picks a
 * proxied or direct socket, and connectSsl layers SSL over it, applies configured protocols and
 * cipher suites, runs the handshake and checks the server certificate against the host. Proxy,
 * non-proxy-host, protocol and cipher-suite settings come from system properties read through the
 * privileged action classes, and the session field backs the certificate and cipher-suite getters.
 */
package com.ibm.net.ssl.www.protocol.https;

import com.ibm.net.ssl.www.protocol.http.HttpConstants;
import com.ibm.net.ssl.www.protocol.http.HttpClient;
import com.ibm.security.x509.X500Name;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class SecureHttpConnection extends HttpClient
  implements HandshakeCompletedListener
{

  /* -------------------- Attributes -------------------- */

  private String proxyHost; //The proxy host, if we have one
  /**
   * Zero means not yet set; createSocket then loads it from properties, and setProxy replaces a
   * negative value with the default port.
   */
  private int proxyPort;    //The proxy port
  private SSLSocketFactory socketFactory;
  private HostnameVerifier hostnameVerifier;
  /**
   * Set by connectSsl and by handshakeCompleted; the getters below dereference it, so they need
   * connectSsl to have run first.
   */
  private SSLSession session; // Session holder for invalidation.

  /* -------------------- Constants -------------------- */

  private static final int DEFAULT_PORT = 443;


  /* -------------------- Private utilities -------------------- */

  /**
   * Returns the default port for https.
   */
  protected int getDefaultPort () {
    return DEFAULT_PORT;
  }
 
  private String loadProxyHost() {
    String proxy = (String) AccessController.doPrivileged
    (
    	new ProxyHostAction(this)
    );
    // An empty property is turned into null so callers only ever test for null.
    if( (proxy != null) && (proxy.length() == 0) )
    	proxy = null;
    	
    return proxy;
  }
  
  private int loadProxyPort() {
    // A one-element array lets the privileged action hand back the port; the 0 stays when no port
    // property is set.
    final int[] proxyPort = {0};
    
    AccessController.doPrivileged(new ProxyPortAction(this,proxyPort));

	// Force port to be default, if proxyPort < 0
	if( proxyPort[0] < 0 )
	  proxyPort[0] = super.getDefaultPort();

	return proxyPort[0];
  }
  
  private String[] loadCipherSuites() {
      String[] array = null;
      String cs = (String) AccessController.doPrivileged
      (
    	new CipherSuitesAction(this)
      );

      // A null or empty property gives a null array, which connectSsl takes as "keep the factory's
      // defaults".
      if ((cs != null) && !"".equals(cs)) {

	  // Create a Vector object, to be used to fill an array
	
	  Vector v = new Vector();
	
	  // Tokens are copied into the array in the order they appear in the property value.
	  StringTokenizer tokenizer = new StringTokenizer(cs, "");
	  while (tokenizer.hasMoreElements()) {
	      v.addElement(tokenizer.nextElement());
	  }
		
	  // Build Array of cipher suite values, by walking the Vector
	
	  array = new String[v.size()];
	  for (int x = 0; x < array.length; x++) {
	      array[x] = (String)v.elementAt(x);
	  }
      }
      
      return array;
  }
  
  private String[] loadProtocols() {
      String[] array = null;

      String pt = (String) AccessController.doPrivileged
      (
    	new ProtocolsAction(this)
      );
      
      // Same handling as loadCipherSuites: null or empty gives null and leaves the socket defaults
      // alone.
      if ((pt != null) && !"".equals(pt)) {

	  // Create a Vector object, to be used to fill an array
	  Vector v = new Vector();
	
	  StringTokenizer tokenizer = new StringTokenizer(pt, "");
	  while (tokenizer.hasMoreElements()) {
	      v.addElement(tokenizer.nextElement());
	  }
		
	  // Build Array of protocol values, by walking the Vector
	
	  array = new String[v.size()];
	  for (int x = 0; x < array.length; x++) {
	      array[x] = (String)v.elementAt(x);
	  }
      }
      
      return array;
  }

 private HostMap loadNonProxyHosts()
  {
     // Rebuilt on every call, so a change to the property takes effect at the next proxy decision.
     HostMap map = new HostMap();

     String hosts = (String) AccessController.doPrivileged
     (
    	new NonProxyHostsAction(this)
     );
     
     if(hosts != null)
     {
	  StringTokenizer st = new StringTokenizer(hosts, "", false);
	  try
	  {
	      while (st.hasMoreTokens())
	      {
	  	// Keys are lowercased to match the lowercased lookup in isNonProxyHost; the value only
	  	// marks presence.
	  	map.put(st.nextToken().toLowerCase(), new Boolean(true));
	      }
	  }
	  catch (Exception e)
	  {
	      // A failure ends the loop, but entries added before it stay in the returned map.
	      e.printStackTrace();
	  }
     }
			
     return map;
  }

  private String loadOptionalProperty() {
  	String value = (String) AccessController.doPrivileged
	(
		new OptionalPropertyAction(this)
	);
	
	if( (value == null) || (value.length() == 0) )
		value = decryptString("");
		
	return value;
  }

  /* -------------------- Public working methods -------------------- */

  /**
   * @param sf the socket factory to use for this session.
   * @param u the destination URL.
   */
  private SecureHttpConnection (SSLSocketFactory sf, URL u)
    throws IOException
  {
      // No proxy: proxyHost stays null and proxyPort stays 0, so createSocket later loads both
      // from properties.
      this(sf, u, null, -1);
  }

  /**
   * @param sf the socket factory to use for this session.
   * @param u the destination URL.
   */
  SecureHttpConnection (SSLSocketFactory sf, URL u,
			String proxyH, int proxyP)
    throws IOException
  {
    super ();

    setSocketFactory(sf);
    if (proxyH != null) {
        setProxy(proxyH, proxyP);
    }

    secure = true;
    try
    {
    	// serverHost holds the numeric address when the name resolves, otherwise the name itself.
    	serverHost = InetAddress.getByName (u.getHost()).getHostAddress ();
    }
    catch (UnknownHostException uhe) {
    	serverHost = u.getHost ();
    }

    url = u;
    serverPort = u.getPort ();
    if (serverPort == -1) {
      serverPort = getDefaultPort ();
    }
    // Called only after serverHost, serverPort and url are set.
    openServer ();
  }

  static HttpClient getConnection(SSLSocketFactory socketFactory,
						   URL url, HostnameVerifier verifier)
	throws IOException {
	return getConnectionChecked(socketFactory, url, verifier, true);
  }

  static HttpClient getConnectionChecked(SSLSocketFactory socketFactory,
						   URL url, HostnameVerifier verifier, boolean checkCache)
	throws IOException {
	return getConnectionInternal(socketFactory, url, verifier, null, -1, checkCache);
  }

  static HttpClient getConnectionForProxy(SSLSocketFactory socketFactory,
						   URL url, HostnameVerifier verifier,
								  String proxyH, int proxyP)
	throws IOException {
	return getConnectionInternal(socketFactory, url, verifier, proxyH, proxyP, true);
  }

  static HttpClient getConnectionInternal(SSLSocketFactory socketFactory,
						   URL url, HostnameVerifier verifier,
						   String proxyH, int proxyP,
								  boolean checkCache)
   throws IOException {
   SecureHttpConnection conn = null;
   if (checkCache) {
      // The cache key is URL plus socket factory, so the same URL with another factory gets a new
      // connection.
      conn = (SecureHttpConnection)(HttpClient.cache.get(url, socketFactory));
      if (conn != null) {
	    conn.fromCache = true;
      }
   }
   if (conn == null) {
      // Only the new-connection path uses proxyH and proxyP; a cached connection keeps its own
      // proxy settings.
      conn = new SecureHttpConnection(socketFactory, url, proxyH, proxyP);
   } else {
      // The cached path skips the constructor, so the connect permission is checked here, and url
      // is replaced with the current request's URL.
      SecurityManager security = System.getSecurityManager();
      if (security != null) {
	security.checkConnect(url.getHost(), url.getPort());
      }
      conn.url = url;
   }
   // Set on both paths, replacing any verifier a cached connection held before.
   conn.setHostnameVerifier(verifier);
   return conn;
  }

  void setHostnameVerifier(HostnameVerifier verifier) {
    this.hostnameVerifier = verifier;
  }

  void setSocketFactory(SSLSocketFactory factory) {
    this.socketFactory = factory;
  }

  void setProxy(String proxyHost, int proxyPort) {
    this.proxyHost = proxyHost;
    // A negative port becomes 443, for example setProxy(h, -1) gives port 443.
    this.proxyPort = (proxyPort >= 0) ? proxyPort : getDefaultPort();
  }

  SSLSocketFactory getSocketFactory() {
    return socketFactory;
  }

  private boolean isNonProxyHost()
  {
 	HostMap hostnames = loadNonProxyHosts();

  	// The lowercased host name is tried first, then its numeric address; a name that does not
  	// resolve only fails the second check.
  	if(hostnames.get(url.getHost().toLowerCase()) != null)
  		return true;
  	
  	try
  	{
  		String host = InetAddress.getByName(url.getHost()).getHostAddress();
  		
        if( hostnames.get(host) != null )
        	return true;
  	}
  	catch(UnknownHostException e) {}
  	
  	return false;
  }

  public boolean usesProxy()
  {
    // A proxy applies only when a host is configured and the target is not in the non-proxy list.
    return ( (proxyHost != null) && !isNonProxyHost() );
  }

  /**
   * Creates the socket to the server, through the proxy when one applies.
   */
  @Override
  protected Socket createSocket(String hostName, int port)
    throws IOException, UnknownHostException
  {
	
	// Need to load the property values
	proxyHost	= (proxyHost != null) ? proxyHost : loadProxyHost();
	// A proxyHost already set by setProxy wins over properties; likewise a non-zero proxyPort.
	proxyPort	= (proxyPort != 0) ? proxyPort : loadProxyPort();

    Socket sock = null;
    SSLSocketFactory factory = socketFactory;

    if ((proxyHost != null) && !isNonProxyHost()) {
      try {
	try {
	  sock = (Socket) 
	    AccessController.doPrivileged(new ProxySocketAction(this));
	} catch (PrivilegedActionException pae) {
	  // Unwraps the exception the privileged action threw, casting it to IOException.
	  throw (IOException) pae.getException();
	}
      } catch (IOException ex) {
	try {
	  // If the proxy route fails, a direct SSL socket is tried; if that fails too, the proxy error
	  // from the outer catch is the one reported.
	  sock = (SSLSocket) factory.createSocket(hostName, port);
	} catch (IOException ex2) {
	  throw ex;
	}
      }
    } else {
      sock = factory.createSocket(hostName, port);
    }
    return sock;
  }

  /**
   * Create an ssl connection.
   */
  @Override
  public void connectSsl()
    throws IOException, UnknownHostException
  {
    // A cached connection has already done its handshake, so only the session is refreshed.
    if (!isCachedConnection()) {
      SSLSocket sock = null;
      SSLSocketFactory factory = socketFactory;

	// A plain socket gets SSL layered over it with autoClose true, so closing the SSL socket also
	// closes the one beneath.
	if(!(serverSocket instanceof SSLSocket))
	{
      try {
	sock = (SSLSocket)factory.createSocket(serverSocket, serverHost, serverPort, true);
      } catch (IOException ex) {
	try {
	  // If layering fails, the plain socket is closed and a direct SSL connection to the server is
	  // opened; should that also fail, the first error is thrown.
	  serverSocket.close();
	  sock = (SSLSocket)factory.createSocket(serverHost, serverPort);
	} catch (IOException ex2) {
	  throw ex;
	}
      }
      }
      else
      	sock = (SSLSocket)serverSocket;

	String protocols[] = loadProtocols();
	String cipherSuites[] = loadCipherSuites();

      // A null array keeps the factory's defaults on the socket.
      if ( protocols != null)
	sock.setEnabledProtocols(protocols);
      if ( cipherSuites != null)
	sock.setEnabledCipherSuites(cipherSuites);
      // The listener is registered before startHandshake so handshakeCompleted can update session;
      // session is also read directly after the handshake.
      sock.addHandshakeCompletedListener(this);

      sock.startHandshake();
      session = sock.getSession();
      serverSocket = sock;
      
      // The version comparison is a lexicographic String.compareTo; at or above the decoded value
      // HttpConstants.ENCODING is used, otherwise the platform default.
      try
      {
      		// Pick the stream encoding depending on a system property
      		if(System.getProperty(decryptString("")).compareTo(decryptString("")) >= 0)
        	serverOutput = new PrintStream(new BufferedOutputStream(serverSocket.getOutputStream()), false, HttpConstants.ENCODING); 
    	else
    		serverOutput = new PrintStream(new BufferedOutputStream(serverSocket.getOutputStream()), false); 
  	}
  	catch(UnsupportedEncodingException e)
  	{
  		// An unsupported encoding is turned into an InternalError naming the encoding.
  		throw new InternalError(HttpConstants.ENCODING + decryptString(""));
  	}

      // Runs after serverSocket and serverOutput are set, so a failed check can close the live
      // socket.
      verifyServer(hostnameVerifier);
    } else {
      session = ((SSLSocket)serverSocket).getSession();
    }
  }

    private void verifyServer(HostnameVerifier verifier) throws IOException {
	String hostname;
	String peerHost = url.getHost();
	
	if (peerHost != null && peerHost.startsWith("")
				&& peerHost.endsWith("")) {
		// Strips the first and last characters so the bare host is compared with the certificate.
		peerHost = peerHost.substring(1, peerHost.length() - 1);
	}
	
	hostname = peerHost;

	boolean verified = false;
	// Set once an address or DNS alternative name was present but did not match;
	// the common name is then not consulted.
	boolean altNameSeen = false;
	try {
	    Certificate[] peerCerts = session.getPeerCertificates();
	    // The exception thrown here is caught below, leaving verified false so the cipher-suite
	    // and verifier checks decide.
	    if (!(peerCerts[0] instanceof X509Certificate)) {
		throw new SSLPeerUnverifiedException("");
	    }
	    X509Certificate peerCert = (X509Certificate)peerCerts[0];

	    Collection subjectAlts = null;
	    // Alternative names are read only when the property comparison passes; otherwise
	    // subjectAlts stays null and the common name is used.
	    if (System.getProperty(decryptString("")).compareTo(decryptString("")) >= 0) {
		   subjectAlts = peerCert.getSubjectAlternativeNames();
	    }
	    if (subjectAlts != null) {
		for (Iterator i = subjectAlts.iterator(); i.hasNext(); ) {
		    List subjectAlt = (List) i.next();
		    // Each entry is a list of a type code and a value; type 7 is an IP address entry,
		    // which must equal the host exactly, ignoring case.
		    if (((Integer)subjectAlt.get(0)).intValue() == 7) {
			String ipAddress = (String)subjectAlt.get(1);
			if (hostname.equalsIgnoreCase(ipAddress)) {
			    verified = true;
			    break;
			} else {
			    altNameSeen = true; 
			}
		    } else if (((Integer)subjectAlt.get(0)).intValue() == 2) {
			// Type 2 is a DNS name entry, lowercased and matched with wildcard support.
			String server = ((String)subjectAlt.get(1))
			    .toLowerCase();
			if (matchesHostname(hostname, server)) {
			    verified = true;
			    break;
			} else {
			    altNameSeen = true;
			}
		    }
		}
	    }
	    // The common name is used only when no IP or DNS alternative name was present at all.
	    if (!verified && !altNameSeen) {
		Principal principal = peerCert.getSubjectDN();
		X500Name name = new X500Name(principal.getName());

		String server = name.getCommonName();

		if (matchesHostname(hostname, server)) {
		    verified = true;
		}
	    }
	} catch (SSLPeerUnverifiedException e) {
	} catch (CertificateParsingException cpe) {
	}

	// A cipher suite name containing the decoded substring is accepted with no name match.
	if (!verified) {
	    String cipherSuite = session.getCipherSuite();
	    if (cipherSuite != null && cipherSuite.indexOf(decryptString("")) != -1) {
		verified = true;
	    }
	}

	if (!verified) {
	    // The caller's HostnameVerifier is the last check and can accept a host that the
	    // certificate does not name.
	    if (verifier != null &&
		verifier.verify(hostname, session)) {
		verified = true;		
	    }
	    if (!verified) {
		// Closing the socket and invalidating the session before throwing stops the rejected
		// session from being resumed.
		serverSocket.close();
		session.invalidate();
		throw new IOException(decryptString("") +
				      url.getHost() + 
				      "");
	    }
	} 
    }

    // Compares the host name against a certificate name, token by token.
    private boolean matchesHostname(String name, String certName) {
	try {
	    name = name.toLowerCase();
	    certName = certName.toLowerCase();

	    StringTokenizer nameST = new StringTokenizer(name, "");
	    StringTokenizer certST = new StringTokenizer(certName, "");

	    // Token counts must be equal, so a wildcard never matches across token boundaries.
	    if (nameST.countTokens() != certST.countTokens()) {
		return false;
	    }

	    while (nameST.hasMoreTokens()) {
		String nameT = nameST.nextToken();
		String certT = certST.nextToken();
		String wildcard = "";

		// For each wildcard in the certificate token, the literal text before it must occur in the
		// name token, and the name is consumed up to the end of that match.
		int certIdx = certT.indexOf(wildcard);
		while (certIdx != -1) {
		    String certFirst = certT.substring(0,certIdx);
		    certT = certT.substring(certIdx+1);
		    int nameIdx = -1;
		    if ((nameIdx = nameT.indexOf(certFirst)) == -1) {
			return false;
		    }
		    nameT = nameT.substring(nameIdx+certFirst.length());
		    certIdx = certT.indexOf(wildcard);
		}

		// Whatever remains of the certificate token must end the name token.
		if (certIdx < 0) {
		    if (!nameT.endsWith(certT)) {
			return false;
		    }
		}
	    }
	    // all ok
	    return true;
	}
	catch (Exception e) {
	    // Any exception, such as a null common name failing toLowerCase, counts as no match.
	    return false;
	}
    }

  protected void cacheConnection() {
	// Stored under URL and socket factory, the same key getConnectionInternal looks up.
	HttpClient.cache.put(url, socketFactory, this);
  }



  /**
   * Get the cipher suite used for the SSL session
   */
  String getCipherSuite()
  {
    // Needs connectSsl to have set session; the same holds for the certificate getters below.
    return session.getCipherSuite();
  }


   /**
    * Get the local certificates used to establish the connection.
    */
  public Certificate[] getLocalCertificates() {
     return session.getLocalCertificates();
  }

  /**
   * Get the server certificate chain
   */
  Certificate [] getPeerCertificates()
    throws SSLPeerUnverifiedException
  {
    return session.getPeerCertificates();
  }

  /**
   * Get the server certificate chain
   */
  javax.security.cert.X509Certificate [] getPeerCertificateChain()
    throws SSLPeerUnverifiedException
  {
    return session.getPeerCertificateChain();
  }

  /**
   * Called when a handshake completes.
   *
   * @param event The event that describes the completed handshake.
   */
  public void handshakeCompleted(HandshakeCompletedEvent event) {
    session = event.getSession();
  }


    
  /**
   * Returns the proxy host, or <code>null</code> if no proxy is used.
   */
  public String getProxyHost() {
    // The host is hidden when the target is in the non-proxy list, even though proxyHost is set.
    if (!usesProxy())
      return null;
    else
    	return proxyHost;
  }
  
  /**
   * Returns the proxy port number.
   */
  public int getProxyPort() {
    // Returns the stored value even when usesProxy is false, and 0 before createSocket has loaded
    // it.
    return proxyPort;
  }
  
  static String readProxyHost(SecureHttpConnection c) {
    // Reads the field directly, without the usesProxy check that getProxyHost applies.
    return c.proxyHost;
  }
  
  static int readProxyPort(SecureHttpConnection c) {
    return c.proxyPort;
  }

	// Decodes a string literal by XOR with a repeating five-value key.
	private static String decryptString(String authStr)
	{		
		char[] cArray = authStr.toCharArray();
	
		int i = 0;

		while(true)
		{
			// The key value is picked by position modulo 5, so it repeats every five characters;
			// XOR with the same value restores the input, so one routine serves both directions.
			switch(i % 5)		
			{
				case 0:
					cArray[i] = (char)(cArray[i] ^ (byte)120);
					break;
				case 1:
					cArray[i] = (char)(cArray[i] ^ (byte)32);
					break;
				case 2:
					cArray[i] = (char)(cArray[i] ^ (byte)89);
					break;								
				case 3:
					cArray[i] = (char)(cArray[i] ^ (byte)21);
					break;
				default:
					cArray[i] = (char)(cArray[i] ^ (byte)9);
			}
			
			i++;
			
			if(i >= cArray.length)
				return new String(cArray);				
		}
	}
}
