// Stands in for org.amnezia.awg.config.Config of the AmneziaWG Android library (not available
// here): parses the [Interface] and [Peer] text that AwgTunnelController.buildConfig writes.
package org.amnezia.awg.config

import java.io.InputStream
import org.amnezia.awg.crypto.Key

/**
 * Values are kept trimmed as written, by key: one map for [Interface] and one per [Peer].
 */
class Config private constructor(
    val interfaceSection: Map<String, String>,
    val peers: List<Map<String, String>>,
) {
    companion object {
        private val INTERFACE_KEYS = setOf(
            "PrivateKey", "Address", "DNS", "Jc", "Jmin", "Jmax", "S1", "S2", "S3", "S4",
            "H1", "H2", "H3", "H4", "I1", "I2", "I3", "I4", "I5", "HeaderProtectionKey",
            "ContentPaddingAddition", "RekeyAfterTime", "RekeyTimeout", "RejectAfterTime",
            "KeepaliveTimeout", "MaxHandshakeAttempts", "IncludedApplications", "ExcludedApplications",
        )
        private val PEER_KEYS = setOf("PublicKey", "AllowedIPs", "Endpoint", "PersistentKeepalive")

        /**
         * Throws IllegalArgumentException on a line outside a section, a line without "=", an
         * unknown section or key, and a missing or malformed PrivateKey or peer PublicKey.
         */
        @JvmStatic
        fun parse(stream: InputStream): Config {
            val iface = LinkedHashMap<String, String>()
            val peers = mutableListOf<Map<String, String>>()
            // The section being filled and the keys it accepts; null before the first header.
            var section: MutableMap<String, String>? = null
            var keys = emptySet<String>()
            for (raw in stream.bufferedReader().use { it.readLines() }) {
                val line = raw.trim()
                when {
                    line.isEmpty() -> {}
                    line == "[Interface]" -> { section = iface; keys = INTERFACE_KEYS }
                    line == "[Peer]" -> {
                        section = LinkedHashMap<String, String>().also { peers += it }
                        keys = PEER_KEYS
                    }
                    line.startsWith("[") -> throw IllegalArgumentException("Unknown section: $line")
                    else -> {
                        val target = requireNotNull(section) { "Line outside a section: $line" }
                        require('=' in line) { "Malformed line: $line" }
                        // Split at the first "=" only, since base64 values end with "=".
                        val key = line.substringBefore('=').trim()
                        require(key in keys) { "Unknown key: $key" }
                        target[key] = line.substringAfter('=').trim()
                    }
                }
            }
            Key.fromBase64(requireNotNull(iface["PrivateKey"]) { "PrivateKey missing" })
            peers.forEach { Key.fromBase64(requireNotNull(it["PublicKey"]) { "Peer PublicKey missing" }) }
            return Config(iface, peers)
        }
    }
}
