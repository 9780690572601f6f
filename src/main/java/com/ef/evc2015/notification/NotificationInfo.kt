/*
 * Pairs a class id with an optional expiry compared against currentTimeMillis.
 */
package com.ef.evc2015.notification

data class NotificationInfo(var classId: Int, var validUntil: Long?)
