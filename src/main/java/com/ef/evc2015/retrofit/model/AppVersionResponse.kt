/*
 * Mutable model of a version-check reply in which every field is nullable and starts as null. The
 * @Keep annotations keep these classes and their members from being stripped or renamed when the
 * code is shrunk.
 */
package com.ef.evc2015.retrofit.model

import android.support.annotation.Keep

@Keep
class AppVersionResponse 
{
    @Keep
    class VersionInfo 
    {
        var latestVersion: String? = null
        var minSupportedVersion: String? = null
        var downloadPath: String? = null
    }

    var resourceCdnDomain: String? = null
    var versionInfo: VersionInfo? = null
    var errorCode: Int? = null
}
