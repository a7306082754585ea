package net.vallara.logevent.util;

import com.google.gson.n;
import com.google.gson.p;

public final class JsonFormatter {
    public static String formatJson(n element) {
        return element == null ? "null" : formatJson(element.toString());
    }

    public static String formatJson(String str) {
        // Pretty-printing is done only while Logger.enabled is set; otherwise, or if parsing
        // fails, the input string is returned unchanged.
        if (!Logger.enabled) {
            return str;
        }
        try {
            com.google.gson.g builder = new com.google.gson.g();
            builder.a = true;
            return builder.a().a(new p().a(str));
        } catch (Exception e) {
            return str;
        }
    }
}
