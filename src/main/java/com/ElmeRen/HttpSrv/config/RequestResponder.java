package com.ElmeRen.HttpSrv.config;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;

class RequestResponder
{
	/**
	 * Holds the result of the last openForm call; writeSubmit reads it, so each call replaces it.
	 */
	private String formName;
	private final HttpServletRequest request;
	private final PrintWriter writer;

    private final srvConfig config;

    public RequestResponder(srvConfig config, HttpServletRequest request, PrintWriter writer)throws IOException {
        this.config = config;
		this.request = request;
		this.writer = writer;
	}

	public void openForm(String action) throws IOException {
		formName = srvConfig.postFormOf(config, request, writer, action);
	}

	/**
	 * Call openForm first, or null is passed to submitButtonOf.
	 */
	public void writeSubmit(String label) {
		writer.println(srvConfig.submitButtonOf(config, formName, label));
	}
}
