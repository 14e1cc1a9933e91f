/*
 * Reads an integer system property with privileges, falling back to NonceTracker's default;
 * NonceTracker runs this once to set its maxCount.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

class IntegerPropertyAction implements PrivilegedAction
{

    IntegerPropertyAction()
    {
    }

    public Object run()
    {
        Integer i = Integer.getInteger(decodeString(""));
        // Integer.getInteger returns null both when the property is unset and when its value is
        // not a valid int, so either case yields the default of 5.
        if(i == null)
            return new Integer(NonceTracker.getDefaultMaxCount());
        else
            return i;
    }

    // Each character is XORed with a key that repeats every five positions.
    private static String decodeString(String s)
    {
        char ac[] = s.toCharArray();
        int j = 0;
        do
        {
            int k = j % 5;
            ac[j] ^= (char)(k == 0 ? 55 : k == 1 ? 45 : k == 2 ? 52 : k == 3 ? 108 : 12);
            j++;
        } while(j < ac.length);
        return new String(ac);
    }
}
