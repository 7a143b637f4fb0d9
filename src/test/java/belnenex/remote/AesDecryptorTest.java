/*
 * Encrypts a known plaintext with AES/CBC/PKCS5Padding under a 16-byte key formed from the pin
 * plus zeros and an IV from the 16 ASCII characters, encodes it as lowercase hex, and checks that
 * AesDecryptor.decrypt returns it for the right pin and an empty string for a wrong one.
 */
package belnenex.remote;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesDecryptorTest {

    // the key padded with zeros, and "" for a wrong key
    @Test
    public void decryptsHexCiphertextWithShortKeyPaddedWithZeros() throws Exception {
        byte[] key = new byte[16];
        // Copies the 7 pin bytes; the remaining 9 key bytes stay zero.
        System.arraycopy("pin1234".getBytes(), 0, key, 0, 7);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                new IvParameterSpec("0102030405060708".getBytes()));
        StringBuilder hex = new StringBuilder();
        for (byte b : cipher.doFinal("LivingRoomTV password".getBytes())) {
            // The 21-byte plaintext pads to 32 cipher bytes, giving 64 lowercase hex characters.
            hex.append(String.format("%02x", b));
        }
        assertEquals("LivingRoomTV password", AesDecryptor.decrypt("pin1234", hex.toString()));
        assertEquals("", AesDecryptor.decrypt("wrong", hex.toString()));
    }
}
