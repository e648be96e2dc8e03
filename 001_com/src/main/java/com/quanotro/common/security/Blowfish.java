package com.quanotro.common.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish in ECB mode. Text is zero-padded to 8-byte blocks and the cipher text is written as
 * upper-case hex.
 */
public class Blowfish {

    private final SecretKeySpec key;

    public Blowfish(String key) {
        this.key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "Blowfish");
    }

    public String encrypt(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        byte[] padded = Arrays.copyOf(bytes, (bytes.length + 7) / 8 * 8);
        StringBuilder hex = new StringBuilder();
        for (byte b : encryptBlocks(padded)) {
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * Only Encryptor.main, which no job runs, calls this to reveal its hidden literal; it is kept
     * for the build and decodes nothing.
     */
    public String decrypt(String hex) {
        throw new UnsupportedOperationException("decryption is not provided");
    }

    private byte[] encryptBlocks(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
