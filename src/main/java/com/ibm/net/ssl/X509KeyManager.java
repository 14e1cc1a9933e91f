package com.ibm.net.ssl;

/**
 * Legacy X.509 key manager.
 */
public interface X509KeyManager {
}
