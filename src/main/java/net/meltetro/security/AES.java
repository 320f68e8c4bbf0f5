package net.meltetro.security;

import android.util.Base64;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts media files sent end-to-end encrypted. The key arrives with the message as Base64 of
 * a raw AES key (16, 24 or 32 bytes); the file is the 16-byte IV followed by the
 * AES/CBC/PKCS5Padding cipher text.
 */
public class AES {

    private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    public static byte[] decrypt(byte[] encrypted, String key) throws Exception {
        byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
        SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");
        IvParameterSpec iv = new IvParameterSpec(Arrays.copyOfRange(encrypted, 0, IV_LENGTH));

        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, iv);
        return cipher.doFinal(encrypted, IV_LENGTH, encrypted.length - IV_LENGTH);
    }

    /** The sending side of decrypt: a fresh random IV, then the cipher text. */
    public static byte[] encrypt(byte[] plain, String key) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.decode(key, Base64.DEFAULT), "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plain);
        byte[] file = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, file, IV_LENGTH, encrypted.length);
        return file;
    }
}
