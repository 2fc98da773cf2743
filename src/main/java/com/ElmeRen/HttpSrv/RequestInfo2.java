package com.ElmeRen.HttpSrv;

import javax.servlet.http.HttpServletRequest;

/**
 * Connection data (addresses, ports, scheme, Host header), plus setRequest to attach the servlet request.
 */
public interface RequestInfo2 {
    void setRequest(HttpServletRequest req);
                 String getHost();
                    int getServerPort();
                 String getLocalAddr();
                 String getServerName();
                 String getRemoteAddr();
                 String getRemoteHost();
                    int getRemotePort();
                 boolean isSecure();
                 String getScheme();
}
