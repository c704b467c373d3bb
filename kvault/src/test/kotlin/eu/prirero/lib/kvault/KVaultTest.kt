/*
 * Tests the vault. Sensitive values are stored encrypted and plain ones are not. Delegates write
 * in order and read what was written. delete and clearAll remove entries, integer entries read
 * across widths, and serializable classes round-trip as JSON. A missing or tampered entry reads as
 * the default. awaitValue is shared with the KSafe and Compose tests to poll reads of background
 * writes.
 */
package eu.prirero.lib.kvault

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable

@Serializable
data class Profile(val name: String, val age: Int)

/** Polls [read] until it returns [expected]: the vault delegate writes in the background. */
fun <T> awaitValue(expected: T, read: () -> T): T {
    /**
     * Polling stops after five seconds and returns the last read, so the caller's assertEquals
     * reports the value actually seen.
     */
    val deadline = System.currentTimeMillis() + 5_000
    var last = read()
    while (last != expected && System.currentTimeMillis() < deadline) {
        Thread.sleep(20)
        last = read()
    }
    return last
}

class KVaultTest {
    private val vault = KVault()

    @BeforeTest
    fun clear() = runBlocking { vault.clearAll() }

    @Test
    fun putIntStoresSensitiveAndPlainValues() = runBlocking {
        vault.putInt("pin", 1234, isSensitive = true)
        vault.putInt("version", 3, isSensitive = false)

        assertEquals(1234, GetDirectAction(vault, "pin", 0, encrypted = true).run<Int>())
        assertEquals(3, GetDirectAction(vault, "version", 0, encrypted = false).run<Int>())
        // The sensitive value is not in plain sight, and the plain one has no encrypted entry.
        assertEquals(0, GetDirectAction(vault, "pin", 0, encrypted = false).run<Int>())
        assertEquals(null, vault.loadEncryptedData("version"))
    }

    @Test
    fun putStringStoresSensitiveAndPlainValues() = runBlocking {
        vault.putString("token", "abc123", isSensitive = true)
        vault.putString("user", "ada", isSensitive = false)

        assertEquals("abc123", GetDirectAction(vault, "token", "", encrypted = true).run<String>())
        assertEquals("ada", GetDirectAction(vault, "user", "", encrypted = false).run<String>())
        // The stored ciphertext must not contain the plaintext characters.
        assertFalse(vault.loadEncryptedData("token")!!.decodeToString().contains("abc123"))
    }

    @Test
    fun delegateWritesThenReads() {
        var pin: Int by vault(0, key = "pin")
        var profile: Profile by vault(Profile("none", 0), key = "profile", encrypted = false)

        // The write of 1 is followed by 4321, and the read must see the later one.
        pin = 1
        pin = 4321
        profile = Profile("ada", 36)

        // Writes land in the order they were made, and a read waits for them.
        assertEquals(4321, pin)
        assertEquals(Profile("ada", 36), profile)
        val fresh: Int by vault(0, key = "pin")
        assertEquals(4321, fresh)
    }

    @Test
    fun deleteRemovesOneKeyAndClearAllEmptiesTheVault() = runBlocking {
        vault.putInt("a", 1, isSensitive = true)
        // The plain write of 2 follows an encrypted write of 1. delete must remove both entries,
        // so neither read finds a value.
        vault.putInt("a", 2, isSensitive = false)
        vault.putString("b", "kept", isSensitive = false)

        vault.delete("a")
        assertEquals(0, GetDirectAction(vault, "a", 0, encrypted = true).run<Int>())
        assertEquals(0, GetDirectAction(vault, "a", 0, encrypted = false).run<Int>())
        assertEquals("kept", GetDirectAction(vault, "b", "", encrypted = false).run<String>())

        vault.clearAll()
        assertEquals("", GetDirectAction(vault, "b", "", encrypted = false).run<String>())
    }

    @Test
    fun integerWidthsWidenBothWays() = runBlocking {
        vault.putInt("small", 5, isSensitive = false)
        vault.dataStore.edit {
            it[longPreferencesKey("fits")] = 7L
            it[longPreferencesKey("big")] = 3_000_000_000L
        }

        assertEquals(5L, GetDirectAction(vault, "small", 0L, encrypted = false).run<Long>())
        // A Long entry of 7 fits an Int and reads as 7. 3_000_000_000 does not fit, so the read
        // gives the default -1.
        assertEquals(7, GetDirectAction(vault, "fits", 0, encrypted = false).run<Int>())
        assertEquals(-1, GetDirectAction(vault, "big", -1, encrypted = false).run<Int>())
    }

    @Test
    fun serializableClassIsStoredAsJsonBothWays() = runBlocking {
        var secret: Profile by vault(Profile("none", 0), key = "secret")
        secret = Profile("bob", 40)
        awaitValue(Profile("bob", 40)) { secret }
        var open: Profile by vault(Profile("none", 0), key = "open", encrypted = false)
        open = Profile("eve", 30)
        awaitValue(Profile("eve", 30)) { open }

        val none = Profile("none", 0)
        assertEquals(Profile("bob", 40), GetDirectAction(vault, "secret", none, encrypted = true).run<Profile>())
        assertEquals(Profile("eve", 30), GetDirectAction(vault, "open", none, encrypted = false).run<Profile>())
    }

    @Test
    fun defaultWhenNothingStoredOrCiphertextTampered() = runBlocking {
        assertEquals(9, GetDirectAction(vault, "missing", 9, encrypted = true).run<Int>())
        assertEquals("d", GetDirectAction(vault, "missing", "d", encrypted = false).run<String>())

        vault.putString("token", "abc123", isSensitive = true)
        val bytes = vault.loadEncryptedData("token")!!
        // Changing the last byte alters the GCM tag at the end of the stored bytes, so decryption
        // fails and the read gives the default.
        bytes[bytes.size - 1] = (bytes[bytes.size - 1] + 1).toByte()
        vault.storeEncryptedData("token", bytes)

        assertEquals("d", GetDirectAction(vault, "token", "d", encrypted = true).run<String>())
    }
}
