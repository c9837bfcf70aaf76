package com.calnelor.staff.ui

/** Whether a staff member is signed in; CHECKING until the stored token has been read. */
enum class Session { CHECKING, LOGGED_OUT, LOGGED_IN }
