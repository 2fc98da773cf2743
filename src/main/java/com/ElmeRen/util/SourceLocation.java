/*
 * Position callback: MarkupScanner calls advanceLine for each newline, and describe supplies
 * location text for errors.
 */
package com.ElmeRen.util;

public interface SourceLocation {
    void advanceLine();

    String describe();
}
