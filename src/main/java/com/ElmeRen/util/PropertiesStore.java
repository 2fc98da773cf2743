package com.ElmeRen.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Writes property tables in the java.util.Properties file format.
 */
public final class PropertiesStore {

    /**
     * Writes props with header as the comment line. The stream stays open for the caller.
     */
    public static final void store(Properties props, OutputStream out, String header) throws IOException {
        props.store(out, header);
        out.flush();
    }

    /**
     * Writes props like store and closes out, also when writing fails.
     */
    public static final void save(Properties props, OutputStream out, String header) throws IOException {
        try {
            store(props, out, header);
        } finally {
            out.close();
        }
    }
}
