/*
 * Keeps one process-wide Session holding a random id and the name of the app that started it.
 * Setting a new source app or calling clear also issues a new id. The first getInstance call needs
 * ClassroomContext to return an application context.
 */
package com.ef.evc.classroom;

import java.util.UUID;

public class Session{
    private String uuid;
    private String sourceApp;
    private static Session instance;
    public static synchronized Session getInstance(){
        if(instance == null){
            synchronized (Session.class) {
                if (instance == null) {
                    instance = new Session();
                }
            }
        }
        return instance;
    }

    private Session(){
        generateNewUuid();
        sourceApp = ClassroomContext.getApplicationContext().getPackageName();
    }

    public void setSourceApp(String sourceApp){
        generateNewUuid();
        this.sourceApp = sourceApp;
    }

    public String getSourceApp(){
        return sourceApp;
    }

    public String getUuid(){
        return uuid;
    }

    public void generateNewUuid(){
        // A UUID string has 36 characters, four of them hyphens, so the id is 32 hex characters.
        uuid = UUID.randomUUID().toString().replace("-","");
    }

    public void clear(){
        generateNewUuid();
        sourceApp = ClassroomContext.getApplicationContext().getPackageName();
    }
}
