/*
 * Two tab values, call history and requests, with no extra data.
 */
package com.calnelor.staff.ui

enum class HomeTab { CALL_HISTORY, REQUESTS }
