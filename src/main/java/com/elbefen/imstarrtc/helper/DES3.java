package com.elbefen.imstarrtc.helper;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple-DES (DESede/CBC/PKCS5Padding) of UTF-8 text to and from Base64 text: a random 8-byte IV
 * followed by the cipher text. It carries the backend's "parameter"/"data" fields and the IM
 * payloads; the stub server uses this same class, so the key lives only here. Plain java.* only.
 */
public class DES3 {
    private static final byte[] KEY = "imstarrtc.des3.key.2024!".getBytes(StandardCharsets.US_ASCII);
    private static final String CIPHER = "DESede/CBC/PKCS5Padding";
    private static final SecureRandom RANDOM = new SecureRandom();

    public String encode(String plainText) throws Exception {
        byte[] iv = new byte[8];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "DESede"), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        byte[] out = Arrays.copyOf(iv, iv.length + body.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        return Base64.getEncoder().encodeToString(out);
    }

    public String decode(String encryptText) throws Exception {
        byte[] in = Base64.getMimeDecoder().decode(encryptText.trim());
        if (in.length < 16 || in.length % 8 != 0) {
            throw new IllegalArgumentException("not a DES3 text");
        }
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "DESede"), new IvParameterSpec(in, 0, 8));
        return new String(cipher.doFinal(in, 8, in.length - 8), StandardCharsets.UTF_8);
    }
}
