/*
 * Gson serializer that writes a Uri as a single JSON string primitive instead of walking the
 * object's internal fields.
 */
package com.ef.authwrapper.serialize;

import android.net.Uri;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Writes an android.net.Uri as its string form; {@link UriDeserializer} reads it back.
 */
public class UriSerializer implements JsonSerializer<Uri> {
    @Override
    public JsonElement serialize(Uri src, Type typeOfSrc, JsonSerializationContext context) {
        // toString gives the full text of the Uri, so the deserializer receives exactly that text
        // back and parses it.
        return new JsonPrimitive(src.toString());
    }
}
