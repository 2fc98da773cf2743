package com.ElmeRen.jspCompiler;

import com.ElmeRen.HttpSrv.ServletContextImpl;
import com.ElmeRen.HttpSrv.clsLdr.LoaderSettings;

import java.io.IOException;
import java.io.InputStream;

class ServletResourceSource extends ResourceSource {
    final private ServletContextImpl context;
    final private String resourcePath;
    private final String contextPath;

    ServletResourceSource(ServletContextImpl context,
                          String path,String contextPath)
            throws IOException {
        this.context=context;
        this.resourcePath=path;
        this.contextPath=contextPath;
    }

    /**
     * Opens a new stream from the web app on each call. With LoaderSettings.allowClassOnlyJsp set, a missing
     * resource returns null instead of throwing, so callers must accept null.
     */
    public InputStream openStream() throws IOException {
        InputStream result=context.getResourceAsStream(resourcePath);

        if(result==null && !LoaderSettings.allowClassOnlyJsp) {
            throw new IOException("wap "+contextPath+" resource "+resourcePath+
                    " not available");
        }
        return result;
    }
}
