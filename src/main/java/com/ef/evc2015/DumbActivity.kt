/*
 * Logs out the current user, then opens the direct-class landing screen in a fresh task and hands
 * it this activity's incoming data URI.
 */
package com.ef.evc2015

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.ef.evc2015.directclass.DirectClassLandingActivity
import com.ef.evc2015.user.User

class DumbActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        User.getCurrentUser().logout()
        val intent = Intent(this, DirectClassLandingActivity::class.java)
        // CLEAR_TASK only takes effect with NEW_TASK, and together they drop every earlier
        // activity from the task.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        intent.data = getIntent().getData()
        startActivity(intent)
        finish()
    }
}
