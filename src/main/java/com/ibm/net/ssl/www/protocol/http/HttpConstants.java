package com.ibm.net.ssl.www.protocol.http;

/**
 * Constants of the http protocol handlers.
 */
public interface HttpConstants
{

    /** The encoding of request lines and headers. */
    public static final String ENCODING = "ISO-8859-1";
}
