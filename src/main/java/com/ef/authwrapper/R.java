package com.ef.authwrapper;

/**
 * <p>
 * Auto generated R.class for resource fetching
 * </p>
 */
public final class R {
    private R(){}

    public static final class string {
        public static final int app_name=0x7f100028;
        private string(){}
    }
}
