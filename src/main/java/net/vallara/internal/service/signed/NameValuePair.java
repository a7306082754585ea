/*
 * Holds one multipart part: a name and text value for a form field, or a stream or file with file
 * name and content type.
 */
package net.vallara.internal.service.signed;

import java.io.File;
import java.io.InputStream;

/**
 * Multipart用パラメータ
 */
public final class NameValuePair {
    String name = "";
    String value = "";
    String contentType = "";
    String fileName = "";
    File file;
    InputStream stream = null;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
