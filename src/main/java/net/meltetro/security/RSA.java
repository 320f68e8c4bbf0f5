package net.meltetro.security;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * RSA key pairs for end-to-end encrypted chats and groups. Keys travel as Base64 text (no line breaks) of
 * their standard encodings: X.509 for public keys, PKCS#8 for private keys.
 */
public class RSA {

    private static final String KEY_ALGORITHM = "RSA";
    private static final String CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";
    private static final int KEY_SIZE = 2048;
    private static final String PUBLIC_KEY = "RSAPublicKey";
    private static final String PRIVATE_KEY = "RSAPrivateKey";

    /**
     * Generates a new key pair, held under the keys read by getPublicKey and getPrivateKey.
     */
    public static Map<String, Object> initKey() throws Exception {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
        keyPairGenerator.initialize(KEY_SIZE);
        KeyPair keyPair = keyPairGenerator.generateKeyPair();

        Map<String, Object> keyMap = new HashMap<>();
        keyMap.put(PUBLIC_KEY, keyPair.getPublic());
        keyMap.put(PRIVATE_KEY, keyPair.getPrivate());
        return keyMap;
    }

    public static String getPublicKey(Map<String, Object> keyMap) {
        return encodeKey((Key) keyMap.get(PUBLIC_KEY));
    }

    public static String getPrivateKey(Map<String, Object> keyMap) {
        return encodeKey((Key) keyMap.get(PRIVATE_KEY));
    }

    /**
     * Encrypts the UTF-8 text with the Base64 public key. Text longer than one RSA block (key
     * bytes - 11 with PKCS#1 padding) is encrypted block by block and the cipher blocks are
     * joined, so a whole private key fits. Returns the result as Base64 without line breaks.
     */
    public static String encryptByPublicKey(String data, String publicKey) throws Exception {
        byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
        PublicKey key = KeyFactory.getInstance(KEY_ALGORITHM).generatePublic(new X509EncodedKeySpec(keyBytes));

        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, key);

        int maxBlock = ((RSAPublicKey) key).getModulus().bitLength() / 8 - 11;
        byte[] input = data.getBytes("UTF-8");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < input.length; offset += maxBlock) {
            out.write(cipher.doFinal(input, offset, Math.min(maxBlock, input.length - offset)));
        }
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Decrypts what encryptByPublicKey made with the matching Base64 private key, block by block,
     * back to the UTF-8 text.
     */
    public static String decryptByPrivateKey(String data, String privateKey) throws Exception {
        byte[] keyBytes = Base64.decode(privateKey, Base64.DEFAULT);
        PrivateKey key = KeyFactory.getInstance(KEY_ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(keyBytes));

        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, key);

        int block = ((RSAPrivateKey) key).getModulus().bitLength() / 8;
        byte[] input = Base64.decode(data, Base64.DEFAULT);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < input.length; offset += block) {
            out.write(cipher.doFinal(input, offset, Math.min(block, input.length - offset)));
        }
        return out.toString("UTF-8");
    }

    private static String encodeKey(Key key) {
        return Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP);
    }
}
