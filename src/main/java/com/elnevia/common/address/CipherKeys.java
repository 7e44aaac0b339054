package com.elnevia.common.address;

/**
 * Both arrays are 16 bytes, the AES-128 key and CBC IV length.
 */
public final class CipherKeys {
    private static byte[] seed = new byte[23];
    // AES key
    final static byte[] key = new byte[16];
    // AES initialisation vector
    final static byte[] iv = new byte[16];

}
