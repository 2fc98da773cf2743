package com.ElmeRen.HttpSrv;

/**
 * Takes the paths a request is given while it is included, in place of the request's own.
 */
public interface IncludeHandler{
    void setPathInfo(String path);
    void setServletPath(String path);
    void setContextPath(String path);
}
