/*
 * Shows developer preferences for notification timing, loaded from an XML resource, with a reset
 * entry that restores their defaults. onCreate inflates the XML before looking up the two text
 * fields and the reset item by key. The click handler clears the stored values, reapplies the XML
 * defaults and then refreshes the visible fields.
 */
package com.ef.evc2015.dev

import android.os.Bundle
import android.preference.EditTextPreference
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import com.ef.evc2015.R

class DevSettingsFragment : PreferenceFragment() {


    companion object {
        /**
         * Fallback for getString when a key still has no stored value after the defaults are
         * reapplied.
         */
        val PREF_DEFAULT_VALUE = "0"
        val PREF_KEY_NOTIFICATION_CHECK_INTERVAL = "pref_key_notification_check_interval"
        val PREF_KEY_NOTIFICATION_REPEAT_DELAY = "pref_key_notification_repeat_delay"
        val PREF_KEY_NOTIFICATION_SETTINGS_RESET = "pref_key_notification_settings_reset"
    }

    lateinit var prefCheckInterval: EditTextPreference
    lateinit var prefRepeatDelay: EditTextPreference


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.pref_dev_settings)

        prefCheckInterval = findPreference(PREF_KEY_NOTIFICATION_CHECK_INTERVAL) as EditTextPreference
        prefRepeatDelay = findPreference(PREF_KEY_NOTIFICATION_REPEAT_DELAY) as EditTextPreference

        // Resets the notification timing preferences to their XML defaults
        findPreference(PREF_KEY_NOTIFICATION_SETTINGS_RESET).setOnPreferenceClickListener {
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)
            val editor = sharedPref.edit()
            editor.remove(PREF_KEY_NOTIFICATION_CHECK_INTERVAL)
            editor.remove(PREF_KEY_NOTIFICATION_REPEAT_DELAY)
            editor.commit()

            // Passing true reapplies the defaults even though they were applied before, so the
            // removed keys get their XML values again.
            PreferenceManager.setDefaultValues(activity, R.xml.pref_dev_settings, true)
            // The open fields still hold their old text, so they are set again from the restored
            // stored values.
            prefCheckInterval.setText(sharedPref.getString(PREF_KEY_NOTIFICATION_CHECK_INTERVAL, PREF_DEFAULT_VALUE))
            prefRepeatDelay.setText(sharedPref.getString(PREF_KEY_NOTIFICATION_REPEAT_DELAY, PREF_DEFAULT_VALUE))
            true
        }
    }

}
