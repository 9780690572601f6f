package com.ef.evc2015.upgrade;

import com.ef.evc2015.retrofit.model.BootstrapResponse;
import com.ef.evc2015.user.User;

public class VersionInfoHelper {
    /**
     * Try to get version info from the current user's bootstrap response and assign to UpgradeManager
     */
    public static void tryInitVersionInfoByUser() {
        User user = User.getCurrentUser();
        // When the user, bootstrap response or version info is missing, nothing is set and
        // UpgradeManager keeps its previous values.
        if (user != null && user.bootstrapResponse != null
                && user.bootstrapResponse.versionInfo != null) {
            BootstrapResponse.VersionInfo versionInfo = user.bootstrapResponse.versionInfo;
            UpgradeManager.getInstance().setVersionInfo(versionInfo.latestVersion,
                    versionInfo.minSupportedVersion,
                    "https://" + user.bootstrapResponse.staticResource.resourceCdnDomain + versionInfo.downloadPath);
        }
    }
}
