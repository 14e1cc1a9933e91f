package com.ibm.sslite;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * TLS and plain connections through SslServerSocket and SslSocket on loopback,
 * with keys that keytool makes for the test.
 */
class SslSocketTest
{
    @TempDir
    static File dir;
    static String serverFile;
    static Certificate serverCert;
    static Certificate clientCert;
    static byte[] clientPem;
    static ExecutorService pool = Executors.newCachedThreadPool();

    @BeforeAll
    static void makeKeys() throws Exception
    {
        serverFile = keytool("server");
        serverCert = keyStore(serverFile).getCertificate("server");
        KeyStore client = keyStore(keytool("client"));
        clientCert = client.getCertificate("client");
        clientPem = (pem(clientCert) + "-----BEGIN PRIVATE KEY-----\n"
            + Base64.getMimeEncoder().encodeToString(client.getKey("client", "secret".toCharArray()).getEncoded())
            + "\n-----END PRIVATE KEY-----\n").getBytes(StandardCharsets.US_ASCII);
    }

    @AfterAll
    static void stop()
    {
        pool.shutdownNow();
    }

    static String keytool(String alias) throws Exception
    {
        String file = new File(dir, alias + ".p12").getPath();
        run("-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + alias,
            "-validity", "2", "-storetype", "PKCS12", "-keystore", file, "-storepass", "secret", "-keypass", "secret");
        return file;
    }

    static void run(String... args) throws Exception
    {
        String[] command = new String[args.length + 1];
        command[0] = System.getProperty("java.home") + "/bin/keytool";
        System.arraycopy(args, 0, command, 1, args.length);
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    static String pem(Certificate cert) throws Exception
    {
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(cert.getEncoded())
            + "\n-----END CERTIFICATE-----\n";
    }

    static KeyStore keyStore(String file) throws Exception
    {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, "secret".toCharArray());
        }
        return store;
    }

    static SslParameters serverKey(SslParameters params) throws IOException
    {
        SslKeyManager_PKCS12 keys = new SslKeyManager_PKCS12(serverFile);
        keys.load("secret");
        params.addKeyManager(keys);
        return params;
    }

    static SslParameters trusting(SslParameters params, Certificate cert) throws Exception
    {
        SslKeyRing ring = new SslKeyRing();
        SslKeyOperation entry = new SslKeyOperation(cert.getEncoded(), null);
        ring.addEntry(entry, null);
        ring.setTrustFlags(entry, 1);
        params.addProvider(ring);
        return params;
    }

    static SslSocket connect(ServerSocket server, SslParameters params, boolean secure, Object attachment)
        throws IOException
    {
        return new SslSocket(InetAddress.getLoopbackAddress(), server.getLocalPort(), params, secure, attachment);
    }

    static Future<Socket> accept(ServerSocket server)
    {
        return pool.submit(() -> server.accept());
    }

    // Echoes each line until the client closes
    static Future<Socket> echo(ServerSocket server)
    {
        return pool.submit(() -> {
            Socket s = server.accept();
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = s.getOutputStream();
            for (String line; (line = in.readLine()) != null; )
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            s.close();
            return s;
        });
    }

    static String send(Socket s, String text) throws IOException
    {
        s.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
        return receive(s.getInputStream(), text.length());
    }

    static String receive(InputStream in, int length) throws IOException
    {
        byte[] back = new byte[length];
        for (int n = 0; n < length; ) {
            int count = in.read(back, n, length - n);
            assertTrue(count > 0, "connection ended early");
            n += count;
        }
        return new String(back, StandardCharsets.UTF_8);
    }

    static Throwable failure(Future<?> f) throws InterruptedException
    {
        return assertThrows(ExecutionException.class, () -> f.get(10, TimeUnit.SECONDS)).getCause();
    }

    @Test
    void tlsEchoesLinesWithKeyFromPkcs12File() throws Exception
    {
        try (SslServerSocket server = new SslServerSocket(0, serverKey(new SslParameters()), null)) {
            Future<Socket> echoed = echo(server);
            SslSocket client = connect(server, trusting(new SslParameters(), serverCert), true, null);
            assertEquals("first line\nsecond line\n", send(client, "first line\nsecond line\n"));
            client.close();
            echoed.get(10, TimeUnit.SECONDS);
            assertTrue(client.isClosed());
        }
    }

    @Test
    void tlsStreamIsReadWholeUpToThePeersClose() throws Exception
    {
        try (SslServerSocket server = new SslServerSocket(0, serverKey(new SslParameters()), null)) {
            Future<Socket> accepted = accept(server);
            SslSocket client = connect(server, trusting(new SslParameters(), serverCert), true, null);
            Socket serverSide = accepted.get(10, TimeUnit.SECONDS);
            serverSide.getOutputStream().write("first, then all of the rest".getBytes(StandardCharsets.US_ASCII));
            serverSide.close();
            InputStream in = client.getInputStream();
            assertEquals("first", new String(in.readNBytes(5), StandardCharsets.US_ASCII));
            assertEquals(", then all of the rest", new String(in.readAllBytes(), StandardCharsets.US_ASCII));
            client.close();
        }
    }

    @Test
    void plainConnectionPassesClearText() throws Exception
    {
        try (ServerSocket server = new ServerSocket(0)) {
            Future<Socket> accepted = accept(server);
            SslSocket client = connect(server, new SslParameters(), false, null);
            client.getOutputStream().write("clear text\n".getBytes(StandardCharsets.US_ASCII));
            Socket raw = accepted.get(10, TimeUnit.SECONDS);
            assertEquals("clear text\n", receive(raw.getInputStream(), 11));

            SslSocket back = new SslSocket(raw, false, new SslParameters(), false, null);
            back.getOutputStream().write("reply\n".getBytes(StandardCharsets.US_ASCII));
            assertEquals("reply\n", receive(client.getInputStream(), 6));
            assertFalse(client.isSecure());
            back.close();
            client.close();
        }
    }

    @Test
    void sessionGivesNegotiatedValuesUntilClosed() throws Exception
    {
        KeyStoreProvider keys = new KeyStoreProvider();
        keys.load(keyStore(serverFile), "secret");
        SslParameters serverParams = new SslParameters();
        serverParams.addProvider(keys);
        try (SslServerSocket server = new SslServerSocket(0, serverParams, "server context")) {
            Future<Socket> accepted = accept(server);
            SslSocket client = connect(server, trusting(new SslParameters(), serverCert), true, "client tag");
            SslSocket serverSide = (SslSocket) accepted.get(10, TimeUnit.SECONDS);

            assertTrue(client.isSecure());
            assertEquals("client tag", client.getAttachment());
            assertEquals("server context", serverSide.getAttachment());
            assertEquals("TLSv1.3", client.getProtocolName());
            assertEquals(serverSide.getSession().getCipherSuite(), client.getSession().getCipherSuite());
            assertTrue(client.getSession().getCipherSuite().startsWith("TLS_"));
            assertArrayEquals(serverCert.getEncoded(), client.getSslInput().getEncoded());
            assertArrayEquals(serverCert.getEncoded(), serverSide.getSslOutput().getEncoded());

            client.close();
            assertTrue(client.getProtocolName().isEmpty());
            assertNull(client.getSslInput());
            serverSide.close();
        }
    }

    @Test
    void chainIssuedByTrustedAuthorityIsAccepted() throws Exception
    {
        String ca = keytool("ca");
        String leaf = keytool("leaf");
        String request = new File(dir, "leaf.csr").getPath();
        String signed = new File(dir, "leaf.cer").getPath();
        String caFile = new File(dir, "ca.cer").getPath();
        run("-certreq", "-alias", "leaf", "-keystore", leaf, "-storepass", "secret", "-file", request);
        run("-gencert", "-alias", "ca", "-keystore", ca, "-storepass", "secret", "-infile", request,
            "-outfile", signed, "-validity", "2");
        run("-exportcert", "-alias", "ca", "-keystore", ca, "-storepass", "secret", "-file", caFile);
        run("-importcert", "-noprompt", "-alias", "ca", "-keystore", leaf, "-storepass", "secret", "-file", caFile);
        run("-importcert", "-alias", "leaf", "-keystore", leaf, "-storepass", "secret", "-file", signed);
        Certificate caCert = keyStore(ca).getCertificate("ca");

        SslParameters serverParams = new SslParameters();
        SslKeyManager_PKCS12 keys = new SslKeyManager_PKCS12(leaf);
        keys.load("secret");
        serverParams.addKeyManager(keys);
        SslKeyManager_PEM authority = new SslKeyManager_PEM();
        authority.load(pem(caCert).getBytes(StandardCharsets.US_ASCII));
        SslParameters clientParams = new SslParameters();
        clientParams.addProvider(authority);
        try (SslServerSocket server = new SslServerSocket(0, serverParams, null)) {
            Future<Socket> accepted = accept(server);
            SslSocket client = connect(server, clientParams, true, null);
            accepted.get(10, TimeUnit.SECONDS).close();
            assertArrayEquals(caCert.getEncoded(), client.getSslInput().getIssuer().getEncoded());
            client.close();
        }
    }

    @Test
    void untrustedServerIsRefused() throws Exception
    {
        try (SslServerSocket server = new SslServerSocket(0, serverKey(new SslParameters()), null)) {
            Future<Socket> accepted = accept(server);
            SslException e = assertThrows(SslException.class,
                () -> connect(server, trusting(new SslParameters(), clientCert), true, null));
            assertEquals(40, e.alert);
            assertInstanceOf(SslException.class, failure(accepted));
        }
    }

    @Test
    void refusedPeerNameEndsTheHandshake() throws Exception
    {
        SslParameters refusing = new SslParameters() {
            protected boolean checkPeerName(Object key, ProtocolSession session)
            {
                return false;
            }
        };
        try (SslServerSocket server = new SslServerSocket(0, serverKey(new SslParameters()), null)) {
            Future<Socket> accepted = accept(server);
            assertThrows(SslException.class, () -> connect(server, trusting(refusing, serverCert), true, null));
            assertInstanceOf(SslException.class, failure(accepted));
        }
    }

    static SslParameters clientAuthServer(boolean optional) throws Exception
    {
        SslParameters params = new SslParameters() {
            protected boolean skipClientCertificate(Object key)
            {
                return optional;
            }
        };
        params.clientAuthRequested = true;
        return trusting(serverKey(params), clientCert);
    }

    @Test
    void requiredClientCertificate() throws Exception
    {
        try (SslServerSocket server = new SslServerSocket(0, clientAuthServer(false), null)) {
            Future<Socket> refused = accept(server);
            try (SslSocket anonymous = connect(server, trusting(new SslParameters(), serverCert), true, null)) {
                assertInstanceOf(SslException.class, failure(refused));
                assertThrows(IOException.class, () -> anonymous.getInputStream().read());
            }

            Future<Socket> accepted = echo(server);
            SslKeyManager_PEM pem = new SslKeyManager_PEM();
            pem.load(clientPem);
            SslParameters withKey = trusting(new SslParameters(), serverCert);
            withKey.addKeyManager(pem);
            SslSocket client = connect(server, withKey, true, null);
            assertEquals("ping\n", send(client, "ping\n"));
            assertArrayEquals(clientCert.getEncoded(), client.getSslOutput().getEncoded());
            client.close();
            accepted.get(10, TimeUnit.SECONDS);
        }
    }

    @Test
    void optionalClientCertificate() throws Exception
    {
        try (SslServerSocket server = new SslServerSocket(0, clientAuthServer(true), null)) {
            Future<Socket> accepted = accept(server);
            SslSocket client = connect(server, trusting(new SslParameters(), serverCert), true, null);
            SslSocket serverSide = (SslSocket) accepted.get(10, TimeUnit.SECONDS);
            assertNull(serverSide.getSslInput());
            client.close();
            serverSide.close();
        }
    }

    @Test
    void serverSessionShowsClientChain() throws Exception
    {
        SslKeyManager_DES keys = new SslKeyManager_DES(new File(dir, "client.pem").getPath());
        Files.write(new File(dir, "client.pem").toPath(), clientPem);
        keys.load();
        SslParameters withKey = trusting(new SslParameters(), serverCert);
        withKey.addKeyManager(keys);
        try (SslServerSocket server = new SslServerSocket(0, clientAuthServer(false), null)) {
            Future<Socket> accepted = accept(server);
            SslSocket client = connect(server, withKey, true, null);
            SslSocket serverSide = (SslSocket) accepted.get(10, TimeUnit.SECONDS);
            assertArrayEquals(clientCert.getEncoded(), serverSide.getSslInput().getEncoded());
            client.close();
            serverSide.close();
        }
    }

    @Test
    void chosenCipherSuiteIsUsed() throws Exception
    {
        SslParameters params = trusting(new SslParameters(), serverCert);
        params.setCipherSuites("TLS_CHACHA20_POLY1305_SHA256");
        assertArrayEquals(new String[] { "TLS_CHACHA20_POLY1305_SHA256" }, params.getCipherSuites());
        assertThrows(SslProtocolException.class, () -> params.setCipherSuites("TLS_NO_SUCH_SUITE"));
        try (SslServerSocket server = new SslServerSocket(0, serverKey(new SslParameters()), null)) {
            Future<Socket> accepted = accept(server);
            SslSocket client = connect(server, params, true, null);
            Socket serverSide = accepted.get(10, TimeUnit.SECONDS);
            assertEquals("TLS_CHACHA20_POLY1305_SHA256", client.getSession().getCipherSuite());
            client.close();
            serverSide.close();
        }
    }

    @Test
    void handshakeWaitsForLateAcceptAndReadsTimeOut() throws Exception
    {
        try (SslServerSocket server = new SslServerSocket(0, serverKey(new SslParameters()), null)) {
            Future<Socket> accepted = pool.submit(() -> {
                Thread.sleep(2000);
                return server.accept();
            });
            SslSocket client = connect(server, trusting(new SslParameters(), serverCert), true, null);
            Socket serverSide = accepted.get(10, TimeUnit.SECONDS);
            client.setSoTimeout(300);
            assertThrows(SocketTimeoutException.class, () -> client.getInputStream().read());
            client.close();
            serverSide.close();
        }
    }

    @Test
    void missingSettingsAreRefused() throws Exception
    {
        try (ServerSocket server = new ServerSocket(0)) {
            assertThrows(SslProtocolException.class, () -> connect(server, null, true, null));
        }
    }
}
