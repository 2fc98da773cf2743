package com.ElmeRen.util;

import java.io.IOException;

/**
 * Bad markup syntax met while scanning. The message carries the source location when known.
 */
public class MarkupException extends IOException {
    public MarkupException(String message) {
        super(message);
    }
}
