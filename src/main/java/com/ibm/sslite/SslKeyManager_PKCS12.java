/*
 * Reads the whole PKCS#12 file named at construction and passes its bytes and password to the
 * in-memory loader of SslKeyManager_X509. The file is read only when load is called, not when the
 * object is built.
 */
package com.ibm.sslite;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * This key ring reads a PKCS#12 file protected by a password.
 */
public class SslKeyManager_PKCS12 extends SslKeyManager_X509
{
    private String file;


    /**
     * @param file The name of the PKCS#12 file
     */
    public SslKeyManager_PKCS12(String file)
    {
        this.file = file;
    }


    /**
     * @param password The password of the file and its keys
     */
    public void load(String password)
        throws IOException
    {
        load(Files.readAllBytes(Paths.get(file)), password);
    }
}
