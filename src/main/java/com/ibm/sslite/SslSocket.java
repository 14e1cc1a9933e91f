package com.ibm.sslite;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * This class is an extension to java.net.Socket to support SSL.
 * <p>
 * Generally, using SSL involves creating a SSL socket,
 * reading/writing using the SSL Input/Output stream methods, and
 * finally closing the socket.
 */
public class SslSocket extends Socket
{
    /**
     * A boolean value for a flag that is off.
     */
    public static final boolean FLAG_OFF = false;

    /**
     * A boolean value for a flag that is on.
     */
    public static final boolean FLAG_ON = true;

    private Socket rawSocket;
    private SslConnectionHandler connection;
    private boolean secure;
    private boolean keepAlive;
    Object attachment;
    int savedTimeout;
    int originalTimeout;


    /**
     * Initializes fields and creates the connection handler.
     */
    private void init  (Socket s,            // An open socket
                        boolean clientside,  // true if requesting service
                        SslParameters config,// The connection settings
                        boolean secure,      // true if SSL
                        int port,            // The IP port
                        Object attachment)   // User info to carry along

            throws IOException, SslProtocolException
    {
        if (config == null) // All SSL requests must have settings
            throw new SslProtocolException(1);
        this.secure = secure;
        rawSocket = s;
        this.attachment = attachment;
        keepAlive = config.keepAliveAllowed;
        originalTimeout = getSoTimeout();
        setSoTimeout(500);
        savedTimeout = originalTimeout;
        connection = secure ? new TlsConnectionHandler(this, clientside, config, !keepAlive) :
                              new PlainConnectionHandler(this, clientside, config, port, !keepAlive);
    }



    /**
     * Restores the original timeout or closes the socket.
     *
     */
    final void shutdown(boolean isCached) // true: restore timeout; false: close socket
        throws IOException
    {
        if (isCached) {
            setSoTimeout(originalTimeout);
        } else {

            if (this == rawSocket)
                super.close();
            else
                rawSocket.close();
        }
    }


    /**
     * Creates a raw OutputStream.
     *
     */
    final OutputStream openRawOutput()
        throws IOException
    {
        if (this == rawSocket)
            return super.getOutputStream();
        else
            return rawSocket.getOutputStream();
    }


    /**
     * Creates a raw InputStream.
     *
     */
    final InputStream openRawInput()
        throws IOException
    {
        if (this == rawSocket)
            return super.getInputStream();
        else
            return rawSocket.getInputStream();
    }



    /**
     * Create client socket and connection.
     *
     * @param  host The target host name
     * @param  port The socket port
     * @param  config The connection settings
     * @param  secure true for SSL connection; false otherwise
     * @param  attachment User info to carry along
     */
    public SslSocket(String host, int port,
                SslParameters config,
                boolean secure,
                Object attachment)
        throws UnknownHostException, IOException, SslException
    {
        super(host, port);
        init(this, true, config, secure, port, attachment);
    }


    /**
     * Create client socket and connection.
     *
     * @param  address The IP address
     * @param  port The socket port
     * @param  config The connection settings
     * @param  secure true for SSL connection; false otherwise
     * @param  attachment User info to carry along
     */
    public SslSocket(InetAddress address, int port,
                SslParameters config,
                boolean secure,
                Object attachment)
        throws IOException, UnknownHostException, SslException
    {
        super(address, port);
        init(this, true, config, secure, port, attachment);
    }


    /**
     * Create client socket and connection.
     *
     * @param  host The target host name
     * @param  port The target port
     * @param  localAddr The interface to create the socket on
     * @param  localPort The port to create the socket on
     * @param  config The connection settings
     * @param  secure true for SSL connection; false otherwise
     * @param  attachment User info to carry along
     */
    public SslSocket(String host, int port, InetAddress  localAddr, int localPort,
                SslParameters config,
                boolean secure,
                Object attachment)
        throws IOException, UnknownHostException, SslException
    {
        super(host, port, localAddr, localPort);
        init(this, true, config, secure, port, attachment);
    }


    /**
     * Create client socket and connection.
     *
     * @param  address The IP address
     * @param  port The target port
     * @param  localAddr The interface to create the socket on
     * @param  localPort The port to create the socket on
     * @param  config The connection settings
     * @param  secure true for SSL connection; false otherwise
     * @param  attachment User info to carry along
     */
    public SslSocket(InetAddress address, int port, InetAddress  localAddr, int localPort,
                SslParameters config,
                boolean secure,
                Object attachment)
        throws IOException, UnknownHostException, SslException
    {
        super(address, port, localAddr, localPort);
        init(this, true, config, secure, port, attachment);
    }



    /**
     * Create a socket and connection on top of an existing socket.
     *
     * @param  rawSocket The initialized socket
     * @param  clientSide true if requesting service
     * @param  config The connection settings
     * @param  secure true if SSL
     * @param  attachment User info to carry along
     */
    public SslSocket(Socket rawSocket,
                boolean clientSide,
                SslParameters config,
                boolean secure,
                Object attachment)
        throws IOException, SslException
    {
        init(rawSocket, clientSide, config, secure, rawSocket.getPort(), attachment);
    }


    /**
     * The SSL parameters for the new connection.
     *
     */
    public void setParameters(SslParameters params)
        throws IOException
    {
        if (params == null) {
            throw new SslProtocolException(1);
        }
        connection.session.setParameters(params);
    }


    /**
     * Closes this socket.
     *
     */
    public void close()
        throws IOException
    {
        if (connection.state == 4)
            if (rawSocket == this)
                super.close();
            else
                rawSocket.close();
        else
            connection.close();
    }


    /**
     * Returns an output stream for this socket.
     *
     */
    public OutputStream getOutputStream()
        throws IOException
    {
        return connection.getSslOutput();
    }


    /**
     * Returns an input stream for this socket.
     *
     */
    public InputStream getInputStream()
        throws IOException
    {
        return connection.getSslInput();
    }


    /**
     * Returns true if called on a SSL socket.
     */
    public boolean isSecure()
    {
        return secure;
    }


    /**
     * Gets the address to which the socket is connected.
     *
     * @return  the remote IP address to which this socket is connected.
     */
    public InetAddress getInetAddress()
    {
        if (rawSocket == this)
            return super.getInetAddress();
        else
            return rawSocket.getInetAddress();
    }


    /**
     * Gets the local address to which the socket is bound.
     *
     * @return  the local IP address to which the socket is bound.
     */
    public InetAddress getLocalAddress()
    {
        if (rawSocket == this)
            return super.getLocalAddress();
        else
            return rawSocket.getLocalAddress();
    }


    /**
     * Gets the remote port to which this socket is connected.
     *
     * @return  the remote port number to which this socket is
     *              connected.
     */
    public int getPort()
    {
        if (rawSocket == this)
            return super.getPort();
        else
            return rawSocket.getPort();
    }


    /**
     * Gets the local port to which this socket is bound.
     *
     * @return  the local port number to which this socket is bound.
     */
    public int getLocalPort()
    {
        if (rawSocket == this)
            return super.getLocalPort();
        else
            return rawSocket.getLocalPort();
    }


    /**
     * Enables/disables SO_TIMEOUT with the specified timeout,
     * in milliseconds.
     *
     * @param      timeout   the specified timeout, in milliseconds.
     * @exception  SocketException if there is an error in
     *                 the underlying protocol, such as a TCP error.
     */
    synchronized public void setSoTimeout(int timeout)
        throws SocketException
    {
        if (rawSocket == this)
            super.setSoTimeout(timeout);
        else
            rawSocket.setSoTimeout(timeout);
        savedTimeout = timeout;
    }


    /**
     * Retrieve setting for SO_TIMEOUT.  0 return implies that the
     * option is disabled (i.e., timeout of infinity).
     *
     * @return     the setting for SO_TIMEOUT
     * @exception  SocketException if there is an error in
     *                 the underlying protocol, such as a TCP error.
     */
    synchronized public int getSoTimeout()
        throws SocketException
    {
        if (rawSocket == this)
            return super.getSoTimeout();
        else
            return rawSocket.getSoTimeout();
    }


    public void setSoLinger(boolean on, int timeout)
        throws SocketException
    {
        if (rawSocket == this)
            super.setSoLinger(on, timeout);
        else
            rawSocket.setSoLinger(on, timeout);
    }


    /**
     * Returns setting for SO_LINGER.  -1 returns implies
     * that the option is disabled.
     *
     * @return     the setting for SO_LINGER.
     * @exception  SocketException if there is an error in
     *               the underlying protocol, such as a TCP error.
     */
    public int getSoLinger() throws SocketException {

        if (rawSocket == this)
            return super.getSoLinger();
        else
            return rawSocket.getSoLinger();
    }


    /**
     * Enables/disables TCP_NODELAY (disable/enable Nagle's algorithm).
     *
     * @param      on     <code>true</code> to enable TCP_NODELAY,
     *             <code>false</code> to disable.
     * @exception  SocketException if there is an error
     *             in the underlying protocol, such as a TCP error.
     */
    public void setTcpNoDelay(boolean on) throws SocketException {

        if (rawSocket == this)
            super.setTcpNoDelay(on);
        else
            rawSocket.setTcpNoDelay(on);
    }


    /**
     * Retrieve setting for TCP_NODELAY.
     *
     * @return     <code>true</code> if TCP_NODELAY is enabled,
     *             <code>false</code> if disabled.
     * @exception  SocketException    if there is an error
     *             in the underlying protocol, such as a TCP error.
     */
    public boolean getTcpNoDelay() throws SocketException {

        if (rawSocket == this)
            return super.getTcpNoDelay();
        else
            return rawSocket.getTcpNoDelay();
    }


    /**
     * @return A String description of this object
     */
    public String toString()
    {
        return new StringBuffer(unscramble(""))
            .append(rawSocket == this ? super.toString() : rawSocket.toString())
            .append("")
            .toString();
    }


    /**
     * @return The protocol session
     */
    public ProtocolSession getSession()
    {
        return connection.getSession();
    }


    /**
     * Returns the protocol in use for this connection, or a fixed
     * text if the connection is closed.
     *
     * @return The protocol name.
     */
    public String getProtocolName()
    {
        if (connection.state == 4) {
            return unscramble("");
        }

        return SslParameters.protocolNameOf(
            connection.getSession().protocolVersion);
    }


    /**
     * @return A fixed label text.
     */
    public String getDebugLabel()
    {
        return unscramble("");
    }


    /**
     * @return The session's output-side key object
     */
    public SslKeyOperation getSslOutput()
    {
        return connection.getSession().sslOutput;
    }


    /**
     * @return The session's input-side key object, or null if the
     * connection is closed
     */
    public SslKeyOperation getSslInput()
    {
        if (connection.state == 4) {
            return null;
        }

        return connection.getSession().sslInput;
    }


    /**
     * Return the "cookie" that was set via the constructor.
     *
     * @return The object passed to the constructor
     */
    public Object getAttachment()
    {
        return attachment;
    }


    /**
     * Decodes an obfuscated string constant.
     */
    private static String unscramble(String scrambled)
    {
        char[] data;
        char keyChar;

        data = scrambled.toCharArray();
        for (int i = 0; i < data.length; i++) {
            switch (i % 5) {
              case 0:
                keyChar = 70;
                break;
              case 1:
                keyChar = 8;
                break;
              case 2:
                keyChar = 44;
                break;
              case 3:
                keyChar = 15;
                break;
              default:
                keyChar = 120;
                break;
            }
            data[i] = (char) (data[i] ^ keyChar);
        }
        return new String(data);
    }
}
