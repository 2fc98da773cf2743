/*
 * PrintWriter for a servlet response that routes every write, print and flush to a swappable inner
 * Writer. IO failures are never thrown; they set an error flag that checkError reports and reset
 * clears. Each println and newLine writes ServletResponseImpl.LINE_SEPARATOR, then flushes with
 * the owner's flushing flag raised around the flush. A Writer must be installed through swapWriter
 * before any output, since writer starts null.
 */
package com.ElmeRen.HttpSrv;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

public final class ResponseWriter2 extends PrintWriter {

    /**
     * Clears the error and detaches the writer; output before the next swapWriter throws
     * NullPointerException.
     */
    void reset(){
        error = false;
        writer = null;
    }


    /**
     * Installs w and returns the previous writer, possibly null, letting the caller restore it.
     */
    protected Writer swapWriter(Writer w){
        Writer retval = writer;
        writer = w;
        return retval;
    }

    public Writer getWriter(){
        return this.writer;
    }

    boolean hasWriter(){
        return writer!=null;
    }
    private Writer writer=null;
    private boolean error;
    private final ServletResponseImpl owner;
    protected ResponseWriter2(ServletResponseImpl o){
        // The owner's stream goes to PrintWriter's constructor, but the overridden write, flush
        // and close methods use the inner writer instead.
        super(ServletResponseImpl.getStreamOf(o));
        owner = o;
        error=false;
        writer = null;
    }

    protected void setError() {
        error=true;
    }

    public boolean checkError(){
        return error;
    }


    /**
     * As in PrintWriter, an IOException is recorded through setError instead of propagating.
     */
    public void write(char[] cbuf, int off, int len){
        try{
            writer.write(cbuf,off,len);
        }catch(IOException e){
            setError();
        }
    }
    public void write(int c){
        try{
            writer.write((char)c);
        }catch(IOException e){
            setError();
        }
    }
    public void flush(){
        try{
            writer.flush();
        }catch(IOException e){
            setError();
        }
    }

    /**
     * Brackets the flush with the owner's flushing flag set to true, then back to false.
     */
    private final void flushLocked(){
        ServletResponseImpl.setFlushingOf(owner, true);
        flush();
        ServletResponseImpl.setFlushingOf(owner, false);
    }


    public void write(char[] cbuf) {
        write(cbuf,0,cbuf.length);
    }

    public void write(String str) {
        try{
            writer.write(str,0,str.length());
        }catch(IOException e){
            setError();
        }
    }
    public void write(String str, int off, int len) {
        try{
            writer.write(str,off,len);
        }catch(IOException e){
            setError();
        }
    }

    /**
     * Flushes before closing the inner writer; both steps report failures through setError.
     */
    public void close(){
        flush();
        try{
            writer.close();
        }catch(IOException e){
            setError();
        }
    }

    public void newLine(){
            write(ServletResponseImpl.LINE_SEPARATOR);
            flushLocked();
    }


    /**
     * Each print formats with String.valueOf and goes through write(String), so it does not flush;
     * only println and newLine flush.
     */
    public void print(boolean b) {
        write(b?"true":"false");
    }

    public void print(char c) {
        write(String.valueOf(c));
    }


    public void print(int i) {
        write(String.valueOf(i));
    }

    public void print(long l) {
        write(String.valueOf(l));
    }

    public void print(float f) {
        write(String.valueOf(f));
    }

    public void print(double d) {
        write(String.valueOf(d));
    }

    public void print(char[] s) {
        write(s);
    }

    public void print(String s) {
        write(String.valueOf(s)); // null prints "null", as PrintWriter does
    }

    public void print(Object obj) {
        write(String.valueOf(obj));
    }

    /**
     * Every println ends the line with ServletResponseImpl.LINE_SEPARATOR (ServerLogger's
     * line.separator), then flushes under the owner's flushing flag.
     */
    public void println() {
        write(ServletResponseImpl.LINE_SEPARATOR);
        flushLocked();
    }
    public void println(boolean x) {
        print(x);
        write(ServletResponseImpl.LINE_SEPARATOR);
        flushLocked();
    }

    public void println(char x) {
            print(x);
            write(ServletResponseImpl.LINE_SEPARATOR);
            flushLocked();
    }

    public void println(int x) {
        print(x);
        write(ServletResponseImpl.LINE_SEPARATOR);
        flushLocked();
    }

    public void println(long x) {
            print(x);
            write(ServletResponseImpl.LINE_SEPARATOR);
            flushLocked();
    }

    public void println(float x) {
            print(x);
            write(ServletResponseImpl.LINE_SEPARATOR);
            flushLocked();
    }

    public void println(double x) {
            print(x);
            write(ServletResponseImpl.LINE_SEPARATOR);
            flushLocked();
    }

    public void println(char[] x) {
            print(x);
            write(ServletResponseImpl.LINE_SEPARATOR);
            flushLocked();
    }

    public void println(String x) {
            print(x);
            write(ServletResponseImpl.LINE_SEPARATOR);
            flushLocked();
    }

    public void println(Object x) {
            print(x);
            write(ServletResponseImpl.LINE_SEPARATOR);
            flushLocked();
    }
}
