/*
 * Note state: a top sequence number, the caller's reference code and display name, and the note
 * entries.
 */
package com.ef.evc.sdk.api.note;

import android.support.annotation.Keep;

/**
 * A model for note api response.
 */
@Keep
public class LoadStateResponse {
    /**
     * Not static, unlike the other nested models, so building one directly in Java needs an
     * enclosing LoadStateResponse instance.
     */
    @Keep
    public class NoteContentResponse {
        public boolean isPrivate;
        public String content;
        public String title;
        public String noteGuid;
    }

    public long topSequenceNo;
    public NoteContentResponse[] contents;
    public String attendanceRefCode;
    public String displayName;
}
