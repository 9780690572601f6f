/*
 * Plain settings holder for a tech check, passed to ILoadTechcheckMediaStateHandler.
 */
package com.ef.evc.classroom.rtccheck;

public class TechCheckConfigBase {
    /**
     * It is never assigned, so it is 0. classId's initializer uses it, but the constructor always
     * replaces that value.
     */
    public static int CLASS_ID_NULL;

    public String classStartTime;
    public String evcServerCode;


    public String fromClassType;

    public boolean hideGoBack;

    public int classId = CLASS_ID_NULL;

    public TechCheckConfigBase(String evcServerCode, int classId, String classStartTime, String fromClassType) {
        this.evcServerCode = evcServerCode;
        this.classId = classId;
        this.classStartTime = classStartTime;
        this.fromClassType = fromClassType;
    }

}
