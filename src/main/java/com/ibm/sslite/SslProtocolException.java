/*
 * Unchecked exception carrying a numeric reason code, thrown by the settings and key rings for
 * values they cannot use.
 */
package com.ibm.sslite;

/**
 * This exception reports a setting or key that the SSL stack cannot use.
 */
public class SslProtocolException extends RuntimeException
{
    /**
     * Specified reason code.
     */
    public int reason;


    /**
     * @param reason The reason code
     */
    public SslProtocolException(int reason)
    {
        this.reason = reason;
    }
}
