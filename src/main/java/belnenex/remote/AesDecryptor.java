/*
 * Turns a hex string into plaintext by AES-CBC decryption with PKCS5 padding, using a key built
 * from a password string and a fixed IV, and returns an empty string when any step fails.
 */
package belnenex.remote;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesDecryptor {
    // Uses the first 16 bytes of the password as the key, zero-padded when shorter.
    private static SecretKeySpec makeKey(String password) {
        // getBytes uses the platform default charset, so the key bytes for non-ASCII passwords
        // depend on that charset.
        byte[] bPassword = password.getBytes();
        byte[] bKey = new byte[16];
        int i;
        for (i = 0; i < bPassword.length && i < 16; ++i)
            bKey[i] = bPassword[i];
        return new SecretKeySpec(bKey, "AES");
    }

    public static String decrypt(String key, String ciphertext) {
        try {
            SecretKeySpec skeySpec = makeKey(key);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec iv = new IvParameterSpec("0102030405060708".getBytes());
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            byte[] encrypted = HexCodec.decode(ciphertext);
            // A wrong key or corrupted input usually fails the padding check here and lands in the
            // catch below.
            byte[] original = cipher.doFinal(encrypted);
            return new String(original);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Reached only after an exception, so callers cannot tell failure from an empty plaintext.
        return "";
    }
}
