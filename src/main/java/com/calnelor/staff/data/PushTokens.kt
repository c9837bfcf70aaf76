package com.calnelor.staff.data

/** This device's push token, as Firebase last handed it to the messaging service; null until then. */
object PushTokens {
    @Volatile
    private var token: String? = null

    fun update(token: String) {
        this.token = token
    }

    fun current(): String? = token
}
