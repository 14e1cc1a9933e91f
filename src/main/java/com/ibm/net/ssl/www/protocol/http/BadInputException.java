package com.ibm.net.ssl.www.protocol.http;

import java.io.CharConversionException;

/**
 * Thrown by a character converter when the input is malformed.
 */
public class BadInputException extends CharConversionException
{
}
