// Stands in for org.amnezia.awg.crypto.KeyPair of the AmneziaWG Android library (not available
// here): a fresh Curve25519 (X25519) key pair made by the JDK.
package org.amnezia.awg.crypto

import java.security.KeyPairGenerator

class KeyPair {
    val privateKey: Key
    val publicKey: Key

    init {
        // SunEC is named so a provider installed ahead of the JDK's (Conscrypt under Robolectric)
        // is not picked.
        val pair = KeyPairGenerator.getInstance("X25519", "SunEC").generateKeyPair()
        // The raw 32-byte keys are the last 32 bytes of the PKCS#8 and X.509 encodings.
        privateKey = Key(pair.private.encoded.takeLast(32).toByteArray())
        publicKey = Key(pair.public.encoded.takeLast(32).toByteArray())
    }
}
