package com.elledor.app.news

import android.content.Context
import android.content.SharedPreferences

/** The news session (token, account id, cursor) kept in SharedPreferences. A negative cursor means none yet. */
internal object NewsNotificationStore {
    private const val PREFS = "elledor_news_notifications"
    private const val KEY_TOKEN = "token"
    private const val KEY_ACCOUNT = "account_id"
    private const val KEY_CURSOR = "cursor"
    private const val NO_CURSOR = -1L

    data class Session(val token: String, val accountId: Long, val cursor: Long)

    data class BindResult(val firstBinding: Boolean)

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A new token for the stored account keeps its cursor. Another account, or none stored, starts
     * without a cursor and is a first binding.
     */
    @Synchronized
    fun bind(context: Context, token: String, accountId: Long): BindResult {
        val store = prefs(context)
        val sameAccount = store.contains(KEY_TOKEN) && store.getLong(KEY_ACCOUNT, 0L) == accountId
        val cursor = if (sameAccount) store.getLong(KEY_CURSOR, NO_CURSOR) else NO_CURSOR
        store.edit()
            .putString(KEY_TOKEN, token)
            .putLong(KEY_ACCOUNT, accountId)
            .putLong(KEY_CURSOR, cursor)
            .apply()
        return BindResult(firstBinding = !sameAccount)
    }

    @Synchronized
    fun load(context: Context): Session? {
        val store = prefs(context)
        val token = store.getString(KEY_TOKEN, null) ?: return null
        return Session(token, store.getLong(KEY_ACCOUNT, 0L), store.getLong(KEY_CURSOR, NO_CURSOR))
    }

    @Synchronized
    fun clearSession(context: Context) {
        prefs(context).edit().clear().apply()
    }

    /**
     * Stores the cursor only while the stored session is still exactly the one the job fetched
     * with, so a replaced or cleared session, or a cursor already moved by another run, is left as
     * it is.
     */
    @Synchronized
    fun saveCursor(context: Context, session: Session, cursor: Long) {
        if (load(context) != session) return
        prefs(context).edit().putLong(KEY_CURSOR, cursor).apply()
    }

    /** Clears only when the stored token and account are still the session's. True when cleared. */
    @Synchronized
    fun clearSession(context: Context, session: Session): Boolean {
        val current = load(context) ?: return false
        if (current.token != session.token || current.accountId != session.accountId) return false
        clearSession(context)
        return true
    }
}
