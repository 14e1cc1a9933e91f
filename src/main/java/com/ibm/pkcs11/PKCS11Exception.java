/*
 * Reports a failed PKCS #11 operation by carrying only a message.
 */
package com.ibm.pkcs11;

/**
 * Thrown when a PKCS #11 operation fails.
 */
public class PKCS11Exception
    extends Exception
{
    /**
     * Constructs a <code>PKCS11Exception</code> with a detail message.
     *
     * @param message The detail message.
     */
    public PKCS11Exception(String message)
    {
        super(message);
    }
}
