package com.ElmeRen.HttpSrv;

/**
 * A ServletBinding holds one servlet binding entry.
 *
 */
public class ServletBinding {
    /**
     * Pairs a request processor with the listener it is bound to.
     */
    public RequestHook servlet;
    public TransportListener info;
}
