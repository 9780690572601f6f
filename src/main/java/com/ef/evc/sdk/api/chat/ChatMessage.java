/*
 * Holds one chat message with its sender's attendance code, name and role, and the message time.
 */
package com.ef.evc.sdk.api.chat;

import android.support.annotation.Keep;

@Keep
public class ChatMessage {
    public String attendanceRefCode;
    public String displayName;
    public String roleCode;
    public String message;
    public long messageTime;
}
