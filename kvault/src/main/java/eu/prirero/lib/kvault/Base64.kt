/*
 * Converts byte arrays to and from text using the Kotlin standard Base64 codec's default padded
 * alphabet.
 */
package eu.prirero.lib.kvault

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

@OptIn(ExperimentalEncodingApi::class)
internal fun encodeBase64(bytes: ByteArray): String =
    Base64.Default.encode(bytes)

/**
 * Decoding throws IllegalArgumentException when the input is not valid Base64.
 */
@OptIn(ExperimentalEncodingApi::class)
internal fun decodeBase64(encoded: String): ByteArray =
    Base64.Default.decode(encoded)
