/*
 * Resolves an encoding name to the canonical name used by InputStreamReader, or to null when the
 * name is not supported.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * Maps the names of a character encoding to its converter name.
 */
class CharsetAliases
{

    private CharsetAliases()
    {
    }

    /**
     * Returns the converter name of the named encoding, or null if it is unknown.
     */
    static String lookup(String charsetName)
    {
        try
        {
            // The reader over an empty array only checks the name. For example, getEncoding()
            // turns "UTF-8" into the historical name "UTF8".
            return new InputStreamReader(new ByteArrayInputStream(new byte[0]), charsetName).getEncoding();
        }
        catch(UnsupportedEncodingException e)
        {
            return null;
        }
    }
}
