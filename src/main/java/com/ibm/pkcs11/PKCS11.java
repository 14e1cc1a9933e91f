package com.ibm.pkcs11;

/**
 * This is the superclass for all PKCS11 classes. The PKCS11 objects
 * are used to communicate with cryptographic facilities.
 * <p>
 * The class definition is heavily dependent on PKCS #11 concepts,
 * which are documented in <i>PKCS #11: Cryptographic token interface
 * standard</i>.
 */
public abstract class PKCS11
{
    /**
     * Constructs a <code>PKCS11</code> object.
     */
    protected PKCS11()
    {
    }


    /**
     * Initializes the cryptographic library.
     * <p>
     * The default implementation does nothing.
     *
     * @exception PKCS11Exception If the library cannot be initialized.
     */
    public void libInitialize()
        throws PKCS11Exception
    {
    }


    /**
     * De-initializes the cryptographic library.
     * <p>
     * The default implementation does nothing.
     *
     * @exception PKCS11Exception If the library cannot be
     *     de-initialized.
     */
    public void libFinalize()
        throws PKCS11Exception
    {
    }



    /**
     * Obtains general information about the cryptographic library.
     *
     * @return Information object containing general information.
     * @exception PKCS11Exception If the information cannot be obtained.
     * @see PKCS11Info
     */
    public abstract PKCS11Info getInfo()
        throws PKCS11Exception;


    /**
     * Obtains the list of slots available. If tokenPresent is
     * <code>true</code> then only slots with tokens are
     * returned.
     *
     * @return Array of objects containing the slots. This may be
     *     empty.
     * @exception PKCS11Exception If the list cannot be obtained.
     */
    public abstract PKCS11Slot[] getSlotList(boolean tokenPresent)
        throws PKCS11Exception;


    /**
     * Obtains the first slot with its token present.
     *
     * @return Object containing a slot with its token present, or
     *     <code>null</code> if no such slot exists.
     * @exception PKCS11Exception If the slot list cannot be obtained.
     */
    public PKCS11Slot getFirstTokenSlot()
        throws PKCS11Exception
    {
        PKCS11Slot[] slotList;

        slotList = getSlotList(true);
        return (slotList.length > 0) ? slotList[0] : null;
    }


    /**
     * Obtains a slot that has had an event.
     *
     * @param block True if a blocking call is to be used.
     * @return The slot
     * @exception PKCS11Exception If the event cannot be obtained.
     */
    public abstract PKCS11Slot waitForSlotEvent(boolean block)
        throws PKCS11Exception;


    /**
     * Returns a textual description of this object, taken from
     * <code>getInfo</code>.
     *
     * @return String containing general information.
     * @exception RuntimeException If <code>getInfo</code> fails.
     */
    public String toString()

    {
        try
        {
            return getInfo().toString();
        }
        catch (PKCS11Exception e)
        {
            throw new RuntimeException(e.toString());
        }
    }


    /**
     * Finalizer for the object; de-initializes the library.
     */
    protected void finalize()
    {
        try {
            libFinalize();

        } catch (Throwable dummy) {
            // Nothing to do with exceptions here.
        }
    }


    /**
     * Formats a bit field as a list of flag names; bits without a
     * name are appended in hexadecimal.
     */
    static String flagsToString(int flags, int masks[], String names[], String separator)
    {
        StringBuffer sb;
        String s;

        if (flags == 0)
            return unscramble("");

        sb = new StringBuffer(0x40);
        s = "";

        for (int i = 0; i < masks.length; i++) {
            if ((masks[i] & flags) == 0)
                continue;

            sb.append(s);
            sb.append(names[i]);

            flags &= ~masks[i];
            s = separator;
        }

        if (flags != 0) {
            sb.append(s);
            sb.append(unscramble(""));
            sb.append(Integer.toString(flags, 16));
        }

        return sb.toString();
    }


    /**
     * Formats a packed version number (major version in the high byte,
     * minor version in the low byte) as a string.
     */
    static String versionString(int version)
    {
        int major;
        int minor;
        StringBuffer sb;

        sb = new StringBuffer();
        major = version >> 8;
        minor = version & 0xff;

        sb.append(major);
        sb.append(".");
        sb.append(minor / 10);

        if ((minor % 10) != 0)
            sb.append(minor % 10);

        return sb.toString();
    }


    /**
     * Decodes an obfuscated string constant.
     */
    private static String unscramble(String scrambled)
    {
        char[] data;
        char keyChar;

        data = scrambled.toCharArray();
        for (int i = 0; i < data.length; i++) {
            switch (i % 5) {
              case 0:
                keyChar = 23;
                break;
              case 1:
                keyChar = 122;
                break;
              case 2:
                keyChar = 7;
                break;
              case 3:
                keyChar = 98;
                break;
              default:
                keyChar = 37;
                break;
            }
            data[i] = (char) (data[i] ^ keyChar);
        }
        return new String(data);
    }
}
