package com.calnelor.staff.notifications

/** Title helpers for room call and callback notifications. */
fun roomCallTitle(roomNumber: String?): String =
    if (roomNumber.isNullOrBlank()) "A room is requesting" else "Room $roomNumber is requesting"

/**
 * A null or blank room number gives the generic title; for example, "  " gives "A room requested a
 * callback".
 */
fun callbackTitle(roomNumber: String?): String =
    if (roomNumber.isNullOrBlank()) "A room requested a callback"
    else "Room $roomNumber requested a callback"
