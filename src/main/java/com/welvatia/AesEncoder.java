/*
 * Encrypts a string with AES in CBC mode with PKCS5 padding, using a key and IV taken from the
 * UTF-8 bytes of the given strings, and returns the ciphertext as hex.
 */
package com.welvatia;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesEncoder {
    public AesEncoder() {
    }

    // AES/CBC encrypts the content and returns it as an upper-case hex string
    public static String aesEncryptHex(String content, String secretKey, String iv) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] byteContent = content.getBytes("utf-8");
        // The key's UTF-8 byte length must be 16, 24 or 32, and the IV's below must be 16, or init
        // throws; a non-ASCII character adds more than one byte.
        SecretKeySpec key = new SecretKeySpec(secretKey.getBytes("utf-8"), "AES");
        IvParameterSpec param = new IvParameterSpec(iv.getBytes("utf-8"));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, param);
        // PKCS5 padding rounds up to the next 16-byte block, so 5 input bytes give 16 output
        // bytes, which become 32 hex characters.
        byte[] encryResult = cipher.doFinal(byteContent);
        if (encryResult == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte aByte : encryResult) {
            // Masking with 255 turns the signed byte into 0 to 255, so -1 becomes 255 and prints
            // "ff" instead of a negative value.
            String hex = Integer.toHexString(255 & aByte);
            // Single-digit values get a leading zero so every byte is exactly two characters, for
            // example 0x0A becomes "0a" rather than "a".
            if (hex.length() == 1) {
                sb.append("0");
            }

            sb.append(hex);
        }

        return sb.toString().toUpperCase();
    }
}
