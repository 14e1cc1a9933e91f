/*
 * Turns raw class-file bytes into a Class; the null name lets defineClass take the name from the
 * bytes.
 */
package com.ibm.jsse;

/**
 * Class loader which defines a class from the bytes of a class file.
 */
final class EncodedClassDecoder extends ClassLoader {

    Class defineClass(byte[] data) {
        return defineClass(null, data, 0, data.length);
    }
}
