/*
 * Holds a JSP tag body entirely in memory instead of passing it to the enclosing writer. All
 * print, println and write calls append to one StringBuffer; getString, getReader and writeOut
 * read it without clearing it, and clear, clearBuffer and clearBody all empty it.
 */
package com.ElmeRen.jspCompiler;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

final class BodyBuffer extends BodyContent {
    /**
     * The buffer grows without limit, and the 2K initial capacity is only a sizing hint.
     */
    private StringBuffer buffer = new StringBuffer(2*1024);

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    public BodyBuffer(JspWriter parent) {
        super(parent);
    }

    /**
     * close and flush leave the buffer untouched, so the contents stay readable after them.
     */
    public void close() {
    }

	/**
	 * Return the value of this BodyContent as a Reader.
	 * @return  A reader with the value of this BodyContent.
	 */
    public java.io.Reader getReader() {
        return new java.io.StringReader(buffer.toString());
    }
    public String getString() {
        return buffer.toString();
    }

    /**
     * Copies the contents to out but keeps them, so a second call writes them again.
     */
    public void writeOut(java.io.Writer out) throws java.io.IOException {
        out.write(buffer.toString());
    }
    public void write(char[] cbuf, int off, int len) {
        buffer.append(cbuf,off,len);
    }
    public void write(int c) {
        buffer.append((char)c);
    }
    public void flush() {
    }
    public void clearBody() {
        buffer.setLength(0);
    }
    public void clear() {
        buffer.setLength(0);
    }
    public void clearBuffer() {
        buffer.setLength(0);
    }
    /**
     * Returns -1 because the buffer has no fixed size to run out of.
     */
    public int getRemaining() {
        return -1;
    }
    /**
     * Writes the platform line separator; the flush that may follow has no effect here.
     */
    public void newLine() throws java.io.IOException {
        write(LINE_SEPARATOR);
        if(isAutoFlush()) flush();
    }
    public void print(boolean b) throws java.io.IOException {
        write(b?"true":"false");
    }
    public void print(char c) throws java.io.IOException {
        write(String.valueOf(c));
    }
    public void print(int i) throws java.io.IOException {
        write(String.valueOf(i));
    }
    public void print(long l) throws java.io.IOException {
        write(String.valueOf(l));
    }
    public void print(float f) throws java.io.IOException {
        write(String.valueOf(f));
    }
    public void print(double d) throws java.io.IOException {
        write(String.valueOf(d));
    }
    /**
     * print(char[]) and print(String) go through java.io.Writer's write(char[]) and write(String),
     * both of which end in write(char[], int, int).
     */
    public void print(char[] s) throws java.io.IOException {
        write(s);
    }
    public void print(String s) throws java.io.IOException {
        write(s);
    }
    public void print(Object obj) throws java.io.IOException {
        write(String.valueOf(obj));
    }
    /**
     * Each println variant prints its value and then appends LINE_SEPARATOR, which is read once
     * from the line.separator system property.
     */
    public void println() throws java.io.IOException {
        write(LINE_SEPARATOR);
    }
    public void println(boolean b) throws java.io.IOException {
        print(b);
        write(LINE_SEPARATOR);
    }
    public void println(char c) throws java.io.IOException {
        print(c);
        write(LINE_SEPARATOR);
    }
    public void println(int i) throws java.io.IOException {
        print(i);
        write(LINE_SEPARATOR);
    }
    public void println(long l) throws java.io.IOException {
        print(l);
        write(LINE_SEPARATOR);
    }
    public void println(float f) throws java.io.IOException {
        print(f);
        write(LINE_SEPARATOR);
    }
    public void println(double d) throws java.io.IOException {
        print(d);
        write(LINE_SEPARATOR);
    }
    public void println(char[] c) throws java.io.IOException {
        print(c);
        write(LINE_SEPARATOR);
    }
    public void println(String s) throws java.io.IOException {
        print(s);
        write(LINE_SEPARATOR);
    }
    public void println(Object o) throws java.io.IOException {
        print(o);
        write(LINE_SEPARATOR);
    }

}
