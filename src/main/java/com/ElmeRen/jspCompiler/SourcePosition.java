/*
 * Tracks the file and current line, starting at 1, of a JSP being translated; advanceLine moves
 * forward, copy snapshots the position, and describe and toString format it for messages using the
 * display name, which defaults to the file name.
 */
package com.ElmeRen.jspCompiler;

import com.ElmeRen.util.SourceLocation;

final class SourcePosition implements SourceLocation {

  private final String fileName;
  private int lineNumber;
  private final String displayName;
  private final JspTranslator source;

  public SourcePosition(JspTranslator compiler, String fileName,
                        String displayName) {
    source = compiler;
    this.fileName = fileName;
    this.lineNumber = 1;
    if (displayName != null)
      this.displayName = displayName;
    else
      this.displayName = fileName;
  }

  public SourcePosition(JspTranslator compiler, String fileName) {
    this(compiler, fileName, null);
  }

  /**
   * The copy keeps the current line, so a saved position stays put while this one advances.
   */
  public SourcePosition copy() {
    SourcePosition result = new SourcePosition(source, fileName, displayName);
    result.lineNumber = this.lineNumber;
    return result;
  }

  public String getPath() {
    return fileName;
  }

  public void advanceLine() {
    lineNumber++;
  }

  public String describe() {
    return displayName + " line number " + lineNumber;
  }

  public String toString() {
    return " File " + describe();
  }
}
