package com.ibm.net.ssl;

/**
 * Legacy X.509 trust manager.
 */
public interface X509TrustManager {
}
