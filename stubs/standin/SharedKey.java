// Stand-in for the key shared by the card reader (its base key) and the payment server: the
// stand-in reader wraps the session keys it makes (E-MSK, E-CSK) under it, the stand-in server
// unwraps them with it.
package standin;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class SharedKey {
    // 2-key 3DES (K1 K2 K1), 16 bytes
    private static final byte[] KEY = {
            0x3C, 0x51, 0x0E, 0x7A, 0x29, (byte) 0xB4, 0x46, (byte) 0x93,
            (byte) 0xD2, 0x6F, 0x15, (byte) 0x88, (byte) 0xC7, 0x2B, 0x70, (byte) 0xE4};

    private SharedKey() {
    }

    /** 3DES-ECB of a 16-byte session key under the shared key. */
    public static byte[] wrap(byte[] sessionKey) {
        return crypt(Cipher.ENCRYPT_MODE, sessionKey);
    }

    public static byte[] unwrap(byte[] wrapped) {
        return crypt(Cipher.DECRYPT_MODE, wrapped);
    }

    private static byte[] crypt(int mode, byte[] data) {
        try {
            byte[] k = new byte[24];
            System.arraycopy(KEY, 0, k, 0, 16);
            System.arraycopy(KEY, 0, k, 16, 8);
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(k, "DESede"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
