/*
 * Gives the SSLContext implementations a common base in which both SSLEngine factory methods throw
 * UnsupportedOperationException, so connections can only be made through sockets.
 */
package com.ibm.jsse;

import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;

/**
 * Base of the SSLContext implementation. SSLEngine is not supported.
 */
public abstract class JsseSSLContextBase extends SSLContextSpi {

    protected SSLEngine engineCreateSSLEngine() {
        throw new UnsupportedOperationException();
    }

    protected SSLEngine engineCreateSSLEngine(String host, int port) {
        throw new UnsupportedOperationException();
    }
}
