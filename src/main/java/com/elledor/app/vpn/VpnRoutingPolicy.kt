package com.elledor.app.vpn

/**
 * Which apps use the tunnel: only allowedPackages when selectedOnly, otherwise every app but
 * excludedPackages.
 */
data class VpnRoutingPolicy(
    val selectedOnly: Boolean = false,
    val allowedPackages: Set<String> = emptySet(),
    val excludedPackages: Set<String> = emptySet(),
) {
    /**
     * Drops the app's own package and packages not installed from both sets, keeping their order.
     * selectedOnly stays true only while an allowed package remains.
     */
    fun sanitized(ownPackage: String, isInstalled: (String) -> Boolean): VpnRoutingPolicy {
        val keep = { pkg: String -> pkg != ownPackage && isInstalled(pkg) }
        val allowed = allowedPackages.filterTo(linkedSetOf(), keep)
        val excluded = excludedPackages.filterTo(linkedSetOf(), keep)
        return VpnRoutingPolicy(selectedOnly && allowed.isNotEmpty(), allowed, excluded)
    }

    /**
     * The routing line of the AWG [Interface] section, ending with a newline, or "" when no app is
     * named.
     */
    fun awgApplications(): String = when {
        selectedOnly && allowedPackages.isNotEmpty() ->
            "IncludedApplications = ${allowedPackages.joinToString(", ")}\n"
        excludedPackages.isNotEmpty() -> "ExcludedApplications = ${excludedPackages.joinToString(", ")}\n"
        else -> ""
    }
}
