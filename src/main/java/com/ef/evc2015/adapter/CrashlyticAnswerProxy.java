/*
 * Copies each custom event's attributes into a Bundle as string params and logs that Bundle under
 * the event's name through FirebaseHelper.
 */
package com.ef.evc2015.adapter;

import android.os.Bundle;

import com.ef.evc.classroom.tracking.CrashlyticWrapper;
import com.ef.evc2015.utils.FirebaseHelper;

import java.util.Map;

/**
 * Sends the classroom's custom analytics events to Firebase Analytics.
 */
public class CrashlyticAnswerProxy implements CrashlyticWrapper.IAnswerProxy {

    @Override
    public void logCustom(CrashlyticWrapper.CustomEvent customEvent) {
        Bundle params = new Bundle();
        for (Map.Entry<String, String> attribute : customEvent.getAttributes().entrySet()) {
            // The attributes come from a Map, so each key is written once.
            params.putString(attribute.getKey(), attribute.getValue());
        }
        FirebaseHelper.logEvent(customEvent.getEventName(), params);
    }
}
