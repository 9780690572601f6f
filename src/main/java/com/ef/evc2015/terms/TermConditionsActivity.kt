/*
 * Shows the terms-and-conditions blurb as rendered HTML under a back button that calls
 * onBackPressed. The layout and the back button are set up before the content check. If the blurb
 * is empty, the screen still opens with a working back button and an untouched text view, and an
 * error is logged.
 */
package com.ef.evc2015.terms

import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Html
import android.text.TextUtils
import android.widget.ImageView
import android.widget.TextView
import com.ef.evc2015.R
import com.ef.evc2015.blurb.BlurbEnum
import com.ef.evc2015.blurb.BlurbService
import com.ef.evc2015.utils.Logger

class TermConditionsActivity : AppCompatActivity() {
    // SDK 35 marks findViewById @Nullable; this code was written for the platform (non-null) type.
    override fun <T : android.view.View> findViewById(id: Int): T = super.findViewById<T>(id)!!
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_term_conditions)

        findViewById<ImageView>(R.id.img_back).setOnClickListener { onBackPressed() }

        val termsHtml = BlurbService.getInstance().getString(BlurbEnum.TC_CONTENT)
        // TextUtils.isEmpty is true for both null and "".
        if (TextUtils.isEmpty(termsHtml)) {
            Logger.e("TCActivity", "T&C Content blurb is empty")
            return
        }

        // The two-argument fromHtml exists only from API 24. FROM_HTML_MODE_LEGACY keeps the same
        // layout as the older single-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            findViewById<TextView>(R.id.tv_tc_content).text = Html.fromHtml(termsHtml, Html.FROM_HTML_MODE_LEGACY)
        } else {
            // Devices below API 24 use the single-argument overload, which later versions
            // deprecate.
            @Suppress("DEPRECATION")
            findViewById<TextView>(R.id.tv_tc_content).text = Html.fromHtml(termsHtml)
        }
    }
}
