/*
 * Holds one connection to an HTTP server and opens it in two steps. createSocket() makes the TCP
 * socket, and then either connectSsl() in a secure subclass sets up the output, or a plain
 * connection wraps the socket in a buffered ISO-8859-1 PrintStream. The public fields serverHost,
 * serverPort and secure must be set before openServer() is called. Idle clients sit in one static
 * cache shared by all instances, keyed by protocol, host, port and owner.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * A client connection to an HTTP server. Subclasses open secure
 * connections by overriding {@link #createSocket} and {@link #connectSsl}.
 */
public class HttpClient
{

    /** Idle connections, kept for reuse by URL and an owner object. */
    protected static final ConnectionCache cache = new ConnectionCache();

    public boolean secure;
    public String serverHost;
    public int serverPort;
    public URL url;
    public boolean fromCache;
    public Socket serverSocket;
    public PrintStream serverOutput;

    public HttpClient()
    {
    }

    /**
     * Returns the default port for http.
     */
    protected int getDefaultPort()
    {
        return 80;
    }

    /**
     * Opens the connection to serverHost and serverPort.
     */
    public void openServer()
        throws IOException
    {
        serverSocket = createSocket(serverHost, serverPort);
        if(secure)
            connectSsl();
        else
            serverOutput = new PrintStream(new BufferedOutputStream(serverSocket.getOutputStream()), false, HttpConstants.ENCODING);
    }

    /**
     * Indicates whether this connection was taken from the cache.
     */
    protected boolean isCachedConnection()
    {
        return fromCache;
    }

    /**
     * Creates the socket to the server.
     */
    protected Socket createSocket(String hostName, int port)
        throws IOException, UnknownHostException
    {
        return new Socket(hostName, port);
    }

    /**
     * Secures the connection; a plain http connection has nothing to do.
     */
    public void connectSsl()
        throws IOException, UnknownHostException
    {
    }

    /**
     * Puts this connection into the cache for reuse.
     */
    protected void cacheConnection()
    {
        // The client is stored with a null owner, so only a get() with a null owner finds it. url
        // must already be set, because keyOf reads it.
        cache.put(url, null, this);
    }

    /**
     * Idle connections by protocol, host, port and owner object. A
     * connection taken out of the cache is removed from it.
     */
    protected static class ConnectionCache
    {

        private final Hashtable connections = new Hashtable();

        public synchronized Object get(URL url, Object owner)
        {
            // Uses remove() rather than a lookup, so a cached client goes to one caller only; null
            // is returned when nothing matches.
            return connections.remove(keyOf(url, owner));
        }

        public synchronized void put(URL url, Object owner, HttpClient client)
        {
            connections.put(keyOf(url, owner), client);
        }

        private static Object keyOf(URL url, Object owner)
        {
            return Arrays.asList(url.getProtocol(), url.getHost(), Integer.valueOf(url.getPort()), owner);
        }
    }
}
