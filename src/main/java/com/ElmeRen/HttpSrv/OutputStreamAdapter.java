/*
 * Receives a ProcessRunner's stdout and stderr callbacks and writes both, l bytes from offset 0,
 * into the same OutputStream, so the two interleave in arrival order.
 */
package com.ElmeRen.HttpSrv;

import java.io.IOException;
import java.io.OutputStream;

final class OutputStreamAdapter extends com.ElmeRen.util.ProcessRunner{

    public OutputStreamAdapter(String cmdarray, OutputStream o)  throws IOException{
        super(cmdarray,null,null);
        out=o;
    }

    private final OutputStream out;
    public final void onStdout(byte[] b,int l) throws IOException{
        out.write(b,0,l);
    }

    public final void onStderr(byte[] b,int l) throws IOException{
        out.write(b,0,l);
    }

}
