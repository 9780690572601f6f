/*
 * Converts chat text between Java's form encoding and the URI-component form used on the channel.
 */
package com.ef.evc.sdk.classroom.component;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Chat text on the channel is URI-component encoded (as JavaScript's encodeURIComponent and
 * decodeURIComponent do), so web peers and the app read each other's messages.
 */
class MessageCodec {

    String encode(String message) {
        try {
            // URLEncoder turns a space into '+' and a literal plus into %2B, so only spaces become
            // %20; "a b!" gives "a%20b!".
            return URLEncoder.encode(message, "UTF-8").replace("+", "%20")
                    .replace("%21", "!").replace("%27", "'").replace("%28", "(")
                    .replace("%29", ")").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    String decode(String message) {
        try {
            // Protecting '+' first keeps "1+1" as "1+1" instead of decoding it to "1 1".
            return URLDecoder.decode(message.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
