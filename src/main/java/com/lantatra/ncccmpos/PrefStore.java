/*
 * Keeps string settings in the app's private SharedPreferences under each PrefKey's name,
 * encrypting every value before it is written. The activeCode key goes through CipherKeyProvider
 * with a named key alias. Every other key uses an AES key built from the device MAC address by
 * padKey. Reads split the same way; the non-alias path tries CipherKeyProvider's format first and
 * then falls back to the plain AES cipher.
 */
package com.lantatra.ncccmpos;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PrefStore {

    private static CipherKeyProvider cipherHelper = new CipherKeyProvider();

    /**
     * Computed once, when the class loads, from the MAC address string.
     */
    private static String secretKey = padKey(Helper.getMacAddress());

    public enum PrefKey {
        ReaderSN, FWAPPVersion, MerchantName, MerchantNo, TerminalId,
        TokenID, Address, battery, SPMertMCCCode, TMSVersion, FWVersion, Crash,
        SubStNo, MertParaVersion,MPAParameterHashMaps, GcmRegID, isShowPrivacy,activeCode
    }

    public static String getPref(PrefKey key, String def) {
        SharedPreferences pref = AppMain.getAppContext().getSharedPreferences(AppMain.getAppContext().getPackageName(), Context.MODE_PRIVATE);
        String value = pref.getString(key.name(), def);

        // When the key is missing, the default comes back as is; a stored value equal to the
        // default is also returned without decryption.
        if (value.equals(def)) {
            return value;
        }

        if (key.equals(PrefKey.activeCode)) {
            String alias = "mPOS_ALIAS";
            cipherHelper.prepareKey(alias);
            return cipherHelper.decrypt(value, alias);
        } else {
            return decrypt(secretKey, value);
        }
    }

    /**
     * Brings the key to 16, 24 or 32 characters, the AES key sizes, by appending the digit i % 10
     * for each missing position i. For example, a 17-character key gains "7890123" to reach 24,
     * and a 40-character key keeps its first 32.
     */
    private static String padKey(String key) {
        int size = key.length();
        StringBuilder s = new StringBuilder();

        if (size < 16) {
            s.append(key);

            for (int i = size; i < 16; i++) {
                s.append(i % 10);
            }

            key = s.toString();
        } else if (size < 24) {
            s.append(key);

            for (int i = size; i < 24; i++) {
                s.append(i % 10);
            }

            key = s.toString();
        } else if (size < 32) {
            s.append(key);

            for (int i = size; i < 32; i++) {
                s.append(i % 10);
            }

            key = s.toString();
        } else {
            key = key.substring(0, 32);
        }

        return key;
    }

    private static String decrypt(String secretKey, String encryptedValue) {
        // padKey is not idempotent: 16 characters become 24, and 24 become 32. A key padded to 24
        // at class load therefore becomes 32 here. encrypt pads the same way, so both sides use
        // matching keys.
        Key KeyValue = new SecretKeySpec(padKey(secretKey).getBytes(), "AES");

        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, KeyValue);
            byte[] bytes = Base64.decode(encryptedValue, Base64.NO_WRAP);
            // A null result routes the value to the plain AES decryption below.
            String stored = cipherHelper.decrypt(encryptedValue, KeyValue);
            if (stored != null) {
                return stored;
            }
            // not IV + GCM: a value stored by an earlier version, read with the plain "AES" cipher

            return new String(cipher.doFinal(bytes));
        } catch (Exception e) {
            // Any failure yields null, which getPref returns to its caller.
            Helper.logDebug(e);
            return null;
        }
    }

    private static String encrypt(String secretKey, String value) {
        Key KeyValue = new SecretKeySpec(padKey(secretKey).getBytes(), "AES");

        // a random IV in front of the AES/GCM cipher text
        return cipherHelper.encrypt(value, KeyValue);
    }

    public static void putPref(PrefKey key, String value) {
        // activeCode is encrypted with the alias key prepared just before; commit writes
        // synchronously, before putPref returns.
        if (key.equals(PrefKey.activeCode)) {
            String alias = "mPOS_ALIAS";
            cipherHelper.prepareKey(alias);
            String encryptedValue = cipherHelper.encrypt(value, alias);

            SharedPreferences pref = AppMain.getAppContext().getSharedPreferences(AppMain.getAppContext().getPackageName(), Context.MODE_PRIVATE);
            pref.edit().putString(key.name(), encryptedValue).commit();
        } else {
            String encryptedValue = encrypt(secretKey, value);

            SharedPreferences pref = AppMain.getAppContext().getSharedPreferences(AppMain.getAppContext().getPackageName(), Context.MODE_PRIVATE);
            pref.edit().putString(key.name(), encryptedValue).commit();
        }
    }
}
