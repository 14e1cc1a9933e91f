/*
 * Holds the general information of a PKCS #11 library in public fields, which are filled once by
 * the constructor and formatted by toString(). Both versions are ints with the major number in the
 * high byte and are formatted by PKCS11.versionString. The flags are formatted by
 * PKCS11.flagsToString with empty name tables, since no library flags are defined.
 */
package com.ibm.pkcs11;

/**
 * Contains general information about the cryptographic library. The
 * public data can be accessed directly.
 */
public class PKCS11Info
{
    /**
     * The Cryptoki version, major version in the high byte.
     */
    public int cryptokiVersion;

    /**
     * The ID of the library manufacturer.
     */
    public String manufacturerId;

    /**
     * The library flags (none are defined by PKCS #11).
     */
    public int flags;

    /**
     * The description of the library.
     */
    public String libraryDescription;

    /**
     * The library version, major version in the high byte.
     */
    public int libraryVersion;


    /**
     * The constructor is for internal use and should not be run by
     * the application programmer.
     */
    protected PKCS11Info(int cryptokiVersionInput,
                         String manufacturerIdInput,
                         int flagsInput,
                         String libraryDescriptionInput,
                         int libraryVersionInput)
    {
        this.cryptokiVersion = cryptokiVersionInput;
        this.manufacturerId = manufacturerIdInput;
        this.flags = flagsInput;
        this.libraryDescription = libraryDescriptionInput;
        this.libraryVersion = libraryVersionInput;
    }


    /**
     * Returns a textual description of this object.
     *
     * @return String containing general information.
     */
    public String toString()
    {
        // Produces the description and library version, followed by the manufacturer, the Cryptoki
        // version and the flags in parentheses.
        return libraryDescription + " " + PKCS11.versionString(libraryVersion)
            + " (" + manufacturerId
            + ", Cryptoki " + PKCS11.versionString(cryptokiVersion)
            + ", flags " + PKCS11.flagsToString(flags, new int[0], new String[0], ", ")
            + ")";
    }
}
