/*
 * Gson target for a language JSON file: the top-level NATIVE object is read into Native, whose
 * public fields are filled by matching JSON member names, and any member absent from the file
 * leaves its field null.
 */
package com.ef.evc.classroom.language;

public class LanguageModel {
    private Native NATIVE;

    public Native getNATIVE() {
        return NATIVE;
    }


    public static class Native {
        public String NETWORK_NOT_CONNECTED;
        public String NETWORK_IS_CELLULAR;
        public String INVALID_ROOM_URL;
        public String MICROPHONE_NOT_ENABLED;
        public String CAMERA_NOT_ENABLED;
        public String PLEASE_ENTER_ROOM_URL;
        public String PLEASE_UPGRADE_APP;
        public String NEXT;
        public String SETTINGS;
        public String OK;
        public String CANCEL;
        public String UPGRADE;
        public String MIC_IN_USE;
    }
}
