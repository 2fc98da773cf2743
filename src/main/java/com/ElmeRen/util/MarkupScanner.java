/*
 * Reads markup one character at a time, skipping to tags and reading names, identifiers, quoted
 * values and text up to a terminator. nextChar reports each newline to the optional
 * SourceLocation, and errors append its describe() text. readChar differs from nextChar only in
 * that it turns end of input into an IOException.
 */
package com.ElmeRen.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public final class MarkupScanner {
    private final BufferedReader reader;
    private final SourceLocation listener;

    /**
     * Returns the text before the first occurrence of terminator and consumes the terminator. The
     * terminator must be non-empty, and end of input throws. matched counts the terminator
     * characters pending at the tail of the input.
     */
    public final String readUntil(String terminator) throws IOException {
        StringBuffer buffer = new StringBuffer();
        int matched = 0;

        while(true) {
            int ch = this.readChar();
            if(ch == terminator.charAt(matched)) {
                ++matched;
                if(terminator.length() == matched) {
                    return buffer.toString();
                }
            } else {
                // After a partial match, shift finds the smallest number of pending characters to
                // drop so the rest is still a terminator prefix that continues with ch; the
                // dropped characters are real text. With "-->" and input "--->", one '-' is
                // emitted and the result is "-".
                if(matched > 0) {
                    int shift = 1;
                    while(shift < matched && !(terminator.startsWith(terminator.substring(shift, matched)) && terminator.charAt(matched - shift) == ch)) {
                        ++shift;
                    }
                    buffer.append(terminator.substring(0, shift));
                    matched -= shift;
                }

                if(ch == terminator.charAt(matched)) {
                    ++matched;
                } else {
                    buffer.append((char)ch);
                }
            }
        }
    }

    public final int readChar() throws IOException {
        int ch = this.nextChar();
        if(ch == -1) {
            throw new IOException(new StringBuffer().append("Unexpected end of file ").append(this.listener == null?"":this.listener.describe()).toString());
        } else {
            return ch;
        }
    }

    /**
     * Skips to the next '<', reads the tag name into name and returns the character after it, or
     * -1 at end of input. A "<!--" comment is skipped through "-->", and any other "<!" is passed
     * over, in both cases by scanning again for the next tag.
     */
    public final int scanTag(StringBuffer name) throws IOException, MarkupException {
        int ch = this.nextChar();
        if(ch == -1) {
            return ch;
        } else {
            while(ch != 60) {
                ch = this.nextChar();
                if(ch == -1) {
                    return ch;
                }
            }

            ch = this.readName(name);
            if(ch != 33) {
                return ch;
            } else if(name.length() != 0) {
                throw new MarkupException(new StringBuffer().append("bad syntext ,").append(name).append(" followed by '!'").append(this.listener == null?"":this.listener.describe()).toString());
            } else {
                ch = this.nextChar();
                if(ch == 45) {
                    if((ch = this.nextChar()) == 45) {
                        this.readUntil("-->");
                    }

                    ch = this.scanTag(name);
                } else if(ch != -1) {
                    ch = this.scanTag(name);
                }

                return ch;
            }
        }
    }

    /**
     * The caller must already have consumed the opening quote, since the first unescaped quote
     * read ends the value. A backslash before either quote kind keeps only the quote, and other
     * backslashes are kept. Expressions between the markers are copied whole, so quotes inside
     * them do not end the value. For a<%= "x" %>b" the buffer gets a<%= "x" %>b.
     */
    public final void readQuoted(char quote, StringBuffer buffer, boolean shortDelimiters) throws IOException, MarkupException {
        if(quote != 34 && quote != 39) {
            throw new MarkupException(new StringBuffer().append("direcitve value needs surrand quote ").append(this.listener == null?"":this.listener.describe()).toString());
        } else {
            char ch = quote;
            // set when ch already holds a character read ahead by matchRest
            int pushedBack = 0;
            // With shortDelimiters, "%=" opens an expression and a single "%" closes it.
            String exprStart = shortDelimiters?"%=":"<%=";
            String exprEnd = shortDelimiters?"%":"%>";

            outer:
            while(true) {
                int next;
                if(pushedBack == 0) {
                    ch = (char)this.readChar();
                }

                pushedBack = 0;
                if(ch != 92) {
                    if(ch == quote) {
                        return;
                    }

                    if(ch == exprStart.charAt(0)) {
                        buffer.append(ch);
                        // When the rest of the opening marker does not follow, the mismatching
                        // character is pushed back and handled as ordinary value text.
                        if((next = this.matchRest(buffer, exprStart)) != -1) {
                            ch = (char)next;
                            pushedBack = 1;
                            continue;
                        }

                        // inside an expression: copy everything up to its end marker
                        while(true) {
                            if(pushedBack == 0) {
                                ch = (char)this.readChar();
                            }

                            pushedBack = 0;
                            buffer.append(ch);
                            if(ch == exprEnd.charAt(0)) {
                                if((next = this.matchRest(buffer, exprEnd)) != -1) {
                                    ch = (char)next;
                                    pushedBack = 1;
                                    continue;
                                }
                                continue outer;
                            }
                        }
                    }

                    buffer.append(ch);
                    continue;
                }

                ch = (char)this.readChar();
                if(ch == 39 || ch == 34) {
                    buffer.append(ch);
                } else {
                    buffer.append('\\').append(ch);
                }
            }
        }
    }

    /**
     * Appends each following character that matches delimiter. It returns the first mismatching
     * character without appending it, or -1 when all match.
     */
    private final int matchRest(StringBuffer buffer, String delimiter) throws IOException, MarkupException {
        for(int i = 1; i < delimiter.length(); ++i) {
            char ch = (char)this.readChar();
            if(ch != delimiter.charAt(i)) {
                return ch;
            }

            buffer.append(ch);
        }

        return -1;
    }

    /**
     * Skips leading whitespace, then collects identifier characters and '-', and returns the
     * character that ends the name.
     */
    public final int readName(StringBuffer buffer) throws IOException {
        int ch;
        do {
            ch = this.nextChar();
        } while(Character.isWhitespace((char)ch));

        while(Character.isJavaIdentifierPart((char)ch) || ch == 45) {
            buffer.append((char)ch);
            ch = this.nextChar();
        }

        return ch;
    }

    /**
     * Unlike readName, it skips no whitespace and stops at '-'.
     */
    public final int readIdentifier(StringBuffer buffer) throws IOException {
        int ch;
        for(ch = this.nextChar(); Character.isJavaIdentifierPart((char)ch); ch = this.nextChar()) {
            buffer.append((char)ch);
        }

        return ch;
    }

    public final int nextChar() throws IOException {
        int ch = this.reader.read();
        if(ch == 10 && this.listener != null) {
            this.listener.advanceLine();
        }

        return ch;
    }

    /**
     * On a full match the text stays consumed; otherwise the reader goes back to the mark. These
     * reads bypass nextChar, so newlines read here are not reported to the SourceLocation.
     */
    public final boolean matchAhead(String expected) throws IOException {
        int length = expected.length();
        this.reader.mark(length + 1);

        for(int i = 0; i < length; ++i) {
            int ch = this.reader.read();
            if(ch < 0) {
                this.reader.reset();
                return false;
            }

            if(expected.charAt(i) != ch) {
                this.reader.reset();
                return false;
            }
        }

        return true;
    }

    public MarkupScanner(Reader in, SourceLocation listener) {
        this.reader = new BufferedReader(in);
        this.listener = listener;
    }

    public final SourceLocation getListener() {
        return this.listener;
    }
}
