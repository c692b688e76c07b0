/*
 * Generates a random UUID, as a string, for use as a unique identifier.
 */
package com.evlalor.chatapp.util;

import java.util.UUID;

public class UrlUtil {
    public static String generateUUID() {
        return UUID.randomUUID().toString();
    }
}
