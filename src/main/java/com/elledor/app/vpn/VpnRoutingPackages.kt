/*
 * Adapts a routing policy to this device, passing sanitized its own package and an
 * installed-package check.
 */
package com.elledor.app.vpn

import android.content.Context

fun VpnRoutingPolicy.forDevice(context: Context): VpnRoutingPolicy {
  val ownPackage = context.packageName
  return sanitized(ownPackage) { packageName ->
    runCatching { context.packageManager.getApplicationInfo(packageName, 0) }.isSuccess
  }
}
