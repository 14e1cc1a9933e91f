/*
 * Returns, with privileges, the value of the system property whose name decodeString yields, or
 * null when it is unset; ConverterFactory runs it to find the converter package and caches only
 * non-null results.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

class CachedEncodingPropertyAction implements PrivilegedAction
{

    CachedEncodingPropertyAction()
    {
    }

    public Object run()
    {
        return System.getProperty(decodeString(""));
    }

    // Each character is XORed with a key that repeats every five positions.
    private static String decodeString(String s)
    {
        char ac[] = s.toCharArray();
        int j = 0;
        do
        {
            int k = j % 5;
            ac[j] ^= (char)(k == 0 ? 30 : k == 1 ? 103 : k == 2 ? 104 : k == 3 ? 11 : 102);
            j++;
        } while(j < ac.length);
        return new String(ac);
    }
}
