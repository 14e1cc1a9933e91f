package com.ibm.net.ssl.www.protocol.https;

import com.ibm.net.ssl.www.protocol.http.HttpHandler;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class Handler extends HttpHandler {

  /**
   * Returns the default port for https.
   */
  protected int getDefaultPort () {
    return 443;
  }

  protected String proxyHost;
  protected int proxyPort;

  /**
   * Default constructor, for non-proxy HTTPS use.
   */
  public Handler () {
    super ();
    proxyHost = null;
    proxyPort = -1;
  }

  /**
   * Constructs a handler object for the proxy.
   */
  public Handler (String h, int p) {
    super ();
    this.proxyHost = h;
    this.proxyPort = p;
  }

  /**
   * Creates an HttpsURLConnection from this URL.
   */
  protected URLConnection openConnection (URL u)
    throws IOException
  {
    return new HttpsURLConnection (u, this);
  }

}
