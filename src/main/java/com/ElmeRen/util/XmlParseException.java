package com.ElmeRen.util;

import java.io.IOException;

/**
 * A configuration document that is well formed but lacks something its reader needs.
 */
public class XmlParseException extends IOException {
    public XmlParseException(String message) {
        super(message);
    }
}
