package com.ElmeRen.HttpSrv;

import javax.servlet.http.HttpServletRequest;

/**
 * Request line and connection data, plus setRequest to attach the servlet request.
 */
public interface RequestInfo2 {
    void setRequest(HttpServletRequest req);
                 String getHost();
                    int getPort();
                 String getMethod();
                 String getPath();
                 String getQuery();
                 String getProtocol();
                    int getContentLength();
                 boolean isSecure();
                 String getId();
}
