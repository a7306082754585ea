/*
 * The constructor sorts the given value by its runtime type into at most one of value, file or
 * inputStream.
 */
package net.vallara.ads.common.http;

import java.io.File;
import java.io.InputStream;

/**
 * One part of a multipart POST: a form field, or a file given as a File or a stream.
 */
public final class MultiPart {
    public final String name;
    public String value;
    public File file;
    public InputStream inputStream;
    public String fileName;
    public String contentType;

    public MultiPart(String name, Object value) {
        this.name = name;
        if (value instanceof File) {
            this.file = (File) value;
            this.fileName = this.file.getName();
        } else if (value instanceof InputStream) {
            this.inputStream = (InputStream) value;
            // A stream has no name of its own, so the part's field name is used as the file name.
            this.fileName = name;
        } else {
            // Any other object is stored as text, for example 5 becomes "5"; null leaves all three
            // fields null.
            this.value = value == null ? null : String.valueOf(value);
        }
    }
}
