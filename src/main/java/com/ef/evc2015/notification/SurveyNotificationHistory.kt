/*
 * Keeps notification records keyed by class id and stores them as one JSON string in the default
 * SharedPreferences. Callers load the map with deserialize, update it with add, query it with
 * containsKey or hasValidRecord, and write it back with serialize. Before each write, keepSize
 * trims the map toward maxSize. Records with an unexpired validUntil are never trimmed, so the
 * stored map can stay larger than maxSize.
 */
package com.ef.evc2015.notification

import android.content.Context
import android.preference.PreferenceManager
import com.ef.evc2015.utils.Logger
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class SurveyNotificationHistory(val maxSize: Int) {

    val TAG = SurveyNotificationHistory::class.java.simpleName

    internal val PREF_SURVEY_NOTIFICATION_HISTORY = "surveyNotificationHistory"

    /**
     * mutableMapOf and the LinkedHashMap from Gson both keep insertion order, so keepSize removes
     * the oldest-inserted entries first. Re-adding an existing key keeps its old position.
     */
    internal var history: MutableMap<Int, NotificationInfo> = mutableMapOf()

    fun add(classId: Int, notificationInfo: NotificationInfo) {
        this.history[classId] = notificationInfo
    }

    fun containsKey(classId: Int): Boolean {
        return history.containsKey(classId)
    }

    fun hasValidRecord(classId: Int): Boolean {
        return if (!history.containsKey(classId)) {
            false
        } else {
            // Mark this as true if "validUntil" is missing or hasn't expired
            history[classId]?.validUntil?.let { it >= System.currentTimeMillis() } ?: true
        }
    }

    fun serialize(context: Context) {
        // Trimming before encoding means the stored JSON follows the same size rule.
        keepSize()
        val jsonStr = Gson().toJson(history)
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(PREF_SURVEY_NOTIFICATION_HISTORY, jsonStr)
                .apply()
    }

    fun deserialize(context: Context) {
        val jsonStr = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_SURVEY_NOTIFICATION_HISTORY, "")

        // A missing preference returns the "" default, and the in-memory map is left as it is.
        if (jsonStr == "") return

        try {
            // The TypeToken lets Gson turn the JSON object's string keys back into Int keys.
            val type = object : TypeToken<LinkedHashMap<Int, NotificationInfo>>() {}.type
            history = Gson().fromJson<LinkedHashMap<Int, NotificationInfo>>(jsonStr, type)
        } catch (e: Exception) {
            // If parsing fails, the previous map stays in place.
            Logger.e(TAG, "Gson parse failed", e)
        }
    }

    // Drops entries without a still valid "validUntil" until the history fits maxSize
    fun keepSize() {
        val iterator = history.iterator()

        // Example: maxSize 2 with entries A (expired), B (unexpired), C (null). The size is 3, so
        // A is removed, the size becomes 2 and the loop stops before reaching C.
        while (history.size > this.maxSize && iterator.hasNext()) {
            val entry = iterator.next()

            // Only an entry with a non-null validUntil at or after the current time survives. Null
            // entries can be removed here.
            if (entry.value.validUntil != null && entry.value.validUntil!! >= System.currentTimeMillis()) {
                continue
            }
            iterator.remove()
        }
    }
}
