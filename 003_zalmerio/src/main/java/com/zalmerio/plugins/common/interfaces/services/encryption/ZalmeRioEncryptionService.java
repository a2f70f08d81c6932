/*
 * Encrypts and decrypts strings, and either method may throw on failure.
 */
package com.zalmerio.plugins.common.interfaces.services.encryption;

public interface ZalmeRioEncryptionService {

    String encrypt(String stringToEncrypt) throws Exception;

    String decrypt(String stringToDecrypt)throws Exception;
}
