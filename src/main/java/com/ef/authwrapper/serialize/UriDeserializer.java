/*
 * Gson deserializer; together with UriSerializer it lets a Uri field round-trip through JSON as
 * its string form.
 */
package com.ef.authwrapper.serialize;

import android.net.Uri;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

/**
 * Reads an android.net.Uri written by {@link UriSerializer}.
 */
public class UriDeserializer implements JsonDeserializer<Uri> {
    @Override
    public Uri deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Uri.parse does not validate the text, so any string yields a Uri rather than an
        // exception.
        return Uri.parse(json.getAsString());
    }
}
