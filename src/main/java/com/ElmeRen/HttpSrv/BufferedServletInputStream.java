/*
 * Buffers a servlet request body in a fixed 18688-byte array, where pos is the next unread byte
 * and limit marks the end of buffered data. status moves from 1 (source may have more) to 0
 * (source done, next read returns -1) to -1 (end reported, later reads throw). maxLen, unless it
 * is -1, caps the bytes handed out. setSource must be called first and resets all state.
 * readToNewline, together with getBuffer and getPosition, lets callers scan lines in place.
 */
package com.ElmeRen.HttpSrv;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;

public final class BufferedServletInputStream extends ServletInputStream {

    private final byte buffer[] = new byte[18688];
    private int pos=0,limit=0;
    private int status=1;
    private int maxLen=-1;
    private InputStream in;

    public final void setReadLimit(int max){
        maxLen=max;
        // A limit below the number of bytes already buffered is raised to that number, e.g. 10
        // buffered with max 4 gives maxLen 10.
        if(maxLen!=-1){
            int avail=limit-pos;
            if(avail>maxLen) maxLen=avail;
        }

    }

    public final void setSource(InputStream is){
        pos=0;
        limit=0;
        status=1;
        maxLen=-1;
        in=is;
        // A null source starts at status 0, so the first read returns -1.
        if(is==null)status=0;
    }

    public final byte[] getBuffer(){
        return buffer;
    }
    final int getLimit(){
        return limit;
    }
    final int getPosition(){
        return pos;
    }

    final void fill() throws IOException{
        if(status>0){
            // Appends after limit without compacting; the first non-positive read drops status
            // from 1 to 0.
            int r=in.read(buffer, limit, buffer.length-limit);
            if(r>0)limit+=r;          // read() can return 0 !!!
            else if(status==1) status=0;
            else throw new IOException("no more,end of stream reached");
        }
        else if(limit==pos){
            throw new IOException("end of stream");
        }
    }

    /**
     * Returns the index of the next '\n' with pos left just past it, or limit if the source ends
     * first, or -1 when nothing is buffered and the source is done.
     */
    protected final int readToNewline() throws IOException{
        int r;
        byte[] b=buffer;
        if(limit<=pos){
            if(status==1){
                if((r=in.read(b, pos, b.length-pos))<=0){
                    status=0;
                    return -1;
                }
                limit+=r;
            }
            else if(status==0){
                status=-1;
                return -1;
            }
            else
                throw new IOException("No more data available");
        }

        //-- readLine
        while(true){
            if(pos<limit){
                if(b[pos]=='\n')
                    return pos++;
                pos++;
                continue;
            }
            // no newline yet, try to get more
            if(status==0){
                status=-1;
                return limit;
            }
            // Once limit reaches the end of the array, this read has length zero and returns 0, so
            // an over-long line ends the stream here.
            if((r=in.read(b, limit, b.length-limit))<=0){
                status=0;
                return limit;
            }
            limit+=r;
        }
        //-- end readLine

    }

    public final int read() throws IOException{
        if(status==1){
            if(limit>pos){
                if(maxLen>0)maxLen--;
                return buffer[pos++]&255;
            }
            int r;
            // Refills from index 0 only while maxLen is positive; otherwise the stream ends here.
            if(maxLen>0)
                r=in.read(buffer, 0, buffer.length);
            else
                r=-1;
            if(r>0){
                pos=1;
                limit=r;
                if(maxLen>0)maxLen--;
                return buffer[0]&255;
            }
            else{
                limit=pos=0;
                pos=0;
                status=0;
                return -1;
            }
        }
        else if(status==0){
            status=-1;
            return -1;
        }
        else{
            throw new IOException("No more data available");
        }
    }
    public final int read(byte[] b, int off, int len) throws IOException{
        if(len==0) return 0;
        int avail=limit-pos;
        if(avail<=0){
            if(status>0);
            else if(status==0){
                status=-1;
                return -1;
            }
            else{
                throw new IOException("No more data available");
            }
        }
        if(avail>=len){
            System.arraycopy(buffer, pos, b, off, len);
            pos+=len;
            if(maxLen>=0)maxLen-=len;
            return len;
        }
        else if(avail==0){
            if(maxLen==0){
                maxLen=status=0;
                return -1;
            }
            // With nothing buffered, the source fills the caller's array directly, bypassing the
            // buffer.
            int r= in.read(b,off,len);
            if(r>0){
                if(maxLen>0) maxLen-=r;
                if(maxLen<=0) status=0;
            }
            return r;
        }
        // E.g. avail 5, len 10, maxLen 8: copies 5, maxLen becomes 3, reads up to 5 more straight
        // from the source and returns 5 plus that count.
        System.arraycopy(buffer,pos,b,off,avail);
        pos=limit=0;
        if(maxLen>0){
            if((maxLen-=avail)<=0)status=0; // last bytes buffered, avail>0
        }
        else if(maxLen<=0){
            status=0;
            return avail;
        }

        if(status!=1) {
            maxLen=0;
            return avail;
        }
        int r= in.read(b,off+avail,len-avail);
        if(r>0){
            if(maxLen>0) maxLen-=r;
            return r+avail;
        }
        status=0;
        return avail;
    }

    public void close() throws IOException{
        // start with an empty buffer
        pos=0;
        limit=0;
        // Status -1 makes any later read throw.
        status=-1;
        if (in!=null) in.close();
    }
}
