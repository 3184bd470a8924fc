// Stands in for org.amnezia.awg.crypto.Key of the AmneziaWG Android library (not available
// here): a 32-byte Curve25519 key read from and written as standard base64.
package org.amnezia.awg.crypto

import java.util.Base64

class Key internal constructor(private val bytes: ByteArray) {

    fun toBase64(): String = Base64.getEncoder().encodeToString(bytes)

    override fun equals(other: Any?): Boolean = other is Key && bytes.contentEquals(other.bytes)

    override fun hashCode(): Int = bytes.contentHashCode()

    companion object {
        /**
         * Accepts only the 44-character padded base64 form of exactly 32 bytes; anything else
         * throws IllegalArgumentException.
         */
        @JvmStatic
        fun fromBase64(str: String): Key {
            val key = Key(Base64.getDecoder().decode(str))
            require(key.bytes.size == 32 && key.toBase64() == str) { "Invalid key" }
            return key
        }
    }
}
