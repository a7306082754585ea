/*
 * Pretty-prints JSON for logs only while Logger.enabled is true; otherwise, or when the text does
 * not parse, the input comes back unchanged. A null object gives the text "null".
 */
package net.vallara.logevent.util;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class JsonFormatter {
    public static String formatJson(JsonObject element) {
        return element == null ? "null" : formatJson(element.toString());
    }

    public static String formatJson(String str) {
        if (!Logger.enabled) {
            return str;
        }
        try {
            GsonBuilder builder = new GsonBuilder();
            builder.setPrettyPrinting();
            return builder.create().toJson(new JsonParser().parse(str));
        } catch (Exception e) {
            return str;
        }
    }
}
