/*
 * Encrypts and decrypts with AES-GCM under a key derived from a PIN by PBKDF2 with HMAC-SHA256,
 * either on whole byte arrays or streamed between an InputStream and an OutputStream. Each
 * encryption writes a fresh random 16-byte salt and 12-byte nonce, then the ciphertext ending in
 * the 128-bit tag. Both decrypt methods read that header back first and derive the same key from
 * it.
 */
package com.zenletor.gidea

import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object CryptoFast {

    private const val PBKDF2_ITERATIONS = 987
    private const val KEY_SIZE = 256
    private const val NONCE_LENGTH = 12
    private const val GCM_TAG_LENGTH = 128
    private const val AES_MODE = "AES/GCM/NoPadding"

    /**
     * Returns the 32 derived bytes (KEY_SIZE is in bits), used directly as the AES key; the same
     * PIN and salt always give the same key, which is why the salt is stored in the output.
     */
    private fun deriveKey(pin: String, salt: ByteArray): ByteArray {
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val spec = PBEKeySpec(pin.toCharArray(), salt, PBKDF2_ITERATIONS, KEY_SIZE)
        return factory.generateSecret(spec).encoded
    }

    fun encrypt(data: ByteArray, pin: String): ByteArray {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val keyBytes = deriveKey(pin, salt)

        val nonce = ByteArray(NONCE_LENGTH).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(AES_MODE)
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(keyBytes, "AES"), GCMParameterSpec(GCM_TAG_LENGTH, nonce))

        val ciphertext = cipher.doFinal(data)
        // Layout is salt at 0..15, nonce at 16..27, then ciphertext plus tag; for example, 10
        // bytes of data give 16 + 12 + 10 + 16 = 54 bytes.
        return salt + nonce + ciphertext
    }

    fun decrypt(data: ByteArray, pin: String): ByteArray {
        // These offsets must match the layout encrypt writes; input shorter than 28 bytes throws
        // here, and a wrong PIN or altered bytes make doFinal throw when the tag check fails.
        val salt = data.copyOfRange(0, 16)
        val nonce = data.copyOfRange(16, 28)
        val ciphertext = data.copyOfRange(28, data.size)

        val keyBytes = deriveKey(pin, salt)
        val cipher = Cipher.getInstance(AES_MODE)
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(keyBytes, "AES"), GCMParameterSpec(GCM_TAG_LENGTH, nonce))

        return cipher.doFinal(ciphertext)
    }

    fun encryptFile(inputStream: InputStream, outputStream: OutputStream, pin: String) {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val keyBytes = deriveKey(pin, salt)
        val nonce = ByteArray(NONCE_LENGTH).also { SecureRandom().nextBytes(it) }

        val cipher = Cipher.getInstance(AES_MODE)
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(keyBytes, "AES"), GCMParameterSpec(GCM_TAG_LENGTH, nonce))

        // The header goes out before any ciphertext so that decryptFile can read it back first.
        outputStream.write(salt)
        outputStream.write(nonce)

        val buffer = ByteArray(64 * 1024)
        var bytesRead: Int
        while (inputStream.read(buffer).also { bytesRead = it } != -1) {
            outputStream.write(cipher.update(buffer, 0, bytesRead))
        }
        outputStream.write(cipher.doFinal())
    }

    fun decryptFile(inputStream: InputStream, outputStream: OutputStream, pin: String) {
        val salt = ByteArray(16)
        DataInputStream(inputStream).readFully(salt)
        val nonce = ByteArray(NONCE_LENGTH)
        DataInputStream(inputStream).readFully(nonce)

        val keyBytes = deriveKey(pin, salt)
        val cipher = Cipher.getInstance(AES_MODE)
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(keyBytes, "AES"), GCMParameterSpec(GCM_TAG_LENGTH, nonce))

        val buffer = ByteArray(64 * 1024)
        var bytesRead: Int
        while (inputStream.read(buffer).also { bytesRead = it } != -1) {
            outputStream.write(cipher.update(buffer, 0, bytesRead))
        }
        // doFinal checks the tag once the stream ends and throws if the PIN is wrong or the data
        // was altered.
        outputStream.write(cipher.doFinal())
    }
}
