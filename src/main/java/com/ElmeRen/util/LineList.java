/*
 * Holds an ordered list of text lines, starting with a first line, together with the
 * SourceLocation they came from.
 */
package com.ElmeRen.util;

import java.util.Vector;

public final class LineList {
    private final Vector lines = new Vector();
    private final SourceLocation listener;

    public LineList(String firstLine, SourceLocation listener) {
        this.listener = listener;
        lines.addElement(firstLine);
    }

    public void addLine(String line) {
        lines.addElement(line);
    }

    /**
     * Returns the live Vector, so changes made by callers affect this list.
     */
    public Vector getLines() {
        return this.lines;
    }

    static SourceLocation getListener(LineList list) {
        return list.listener;
    }
}
