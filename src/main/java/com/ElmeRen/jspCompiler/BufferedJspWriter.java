/*
 * Buffers JSP page output in a char array and passes it to the response's writer when the buffer
 * fills or on flush. Instances start with no target and must be set up through gzJspWriterInit
 * (or initialize, which hands the target writer in directly) before each use; that call also
 * resets the count and the flushed flag, so one object can be reused. The target writer is fetched lazily on the first write or flush and registered with the
 * ServletResponseImpl, and a buffer size of zero sends every write straight through.
 */
package com.ElmeRen.jspCompiler;

import com.ElmeRen.HttpSrv.ResponseWriter2;
import com.ElmeRen.HttpSrv.ServletResponseImpl;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspWriter;

/**
 * Buffered JspWriter writing to the writer of the response
 */
final class BufferedJspWriter extends JspWriter {
    /**
     * Number of chars currently held in buf, waiting to be written to out.
     */
    private int count;
    private char buf[];
    private ServletResponse response;
    private ServletResponseImpl httpResponse;
    private Writer out;

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    /** set once the buffer has been flushed */
    private boolean flushed = false;

    protected BufferedJspWriter() {
        super(0, false);
        count = 0;
        // The default array holds 8K chars; gzJspWriterInit replaces it only when a larger
        // bufferSize is requested, so it is never below 8K.
        buf = new char[8*1024];
    }

    protected void gzJspWriterInit(ServletResponse response,
                                   ServletResponseImpl httpResponse,
                                   int bufferSize, boolean autoFlush)
    throws IOException {
        this.bufferSize = bufferSize;
        // Negative sizes are treated as zero, which means unbuffered.
        if(this.bufferSize<0 || this.bufferSize==0) this.bufferSize=0;
        this.response = response;
        this.httpResponse = httpResponse;
        // Clearing out forces ensureWriter to fetch the writer of the new response.
        out=null;
        if(this.bufferSize>buf.length) buf=new char[this.bufferSize];
        this.autoFlush = autoFlush;
        count = 0;
        flushed = false;
    }

    /**
     * Sets the writer up over a target writer given directly, as PageContextImpl does.
     */
    void initialize(Writer target, int bufferSize, boolean autoFlush)
    throws IOException {
        gzJspWriterInit(null, null, bufferSize, autoFlush);
        out = target;
    }

    private void ensureWriter() throws IOException {
        if(out==null) {
            try {
                // With a ServletResponseImpl, the writer wrapped inside its ResponseWriter2 is
                // used directly.
                if(httpResponse!=null)
                    out=((ResponseWriter2)response.getWriter()).getWriter();
                else
                    out=response.getWriter();
            } catch(java.lang.IllegalStateException e) {
                // output stream of the response already in use, wrap it
                String enc = response.getCharacterEncoding();

                // Without an encoding, the OutputStreamWriter uses the platform default charset.
                if(enc!=null)
                    out = new OutputStreamWriter(response.getOutputStream(),enc);
                else
                    out = new OutputStreamWriter(response.getOutputStream());
            }
            if(httpResponse!=null) httpResponse.wrapWriter(this);
        }
    }

    public void write(char[] cbuf, int off, int len) throws IOException {
        ensureWriter();
        if(bufferSize<=0) {
            out.write(cbuf, off, len);
            return;
        }
        // Reaching the buffer size exactly also flushes. For example, with bufferSize 10, count 4
        // and len 6, the 4 buffered chars are flushed first, which keeps the order, and then the 6
        // are written straight to out.
        if(len+count>=bufferSize) {
            flush(); // flush my buffer
            // data doesn't fit the buffer - write it directly
            out.write(cbuf, off, len);
        } else {
            // let's buffer
            System.arraycopy(cbuf, off, this.buf, count, len);
            count+=len;
        }

    }

    public final void write(String str) throws IOException {
        if(str==null) {
            write("null", 0, 4);
            return;
        }
        write(str, 0, str.length());
    }

    public final void write(String str, int off, int len) throws IOException {
        ensureWriter();
        if(str==null) {
            write("null", 0, 4);
            return;
        }
        if(bufferSize<=0) {
            // When unbuffered, buf serves as scratch space for the chars and is cut back to 8K
            // afterwards if it had to grow.
            if(this.buf.length<len) this.buf = new char[len];
            str.getChars(off, off+len, buf, 0);
            write(buf, 0, len);
            if(this.buf.length>8*1024) this.buf = new char[8*1024];
            return;
        }
        int start = off;
        int toEnd = bufferSize-count;
        int nchar = len;
        // Fills the buffer to the brim and flushes for as long as the rest does not fit. With
        // bufferSize 10, count 4 and len 8, 6 chars fill it and it is flushed, leaving count 0;
        // the remaining 2 are copied after the loop, leaving count 2.
        while(nchar+count>=bufferSize) {
            str.getChars(start, start+toEnd, buf, count);
            count+=toEnd;
            start+=toEnd;
            nchar-=toEnd;
            flush();
            toEnd=bufferSize-count;
        }
        int end = off+len;
        if(start<end) {
            str.getChars(start,end,buf,count);
        }
        count+=end-start;
    }

    public void write(int c) throws IOException {
        // The buffered path does not touch out; ensureWriter runs only once flush is reached.
        if(bufferSize>0) {
            if (count >= bufferSize) flush();
            // 0xffff is written as '?'
            if ( (c & 0xffff) == 65535 )
                buf[count++]='?';
            else
                buf[count++]=(char)c;
        } else {
            ensureWriter();
            out.write(c);
        }
    }

    /** flush buffer to the writer */
    public void flush() throws IOException {
        // flushed is set even when nothing is buffered, so any later clear() fails.
        flushed = true;
        ensureWriter();
        if(count>0 && this.bufferSize>0) {
            out.write(buf, 0, count);
            count=0;
        }
        out.flush();
    }

    /** writes the buffered chars to the writer, without flushing the writer itself */
    void flushBuffer() throws IOException {
        ensureWriter();
        if(count>0 && this.bufferSize>0) {
            out.write(buf, 0, count);
            count=0;
        }
    }

    public void clear() throws IOException {
        // The buffer is emptied before the check, so a clear after a flush both discards pending
        // data and throws.
        count=0;
        if (flushed ) {
            throw new IOException ("Buffer already flushed");
        }
    }

    /**
     * discards buffered data without checking whether the buffer was already flushed
     */
    public void clearBuffer() throws IOException {
        count=0;
    }

    public int getRemaining() {
        // An unbuffered writer reports 0, because count stays 0 when bufferSize is 0.
        return bufferSize - count;
    }

    public void write(char[] cbuf) throws IOException {
        write(cbuf,0,cbuf.length);
    }

    public void close() throws IOException {
        flush();
    }

    public void newLine() throws IOException {
        write(LINE_SEPARATOR);
        if(isAutoFlush()) flush();
    }
    public void print(boolean b) throws IOException { write(b?"true":"false"); }
    public void print(char c) throws IOException { write(String.valueOf(c)); }
    public void print(int i) throws IOException { write(String.valueOf(i)); }
    public void print(long l) throws IOException { write(String.valueOf(l)); }
    public void print(float f) throws IOException { write(String.valueOf(f)); }
    public void print(double d) throws IOException { write(String.valueOf(d)); }
    public void print(char[] s) throws IOException { write(s); }
    public void print(String s) throws IOException { write(s); }
    public void print(Object obj) throws IOException { write(String.valueOf(obj)); }
    public void println() throws IOException { write(LINE_SEPARATOR); }
    public void println(boolean b) throws IOException { print(b); write(LINE_SEPARATOR); }
    public void println(char c) throws IOException { print(c); write(LINE_SEPARATOR); }
    public void println(int i) throws IOException { print(i); write(LINE_SEPARATOR); }
    public void println(long l) throws IOException { print(l); write(LINE_SEPARATOR); }
    public void println(float f) throws IOException { print(f); write(LINE_SEPARATOR); }
    public void println(double d) throws IOException { print(d); write(LINE_SEPARATOR); }
    public void println(char[] c) throws IOException { print(c); write(LINE_SEPARATOR); }
    public void println(String s) throws IOException { print(s); write(LINE_SEPARATOR); }
    public void println(Object o) throws IOException { print(o); write(LINE_SEPARATOR); }
}
