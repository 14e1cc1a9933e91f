package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

class OptionalPropertyAction implements PrivilegedAction {

    public Object run() {
        return System.getProperty(decodeString(""), null);
    }

    // Each character is XORed with a key that repeats every five positions.
    private static String decodeString(String s) {
        char[] ac = s.toCharArray();
        int j = 0;
        do {
            int k = j % 5;
            ac[j] ^= (char) (k == 0 ? 58 : k == 1 ? 37 : k == 2 ? 89 : k == 3 ? 7 : 53);
            j++;
        } while (j < ac.length);
        return new String(ac);
    }
}
