package com.ElmeRen.HttpSrv;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import com.ElmeRen.HttpSrv.srvDB.ServerUser;

/**
 * This servlet checks the result of a form based login.
 * If the logged-in user has one of the roles stored in the session (or, when no roles
 * are stored, any remote user is set), the user is redirected to the forward URL.
 * Otherwise the error page stored in the session is included.
 */
public class FormAuthServlet extends javax.servlet.http.HttpServlet {
	/**
	 * Session key for the roles that are accepted
	 */
	public final static String ROLE_KEY = "com.ElmeRen.HttpSrv.j_security_check.role";
	public final static String ERROR_PAGE_KEY = "com.ElmeRen.HttpSrv.j_security_check.error-page";
	public final static String FORWARD_URL_KEY = "j_forwardURL";
	/**
	 * This method is the main handler for form authentication.
	 *
	 * @exception javax.servlet.ServletException
	 *              if a servlet-specific error occurs
	 * @exception java.io.IOException
	 *              if an I/O error occurs
	 */
	public void service(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) throws java.io.IOException, javax.servlet.ServletException {
		HttpSession session = request.getSession();
		if (null == session) {
			response.getWriter().write("Can't find session, make sure cookie is turned on");
			return;
		}
		// the login form's user and password, checked against the user database, log the session in
		ServerUser user = jzHttpSrv.authUser(request.getParameter("j_username"), request.getParameter("j_password"));
		if (user != null) {
			((HttpSessionImpl) session).setRemoteUser(request.getParameter("j_username"));
			((HttpSessionImpl) session).setUser(user);
		}
		Vector roleObj = (Vector) session.getAttribute(ROLE_KEY);
		String errorPage = (String) session.getAttribute(ERROR_PAGE_KEY);
		String forwardUrl =  (String) session.getAttribute(FORWARD_URL_KEY);
		// A URL stored in the session is used as is. One from a request parameter is dropped
		// unless it points at this server, so the redirect cannot leave it.
		if ( null == forwardUrl){
			forwardUrl = request.getParameter(FORWARD_URL_KEY);		
			if (null != forwardUrl && !isLocalUrl(forwardUrl, request)) {
				forwardUrl = null;
			}
		}
		int i;
		boolean validRole = false;
		// A stored but empty role list can match nothing, so login fails. With no list at all, any
		// authenticated user passes.
		if (null != roleObj) {
			for (i = 0;i < roleObj.size();i++) {
				if (request.isUserInRole((String) roleObj.elementAt(i))) {
					validRole = true;
					break;
				}
			}
		}else {
			if  (request.getRemoteUser() != null) {
				validRole = true;
			}
		}
		
		if (validRole) {
			if (null != forwardUrl) {
				response.sendRedirect(forwardUrl);
			} else {
				response.getWriter().write("No forward url, you are logged in.  You can go to your page now.");
			}
		} else {
			// With no error page, or no dispatcher for it, a plain failure message is written
			// instead.
			javax.servlet.RequestDispatcher sd = null;
			if (errorPage != null) {
				sd = request.getRequestDispatcher(errorPage);
			}
			if ( sd != null) { 
				sd.include(request, response);
			} else {
				response.getWriter().println("login failed, and error page not found " + errorPage);
			}
		}
	}
	/**
	 * Relative URLs with no scheme and no authority, such as "/app/home", count as local.
	 * "//other/x" has an authority and must pass the scheme check, which it fails with a null
	 * scheme.
	 */
	private static boolean isLocalUrl(String url, javax.servlet.http.HttpServletRequest request) {
		try {
			URI uri = new URI(url);
			String scheme = uri.getScheme();
			if (scheme == null && uri.getRawAuthority() == null) {
				return true;
			}
			if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
				return false;
			}
			String host = uri.getHost();
			// Only http or https URLs whose host equals the request's server name, ignoring case,
			// count as local. Unparsable URLs never do.
			return host != null && host.equalsIgnoreCase(request.getServerName());
		} catch (URISyntaxException e) {
			return false;
		}
	}
	public void init(javax.servlet.ServletConfig config) throws javax.servlet.ServletException {
		super.init(config);
	}
}
