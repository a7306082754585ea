/*
 * Holds one multipart form part for HttpTask: a name/value field, or a file part when stream or
 * file is set.
 */
package net.vallara.logevent.request;

import java.io.File;
import java.io.InputStream;

public
final class FormPart {

    String name = "";
    String value = "";
    String fileName = "";
    String contentType = "";
    InputStream stream = null;

    public FormPart(String name, String value) {
        this.name = name;
        this.value = value;
    }

    File file;
}
