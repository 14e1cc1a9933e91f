/*
 * Reports an SSL failure as an IOException that carries numeric reason and alert codes, the
 * originating exception, and optional correlator and peer fields, all of them public and mutable.
 * Package code fills in the first three through the three-argument constructor. getMessage then
 * renders reason, alert and cause between decoded label strings instead of using a stored message.
 */
package com.ibm.sslite;

import java.io.IOException;
import java.net.InetAddress;

/**
 * This exception carries the reason and alert codes of an SSL error.
 */
public class SslException extends IOException
{
    /* Reason codes. */

    public static final int REASON_CODE_10 = 10;

    public static final int REASON_CODE_20 = 20;

    public static final int REASON_CODE_21 = 21;

    public static final int REASON_CODE_22 = 22;

    public static final int REASON_CODE_30 = 30;

    public static final int REASON_CODE_40 = 40;

    public static final int REASON_CODE_41 = 41;

    public static final int REASON_CODE_42 = 42;

    public static final int REASON_CODE_43 = 43;

    public static final int REASON_CODE_44 = 44;

    public static final int REASON_CODE_45 = 45;

    public static final int REASON_CODE_46 = 46;

    public static final int REASON_CODE_47 = 47;

    public static final int REASON_CODE_48 = 48;

    public static final int REASON_CODE_49 = 49;

    public static final int REASON_CODE_50 = 50;

    public static final int REASON_CODE_51 = 51;

    public static final int REASON_CODE_60 = 60;

    public static final int REASON_CODE_70 = 70;

    public static final int REASON_CODE_71 = 71;

    public static final int REASON_CODE_80 = 80;

    public static final int REASON_CODE_90 = 90;

    /* Alert codes. */

    public static final int ALERT_CODE_1 = 1;

    public static final int ALERT_CODE_2 = 2;

    public static final int ALERT_CODE_3 = 3;

    public static final int ALERT_CODE_4 = 4;


    /**
     * Specified reason code.
     */
    public int reason;


    /**
     * Specified alert code.
     */
    public int alert;


    /**
     * Originating exception.
     */
    public Exception exception;


    /**
     * Optional correlating object.
     */
    public Object correlator;


    /**
     * Peer address.
     */
    public InetAddress peer;


    /**
     * Create an empty exception parameter object.
     */
    public SslException()
    {
    }


    /**
     * Only reason, alert and exception are set here, so correlator and peer stay null. The public
     * no-argument constructor leaves reason and alert at 0, which matches none of the defined
     * constants.
     */
    SslException(int reasonCode, int alertCode, Exception originating)
    {
        reason = reasonCode;
        alert = alertCode;
        exception = originating;
    }


    /**
     * Returns the detail message including reason and alert code.
     *
     * @return A textual description of the exception.
     */
    public String getMessage()
    {
        // The text is rebuilt on every call, and StringBuffer.append(Object) writes "null" when
        // exception is null.
        return new StringBuffer(unscramble(""))
            .append(reason)
            .append(unscramble(""))
            .append(alert)
            .append(unscramble(""))
            .append(exception)
            .toString();
    }


    /**
     * Decodes an obfuscated string constant.
     */
    private static String unscramble(String scrambled)
    {
        char[] data;
        char keyChar;

        data = scrambled.toCharArray();
        // The key repeats every five characters. For example, i = 3 selects 41.
        for (int i = 0; i < data.length; i++) {
            switch (i % 5) {
              case 0:
                keyChar = 111;
                break;
              case 1:
                keyChar = 56;
                break;
              case 2:
                keyChar = 91;
                break;
              case 3:
                keyChar = 41;
                break;
              default:
                keyChar = 127;
                break;
            }
            // XOR undoes itself, so this one routine serves for both encoding and decoding.
            data[i] = (char) (data[i] ^ keyChar);
        }
        return new String(data);
    }
}
