/*
 * Lazily creates one shared AuthorizationImpl with double-checked locking on a volatile field and
 * returns it as the public interface. Package code reads the same field directly, and it stays
 * null until getAuthInterface has run once.
 */
package com.ef.authwrapper.implement;

import com.ef.authwrapper.interfaces.IAuthWrapperInterface;

/**
 * <p>
 * class to get the shared IAuthWrapperInterface instance
 * </p>
 */
public class AuthWrapper {
    private static volatile AuthorizationImpl instance;

    public static IAuthWrapperInterface getAuthInterface(){
        if (instance == null){
            synchronized (AuthWrapper.class){
                if (instance == null){
                    instance = new AuthorizationImpl();
                }
            }
        }
        return instance;
    }

    static AuthorizationImpl getAuthorizationImpl(){
        return instance;
    }

}
