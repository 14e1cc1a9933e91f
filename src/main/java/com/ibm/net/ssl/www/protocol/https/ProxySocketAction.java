/*
 * Opens a socket to the proxy named by the owning connection and sends an HTTP/1.0 CONNECT for the
 * owner's server host and port. It returns the socket, now a tunnel, once the proxy answers with
 * status 200.
 */
package com.ibm.net.ssl.www.protocol.https;

import com.ibm.net.ssl.www.protocol.http.HttpConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.PrivilegedExceptionAction;

/**
 * Opens a tunnel to the server through the proxy (an http CONNECT request)
 * and returns its socket.
 */
class ProxySocketAction implements PrivilegedExceptionAction
{

    private final SecureHttpConnection owner;

   ProxySocketAction( SecureHttpConnection owner )
   {
       this.owner = owner;
   }

   public Object run() throws IOException
   {
       Socket sock = new Socket(SecureHttpConnection.readProxyHost(owner),
                                SecureHttpConnection.readProxyPort(owner));
       OutputStream out = sock.getOutputStream();
       out.write(("CONNECT " + owner.serverHost + ":" + owner.serverPort
                  + " HTTP/1.0\r\n\r\n").getBytes(HttpConstants.ENCODING));
       out.flush();

       InputStream in = sock.getInputStream();
       String status = readLine(in);
       // Skips the reply headers up to the blank line, so the next byte read belongs to the
       // server. At end of stream readLine() returns an empty string, which also ends the loop.
       while (readLine(in).length() > 0)
           ;
       // Accepts a status line such as "HTTP/1.1 200 Connection established" or "HTTP/1.0 200".
       // For any other status the socket is closed and the status line becomes the exception
       // message.
       if (!status.matches("HTTP/\\S+ 200( .*)?")) {
           sock.close();
           throw new IOException(status);
       }
       return sock;
   }

   // Reads one line of the proxy's reply, without its line end.
   private static String readLine(InputStream in) throws IOException
   {
       StringBuffer sb = new StringBuffer();
       int c;
       // Reads one byte at a time, so no byte past the line end is taken from the tunnel. CR is
       // dropped, and LF or end of stream ends the line.
       while ((c = in.read()) != -1 && c != '\n') {
           if (c != '\r')
               sb.append((char) c);
       }
       return sb.toString();
   }

}
