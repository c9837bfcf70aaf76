package com.calnelor.staff.data

import android.content.Context

/** Keeps the session's bearer token on the device, so a restarted app stays signed in. */
class TokenStore(context: Context) {
    private val prefs = context.getSharedPreferences("staff_session", Context.MODE_PRIVATE)

    fun saveToken(token: String) {
        prefs.edit().putString(KEY_TOKEN, token).apply()
    }

    fun currentToken(): String? = prefs.getString(KEY_TOKEN, null)

    fun clearToken() {
        prefs.edit().remove(KEY_TOKEN).apply()
    }

    private companion object {
        const val KEY_TOKEN = "token"
    }
}
