/*
 * Returns, under doPrivileged, the value of one system property whose name decodeString produces,
 * or null when it is unset, so the caller can tell a configured value from none.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

class ProxyUserAction implements PrivilegedAction
{
	private final HttpConnection owner;
	
    ProxyUserAction(final HttpConnection owner)
    {
    	this.owner = owner;
    }

    public Object run()
    {
        return System.getProperty(decodeString(""));
    }

    // Each character is XORed with a key that repeats every five positions.
    private static String decodeString(String s)
    {
        char ac[] = s.toCharArray();
        int l = 0;
        do
        {
            int k = l % 5;
            ac[l] ^= (char)(k == 0 ? 54 : k == 1 ? 29 : k == 2 ? 35 : k == 3 ? 122 : 34);
            l++;
        } while(l < ac.length);
        return new String(ac);
    }
}
