/*
 * Both operations build a PKCS#1 v1.5 RSA cipher around the same embedded public key, then run it
 * block by block through doBlocks. Base64 without line wraps is used on the outside. Any failure
 * comes back as an unchecked IllegalStateException wrapping the cause.
 */
package com.sollarix.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA with the SDK server's public key: encrypts requests, and decrypts replies the server
 * encrypted with its private key. Works block-wise (1024-bit key) and uses Base64 without wraps.
 */
public class RsaUtil {

    /**
     * Base64 text of an X.509-encoded public key; publicKey() decodes it again on every call.
     */
    private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC9uSTaWKYOlZUS3t7vq5b7c71OTgXst9PLfOIqYZO7AlX5LrtlPh6f2FDJIDLjlQv23S8aWbByAcT3nteioefne+jWS8PUDBBpXpB/C+KcshPPupYa9TNRcciCm6xJgAwnzbnbR7yPELAgFrfqcZp4fV4xr4yWFqKSC27a0VIURQIDAQAB";
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    /**
     * PKCS#1 v1.5 padding takes 11 bytes of each 128-byte RSA block, leaving 117 bytes of plain
     * text per block.
     */
    private static final int MAX_ENCRYPT_BLOCK = 117;
    /**
     * Each encrypted block of a 1024-bit key is exactly 128 bytes.
     */
    private static final int MAX_DECRYPT_BLOCK = 128;

    private static PublicKey publicKey() throws Exception {
        byte[] keyBytes = Base64.decode(PUBLIC_KEY, Base64.NO_WRAP);
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
    }

    private static byte[] doBlocks(Cipher cipher, byte[] input, int blockSize) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Example: 300 bytes of plain text go through as chunks of 117, 117 and 66, giving 3 × 128
        // = 384 output bytes. Decrypting reads those 384 bytes as 3 blocks of 128.
        for (int offset = 0; offset < input.length; offset += blockSize) {
            out.write(cipher.doFinal(input, offset, Math.min(blockSize, input.length - offset)));
        }
        return out.toByteArray();
    }

    /**
     * Text is encoded as UTF-8 before splitting, so multi-byte characters can span a block
     * boundary. Decrypt joins all blocks before decoding, so this is harmless.
     */
    public static String rsaEncrypt(String plain) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey());
            byte[] data = doBlocks(cipher, plain.getBytes(StandardCharsets.UTF_8), MAX_ENCRYPT_BLOCK);
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("rsa encrypt failed", e);
        }
    }

    public static String rsaDecrypt(String cipherText) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The public key in decrypt mode reverses data the server encrypted with its private
            // key.
            cipher.init(Cipher.DECRYPT_MODE, publicKey());
            // The decoded input is expected to be a whole number of 128-byte blocks; a short last
            // block makes doFinal throw, which surfaces as IllegalStateException.
            byte[] data = doBlocks(cipher, Base64.decode(cipherText, Base64.NO_WRAP), MAX_DECRYPT_BLOCK);
            return new String(data, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("rsa decrypt failed", e);
        }
    }
}
