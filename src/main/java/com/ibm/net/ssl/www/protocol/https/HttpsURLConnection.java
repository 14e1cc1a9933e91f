/*
 * Implements an https URL connection. connect() obtains a SecureHttpConnection, either directly or
 * through the Handler's proxy host and port, using this connection's socket factory and hostname
 * verifier. The cipher suite, certificate and proxy queries are all answered by that connection,
 * so connect() must run before them.
 */
package com.ibm.net.ssl.www.protocol.https;

import java.io.IOException;
import java.net.URL;
import java.security.cert.Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * An https URL connection over a {@link SecureHttpConnection}.
 */
public class HttpsURLConnection extends javax.net.ssl.HttpsURLConnection {

  private final Handler handler;
  private SecureHttpConnection conn;

  protected HttpsURLConnection (URL u, Handler handler) {
    super (u);
    this.handler = handler;
  }

  /**
   * Opens the connection, through the handler's proxy if it has one.
   */
  public void connect ()
    throws IOException
  {
    // A second connect() keeps the first connection and does nothing.
    if (connected)
      return;
    // A non-null proxyHost on the handler selects the tunnelled path, which uses proxyPort as
    // well.
    if (handler.proxyHost != null)
      conn = (SecureHttpConnection) SecureHttpConnection.getConnectionForProxy
        (getSSLSocketFactory(), url, getHostnameVerifier(), handler.proxyHost, handler.proxyPort);
    else
      conn = (SecureHttpConnection) SecureHttpConnection.getConnection
        (getSSLSocketFactory(), url, getHostnameVerifier());
    connected = true;
  }

  public void disconnect () {
    if (conn != null) {
      try {
        // Disconnecting only closes the server socket; an IOException from close() is ignored.
        conn.serverSocket.close ();
      } catch (IOException e) {
      }
    }
  }

  public boolean usingProxy () {
    return conn.usesProxy ();
  }

  public String getCipherSuite () {
    return conn.getCipherSuite ();
  }

  public Certificate[] getLocalCertificates () {
    return conn.getLocalCertificates ();
  }

  public Certificate[] getServerCertificates ()
    throws SSLPeerUnverifiedException
  {
    return conn.getPeerCertificates ();
  }
}
