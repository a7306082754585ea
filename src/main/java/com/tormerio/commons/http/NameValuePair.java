/*
 * The constructor sets only name and value. The other fields are package-private and start empty
 * or null until package code sets them.
 */
package com.tormerio.commons.http;

import java.io.File;
import java.io.InputStream;

/**
 * One multipart field; sent as a file part when inputStream or file is set, otherwise as a plain
 * name/value field.
 */
public final class NameValuePair {
    String name = "";
    String value = "";
    String fileName = "";
    String contentType = "";
    InputStream inputStream = null;
    File file;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
