/*
 * Chat listener that gets the ChatMessage array on connect and single messages through
 * onReceiveMessage, which does nothing by default.
 */
package com.ef.evc.sdk.classroom.calback;

import com.ef.evc.sdk.api.chat.ChatMessage;

public interface IChatCallback extends IComponentCallback<ChatMessage[]> {
    default void onReceiveMessage(ChatMessage message) {

    }
}
