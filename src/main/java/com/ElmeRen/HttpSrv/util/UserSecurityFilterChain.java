package com.ElmeRen.HttpSrv.util;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import com.ElmeRen.HttpSrv.Controler;
import com.ElmeRen.HttpSrv.HttpRequestImpl;
import com.ElmeRen.HttpSrv.ServletResponseImpl;
import com.ElmeRen.HttpSrv.clsLdr.ByteBudget;

/**
 * The chain of ISPONLY mode: before a request is served, the process takes on the operating
 * system rights of the authenticated user through the native userSec library (an empty user name
 * selects the server's own rights). A refusal by the library answers 403.
 */
public class UserSecurityFilterChain extends SecurityFilterChain {

	public UserSecurityFilterChain(HttpRequestImpl request, ServletResponseImpl response, ByteBudget budget) {
		super(request, response, budget);
	}

	protected void dispatch(MapEntry entry, ServletRequest req, ServletResponse resp) throws IOException, ServletException {
		String user = request.getRemoteUser();
		int rc = Controler.setProcessUserSecurity(user == null ? "" : user);
		if (rc != 0) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "user security refused (" + rc + ")");
			return;
		}
		super.dispatch(entry, req, resp);
	}
}
