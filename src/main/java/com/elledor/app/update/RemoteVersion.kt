package com.elledor.app.update

/** One release as described by a channel's version.json. */
data class RemoteVersion(
    val versionName: String,
    val versionCode: Int,
    val apkUrl: String,
    val sha256: String,
    val sizeBytes: Long,
    val mirrors: List<String>,
    val channel: UpdateChannel = UpdateChannel.MOBILE
)
