package com.ibm.net.ssl.www.protocol.http;

import java.io.CharConversionException;

/**
 * Thrown by a character converter when the input characters cannot be mapped in the target encoding.
 */
public class UnmappableInputException extends CharConversionException
{
}
