/*
 * Keeps an AES key per alias in the Android key store and turns strings into Base64 text and back
 * with AES-GCM. prepareKey must run for an alias before encrypt or decrypt by alias can find a
 * key. Each by-alias call reloads the store and hands the key to the Key overloads, which do the
 * cipher work. Every failure is logged through Helper and ends as null rather than an exception,
 * so callers must check for null.
 */
package com.lantatra.ncccmpos;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts and decrypts preference values with an AES key kept in the device key store under an
 * alias. The IV is stored in front of the cipher text.
 */
public class CipherKeyProvider {

    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;

    public void prepareKey(String alias) {
        try {
            KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
            keyStore.load(null);
            // A key is only created when the alias is new, so calling this on each start keeps the
            // existing key and the values already encrypted under it.
            if (!keyStore.containsAlias(alias)) {
                KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
                generator.init(new KeyGenParameterSpec.Builder(alias,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build());
                generator.generateKey();
            }
        } catch (Exception e) {
            Helper.logDebug(e);
        }
    }

    private Key getKey(String alias) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        keyStore.load(null);
        return keyStore.getKey(alias, null);
    }

    public String encrypt(String value, String alias) {
        try {
            return encrypt(value, getKey(alias));
        } catch (Exception e) {
            Helper.logDebug(e);
            return null;
        }
    }

    /** The same with a key of the caller's. */
    public String encrypt(String value, Key key) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // The cipher picks the IV itself, and it is saved in front of the output because
            // decrypt needs it.
            byte[] iv = cipher.getIV();
            byte[] encrypted = cipher.doFinal(value.getBytes("UTF-8"));
            // For a 5-byte value: 12 IV bytes + 5 cipher bytes + 16 tag bytes = 33 bytes, which
            // Base64 turns into 44 characters.
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            Helper.logDebug(e);
            return null;
        }
    }

    public String decrypt(String value, String alias) {
        try {
            return decrypt(value, getKey(alias));
        } catch (Exception e) {
            Helper.logDebug(e);
            return null;
        }
    }

    /** The same with a key of the caller's; null when the value is no IV and GCM cipher text under it. */
    public String decrypt(String value, Key key) {
        try {
            byte[] bytes = Base64.decode(value, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The first 12 bytes are the IV and the tag is 128 bits, matching what encrypt writes.
            // A changed or truncated value fails the tag check in doFinal and yields null.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, bytes, 0, IV_LENGTH));
            return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), "UTF-8");
        } catch (Exception e) {
            Helper.logDebug(e);
            return null;
        }
    }
}
