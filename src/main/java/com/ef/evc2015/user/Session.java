/*
 * Holds one lazily created, process-wide session made of a random identifier and the name of the
 * app that opened it; changing the source app or calling clear() starts a new identifier.
 */
package com.ef.evc2015.user;

import com.ef.evc2015.EFApplication;

import java.util.UUID;

public class Session {
    private static Session sharedInstance;

    private String uuid;
    private String sourceApp;

    public static synchronized Session getInstance(){
        if(sharedInstance == null){
            sharedInstance = new Session();
        }

        return sharedInstance;
    }

    private Session(){
        generateNewUuid();
        sourceApp = EFApplication.getContext().getPackageName();
    }

    public void setSourceApp(String sourceApp) {
        generateNewUuid();
        this.sourceApp = sourceApp;
    }

    public String getSourceApp() {
        return sourceApp;
    }

    public String getUuid(){
       return uuid;
    }

    public void generateNewUuid(){
        // Dashes are stripped, so the identifier is 32 hex characters.
        uuid = UUID.randomUUID().toString().replace("-","");
    }

    public void clear(){
        generateNewUuid();
        sourceApp = EFApplication.getContext().getPackageName();
    }
}
