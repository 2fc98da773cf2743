package com.ElmeRen.HttpSrv.util;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.FilterChain;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import com.ElmeRen.HttpSrv.FormAuthServlet;
import com.ElmeRen.HttpSrv.HttpRequestImpl;
import com.ElmeRen.HttpSrv.HttpRequestParser;
import com.ElmeRen.HttpSrv.RequestProcessor;
import com.ElmeRen.HttpSrv.ServerContext;
import com.ElmeRen.HttpSrv.ServerLogger;
import com.ElmeRen.HttpSrv.ServletResponseImpl;
import com.ElmeRen.HttpSrv.WarDeployer;
import com.ElmeRen.HttpSrv.jzHttpSrv;
import com.ElmeRen.HttpSrv.clsLdr.ByteBudget;
import com.ElmeRen.HttpSrv.clsLdr.ConfigEntry;
import com.ElmeRen.HttpSrv.clsLdr.WebAppConfig;
import com.ElmeRen.util.ByteEncoder;

/**
 * The first link of every request: finds the mapping of the request path (entering a deployed
 * war when the path lies under one), enforces the security constraint that covers the path
 * (BASIC, DIGEST or FORM login and roles), runs the filters mapped to the URL, and at the end
 * hands the mapping to the RequestProcessor. One instance per RequestProcessor, reset for every
 * request.
 */
public class SecurityFilterChain implements FilterChain {
	protected final HttpRequestImpl request;
	protected final ServletResponseImpl response;
	protected final ByteBudget budget;

	private ServerContext context;
	private RequestProcessor processor;
	private HttpRequestParser parser;

	/** the mapping dispatched once the URL filters ran; null before it is resolved */
	private MapEntry target;
	private FilterMapping[] filters;
	private int index;

	public SecurityFilterChain(HttpRequestImpl request, ServletResponseImpl response, ByteBudget budget) {
		this.request = request;
		this.response = response;
		this.budget = budget;
	}

	public final void reset(ServerContext ctx, RequestProcessor processor, HttpRequestParser parser) {
		this.context = ctx;
		this.processor = processor;
		this.parser = parser;
		this.target = null;
		this.filters = null;
		this.index = 0;
	}

	public void doFilter(ServletRequest req, ServletResponse resp) throws IOException, ServletException {
		if (target == null) {
			if (!resolve(req, resp)) {
				return;
			}
		}
		if (index < filters.length) {
			filters[index++].getFilter().doFilter(req, resp, this);
			return;
		}
		dispatch(target, req, resp);
	}

	/**
	 * Last step: the processor serves the mapping.
	 */
	protected void dispatch(MapEntry entry, ServletRequest req, ServletResponse resp) throws IOException, ServletException {
		processor.dispatchEntry(entry, req, resp, (byte) 0);
	}

	/**
	 * Finds the mapping and its filters and checks access. False when the request was answered
	 * here (login challenge or refusal).
	 */
	private final boolean resolve(ServletRequest req, ServletResponse resp) throws IOException, ServletException {
		// the path of this (possibly included or forwarded) request within the context, as
		// RequestProcessor.dispatchEntry reads it; the servlet path stays the includer's
		String path = "".equals(context.getName()) ? request.getParsed().getRequestUri() : request.getParsed().getPathInContext();
		if (path == null) {
			path = "/";
		}
		WebAppConfig config = context.getClassLoader();
		MapEntry entry = config.getUrlMappings().findTarget(path);
		if (entry != null && entry.getType() == 0 && entry.getWarDeployer() != null) {
			enterWar(entry);
			return resolve(req, resp);
		}
		if (!checkAccess(config.getUrlMappings().findSecured(path), path, resp)) {
			return false;
		}
		Vector filtered = config.getUrlMappings().findFiltered(path);
		Vector all = new Vector();
		for (int i = 0; i < filtered.size(); i++) {
			MapEntry f = (MapEntry) filtered.elementAt(i);
			try {
				f.setContext(context);
				if (f.needsInit()) {
					f.initialize(context);
				}
				FilterMapping[] fs = f.getFilters();
				for (int k = 0; k < fs.length; k++) {
					all.addElement(fs[k]);
				}
			} catch (Exception ex) {
				ServerLogger.logError("can't init filters for " + f.getPrefix(), ex);
				if (definesAll(context, f.getFilterNames()))
					throw new ServletException("can't init filters for " + f.getPrefix(), ex);
			}
		}
		filters = new FilterMapping[all.size()];
		all.copyInto(filters);
		index = 0;
		// without a mapping the path is served as a file (kind 4)
		target = entry != null ? entry : new MapEntry(path, 4, null);
		return true;
	}

	/**
	 * False when a name has no filter any more: one deleted on the admin page leaves its mappings,
	 * which are then passed by rather than refusing the request.
	 */
	public static boolean definesAll(ServerContext ctx, String[] names) {
		for (int i = 0; i < names.length; i++) {
			if (ctx.getFilter(names[i]) == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Moves the request into the war's context, deploying (or redeploying a changed war) first.
	 */
	private final void enterWar(MapEntry entry) throws IOException {
		WarDeployer war = entry.getWarDeployer();
		synchronized (war) {
			if (war.getContext() == null || war.isStale()) {
				war.stop();
				war.extractIfStale();
				war.createContext(entry.getPrefix(), context, jzHttpSrv.getLoaderFactory());
			}
		}
		war.stripContextPath(entry.getPrefix(), processor, request);
		context = war.getContext();
		request.bindState(context);
		request.setContextPath(entry.getPrefix());
	}

	/**
	 * True when no constraint covers the path or the user holds one of its roles ("*" takes any
	 * logged in user). Otherwise answers with the login challenge of the constraint's login
	 * config, or 403 for a logged in user without the role.
	 */
	protected boolean checkAccess(MapEntry secured, String path, ServletResponse resp) throws IOException, ServletException {
		if (secured == null) {
			return true;
		}
		Vector roles = secured.getRoles();
		if (request.getRemoteUser() != null) {
			for (int i = 0; i < roles.size(); i++) {
				String role = (String) roles.elementAt(i);
				if (role.equals("*") || request.isUserInRole(role)) {
					return true;
				}
			}
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "access to " + path + " denied");
			return false;
		}
		ConfigEntry login = secured.getLoginConfig();
		String method = login == null ? "web" : login.authMethod;
		String realm = login == null || login.realmName == null || login.realmName.length() == 0
				? jzHttpSrv.getVersion() : login.realmName;
		if ("form".equals(method) && login.loginPage != null) {
			HttpSession session = request.getSession(true);
			session.setAttribute(FormAuthServlet.ROLE_KEY, roles);
			if (login.errorPage != null) {
				session.setAttribute(FormAuthServlet.ERROR_PAGE_KEY, login.errorPage);
			}
			String uri = request.getRequestURI();
			if (request.getQueryString() != null) {
				uri += "?" + request.getQueryString();
			}
			session.setAttribute(FormAuthServlet.FORWARD_URL_KEY, uri);
			RequestDispatcher rd = request.getRequestDispatcher(login.loginPage);
			if (rd != null) {
				rd.forward(request, resp);
				return false;
			}
		}
		if ("digest".equals(method)) {
			String opaque = Long.toString(System.currentTimeMillis());
			StringBuffer nonce = new StringBuffer();
			try {
				ByteEncoder.encode((opaque + ServerLogger.getInstance()).getBytes(), nonce);
			} catch (java.security.NoSuchAlgorithmException e) {
				throw new ServletException("MD5 not available", e);
			}
			response.setHeader("WWW-Authenticate", "Digest realm=\"" + realm + "\", qop=\"auth\", nonce=\""
					+ nonce + "\", opaque=\"" + opaque + "\"");
		} else {
			response.setHeader("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
		}
		response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "login required for " + path);
		return false;
	}
}
