/*
 * Reads the whole PEM file named at construction and hands its bytes to the parser of
 * SslKeyManager_PEM, so entries and flags follow that parser's rules.
 */
package com.ibm.sslite;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * This key ring reads a PEM file, as SslKeyManager_PEM: certificates and
 * an unencrypted PKCS#8 private key (no password is given to it).
 */
public class SslKeyManager_DES extends SslKeyManager_PEM
{
    private String file;


    /**
     * @param file The name of the PEM file
     */
    public SslKeyManager_DES(String file)
    {
        this.file = file;
    }


    public void load()
        throws IOException
    {
        load(Files.readAllBytes(Paths.get(file)));
    }
}
