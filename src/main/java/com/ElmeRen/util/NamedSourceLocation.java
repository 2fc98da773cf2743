/*
 * Names a source and counts the newlines reported so far, starting from 0. describe renders " name
 * line n" for error messages.
 */
package com.ElmeRen.util;

final class NamedSourceLocation implements SourceLocation {
    private int lineNumber = 0;
    private final String sourceName;

    NamedSourceLocation(String sourceName) {
        this.sourceName = sourceName;
    }

    public final void advanceLine() {
        ++this.lineNumber;
    }

    public final String describe() {
        return new StringBuffer().append(" ").append(this.sourceName).append(" line ").append(this.lineNumber).toString();
    }
}
