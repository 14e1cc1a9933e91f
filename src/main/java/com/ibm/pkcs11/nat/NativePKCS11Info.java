package com.ibm.pkcs11.nat;

import com.ibm.pkcs11.PKCS11Info;

/**
 * Contains general information about the cryptographic library. The
 * public data can be accessed directly.
 */
public class NativePKCS11Info
    extends PKCS11Info
{
    private String wrapperVersion;

    /**
     * The constructor is for internal use and should not be run by
     * the application programmer.
     */
    public NativePKCS11Info(int cryptokiVersionInput,
                      String manufacturerIdInput,
                      int flagsInput,
                      String libraryDescriptionInput,
                      int libraryVersionInput,
                      String wrapperVersionInput)
    {
        super(cryptokiVersionInput, manufacturerIdInput, flagsInput,
              libraryDescriptionInput, libraryVersionInput);

        this.wrapperVersion = wrapperVersionInput;
    }


    /**
     * Returns the version of the wrapper.
     *
     * @return The wrapper version string.
     */
    public String wrapperVersion()
    {
        return wrapperVersion;
    }


    /**
     * Returns a textual description of this object.
     *
     * @return String containing general information.
     */
    public String toString()
    {
        StringBuffer result;

        result = new StringBuffer(super.toString());
        result.append(unscramble("")).append(wrapperVersion);

        return result.toString();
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
                keyChar = 115;
                break;
              case 1:
                keyChar = 75;
                break;
              case 2:
                keyChar = 95;
                break;
              case 3:
                keyChar = 18;
                break;
              default:
                keyChar = 94;
                break;
            }
            data[i] = (char) (data[i] ^ keyChar);
        }
        return new String(data);
    }
}
