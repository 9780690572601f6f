package com.ef.authwrapper.implement;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;

/**
 * <p>
 *  A cancel activity for AuthorizationService, which indicating
 *  user has pressed the cancel button
 * </p>
 */

public class AuthorizationCancelActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // disposeService() must run before the flag is cleared: it disposes the service only while
        // the flag is still true.
        AuthorizationImpl wrapper = AuthWrapper.getAuthorizationImpl();
        wrapper.disposeService();
        wrapper.setAuthorizationInProgress(false);
        finish();
    }

}
