package com.elledor.app.autoconnect

import android.content.Context
import android.content.SharedPreferences

/** Auto-start and auto-connect settings, returned as stored. */
object AutoConnectStore {
    private const val PREFS = "elledor_auto_connect"
    private const val KEY_AUTO_START = "auto_start"
    private const val KEY_MODE = "mode"
    private const val KEY_FAVORITE_SERVER = "favorite_server"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isAutoStartEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_AUTO_START, false)

    fun setAutoStart(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_AUTO_START, enabled).apply()
    }

    fun getMode(context: Context): String? = prefs(context).getString(KEY_MODE, null)

    fun setMode(context: Context, mode: String) {
        prefs(context).edit().putString(KEY_MODE, mode).apply()
    }

    fun getFavoriteServer(context: Context): String? = prefs(context).getString(KEY_FAVORITE_SERVER, null)

    fun setFavoriteServer(context: Context, code: String) {
        prefs(context).edit().putString(KEY_FAVORITE_SERVER, code).apply()
    }
}
