/*
 * Holds unrelated top-level helpers. The two WebView helpers work together: one reads the Chrome
 * major version from the user agent, and the other switches old engines to software rendering.
 */
package com.ef.evc2015.utils

import android.app.Dialog
import android.content.Context
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import com.ef.evc.classroom.dialogs.AbstractDialogListener
import com.ef.evc.classroom.preference.AppPreference
import com.ef.evc2015.R
import com.ef.evc2015.blurb.BlurbEnum
import com.ef.evc2015.view.EvcDialog
import java.io.File

fun deleteRecursively(f: File): Boolean = f.deleteRecursively()

fun getDeviceID(context: Context): String {
    return Settings.Secure.getString(context.contentResolver,
            Settings.Secure.ANDROID_ID)
}

/**
 * 获取版本号
 *
 * @return 当前应用的版本号
 */
fun getAppVersionInfoStr(context: Context): String {
    // The build string is fixed text here, not read from the installed package.
    var version = context.getString(R.string.copyright_text_simple) + "\n1.3.4.3300 (2002121421)"
    version += '\n' + "Web " + AppPreference.getInstance().getWebContainerVersion().version
    return version
}

fun hideSoftInput(context: Context, view: View) {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
}

fun parseWebViewVersion(userAgentStr: String): Int? {
    // The lookbehind and lookahead capture the text between " Chrome/" and the next space. For
    // "Chrome/74.0.3729.136 Mobile", the match is "74.0.3729.136". If nothing follows the version,
    // no space is found and the result is null.
    val matchResult = "(?<= Chrome\\/)(.*?)(?= )".toRegex().find(userAgentStr)
    val value: String? = matchResult?.value
    // This takes the text before the first dot, so "74.0.3729.136" gives 74. A value with no dot
    // or with non-numeric text gives null.
    val majorVersion = value?.let { "(.*?)(?=[.])".toRegex().find(it)?.value?.toIntOrNull() }

    Logger.i("parseWebViewVersion:", value + "," + majorVersion)
    return majorVersion
}
fun checkAndSetWebViewSoftwareLayer(webView: WebView){
    val ver = parseWebViewVersion(webView.settings.userAgentString)
    // An unparsable version leaves the layer type unchanged.
    if(ver!=null)
    {
        // WebView major versions below 51 are switched to software rendering
        if(ver<51)
        {
            Logger.i("Utils","setWebView layer software")
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE,null)
        }
    }
}

fun createDialogForExpiredEmail(context: Context, onPositiveClick: (()->Unit)? = null): EvcDialog
{
    return EvcDialog(context).setIcon(context.getDrawable(R.drawable.ic_login_mail))
        .setTitle(Utils.getBlurbString(BlurbEnum.EMAIL_LOGIN_ERROR_LINK_EXPIRED))
        .setMsg(Utils.getBlurbString(BlurbEnum.EMAIL_LOGIN_ERROR_LINK_EXPIRED_MSG))
        .setPositiveButton(Utils.getBlurbString(BlurbEnum.EMAIL_LOGIN_DIALOG_OK))
        .setListener(object : AbstractDialogListener(){
            override fun onPositive(dialogToDismiss: Dialog?) {
                // The dialog is dismissed before the callback runs. A null dialog still lets the
                // callback run.
                dialogToDismiss?.dismiss()
                onPositiveClick?.invoke()
            }
        })
}
