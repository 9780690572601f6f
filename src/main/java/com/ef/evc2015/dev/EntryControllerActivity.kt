/*
 * Builds a developer screen of persisted test flags and shortcuts. Each switch writes its boolean
 * straight to the default SharedPreferences, and onCreate reads the same keys back to restore the
 * switches and the duration field. Every button goes through one onClick, which either starts
 * another activity, launches a demo classroom through ClassroomAdapter, saves an integer
 * adjustment, or stores a chosen environment and reinitializes AppConfig before closing the
 * screen. The layout must be set before any listener is attached, because every view is looked up
 * by id and a missing id throws.
 */
package com.ef.evc2015.dev

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import com.ef.evc.classroom.base.BaseActivity
import com.ef.evc.classroom.base.ICallback
import com.ef.evc2015.AboutActivity
import com.ef.evc2015.AppConfig
import com.ef.evc2015.R
import com.ef.evc2015.adapter.ClassroomAdapter
import com.ef.evc2015.freepl.FreePLActivity
import com.ef.evc2015.login.LoginActivity
import com.ef.evc2015.survey.ui.GLSurveyActivity
import com.ef.evc2015.survey.ui.SurveyActivity
import com.ef.evc2015.techsurvey.TechSurveyActivity
import com.ef.evc2015.utils.AppResetUtil
import com.ef.evc2015.utils.Logger

/**
 * Acts as its own click listener, so one when-block on the view id dispatches every button
 * registered in setUpListeners, while the switches use separate lambdas.
 */
class EntryControllerActivity: BaseActivity(), View.OnClickListener {
    // SDK 35 marks findViewById @Nullable; this code was written for the platform (non-null) type.
    override fun <T : android.view.View> findViewById(id: Int): T = super.findViewById<T>(id)!!
    /**
     * Preference keys shared by the switch listeners, onCreate and onClick; a switch only comes
     * back checked if its write and its read use the same string.
     */
    companion object {
        /**
         * Log tag passed to Logger in the permission callback.
         */
        val TAG = EntryControllerActivity::class.java.simpleName
        val SF_KEY_DISABLE_ROTATE_ACTIVITY = "disable_rotate_activity"
        val SF_KEY_ENABLE_GL_ON_PHONE = "test_enable_gl_on_phone"
        /**
         * Integer key for the duration adjustment; when absent it reads as 0, which is what the
         * field shows on first run.
         */
        val TC_DURATION_ADJUST = "tc_duration_adjust"
    }

    // Registers click listeners on the buttons and persists each switch's state on change
    private fun setUpListeners() {
        (findViewById(R.id.simpleClassButton) as Button).setOnClickListener(this)
        (findViewById(R.id.btn_qrcode_scanner) as Button).setOnClickListener(this)
        (findViewById(R.id.loadUrl) as Button).setOnClickListener(this)
        (findViewById(R.id.loadUrlForUSServer) as Button).setOnClickListener(this)
        (findViewById(R.id.aboutPage) as Button).setOnClickListener(this)
        (findViewById(R.id.resetButton) as Button).setOnClickListener(this)
        (findViewById(R.id.loginButton) as Button).setOnClickListener(this)
        (findViewById(R.id.btn_pl_survey_teacher) as Button).setOnClickListener(this)
        (findViewById(R.id.btn_pl_survey_abort) as Button).setOnClickListener(this)
        (findViewById(R.id.btn_pl_survey_empty) as Button).setOnClickListener(this)
        (findViewById(R.id.btn_gl_survey_abort) as Button).setOnClickListener(this)
        (findViewById(R.id.btn_gl_survey_bounce) as Button).setOnClickListener(this)
        (findViewById(R.id.btn_gl_survey_teacher) as Button).setOnClickListener(this)
        (findViewById(R.id.btn_tech_survey) as Button).setOnClickListener(this)
        (findViewById(R.id.btn_tc_duration_adjust_save) as Button).setOnClickListener(this)
        (findViewById(R.id.btnEnableUat) as Button).setOnClickListener(this)
        (findViewById(R.id.btnEnableQA) as Button).setOnClickListener(this)
        (findViewById(R.id.btnEnableSTG) as Button).setOnClickListener(this)
        (findViewById(R.id.btnEnableLive) as Button).setOnClickListener(this)
        (findViewById(R.id.switchSkipTechCheck) as Switch).setOnCheckedChangeListener { buttonView, isChecked ->
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("test_skip_techcheck", isChecked).commit()
        }
        (findViewById(R.id.switchSyncTechcheck) as Switch).setOnCheckedChangeListener { buttonView, isChecked ->
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("test_sync_techcheck", isChecked).commit()
        }
        (findViewById(R.id.switchShowBlurbId) as Switch).setOnCheckedChangeListener { buttonView, isChecked ->
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("test_show_blurb_id", isChecked).commit()
        }
        (findViewById(R.id.switchEnableGLOnPhone) as Switch).setOnCheckedChangeListener { buttonView, isChecked ->
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(SF_KEY_ENABLE_GL_ON_PHONE, isChecked).commit()
        }
        (findViewById(R.id.switchDisableRotateActivity) as Switch).setOnCheckedChangeListener { buttonView, isChecked ->
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(SF_KEY_DISABLE_ROTATE_ACTIVITY, isChecked).commit()
        }
        (findViewById(R.id.switchEnableTrafficStats) as Switch).setOnCheckedChangeListener { buttonView, isChecked ->
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("sf_key_enable_traffic_stats", isChecked).commit()
        }
        (findViewById(R.id.switchShowLocalVideo) as Switch).setOnCheckedChangeListener { buttonView, isChecked ->
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("sf_key_show_local_video", isChecked).commit()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_entry_controller)
        // Listeners are attached before the switches are restored below, so restoring a stored
        // true fires that switch's listener once and commits the same value back; restoring false
        // on a fresh, unchecked switch fires nothing.
        setUpListeners()

        initNotificationManager(findViewById(R.id.popupNotificationLayout))
        // getInt throws ClassCastException if this key already holds a value of another type.
        val tc_duration_adjust = PreferenceManager.getDefaultSharedPreferences(this).getInt(TC_DURATION_ADJUST, 0)
        (findViewById(R.id.tc_duration_adjust) as EditText).setText(tc_duration_adjust.toString())
        // Every flag defaults to false when absent, which matches an unchecked switch.
        val skipTechCheck = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("test_skip_techcheck", false)
        (findViewById(R.id.switchSkipTechCheck) as Switch).isChecked = skipTechCheck
        val syncTechCheck = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("test_sync_techcheck", false)
        (findViewById(R.id.switchSyncTechcheck) as Switch).isChecked = syncTechCheck
        val showBlurbId = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("test_show_blurb_id", false)
        (findViewById(R.id.switchShowBlurbId) as Switch).isChecked = showBlurbId
        val enableGlOnPhone = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(SF_KEY_ENABLE_GL_ON_PHONE, false)
        (findViewById(R.id.switchEnableGLOnPhone) as Switch).isChecked = enableGlOnPhone
        val disableRotateActivity = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(SF_KEY_DISABLE_ROTATE_ACTIVITY, false)
        (findViewById(R.id.switchDisableRotateActivity) as Switch).isChecked = disableRotateActivity
        (findViewById(R.id.switchEnableTrafficStats) as Switch).isChecked = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sf_key_enable_traffic_stats", false)
        (findViewById(R.id.switchShowLocalVideo) as Switch).isChecked = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sf_key_show_local_video", false)

        // The result only reaches the log at error level; neither branch changes anything on this
        // screen.
        checkAudioVideoPermission(object : ICallback<Any> {
            override fun onFailure(response: Any?) {
                Logger.e(TAG, "check permission failed!")
            }

            override fun onSuccess(response: Any?) {
                Logger.e(TAG, "check permission success.")
            }
        })
    }

    /**
     * A null view gives a null id, which matches no branch, so the click is ignored.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.simpleClassButton -> {
            }
            R.id.btn_qrcode_scanner -> {
                startActivity(Intent(this, FreePLActivity::class.java))
            }
            // Classroom initialization is requested before each demo launch; keep that order if
            // another launch path is added. The two demo buttons differ only in which AppConfig
            // URL they pass.
            R.id.loadUrl -> {
                ClassroomAdapter.getInstance().ensureClassroomInitialized()
                val demoClassroomUrl = AppConfig.getDemoClassroomUrl()
                ClassroomAdapter.getInstance().launchClassroomDemo(this, demoClassroomUrl, true, 10000)
            }
            R.id.loadUrlForUSServer -> {
                ClassroomAdapter.getInstance().ensureClassroomInitialized()
                val demoClassroomUrlForUS = AppConfig.getDemoClassroomUrlForUS()
                ClassroomAdapter.getInstance().launchClassroomDemo(this, demoClassroomUrlForUS, true, 10000)
            }
            R.id.aboutPage -> {
                startActivity(Intent(this,AboutActivity::class.java))
            }
            R.id.resetButton -> {
                AppResetUtil.resetApp(this)
            }
            R.id.loginButton -> {
                startActivity(Intent(this,LoginActivity::class.java))
            }
            // The six survey buttons send the same teacher-name extra and differ only in
            // CATEGORY_NAME and target: PL categories go to SurveyActivity, GL ones to
            // GLSurveyActivity. The intent is built on the application context but started from
            // this activity, so it joins the current task.
            R.id.btn_pl_survey_teacher -> {
                var intent = Intent(applicationContext, SurveyActivity::class.java)
                intent.putExtra("SURVEY_TEACHER_NAME", "Mr. John Sample")
                intent.putExtra("CATEGORY_NAME", "ClassSurvey")
                startActivity(intent)
            }
            R.id.btn_pl_survey_abort -> {
                var intent = Intent(applicationContext, SurveyActivity::class.java)
                intent.putExtra("SURVEY_TEACHER_NAME", "Mr. John Sample")
                intent.putExtra("CATEGORY_NAME", "PLAbortSurvey")
                startActivity(intent)
            }
            R.id.btn_pl_survey_empty -> {
                var intent = Intent(applicationContext, SurveyActivity::class.java)
                intent.putExtra("SURVEY_TEACHER_NAME", "Mr. John Sample")
                intent.putExtra("CATEGORY_NAME", "TechSurvey")
                startActivity(intent)
            }
            R.id.btn_gl_survey_abort -> {
                var intent = Intent(applicationContext, GLSurveyActivity::class.java)
                intent.putExtra("SURVEY_TEACHER_NAME", "Mr. John Sample")
                intent.putExtra("CATEGORY_NAME", "GLAbortSurvey")
                startActivity(intent)
            }
            R.id.btn_gl_survey_bounce -> {
                var intent = Intent(applicationContext, GLSurveyActivity::class.java)
                intent.putExtra("SURVEY_TEACHER_NAME", "Mr. John Sample")
                intent.putExtra("CATEGORY_NAME", "GLBounceSurvey")
                startActivity(intent)
            }
            R.id.btn_gl_survey_teacher -> {
                var intent = Intent(applicationContext, GLSurveyActivity::class.java)
                intent.putExtra("SURVEY_TEACHER_NAME", "Mr. John Sample")
                intent.putExtra("CATEGORY_NAME", "GLClassSurvey")
                startActivity(intent)
            }
            // the technical survey, for no class (its only extra is the class id)
            R.id.btn_tech_survey -> {
                // No extras are put on this intent.
                var intent = Intent(applicationContext, TechSurveyActivity::class.java)
                startActivity(intent)
            }
            R.id.btn_tc_duration_adjust_save -> {
                if ((findViewById(R.id.tc_duration_adjust) as EditText).text == null) {
                    return
                }
                try {
                    // toInt() accepts only an optional sign and decimal digits. For example,
                    // "-150" stores -150, while "", "1.5" or "3000000000" (beyond Int range) throw
                    // NumberFormatException and reach the error dialog without writing anything.
                    // commit() is synchronous, so the value is stored before the success dialog
                    // opens.
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(TC_DURATION_ADJUST, (findViewById(R.id.tc_duration_adjust) as EditText).text.toString().toInt()).commit()
                    // The message echoes the raw field text rather than the parsed number, so
                    // "007" is stored as 7 but reported as 007.
                    AlertDialog.Builder(this).setTitle("Success!").setMessage("The tc adjust value has been changed to " + (findViewById(R.id.tc_duration_adjust) as EditText).text.toString()).setPositiveButton("OK", null).show()
                } catch (e: Exception) {
                    AlertDialog.Builder(this).setTitle("Error").setMessage("The input value is invalid!").setPositiveButton("OK", null).show()
                }
            }
            // The environment buttons share one branch, and each button's tag names its
            // environment. The tags must be set as strings in the layout, or the cast below
            // throws.
            R.id.btnEnableUat, R.id.btnEnableQA, R.id.btnEnableSTG,R.id.btnEnableLive -> {
                val environment = view?.tag as String
                // commit() writes synchronously, so the new environment is already in preferences
                // when AppConfig.init(this) runs.
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString("test_environment", environment).commit()
                AppConfig.init(this)

                // The title upper-cases the tag, so a tag of "qa" would show QA. Pressing OK calls
                // finish() on this activity, and no other step follows in this branch.
                AlertDialog.Builder(this)
                        .setTitle("App has reset to " + environment.toUpperCase() + " and is going to restart.")
                        .setPositiveButton("OK", DialogInterface.OnClickListener { dialog, which -> finish() })
                        .show()
            }
        }
    }


}
