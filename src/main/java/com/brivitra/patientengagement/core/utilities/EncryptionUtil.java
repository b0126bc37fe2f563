package com.brivitra.patientengagement.core.utilities;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC helpers whose ciphertext is Base64 without line breaks. Blank input gives "", a cipher
 * failure gives null.
 */
public class EncryptionUtil
{
    /**
     * Key material for the one-argument decrypt. It always passes through getKeyBytes and is never
     * used as the key directly.
     */
    public static final byte WP_SCRAMBLE_KEY[] = { (byte) 'P', (byte) 'L', (byte) 'A', (byte) 'C',
            (byte) 'E', (byte) 'H', (byte) 'O', (byte) 'L', (byte) 'D', (byte) 'E', (byte) 'R' };

    /**
     * Every encrypt and decrypt uses this same array, so text decrypts only with identical
     * contents. The array is public and mutable, and changing it affects all calls.
     */
    public static final byte[] iv = new byte[16];

    /**
     * Output is padded up to the next 16-byte block: 5 plaintext bytes give 16, and 16 give 32.
     * Sixteen bytes encode as 24 Base64 characters.
     */
    public static final String CIPHER_ALGORITHM = "AES/CBC/PKCS7Padding";

    /**
     * Encrypts the given text with the given key and returns it Base64 encoded
     *
     * @param plainText text to encrypt
     * @param secKey key to encrypt with
     * @return the Base64 encoded encrypted text, or null on failure
     */
    public static String encrypt(String plainText, SecretKey secKey)
    {
        // Blank or whitespace-only text returns "" without encrypting, so it does not round-trip
        // as itself.
        if (StringUtils.isNullOrWhiteSpace(plainText))
        {
            return "";
        }
        String base64EncryptedString	= null;
        try
        {
            Cipher cipher	= Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, secKey, new IvParameterSpec(iv));
            byte[] encryptedBytes	= cipher.doFinal(plainText.getBytes("UTF-8"));

            base64EncryptedString	= Base64.encodeToString(encryptedBytes, 0, encryptedBytes.length,
							Base64.NO_WRAP);
        }
        catch (InvalidKeyException e)
        {
            e.printStackTrace();
        }
        catch (InvalidAlgorithmParameterException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchPaddingException e)
        {
            e.printStackTrace();
        }
        catch (IllegalBlockSizeException e)
        {
            e.printStackTrace();
        }
        catch (BadPaddingException e)
        {
            e.printStackTrace();
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        return base64EncryptedString;
    }

    /**
     * Encrypts the given text with a key derived from the given key bytes
     *
     * @param plainText text to encrypt
     * @param keyBytes bytes the key is derived from
     * @return the Base64 encoded encrypted text
     */
    public static String encrypt(String plainText, byte keyBytes[])
    {
        if (StringUtils.isNullOrWhiteSpace(plainText))
        {
            return "";
        }
        // Stays "" only if key derivation throws. A cipher failure inside returns null.
        String base64EncryptedString = "";

        try
        {
            byte[] finalKey	= getKeyBytes(keyBytes);
            SecretKey secKey	= new SecretKeySpec(finalKey, "AES");
            base64EncryptedString	= encrypt(plainText, secKey);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        return base64EncryptedString;
    }

    /**
     * Decrypts the given Base64 encoded text with the given key
     *
     * @param base64EncryptedString text to decrypt
     * @param secKey key to decrypt with
     * @return the decrypted String, or null on failure
     */
    public static String decrypt(String base64EncryptedString, SecretKey secKey)
    {
        if (StringUtils.isNullOrWhiteSpace(base64EncryptedString))
        {
            return "";
        }
        try
        {
            Cipher cipher	= Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, secKey, new IvParameterSpec(iv));
            // Malformed Base64 throws IllegalArgumentException, which none of the catches below
            // handle.
            byte[] encryptedBytes	= Base64.decode(base64EncryptedString,
							Base64.NO_WRAP);
            byte[] plainTextBytes	= cipher.doFinal(encryptedBytes);
            return new String(plainTextBytes, "UTF-8");
        }
        catch (InvalidKeyException e)
        {
            e.printStackTrace();
        }
        catch (InvalidAlgorithmParameterException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchPaddingException e)
        {
            e.printStackTrace();
        }
        catch (IllegalBlockSizeException e)
        {
            e.printStackTrace();
        }
        catch (BadPaddingException e)
        {
            e.printStackTrace();
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Decrypts the given Base64 encoded text with the scramble key
     *
     * @param base64EncryptedString text to decrypt
     *
     * @return the decrypted String
     */
    public static String decrypt(String base64EncryptedString)
    {
        if (StringUtils.isNullOrWhiteSpace(base64EncryptedString))
        {
            return "";
        }
        String plainText = "";
        try
        {
            byte[] finalKey	= getKeyBytes(WP_SCRAMBLE_KEY);
            SecretKey secKey	= new SecretKeySpec(finalKey, "AES");
            // Becomes null if decryption fails. It stays "" only when key derivation throws.
            plainText	= decrypt(base64EncryptedString, secKey);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        return plainText;
    }

    // Derives a 16-byte AES key from the SHA-1 hash of the input combined with inner and outer pads.
    private static byte[] getKeyBytes(byte stringToEncrypt[]) throws UnsupportedEncodingException, NoSuchAlgorithmException {

        byte[]	k_ipad					= new byte[64];
        byte[]	k_opad					= new byte[64];

        byte[] computedHash = ComputeHash(stringToEncrypt);

        for (int i = 0; i < 64; i++)
        {
            k_ipad[i] = 0x36;
            k_opad[i] = 0x5c;
            // SHA-1 gives 20 bytes, so only pad bytes 0 to 19 are mixed. Bytes 20 to 63 keep 0x36
            // and 0x5c.
            if (i < computedHash.length)
            {
                k_ipad[i] ^= computedHash[i];
                k_opad[i] ^= computedHash[i];
            }
        }

        byte ipadHash[] = ComputeHash(k_ipad);
        byte opadHash[] = ComputeHash(k_opad);
        final int LEN	= 16;

        byte fullKey[]	= new byte[ipadHash.length + opadHash.length];
        System.arraycopy(ipadHash, 0, fullKey, 0, ipadHash.length);
        System.arraycopy(fullKey, 0, fullKey, ipadHash.length, opadHash.length);

        // Sixteen bytes make an AES-128 key. They lie within ipadHash, which is 20 bytes, so the
        // result depends only on the inner pad.
        byte finalKey[] = new byte[LEN];
        System.arraycopy(fullKey, 0 , finalKey, 0, Math.min(fullKey.length, LEN));
        return finalKey;
    }
    /**
     * Returns a 20-byte SHA-1 digest. A null array throws NullPointerException.
     */
    public static byte[] ComputeHash(byte[] bytes) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        byte[] hashBytes;
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(bytes, 0, bytes.length);
        hashBytes = md.digest();
        return hashBytes;
    }
}
