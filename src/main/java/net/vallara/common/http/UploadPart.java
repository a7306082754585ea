/*
 * Holds one multipart field. Its strings default to empty, and stream and file start null.
 */
package net.vallara.common.http;

import java.io.File;
import java.io.InputStream;

/**
 * One multipart field; sent as a file part when stream or file is set, otherwise as a plain
 * name/value field.
 */
final class UploadPart {
    String name = "";
    String value = "";
    String fileName = "";
    String contentType = "";
    InputStream stream = null;
    File file;
}
