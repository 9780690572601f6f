/*
 * Holds loaded chat state: the user's identity, earlier messages and the top sequence number.
 */
package com.ef.evc.sdk.api.chat;

import android.support.annotation.Keep;

@Keep
public class LoadStateResponse {
    public String attendanceRefCode;
    public String displayName;
    public String roleCode;
    public ChatMessage[] messages;
    public long topSequenceNo;
}
