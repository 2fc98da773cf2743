/*
 * Base for sources that supply an InputStream; openReader decodes it with the given encoding, else
 * the server-wide jzHttpSrv.encoding, else the platform default charset.
 */
package com.ElmeRen.jspCompiler;

import com.ElmeRen.HttpSrv.jzHttpSrv;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public abstract class ResourceSource {

    abstract InputStream openStream() throws IOException;

    public Reader openReader(String enc) throws IOException {
        if (enc == null)
            enc = jzHttpSrv.encoding;

        if (enc != null) {
            return new InputStreamReader(this.openStream(), enc);
        }
        else
            return new InputStreamReader(this.openStream());
    }
}
