/*
 * Checks that CryptoFast's streaming and whole-array calls share one byte format. A buffer
 * encrypted from a stream decrypts with both decrypt and decryptFile, and encrypt's output
 * decrypts with decryptFile.
 */
package com.zenletor.gidea

import org.junit.Assert.assertArrayEquals
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.random.Random

class CryptoFastTest {

    @Test
    fun streamCallsRoundTripInTheSameFormatAsEncryptAndDecrypt() {
        // The seed is fixed, so the same 200,000 bytes come up on every run and a failure can be
        // reproduced.
        val data = Random(1).nextBytes(200_000)
        val encrypted = ByteArrayOutputStream()
        CryptoFast.encryptFile(ByteArrayInputStream(data), encrypted, "pin")
        assertArrayEquals(data, CryptoFast.decrypt(encrypted.toByteArray(), "pin"))

        val decrypted = ByteArrayOutputStream()
        CryptoFast.decryptFile(ByteArrayInputStream(encrypted.toByteArray()), decrypted, "pin")
        assertArrayEquals(data, decrypted.toByteArray())

        val fromEncrypt = ByteArrayOutputStream()
        CryptoFast.decryptFile(ByteArrayInputStream(CryptoFast.encrypt(data, "pin")), fromEncrypt, "pin")
        assertArrayEquals(data, fromEncrypt.toByteArray())
    }
}
