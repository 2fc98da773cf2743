package com.ElmeRen.HttpSrv.config;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;

class RequestResponder
{
	/**
	 * Holds the result of the last process call; respond reads it, so each call replaces it.
	 */
	private String processed;
	private final HttpServletRequest request;
	private final PrintWriter writer;

    private final srvConfig config;

    public RequestResponder(srvConfig config, HttpServletRequest request, PrintWriter writer)throws IOException {
        this.config = config;
		this.request = request;
		this.writer = writer;
	}

	public void process(String uri) throws IOException {
		processed = srvConfig.postFormOf(config, request, writer, uri);
	}

	/**
	 * Call process first, or null is passed to submitButtonOf.
	 */
	public void respond(String fpath) {
		writer.println(srvConfig.submitButtonOf(config, processed, fpath));
	}
}
