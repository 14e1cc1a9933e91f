/*
 * Runs a TLS echo server and its client in one process over the loopback address. The main thread
 * builds the server side from the PKCS#12 key and starts a thread that accepts one connection and
 * writes back each line it reads. It then builds a client that trusts the certificate of the same
 * file, sends each remaining argument and prints the echoed reply. Closing the client ends the
 * echo thread's read loop, so close() has to come before join().
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;

import com.ibm.sslite.SslKeyManager_PKCS12;
import com.ibm.sslite.SslKeyOperation;
import com.ibm.sslite.SslKeyRing;
import com.ibm.sslite.SslParameters;
import com.ibm.sslite.SslServerSocket;
import com.ibm.sslite.SslSocket;

/**
 * Echoes the given lines over TLS on loopback: the server's key comes from a
 * PKCS#12 file, and the client trusts that file's certificate.
 *
 * Usage: java -cp security-1.0.jar examples/Echo.java FILE.p12 PASSWORD LINE...
 */
public class Echo
{
    public static void main(String[] args) throws Exception
    {
        SslParameters serverParams = new SslParameters();
        SslKeyManager_PKCS12 keys = new SslKeyManager_PKCS12(args[0]);
        keys.load(args[1]);
        serverParams.addKeyManager(keys);
        // The client learns the port through getLocalPort(), so port 0 here only needs to be
        // valid, not fixed.
        SslServerSocket server = new SslServerSocket(0, 1, InetAddress.getLoopbackAddress(), serverParams, null);
        Thread echo = new Thread(() -> {
            // Only one connection is ever accepted; try-with-resources closes it once the loop
            // ends.
            try (Socket s = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                PrintStream out = new PrintStream(s.getOutputStream(), true, "UTF-8");
                // readLine() returns null once the client closes its side, which ends the loop and
                // the thread.
                for (String line; (line = in.readLine()) != null; )
                    out.println(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        echo.start();

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            store.load(in, args[1].toCharArray());
        }
        SslKeyRing trusted = new SslKeyRing();
        // Only the certificate of the first alias in the file is trusted, so that entry must be
        // the one the server presents.
        SslKeyOperation cert = new SslKeyOperation(store.getCertificate(store.aliases().nextElement()).getEncoded(), null);
        trusted.addEntry(cert, null);
        trusted.setTrustFlags(cert, 1);
        SslParameters clientParams = new SslParameters();
        clientParams.addProvider(trusted);

        SslSocket client = new SslSocket(InetAddress.getLoopbackAddress(), server.getLocalPort(), clientParams, true, null);
        PrintStream out = new PrintStream(client.getOutputStream(), true, "UTF-8");
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
        // Lines start at index 2; each is sent and its echo read before the next, so at most one
        // line is in flight.
        for (int i = 2; i < args.length; i++) {
            out.println(args[i]);
            System.out.println(in.readLine());
        }
        System.out.println("cipher suite: " + client.getSession().getCipherSuite());
        System.out.println("protocol: " + client.getProtocolName());
        client.close();
        // The client is closed first so the echo thread sees end of stream; joining earlier would
        // wait forever.
        echo.join();
        server.close();
    }
}
