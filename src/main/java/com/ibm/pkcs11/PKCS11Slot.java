package com.ibm.pkcs11;

/**
 * A slot of the cryptographic library, which may hold a token.
 * The library's implementation provides the subclass.
 */
public abstract class PKCS11Slot
{
}
