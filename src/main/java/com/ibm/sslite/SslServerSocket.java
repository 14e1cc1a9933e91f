package com.ibm.sslite;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * This class is an extension to java.net.ServerSocket to support SSL.
 */
public class SslServerSocket extends ServerSocket
{
    private SslParameters config;
    private Object context;


    /**
     * Creates a server socket on the default network interface.
     *
     * @param  port The port number
     * @param  settings The connection settings
     * @param  context The session context
     */
    public SslServerSocket(int port, SslParameters settings, Object context)
        throws IOException
    {
        super(port);

        config = settings;
        this.context = context;
    }


    /**
     * Creates a server socket on a specified network interface.
     *
     * @param  port The port number
     * @param  backlog The maximum queue length
     * @param  iAddress The local network address
     * @param  settings The connection settings
     * @param  context The session context
     */
    public SslServerSocket(int port, int backlog, InetAddress iAddress,
                SslParameters settings, Object context)
        throws IOException
    {
        super(port, backlog, iAddress);

        config = settings;
        this.context = context;
    }


    /**
     * Creates a server socket on the default network interface.
     *
     * @param  port The port number
     * @param  backlog The maximum queue length
     * @param  settings The connection settings
     * @param  context The session context
     */
    public SslServerSocket(int port, int backlog, SslParameters settings, Object context)
        throws IOException
    {
        super(port, backlog);

        config = settings;
        this.context = context;
    }


    /**
     * Returns the connection settings for this socket.
     *
     * @return The connection settings for this socket.
     */
    public SslParameters getConfig()
    {
        return config;
    }


    /**
     * Returns the session context object for this socket.
     *
     * @return The session context object for this socket.
     */
    public Object getContext()
    {
        return context;
    }


    /**
     * Accepts a connection and wraps it in a server-side secure socket.
     *
     * @return A client socket for this SSL connection.
     */
    public Socket accept()
        throws IOException
    {
         Socket raw = super.accept();
         try {
             return new SslSocket(raw, false, config, true, context);
         } catch (IOException | RuntimeException e) {
             raw.close();
             throw e;
         }
    }


    /**
     * @return A String description of this object
     */
    public String toString()
    {
        return new StringBuffer(unscramble("")).append(super.toString()).append("")
                .toString();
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
                keyChar = 126;
                break;
              case 1:
                keyChar = 94;
                break;
              case 2:
                keyChar = 51;
                break;
              case 3:
                keyChar = 66;
                break;
              default:
                keyChar = 72;
                break;
            }
            data[i] = (char) (data[i] ^ keyChar);
        }
        return new String(data);
    }
}
