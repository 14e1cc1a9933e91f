/*
 * Gives the http URL connections a common HttpURLConnection base; the constructor only passes the
 * URL up.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An http URL connection; the owner of the proxy property actions.
 */
public abstract class HttpConnection extends HttpURLConnection
{

    protected HttpConnection(URL u)
    {
        super(u);
    }
}
