/*
 * Encrypts and decrypts byte arrays, and decrypts one stream, with the cipher transformation, key
 * and IV taken from ProtocolUtils. ProtocolUtils supplies two key/IV pairs, a primary one (key,
 * iv) and a secondary one (keyG, ivG). Each entry point first rebuilds the shared static cipher,
 * key and IV from one pair. It then initialises the cipher for the direction it needs and runs it.
 * Every method that touches those fields is synchronized, because each call overwrites them.
 * Encryption zero-pads input to a multiple of 8 bytes. Failures are printed and give null, or
 * write nothing for the stream.
 */
package com.dralelix.xee.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class AesCipher {

    /**
     * Replaced by every init method and then used by the caller in the same synchronized call, so
     * no other thread can swap it in between.
     */
    private static Cipher cipher;


    private static SecretKey secretKey;
    private static IvParameterSpec ivSpec;

    /**
     * If any step throws, the stack trace is printed and the fields keep their earlier values,
     * which are null before the first successful call; the cipher call that follows then fails
     * inside its own try block.
     */
    private static void initPrimaryKey() {

        try {

            cipher = Cipher.getInstance(ProtocolUtils.encryptionScheme);
            secretKey = new SecretKeySpec(ProtocolUtils.key.getBytes(ProtocolUtils.stringFormat), ProtocolUtils.encryptionCode);
            ivSpec = new IvParameterSpec(ProtocolUtils.iv.getBytes(ProtocolUtils.stringFormat));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as initPrimaryKey with the same transformation, but keyG and ivG in place of key
     * and iv.
     */
    private static void initSecondaryKey() {

        try {

            cipher = Cipher.getInstance(ProtocolUtils.encryptionScheme);
            secretKey = new SecretKeySpec(ProtocolUtils.keyG.getBytes(ProtocolUtils.stringFormat), ProtocolUtils.encryptionCode);
            ivSpec = new IvParameterSpec(ProtocolUtils.ivG.getBytes(ProtocolUtils.stringFormat));


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the primary pair on every call, because an earlier secondary call may have left the
     * secondary key in the shared fields; returns null if init or doFinal throws.
     */
    static synchronized byte[] encrypt(byte[] data) {

        initPrimaryKey();

        // Example: 13 input bytes become 16, the last 3 being zero.
        byte[] paddedData = padData(data, 8);
        byte[] encodedData = null;

        try {

            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
            encodedData = cipher.doFinal(paddedData);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return encodedData;
    }

    /**
     * The zeros added by padData during encryption are not removed here; input whose length the
     * transformation rejects makes doFinal throw, and null is returned.
     */
    static synchronized byte[] decrypt(byte[] encodedData) {

        initPrimaryKey();

        byte[] decryptedData = null;

        try {

            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            decryptedData = cipher.doFinal(encodedData);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return decryptedData;

    }

    /**
     * Mirrors encrypt but with keyG and ivG.
     */
    static synchronized byte[] encryptSecondary(byte[] data) {

        initSecondaryKey();

        byte[] paddedData = padData(data, 8);
        byte[] encodedData = null;

        try {

            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
            encodedData = cipher.doFinal(paddedData);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return encodedData;
    }

    /**
     * Mirrors decrypt with the secondary pair; output can only match what encryptSecondary
     * produced.
     */
    static synchronized byte[] decryptSecondary(byte[] encodedData) {

        initSecondaryKey();

        byte[] decryptedData = null;

        try {

            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            decryptedData = cipher.doFinal(encodedData);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return decryptedData;

    }

    // Zero-pads the data to a multiple of blockSize bytes
    private static byte[] padData(byte[] data, int blockSize) {

        byte[] paddedData;

        // Example with blockSize 8 and 13 bytes: 13 % 8 = 5, so 3 padding bytes give 16. Lengths
        // that are already multiples, including 0, take the else branch unchanged.
        if (data.length % blockSize != 0) {

            int numberOfPaddingBytes = blockSize - (data.length % blockSize);
            paddedData = new byte[data.length + numberOfPaddingBytes];

            for (int i = 0; i < paddedData.length; i++) {
                if(i < data.length)
                    paddedData[i] = data[i];
                else paddedData[i] = 0;
            }

        } else {
            // A copy is returned in both branches, so the caller's array is never the one handed
            // to the cipher.
            paddedData = new byte[data.length];
            System.arraycopy(data, 0, paddedData, 0, data.length);
        }

        return paddedData;
    }

    /**
     * Decrypts all of in into out with the primary pair. copyStream closes the CipherOutputStream,
     * and that close is what runs the cipher's final step and closes out. Errors are only printed.
     */
    static synchronized void decryptStream(InputStream in, OutputStream out) {

        initPrimaryKey();

        try {

            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            CipherOutputStream cipherOutputStream = new CipherOutputStream(out, cipher);

            copyStream(in, cipherOutputStream);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Copies in 64-byte chunks. The finally block closes output, then input, even when a read or
     * write throws, so callers must not use either stream afterwards.
     */
    private static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {

        byte[] buffer = new byte[64];
        int bytesRead;

        try {
            while ((bytesRead = inputStream.read(buffer)) != -1) {

                outputStream.write(buffer, 0, bytesRead);
            }

            outputStream.flush();
        } finally {
            outputStream.close();

            inputStream.close();
        }

    }

}
