/*
 * Builds key-loading blocks for the card reader and turns its encrypted card-data blocks back into
 * track strings. The three decrypt methods share decrypt for the cipher step and fields for
 * splitting the zero-terminated UTF-8 plaintext into a fixed number of nullable strings. The AES
 * ones use the fixed data key; the RSA one uses the private half of a pair made once per class
 * load.
 */
package renrizo.the.android.mania;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keys and blocks of the magnetic stripe reader's encrypted card data.
 *
 * Block layouts:
 * - key exchange block: [key type][key id][key version][key length][key], the key encrypted with
 *   AES/ECB/NoPadding under the kek when one is given, else in clear;
 * - AES block: AES/ECB/PKCS5Padding under AES_DATA_KEY_BYTES of the UTF-8 fields
 *   random data, serial number, track 1, track 2, track 3, each ended by a zero byte;
 * - RSA block: RSA/ECB/PKCS1Padding under the public half of RSA_KEY_PAIR of the fields
 *   track 2, track 1, track 3, laid out as in the AES block;
 * - IDTECH block: [card type] followed by the fields track 1, track 2, track 3, encrypted as the AES block.
 * An empty field is a track that was not read, returned as null.
 */
public class CryptographyHelper {
    /**
     * Sixteen bytes, so the data key is AES-128; the tests compare a reader's loaded key against
     * this array.
     */
    public static final byte[] AES_DATA_KEY_BYTES = {
            0x0D, 0x78, 0x21, 0x4E, 0x28, 0x4c, 0x0e, 0x3b, 0x76, 0x74, 0x27, 0x2B, 0x4D, 0x2e, 0x47, 0x76};

    /**
     * A new pair is made on each class load, so a block encrypted under one process's public key
     * cannot be decrypted after that process restarts.
     */
    static final KeyPair RSA_KEY_PAIR = createRSAKeyPair();

    private static KeyPair createRSAKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // With PKCS#1 v1.5 padding, a 2048-bit key takes at most 256 - 11 = 245 plaintext
            // bytes and needs a 256-byte ciphertext.
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            // A static initialiser cannot throw a checked exception, so a failure here surfaces as
            // ExceptionInInitializerError on first use of the class.
            throw new IllegalStateException(e);
        }
    }

    public static byte[] createKeyExchangeBlock(int keyType, int keyId, int keyVersion, byte[] key, byte[] kek)
            throws IOException {
        if (kek != null) {
            try {
                Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kek, "AES"));
                // NoPadding needs key.length to be a multiple of 16 and returns the same length,
                // so the length byte is right with or without a kek; e.g. a 16-byte key gives a
                // 20-byte block.
                key = cipher.doFinal(key);
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
        byte[] block = new byte[4 + key.length];
        block[0] = (byte) keyType;
        block[1] = (byte) keyId;
        block[2] = (byte) keyVersion;
        block[3] = (byte) key.length;
        System.arraycopy(key, 0, block, 4, key.length);
        return block;
    }

    public static String[] decryptAESBlock(byte[] data) throws GeneralSecurityException {
        return fields(decrypt("AES/ECB/PKCS5Padding", new SecretKeySpec(AES_DATA_KEY_BYTES, "AES"), data), 5);
    }

    public static String[] decryptTrackDataRSA(byte[] data) throws GeneralSecurityException {
        return fields(decrypt("RSA/ECB/PKCS1Padding", RSA_KEY_PAIR.getPrivate(), data), 3);
    }

    public static String[] decryptIDTECHBlock(byte[] data) throws GeneralSecurityException {
        // String.valueOf on a byte is signed, so a card type byte of 0x84 is returned as "-124".
        byte[] encrypted = new byte[data.length - 1];
        System.arraycopy(data, 1, encrypted, 0, encrypted.length);
        String[] tracks = fields(decrypt("AES/ECB/PKCS5Padding", new SecretKeySpec(AES_DATA_KEY_BYTES, "AES"), encrypted), 3);
        return new String[]{String.valueOf(data[0]), tracks[0], tracks[1], tracks[2]};
    }

    private static byte[] decrypt(String transformation, Key key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    private static String[] fields(byte[] plain, int count) throws GeneralSecurityException {
        // A limit of -1 keeps the empty string after the last terminator, so count fields give
        // count + 1 parts; e.g. "a\0b\0" splits into three parts for two fields.
        String[] parts = new String(plain, StandardCharsets.UTF_8).split("\0", -1);
        if (parts.length != count + 1) {
            throw new GeneralSecurityException("Expected " + count + " fields, found " + (parts.length - 1));
        }
        String[] result = new String[count];
        for (int i = 0; i < count; i++) {
            result[i] = parts[i].isEmpty() ? null : parts[i];
        }
        return result;
    }
}
