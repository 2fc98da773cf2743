/*
 * Supplies the output stream for an uploaded file part; when it returns null, gMultiMimeParser
 * discards the body.
 */
package com.ElmeRen.util;

import java.io.IOException;
import java.io.OutputStream;

public interface gMultiMimeParser$fileWriter {
    OutputStream getOutputStream(String fileName, String fieldName, String contentType) throws IOException;
}
