/*
 * Runs an HTML administration console for the embedded HTTP server: doGet, which doPost also uses,
 * first decides whether the client counts as local, then requires an admin user, then dispatches
 * on the action request parameter. Each action changes server-wide static settings, the web app
 * configuration store reached through the servlet context, the user database or the set of running
 * servers. It then writes a page of forms whose hidden action fields post back to the same /config
 * URL. Most mutating helpers finish with saveConfig on the web app, and with saveStaticProperties
 * for static properties, so changes persist. The formCounter field and the hidden pageYOffsetParam
 * field let a reloaded page scroll back to where the user pressed submit, and many render helpers
 * read the action themselves so one action string can both change and display state.
 */
package com.ElmeRen.HttpSrv.config;

import com.ElmeRen.HttpSrv.Controler;
import com.ElmeRen.HttpSrv.ServerLogger;
import com.ElmeRen.HttpSrv.NamedHolder;
import com.ElmeRen.HttpSrv.ServletContextImpl;
import com.ElmeRen.HttpSrv.RequestProcessor;
import com.ElmeRen.HttpSrv.WarDeployer;
import com.ElmeRen.HttpSrv.WebApp;
import com.ElmeRen.HttpSrv.clsLdr.ZipSource;
import com.ElmeRen.HttpSrv.clsLdr.LoaderSettings;
import com.ElmeRen.HttpSrv.clsLdr.DelegatingClassLoader;
import com.ElmeRen.HttpSrv.clsLdr.NamedTableEntry;
import com.ElmeRen.HttpSrv.clsLdr.NamedTable;
import com.ElmeRen.HttpSrv.clsLdr.ConfigEntry;
import com.ElmeRen.HttpSrv.clsLdr.WebAppConfig;
import com.ElmeRen.HttpSrv.jzHttpSrv;
import com.ElmeRen.HttpSrv.JspCompiler;
import com.ElmeRen.HttpSrv.util.MapEntry;
import com.ElmeRen.jspCompiler.JspServletLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Extends HttpServlet; the only instance field it changes is formCounter, which every page build
 * advances through openForm.
 */
public final class srvConfig extends HttpServlet {

	/**
	 * Sequence number for generated form names; openForm turns it into bjcfg0, bjcfg1 and so on,
	 * and doGet sets it back to zero at the start of every request so names restart on each page.
	 */
	private int formCounter = 0;

	/**
	 * Line separator placed between the form tag and the button in loginForm.
	 */
	private static String newline = "\r\n";

	/**
	 * Adds nothing beyond the base class; the console keeps no setup state of its own.
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	/**
	 * Builds a submit button whose onClick stores the current scroll position into the named
	 * form's hidden pageYOffsetParam field through bjPageOffsetFunc. The formName must be a name
	 * produced by openForm, because the script addresses the field as document.formName.field; the
	 * function returns true, so the submission still goes ahead.
	 */
	private final String submitButton(String formName, String name) {
		return "<input type=submit name=submit value='" + name
				+ "' onClick=\"return bjPageOffsetFunc(document." + formName
				+ "." + pageYOffsetParam + ")\">";
	}

	/**
	 * Emits the bjPageOffsetFunc script used by submitButton; scrollExpr is the browser-specific
	 * expression chosen in doGet, so the same page works whether scrolling is read from
	 * document.body.scrollTop or window.pageYOffset.
	 */
	private final String scrollScript(String scrollExpr) {
		return (new StringBuffer())
				.append("<script>function bjPageOffsetFunc(obj){obj.value=")
				.append(scrollExpr).append(";return true;}</script>").toString();
	}

	/**
	 * POST variant of openForm; returns the generated form name so the caller can pass it to
	 * submitButton.
	 */
	private String postForm(HttpServletRequest req, PrintWriter out,
			String action) throws IOException {
		return openForm(req, out, action, "POST");
	}

	/**
	 * Opens a form targeting configUrl with a hidden action field and an empty hidden scroll
	 * field, and returns its unique name. With the counter at 0 the first call yields bjcfg0 and
	 * the second bjcfg1. The caller writes the inputs and must close the form tag itself.
	 */
	private String openForm(HttpServletRequest req, PrintWriter out,
			String action, String method) throws IOException {
		String result = "bjcfg" + formCounter;
		formCounter++;
		out.println("<form name=" + result + " action=\"" + configUrl(req)
				+ "\" method=" + method + ">");
		out.println("<input type=hidden name=action value=" + action + ">");
		out.println("<input type=hidden name=" + pageYOffsetParam + ">");
		return result;
	}

	/**
	 * Single entry point for the console: an access gate, an authentication gate, then a long
	 * chain of action branches that each write part of the body before the shared closing tags and
	 * scroll script. Branches that return early or throw skip those closing tags.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res)
			throws IOException, ServletException {
		// Reset form counter.
		formCounter = 0;

		PrintWriter out = res.getWriter();
		getServletContext();
		// check for host or local user
		String allowRemo = jzHttpSrv.loadStaticProperties()
				.getProperty("ALLOWOTHERIP4CFG");
		// When ALLOWOTHERIP4CFG is "true" in any letter case, every client is treated as local and
		// the address checks below are skipped.
		boolean isLocal = false;
		if (allowRemo != null && allowRemo.equalsIgnoreCase("true")) {
			isLocal = true;
		} else {
			// Otherwise the client is local when its address is a loopback address or matches one
			// of the addresses resolved for this host's own name. Lookup failures are swallowed,
			// so isLocal keeps whatever value it had when the exception occurred.
			String ibAdd = req.getRemoteAddr();
			try {
				isLocal = InetAddress.getByName(ibAdd).isLoopbackAddress();
				InetAddress[] Ia = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
				// Stops at the first match; once isLocal is true the remaining addresses are not
				// compared.
				for (int i = 0; i < Ia.length; i++) {
					if (Ia[i].getHostAddress().equals(ibAdd))
						isLocal = true;

					if (isLocal == true)
						break;
				}
			} catch (Exception ie) {
			}

			if (isLocal == false) {
				String allowedAddr = this.getServletConfig().getInitParameter(
						"allowIpList");
				if (allowedAddr == null)
					allowedAddr = "127.0.0.1"; // default value
				StringTokenizer IPtokens = new StringTokenizer(allowedAddr,
						", ;"); // IP could be seperated by any of these.
				while (IPtokens.hasMoreTokens()) {
					if (ibAdd.equals(IPtokens.nextToken())) {
						isLocal = true;
						break;
					}
				}
			}
		}
		// Non-local clients get only this message, with no status code change and before any
		// authentication is attempted.
		if (isLocal == false) {
			out
					.println("<b>Only local clients can use config servlet!!</b><br>To change it, add the line: 'ALLOWOTHERIP4CFG=true' in config/jzHttpSrv.properties");
			return;
		}

		String user = req.getRemoteUser();
		// First gate: there must be an authenticated remote user who is either named admin or
		// holds the admin role; anyone else falls through to the 401 challenge at the end.
		if ((null != req.getRemoteUser())
				&& ( (req.getRemoteUser()
						.equals("admin")) || req.isUserInRole("admin"))) {
			res.setContentType("text/html");
			out.println("<html>");
			out.println("<head>");
			String title = ResourceBundle
					.getBundle("LocalStrings").getString("config.title");
			out.println("<title>" + title + "</title>");
			out.println("</head>");
			// The body's onLoad calls bjScrollTo, which is a no-op unless a scroll offset came in
			// with the request.
			out.println("<body bgcolor=#aaaaaa onLoad='bjScrollTo()'>");
			String scrollScript = "<script>function bjScrollTo(){}</script>";
			String scrollExpr = null;
			String ua = req.getHeader("user-agent");
			// Browsers identifying as MSIE read the scroll position from document.body.scrollTop;
			// all others use window.pageYOffset.
			if ((null != ua) && (0 <= ua.indexOf("MSIE"))) {
				scrollExpr = "document.body.scrollTop";
			} else {
				scrollExpr = "window.pageYOffset";
			}
			out.println(scrollScript(scrollExpr));
			// Set to scroll location on page reload.
			String stry = req.getParameter(pageYOffsetParam);
			// The posted offset is parsed as a double and truncated, so "312.7" scrolls to 312; a
			// value that does not parse leaves the no-op bjScrollTo in place. The script is
			// written after the closing html tag at the end of the request.
			if ((null != stry) && (0 < stry.length())) {
				try {
					int scrollY = (int) Double.parseDouble(stry.trim());
					scrollScript = (new StringBuffer())
							.append(
									"<script>function bjScrollTo(){scrollTo(0,")
							.append(scrollY).append(");}</script>").toString();
				} catch (NumberFormatException nfe) {
				}
			}

			// Second gate: a user who passed the first check by name alone but lacks the admin
			// role is stopped here, and a user without a principal gets the login form instead.
			if ( (null != user) && (null != req.getUserPrincipal())) {
				if (!req.isUserInRole("admin")) {
					out.println("<h1>Only admin can access this servlet</h1>");
					return;
				}
				// The toolbar is written before any action runs, so every console page begins with
				// it, and a request without an action shows only the toolbar.
				writeToolbar(req, out);
				out.println("<br><hr>");
				String action = req.getParameter("action");
				if (null == action) {
				} else if (action.equals("reloadSrvUsrDb")) {
					try {
						// On failure the error and stack trace go into the page and a
						// ServletException is thrown, so the closing tags and scroll script are
						// not written.
						jzHttpSrv.loadUserDatabase();
					} catch (Exception eee) {
						out
								.println((new StringBuffer())
										.append(
												"Failed to reload server user db ")
										.append(eee).toString());
						PrintWriter w = new PrintWriter(out);
						eee.printStackTrace(w);
						throw new ServletException("Error reload server user db ",
								eee);
					}
				} else if (action.equals("shutdown")) {
					// Starts a ShutdownTimer for this servlet, unloads every server instance and
					// then ends the JVM, so no further output reaches the client.
					ShutdownTimer tim = new ShutdownTimer(this);
					tim.start();
					jzHttpSrv.unloadAllServerInstances();
					System.exit(0);
				} else if (action.equals("actreloadWars")) {
					// Reloads WAR files, then shows the server list; writeServerList runs
					// applySettings first, so any settings parameters on the request are also
					// applied and saved.
					Controler.reloadAllWars();
					writeServerList(req, out);
				} else if (action.equals("ACTSHOWUI")) {
					try {
						// A failure to show the UI is logged and its stack trace printed into the
						// page, but the static properties are saved and the settings page shown
						// either way.
						jzHttpSrv.showUi();
					} catch (Exception ee) {
						ServerLogger.logError((new StringBuffer())
								.append("Can't show ui ").append(ee).toString(), ee);
						out.println("<pre>");
						ee.printStackTrace(new PrintWriter(out));
						out.println("</pre>");
					}
					jzHttpSrv.saveStaticProperties();
					writeSettingsPage(req, out);
				} else if (action.equals("ACTRELOADJNDI")) {
					jzHttpSrv.restartJndi();
					writeSettingsPage(req, out);
				} else if (action.equals("actflushlogs")) {
					Controler.flushLogs();
					writeSettingsPage(req, out);
				} else if (action.equals("ACTTOGGLEHTTPLOG")) {
					// Flips the static log flag in place; neither toggle saves properties or
					// redraws the settings page, so only the toolbar follows.
					jzHttpSrv.logHttpMessages = !jzHttpSrv.logHttpMessages;
				} else if (action.equals("ACTTOGGLEERRLOG")) {
					jzHttpSrv.logErrorMessages = !jzHttpSrv.logErrorMessages;
				} else if (action.equals("ACTMANAGEWARS")
						|| action.equals("ACTMAPWAR")
						|| action.equals("ACTDELETEWAR")
						|| action.equals("ACTADDWAR")) {
					// All four WAR actions share one renderer, which inspects the action itself to
					// decide whether to delete, load or map a WAR first.
					writeWarList(req, out);
				} else if (action.equals("actcommomprop")) {
					writeSettingsPage(req, out);
				} else if (action.equals("actshowsrvs")) {
					writeServerList(req, out);
				} else if (action.equals("actmakenewServer")) {
					try {
						// The value "0" is the "All local addresses" choice and becomes a null
						// bind address. A missing propaddr makes the equals call throw, which the
						// catch below reports as a failure to start.
						String addr = req.getParameter("propaddr");
						if (addr.equals("0"))
							addr = null;
						// Arguments follow startServer's order: port, proxy port, bind address,
						// name, SSL flag, certificate file and certificate password.
						startServer(req.getParameter("propport"), req.getParameter("PROXYPORT"),
								addr,req
								.getParameter("propsrvname"),req
								.getParameter("propssl"), req
								.getParameter("propsslfile"),req
								.getParameter("propsslpass"));
						out.println("Server started<br>");
						// Settings from the request are applied after the start; writeServerList
						// then applies them once more before listing.
						applySettings(req, out);
						writeServerList(req, out);
					} catch (Exception ee) {
						out
								.println((new StringBuffer())
										.append("Unable to start server ")
										.append(ee).toString());
					} catch (Throwable ee) {
						out
								.println((new StringBuffer())
										.append("Unable to start server ")
										.append(ee).toString());
					}
				} else if (action.equals("ACTSAVCUSTLOGGER")) {
					String clsname = req
							.getParameter("SETCUSTLOGGER");
					String errMsg;
					try {
						// setCustomLogger returns a message string that is shown to the user; if
						// it or the property save throws, the exception text is shown instead.
						errMsg = ServerLogger.setCustomLogger(clsname);
						jzHttpSrv.saveStaticProperties();
					} catch (Throwable root) {
						errMsg = root.toString();
					}
					// Turns the message into a JavaScript double-quoted string: double quotes
					// become apostrophes, carriage returns are dropped, line feeds become the
					// two-character escapes \r\n, and backslashes are doubled. For example ab"c
					// followed by a newline becomes ab'c\r\n inside the script.
					StringBuffer buf = new StringBuffer();
					for (int i = 0; i < errMsg.length(); i++) {
						char ch = errMsg.charAt(i);
						if (ch == '"')
							ch = '\'';
						if (ch == '\r')
							continue; // remove them
						if (ch == '\n') {
							buf.append("\\r\\n");
							continue;
						}
						if (ch == '\\')
							buf.append('\\');
						buf.append(ch);
					}
					String msg = (new StringBuffer()).append("<script>")
							.append("loggermsg= \"Set logger: ").append(buf)
							.append("\"; alert(loggermsg);</script>").toString();
					// The alert script is written after the settings page, so it comes once the
					// page content has been sent.
					applySettings(req, out);
					writeSettingsPage(req, out);
					out.println(msg);
				} else if (action.equals("actsavcommomprop")) {

					// Browsers send nothing for an unchecked checkbox, and applySettings only
					// reacts to parameters that are present, so debug mode and remote access are
					// switched off here when their boxes are absent.
					if (req.getParameter("propdebugmode") == null) {
						ServerLogger.setDebugMode(false);
					}
					if (req.getParameter("PROPALLOWOTHERIP") == null) {
						jzHttpSrv.loadStaticProperties().remove("ALLOWOTHERIP4CFG");
					}
					applySettings(req, out);
					writeSettingsPage(req, out);
				} else if (action.equals("ACTSAVECGIMAP")
						|| action.equals("ACTDELCGIMAP")) {
					try {
						// Mapping errors are shown inline, and the settings page is still redrawn
						// so the user sees the current state.
						saveCgiMapping(req, out);
					} catch (Exception ee) {
						out.println((new StringBuffer())
								.append("<br>Error saving cgi mapping ")
								.append(ee).append("<br>").toString());
					}
					writeSettingsPage(req, out);
				} else if (action.equals("ACTSAVEJSPEXECMAP")) {
					try {
						// Same pattern for the JSP exec mapping; a non-numeric type ends up in
						// this catch through Byte.parseByte.
						saveJspExecMapping(req, out);
					} catch (Exception ee) {
						out.println((new StringBuffer())
								.append("<br>Error saving cgi mapping ")
								.append(ee).append("<br>").toString());
					}
					writeSettingsPage(req, out);
				} else if (action.equals("actsavevpath")
						|| action.equals("actdeltvpath")) {
					try {
						saveVirtualPath(req, out);
					} catch (Exception ee) {
						out.println((new StringBuffer())
								.append("<br>Error saving virtual path ")
								.append(ee).append("<br>").toString());
					}
					writeSettingsPage(req, out);
				} else if (action.equals("actsavctxprm")
						|| action.equals("actdelctxprm")) {
					try {
						saveContextParam(req, out);
					} catch (Exception ee) {
						out.println((new StringBuffer())
								.append("<br>Error saving Context Param ")
								.append(ee).append("<br>").toString());
					}
					writeSettingsPage(req, out);
				} else if (action.equals("actdelsrv")) {
					// Stops the server whose key came from the hidden propsrvid field, then
					// redraws the list.
					jzHttpSrv.stopServerByKey(req.getParameter("propsrvid"));
					out.println("Server removed<br>");
					writeServerList(req, out);
				} else if (action.equals("actaddsvturlmap")
						|| action.equals("actdelsvturlmap")) {
					writeServletUrlMappings(req, out);
				} else if (action.equals("actaddsvtextmap")
						|| action.equals("actdelsvtextmap")) {
					writeServletExtensionMappings(req, out);
				} else if (action.equals("actdelsvtals")) {
					writeServletAliases(req, out);
				} else if (action.equals("ACTEDITWEBAPPCFG")
						|| action.equals("ACTEDITLOGINCFG")
						|| action.equals("ACT_PROTECTEDURL_DELURL")
						|| action.equals("ACT_PROTECTEDURL_DELROLE")
						|| action.equals("ACT_PROTECTEDURL_ADDROLE")
						|| action.equals("ACT_PROTECTEDURL_ADDURL")
						|| action.equals("ACT_PROTECTEDURL_CHANGE_LOGIN_CFG")
						|| action.equals("actaddmime")
						|| action.equals("actdelmime")
						|| action.equals("actaddwelcomefile")
						|| action.equals("actdelwelcomefile")
						|| action.equals("ACTSETMAINCLASSPATH")) {

					// Every web app configuration action lands in writeProtectedUrls, whose
					// sub-writers each check the action and apply their own change before drawing
					// their section.
					writeProtectedUrls(req, out);
				} else if (action.equals("actshoweditsrv")) {
					editServer(req, out, req.getParameter("propsrvid"));
				} else if (action.equals("actsetsrvistprop")) {
					// Showing and saving server properties share editServer; writeServerProperties
					// applies the name change when the action is actsetsrvistprop.
					editServer(req, out, req.getParameter("propsrvid"));
				} else if (action.equals("actedtsvtals")
						|| action.equals("actedtsvtalsprm")
						|| action.equals("actdelsvtalsprm")) {
					editServletAlias(req, out);
				} else if (action.equals("actsavesrvist")) {
					// saveServerConfig validates the id and saves, then the same server's page is
					// redrawn.
					saveServerConfig(req, out, req.getParameter("propsrvid"));
					editServer(req, out, req.getParameter("propsrvid"));
				} else if (action.equals("ACTURLMAPFILTERS")
						|| action.equals("ACTDELURLMAPFILTERS")) {
					writeUrlFilterMappings(req, out);
				} else if (action.equals("ACTSVTMAPFILTERS")
						|| action.equals("ACTDELSVTMAPFILTERS")) {
					writeServletFilterMappings(req, out);
				} else if (action.equals("ACTAUTOLISTFILTERS")) {
					writeFilterToolbar(req, out);
					// showOnly 0 lists filter classes with unchecked boxes; ACTAUTADDFLTALS first
					// stores the checked ones and then redraws the list so they show as already
					// configured.
					writeAutoFilterList(req, out, 0);
				} else if (action.equals("ACTAUTADDFLTALS")) {
					writeFilterToolbar(req, out);
					addSelectedFilters(req, out);
					writeAutoFilterList(req, out, 0);
				} else if (action.equals("actedtfilters")
						|| action.equals("ACTDELFILTER")) {
					writeFilterList(req, out);
				} else if (action.equals("actedtservlets")) {
					writeServletAliases(req, out);
				} else if (action.equals("ACTEDTONEFILTER")
						|| action.equals("ACTEDTFILTERPRM")
						|| action.equals("ACTDELFILTERPRM")) {
					writeFilterParams(req, out);
				} else if (action.equals("actedtservletext")) {
					writeServletExtensionMappings(req, out);
				} else if (action.equals("actedtservletmap")) {
					writeServletUrlMappings(req, out);
				} else if (action.equals("actreloadbeans")) {
					try {
						Vector vv = new Vector();
						// reloadClassPath collects problems in the vector instead of throwing;
						// each is logged and printed by reportErrors.
						Controler.reloadClassPath(vv);
						reportErrors(vv, out);
						if (ServerLogger.isDebugMode()) {
							System.out.println("reload beans");
						}
					} catch (Exception ee) {
						out.println((new StringBuffer())
								.append("Error reload beans, ").append(ee)
								.toString());
					}
					writeServerList(req, out);
				} else if (action.equals("actclearservlets")) {
					Vector vv = new Vector();
					// Servlets, filters and JSPs are unloaded into one shared error vector, which
					// is reported after the server list.
					getServerManager().unloadServlets(true, vv);
					getServerManager().unloadFilters(vv);
					getServerManager().unloadJsps(vv);
					writeServerList(req, out);
					reportErrors(vv, out);
				} else if (action.equals("ACTCLEARJARRES")) {
					WarDeployer.flushAll(true);
					writeServerList(req, out);
				} else if (action.equals("actclearsession")) {
					// The propsrvid lookup only gates the action: sessions are invalidated in
					// every loader returned by getLoaderNames. An exception stops the loop
					// silently, leaving later loaders untouched.
					jzHttpSrv ist = findServer(out, req
							.getParameter("propsrvid"));
					if (ist == null)
						return;
					try {
						Enumeration e = jzHttpSrv.getLoaderNames();
						while (e.hasMoreElements()) {
							jzHttpSrv.getLoader((String) e.nextElement()).getServletContext().invalidateAllSessions();
						}
					} catch (Exception ee) {
					}
					if (ServerLogger.isDebugMode()) {
						System.out.println("clear all sessions ");
					}
					editServer(req, out, req.getParameter("propsrvid"));
				} else if (action.equals("actshowusers")) {
					writeUserList(req, out);
				} else if (action.equals("actadduser")
						|| action.equals("actdeluser")
						|| action.endsWith("actsaveuser")) {
					writeUserList(req, out);
				} else if (action.equals("actautolistsvtals")) {
					// showOnly 1 pre-checks every unaliased servlet; the actshwautolistsvtals
					// branch passes 0, leaving the boxes clear and adding an explanation
					// paragraph.
					out.println("<table>");
					writeAliasButtons(req, out);
					out.println("</table>");
					writeAutoServletList(req, out, 1);
				} else if (action.equals("actshwautolistsvtals")) {
					out.println("<table>");
					writeAliasButtons(req, out);
					out.println("</table>");
					writeAutoServletList(req, out, 0);
				} else if (action.equals("actautaddsvtals")) {
					out.println("<table>");
					writeAliasButtons(req, out);
					out.println("</table>");
					// The selected servlets are stored first; the following list call ends with
					// saveConfig, which persists them, and they then appear as already aliased.
					addSelectedServlets(req, out);
					writeAutoServletList(req, out, 0);
				} else if (action.equals("actsaveerrorpage")
						|| action.equals("actdelerrorpage")) {
					// Saving or deleting an error page mapping redraws the whole web app
					// configuration page, which includes the error page tables.
					saveErrorPage(req, out);
					writeProtectedUrls(req, out);
				}

			} else {
				// Reached when a remote user exists but there is no principal; the login form
				// posts back to the console to start authentication again.
				out.println("<h1>Login failed, please relogin</h1><br>");
				out.println(loginForm(req));
			}
			out.println("</body>");
			out.println("</html>");
			// The scroll script goes out after the closing html tag, replacing the no-op
			// bjScrollTo when an offset was posted.
			out.println(scrollScript);
		} else {
			// A 401 with a Basic WWW-Authenticate header makes the browser prompt for credentials;
			// the page offers a retry link to the same request URL.
			res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			res.setHeader("WWW-Authenticate", " Basic realm=\\BajieWorld");
			res.setContentType("text/html");
			out.println((new StringBuffer()).append("login failed, click <a href=\"").append(req.getRequestURL()).append(
			"\">retry</a><br>").toString());
		}
	}

	/**
	 * Each vector element must be a Throwable; it is logged through ServerLogger and shown as one
	 * line in the page.
	 */
	private static final void reportErrors(Vector vv, PrintWriter out)
			throws IOException {
		for (int i = 0; i < vv.size(); i++) {
			Throwable t = (Throwable) vv.elementAt(i);
			ServerLogger.logError(t.toString(), t);
			out
					.println((new StringBuffer()).append("Error : ")
							.append(t).append("<BR>").toString());
		}
	}

	/**
	 * Forms here use both GET and POST, so both methods share the same handling.
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res)
			throws IOException, ServletException {
		doGet(req, res);
	}

	/**
	 * Name of both the hidden form field and the request parameter that carry the vertical scroll
	 * offset between page loads.
	 */
	static final String pageYOffsetParam = "pageYOffsetParam";

	/**
	 * A fieldless POST back to the console; resubmitting runs doGet again, which re-runs the
	 * authentication checks.
	 */
	static String loginForm(HttpServletRequest req) {
		return (new StringBuffer()).append("<form action=\"").append(
				configUrl(req)).append("\" method=POST>").append(
				newline).append(
				"<input type=submit name=\"Login\" value=\"Login\">").append(
				"</form>").toString();
	}

	/**
	 * The console URL is the context path plus /config, so context /admin gives /admin/config and
	 * the root context gives /config; every form and link here targets it.
	 */
	private static String configUrl(HttpServletRequest req) {
		return (new StringBuffer()).append(req.getContextPath()).append(
				"/config").toString();
	}

	/**
	 * Draws the two-row navigation bar: links carry the action in the query string, and the
	 * buttons are small GET or POST forms with a hidden action field.
	 */
	private void writeToolbar(HttpServletRequest req, PrintWriter out)
			throws IOException {
		String srvid = req.getParameter("propsrvid");
		if (srvid != null)
			jzHttpSrv.getServer(srvid);

		out.println("<table border =1><tr>");
		String action = "action";
		String param = "=";
		out.println("<td><a href=\"" + configUrl(req) + "?" + action + param
				+ "actcommomprop\">Edit Common Properties</a></td>");

		out.println("<form action=\"" + configUrl(req) + "\" method=GET>");
		out.println("<input type=hidden name=action value=actreloadbeans>");
		out
				.println("<td><input type=submit value=\"Reload classpath\"></td>");
		out.println("</form>");
		out.println("<form action=\"" + configUrl(req) + "\" method=GET>");
		out.println("<input type=hidden name=action value=actreloadWars>");
		out.println("<td><input type=submit value=\"Reload WARs\"></td>");
		out.println("</form>");
		out.println("<form action=\"" + configUrl(req) + "\" method=GET>");
		out.println("<input type=hidden name=action value=actclearservlets>");
		out
				.println("<td><input type=submit value=\"Unload All Servlets\"></td>");
		out.println("</form>");
		out.println("<form action=\"" + configUrl(req) + "\" method=GET>");
		out.println("<input type=hidden name=action value=ACTCLEARJARRES>");
		out
				.println("<td><input type=submit value=\"Free Jar Buf\"></td>");
		out.println("</form>");
		out.println("</tr>");
		out.println("<tr>");
		out.println("<td><a href=\"" + configUrl(req) + "?" + action + "=" + "actshowsrvs"
				+ "\">Show &amp; Edit Servers</a></td>");

		// A null server means no propsrvid field is written, since these pages act on the shared
		// web app configuration rather than on one server.
		openServerForm(req, out, null, "ACTEDITWEBAPPCFG");
		out.println("<td><input type=submit value=\"Edit WebApp Config\"></td>");
		out.println("</form>");

		openServerForm(req, out, null, "actedtfilters");
		out.println("<td><input type=submit value=\"Edit Filters\"></td>");
		out.println("</form>");

		openServerForm(req, out, null, "actedtservlets");
		out.println("<td>");
		out.println("<input type=submit value=\"Edit Servlets\"></td>");
		out.println("</form>");

		out.println("<td><a href=\"" + configUrl(req) + "?" + action + "="
				+ "actshowusers" + "\">Edit user list</a></td>");

		out.println("</tr>");
		out.println("</table>");
	}

	/**
	 * Returns a whole attribute fragment, surrounding spaces included, with the value in single
	 * quotes and each apostrophe turned into &#039;. For example O'Neil becomes
	 * value='O&#039;Neil' and null gives an empty value.
	 */
	private String quoteValue(String yy) {
		if (yy == null) {
			yy = "";
		}
		StringBuffer sbb = new StringBuffer(256);
		for (int i = 0; i < yy.length(); i++) {
			char cc = yy.charAt(i);
			switch (cc) {
			case '\'':
				sbb.append("&#039;");
				break;
			default:
				sbb.append(cc);
				break;
			}
		}
		StringBuffer ll = new StringBuffer();
		ll.append(" value='").append(sbb.toString()).append("' ");
		return ll.toString();
	}

	/**
	 * The context must be this server's ServletContextImpl; the cast throws otherwise.
	 */
	private final ServletContextImpl getWebContext() {
		return (ServletContextImpl) this.getServletContext();
	}

	/**
	 * The web app's class loader doubles as the configuration table, so mappings, servlets and
	 * filters are all read and changed through it.
	 */
	private final WebAppConfig getConfigTable() {
		return getServerManager().getClassLoader();
	}

	/**
	 * The parent of the web app configuration is the WebApp that owns saving, reloading and
	 * unloading.
	 */
	private final WebApp getServerManager() {
		return (WebApp) getWebContext().getWebAppConfig().getParent();
	}

	/**
	 * Same object as getConfigTable; both names are used interchangeably below.
	 */
	private final WebAppConfig getServerStore() {
		return getConfigTable();
	}

	/**
	 * Interface classes cached on first use by the lazy conditional expressions in applySettings
	 * and the scanners; null until then.
	 */
	static Class userDbIface;
	static Class servletIface;
	static Class filterIface;

	/**
	 * Walks every request parameter and acts on the names it recognises, so it can be called after
	 * any form; unknown names, action included, are ignored. Each setting is validated on its own
	 * and errors are printed as table rows, then the web app config and static properties are
	 * saved whether or not anything changed.
	 */
	private void applySettings(HttpServletRequest req, PrintWriter out)
			throws IOException {
		Enumeration e = req.getParameterNames();
		// allowClassOnlyJsp is cleared only when saving common properties, then set again below if
		// the ALLOWCLSONLYJSP checkbox was sent, which is how unchecking it takes effect.
		if ("actsavcommomprop".equals(req.getParameter("action")))
			LoaderSettings.allowClassOnlyJsp = false;
		while (e.hasMoreElements()) {
			String nn = (String) e.nextElement();
			String vv = req.getParameter(nn);
			// A blank perl path is stored as null.
			if (nn.equals("propsetperlloc")) {
				if (vv != null) {
					vv = vv.trim();
					if (vv.length() == 0)
						vv = null;
				}
				RequestProcessor.setPerlPath(vv);
			} else if (nn.equals("propreusejspclasses")) {
				// Any value other than exactly "false" turns reuse on.
				if (vv.equals("false")) {
					jzHttpSrv.setUseExistingJspClasses(false);
				} else {
					jzHttpSrv.setUseExistingJspClasses(true);
				}
			} else if (nn.equals("ALLOWCLSONLYJSP")) {
				if (vv != null) {
					LoaderSettings.allowClassOnlyJsp = true;
				}
			} else if (nn.equals("propuserdbcls")) {
				try {
					// The class must load through Class.forName and implement IServerUserDB before
					// its name is stored under USERDATABASECLASS; any exception is reported as the
					// class not being in the classpath.
					Class cls = Class.forName(vv);
					if (cls == null) {
						throw new Exception();
					}
					if ( (userDbIface == null ? (userDbIface = loadClass("com.ElmeRen.HttpSrv.srvDB.IServerUserDB")) : userDbIface)
							.isAssignableFrom(cls)) {
						jzHttpSrv.loadStaticProperties().put("USERDATABASECLASS",
								vv);
					} else {
						out.println((new StringBuffer())
								.append("<br>Error set user database class, the class ")
								.append(vv)
								.append(
										" doesn't implement com.ElmeRen.HttpSrv.srvDB.IServerUserDB")
								.toString());
					}
				} catch (Exception ee) {
					out.println((new StringBuffer()).append(
							"<br>Error set user database class, the class ")
							.append(vv).append(" is not in classpath ").append(
									ee).toString());
				}
			} else if (nn.equals("propdebugmode")) {
				// Only the presence of the checkbox is seen here; doGet turns debug mode off when
				// it is absent.
				ServerLogger.setDebugMode(true);
			} else if (nn.equals("PROPALLOWOTHERIP")) {
				jzHttpSrv.loadStaticProperties().put("ALLOWOTHERIP4CFG", "true");
			} else if (nn.equals("propjspcmp")) {
				// An empty compiler command is rejected; a non-empty one is stored in the static
				// properties and passed to JspCompiler.
				if (vv.length() > 0) {
					jzHttpSrv.loadStaticProperties().put("JSPCOMPILERSTR", vv);
					JspCompiler.setCompilerCommand(vv);
				} else {
					out.println((new StringBuffer()).append(
							"Error set jsp compiler string, too short: ")
							.append(vv).toString());
				}
			} else if (nn.equals("PROPJSPCMPCLPTH")) {
				if (vv.length() > 0) {
					jzHttpSrv.loadStaticProperties().put("CLASSPATHTAG",
							vv);
					JspCompiler.classpathOption = vv;
				} else {
					out.println((new StringBuffer()).append(
							"Error set jsp compiler string, too short: ")
							.append(vv).toString());
				}
			} else if (nn.equals("PROPCHECKTHROWILLEGALSTATS")) {
				// Boolean.valueOf gives true only for "true" in any letter case, so "yes" sets
				// false; an empty value is rejected with the message below.
				try {
					if (vv.length() > 0) {
						jzHttpSrv.checkIllegalStates = Boolean
								.valueOf(vv).booleanValue();
					} else {
						throw new Exception("value too short ");
					}
				} catch (Exception ee) {
					out.println((new StringBuffer()).append(
							"Error set check illegal states, ").append(ee)
							.toString());
				}
			} else if (nn.equals("PROPALLOWINCSTATICPGS")) {
				try {
					if (vv.length() > 0) {
						JspServletLoader.enabled = Boolean
								.valueOf(vv).booleanValue();
					} else {
						throw new Exception("value too short ");
					}
				} catch (Exception ee) {
					out
							.println((new StringBuffer())
									.append(
											"Error set allow SupportDynIncOfStaticPages, ")
									.append(ee).toString());
				}
			} else if (nn.equals("LOWRESOURCECOMPILE")) {
				try {
					if (vv.length() > 0) {
						JspCompiler.lowResourceCompile = Boolean
								.valueOf(vv).booleanValue();
					} else {
						throw new Exception("value too short ");
					}
				} catch (Exception ee) {
					out.println((new StringBuffer()).append(
							"Error set allow LOWRESOURCECOMPILE, ").append(ee)
							.toString());
				}
			}else if (nn.equals("AllowHttpLog")) {
				try {
					if (vv.length() > 0) {
						LoaderSettings.allowHttpLog = Boolean
								.valueOf(vv).booleanValue();
					} else {
						throw new Exception("AllowHttpLog value too short ");
					}
				} catch (Exception ee) {
					out.println((new StringBuffer()).append(
							"Error set allow AllowHttpLog, ").append(ee)
							.toString());
				}
			} else if (nn.equals("actsetsvtauto")) {
				// "on" enables automatic compile and any other value disables it.
				if (vv != null) {
					if (vv.equals("on")) {
						getConfigTable().getServerConfig().setCompileEnabled(true);
					} else {
						getConfigTable().getServerConfig().setCompileEnabled(false);
					}
				}
			} else if (nn.equals("PROPSETHOMEDIR")) {
				// A blank home directory removes HOMEDIR, so the settings page falls back to
				// showing htdocs.
				if (vv != null) {
					vv = vv.trim();
					if (vv.length() == 0) {
						jzHttpSrv.loadStaticProperties().remove("HOMEDIR");
					} else {
						jzHttpSrv.loadStaticProperties().put("HOMEDIR", vv);
					}
				}
			} else if (nn.equals("PROPSET_DEF_ENCODING")) {
				if (vv != null) {
					vv = vv.trim();
					if (vv.length() == 0) {
						jzHttpSrv.loadStaticProperties().remove(
								"UseEncoding");
						jzHttpSrv.encoding = null;
					} else {
						// The charset name is tested by decoding ten bytes with it; an unsupported
						// name throws and jzHttpSrv.encoding keeps its previous value. The bytes'
						// content plays no part in the test.
						try {
							String tst = new String(new byte[100], 0, 10, vv);
							jzHttpSrv.encoding = vv;
						} catch (Exception ee) {
							out.println((new StringBuffer()).append(
									"Warning: encoding ").append(vv).append(
									" can't be used ").append(ee).toString());
						}
					}
				}
			} else if (nn.equals("actsetdirproc")) {
				if (vv != null) {
					try {
						// Only 0, 1 and 2 are accepted, matching the three options of the dir
						// processing select.
						int ii = Integer.parseInt(vv);
						if (ii < 0 || ii > 2) {
							throw new Exception();
						} else {
							getConfigTable().getServerConfig().setDirProcessing(ii);
						}
					} catch (Exception ne) {
						out
								.println((new StringBuffer())
										.append("<tr><td colspan=2>Internal error,Can't set dir processing mode, out of range.")
										.append(vv).append(
												"</b></td></tr>").toString());
					}
				}
			} else if (nn.equals("actdirprcsvt")) {
				// Blank clears the directory servlet; a non-blank name must already be a
				// configured servlet.
				if (vv == null) {
					getConfigTable().getServerConfig().setDirServletName(null);
				} else if (vv.trim().length() == 0) {
					getConfigTable().getServerConfig().setDirServletName(null);
				} else {
					NamedTable d1 = getServerStore().getServlet(vv);
					if (d1 != null) {
						getConfigTable().getServerConfig().setDirServletName(vv);
					} else {
						out
								.println((new StringBuffer())
										.append(
												"<tr><td colspan=2>Unable to set dir processing servlet to ")
										.append(vv).append(
												"</td></tr>").toString());
					}
				}
			} else if (nn.equals("propthreads")) {
				String err = null;
				if (vv != null) {
					try {
						// The maximum must be a positive integer; errors are collected in err and
						// printed once below.
						int maxth = Integer.parseInt(vv);
						if (maxth > 0) {
							jzHttpSrv.setMaxThreads(maxth);
						} else {
							err = (new StringBuffer()).append(
									"Error happened for max threads  ").append(
									vv).append(" must >0 ").toString();
						}
					} catch (Exception ee) {
						err = (new StringBuffer()).append(
								"Error happened for max threads, can't turn ")
								.append(vv).append(" to a int").toString();
					}
				}
				if (err != null) {
					out.println((new StringBuffer()).append(
							"<tr><td colspan=2><b>").append(err).append(
							"</b></td></tr>").toString());
				}
			} else if (nn.equals("propinitthreads")) {
				String err = null;
				if (vv != null) {
					try {
						// The initial count must be positive and at most the current maximum.
						// Parameters are visited in getParameterNames order, so when one form
						// changes both, the initial count may be checked against the old maximum.
						int ipth = Integer.parseInt(vv);
						if (ipth > 0) {
							if (ipth <= jzHttpSrv.getMaxThreads()) {
								jzHttpSrv.setInitThreads(ipth);
							} else {
								err = (new StringBuffer())
										.append(
												"Error set initial threads, ")
										.append(ipth).append(
												" larger then maxium ").append(
												jzHttpSrv.getMaxThreads()).toString();
							}
						} else {
							err = (new StringBuffer()).append(
									"Error happened for init threads  ").append(
									vv).append(" must >0 ").toString();
						}
					} catch (Exception ee) {
						err = (new StringBuffer()).append(
								"Error happened for init threads, can't turn ")
								.append(vv).append(" to a int").toString();
					}
				}
				if (err != null) {
					out.println((new StringBuffer()).append(
							"<tr><td colspan=2><b>").append(err).append(
							"</b></td></tr>").toString());
				}
			} else if (nn.equals("actcachesize")) {
				String err = null;
				if (vv != null) {
					try {
						// A positive cache size is passed to setLoaderLimit.
						int cachesize = Integer.parseInt(vv);
						if (cachesize > 0) {
							jzHttpSrv.setLoaderLimit(cachesize);
						} else {
							err = (new StringBuffer()).append(
									"Error happened  ").append(vv).append(
									" must >0 ").toString();
						}
					} catch (Exception ee) {
						err = (new StringBuffer()).append(
								"Error happened turn ").append(vv).append(
								" to a int").toString();
					}
				}
				if (err != null) {
					out.println((new StringBuffer()).append(
							"<tr><td colspan=2><b>").append(err).append(
							"</b></td></tr>").toString());
				}
			} else if (nn.equals("actCACHEINT")) {
				String err = null;
				if (vv != null) {
					try {
						// The reorganisation interval must be positive and is handed to the web
						// app's setLevel.
						int interval = Integer.parseInt(vv);
						if (interval > 0) {
							getServerManager().setLevel(interval);
						} else {
							err = (new StringBuffer()).append(
									"Error happened turn ").append(vv).append(
									" must >0").toString();
						}
					} catch (Exception ee) {
						err = (new StringBuffer()).append(
								"Error happened turn ").append(vv).append(
								" to a int").toString();
					}
				}
				if (err != null) {
					out.println((new StringBuffer()).append(
							"<tr><td colspan=2><b>").append(err).append(
							"</b></td></tr>").toString());
				}
			}
		}
		// Saved once after all parameters, even when only errors were printed.
		getServerManager().saveConfig();
		jzHttpSrv.saveStaticProperties();
	}

	/**
	 * Returns null when clsName loads and is assignable to theClass, otherwise a message
	 * describing why not.
	 */
	String checkClassType(Class theClass, String clsName) {
		Class cls;
		try {
			cls = Class.forName(clsName);
			if (cls == null) {
				return (new StringBuffer()).append("class ").append(clsName)
						.append(" is not in classpath").toString();
			} else if (theClass.isAssignableFrom(cls)) {
				return null; // okay.
			} else {
				return (new StringBuffer()).append("class ").append(clsName)
						.append(" doesn't implement ").append(
								theClass.getName()).toString();
			}

		} catch (Exception ee) {
			return (new StringBuffer()).append("error load class ").append(
					clsName).append(":").append(ee).toString();
		}
	}

	/**
	 * Changes are made only when at least one server exists. A present vpathdir adds the mapping;
	 * the delete form posts only vpathurl, so an absent vpathdir removes it. The config is saved
	 * either way.
	 */
	private void saveVirtualPath(HttpServletRequest req, PrintWriter out)
			throws IOException, FileNotFoundException {
		Enumeration e = jzHttpSrv.getServers();
		String vpurl = req.getParameter("vpathurl");
		String vpath = req.getParameter("vpathdir");
		if (e.hasMoreElements()) {
			if (vpath != null) {
				getConfigTable().addVirtualPath(vpurl, vpath);
			} else {
				try {
					getServerStore().removeVirtualPath(vpurl);
				} catch (Exception ee) {
					out.println((new StringBuffer()).append("<br>Warning: ")
							.append(ee).append("<br>").toString());
				}
			}
		}
		getServerManager().saveConfig();

	}

	/**
	 * Same add-or-remove rule as virtual paths: the delete form sends only cgiurl, so a missing
	 * cgipath means removal.
	 */
	private void saveCgiMapping(HttpServletRequest req, PrintWriter out)
			throws IOException, FileNotFoundException {
		Enumeration e = jzHttpSrv.getServers();
		String cgiURL = req.getParameter("cgiurl");
		String cgiPath = req.getParameter("cgipath");

		if (e.hasMoreElements()) {
			if (cgiPath != null) {
				getConfigTable().addCgiMapping(cgiURL, cgiPath);
			} else {
				try {
					getConfigTable().removeCgiMapping(cgiURL);
				} catch (Exception ee) {
					out.println((new StringBuffer()).append("<br>Warning: ")
							.append("exception ").append(ee).append("<br>")
							.toString());
				}
			}
		}
		getServerManager().saveConfig();

	}

	private void saveJspExecMapping(HttpServletRequest req, PrintWriter out)
			throws IOException, FileNotFoundException {
		Enumeration e = jzHttpSrv.getServers();
		String url = req.getParameter("jspexecurl");
		String setv = req.getParameter("jspexectype");
		if (e.hasMoreElements()) {
			// The type is the select's value, 0, 1 or 2; a non-numeric value makes parseByte throw
			// to the caller.
			byte ttt = Byte.parseByte(setv);
			getConfigTable().setJspExecMapping(url, ttt);
		}
		getServerManager().saveConfig();
	}

	/**
	 * A missing ctxprmval means delete, since the delete form sends only the name; here the save
	 * happens only inside the server check.
	 */
	private void saveContextParam(HttpServletRequest req, PrintWriter out)
			throws IOException, FileNotFoundException {
		Enumeration e = jzHttpSrv.getServers();
		String pn = req.getParameter("ctxprmname");
		String pv = req.getParameter("ctxprmval");

		if (e.hasMoreElements()) {
			jzHttpSrv conf;
			conf = (jzHttpSrv) e.nextElement();
			if (pv != null) {
				getServerStore().setContextParam(pn, pv);
			} else {
				getServerStore().removeContextParam(pn);
			}
			getServerManager().saveConfig();
		}

	}

	/**
	 * Draws the common properties page: action buttons, the main settings form posted as
	 * actsavcommomprop and handled by applySettings, then the logger, virtual path, CGI, context
	 * parameter and JSP exec tables, each row with its own small form.
	 */
	private void writeSettingsPage(HttpServletRequest req, PrintWriter out)
			throws IOException {
		String usrdb, jspcmp, jspcliptag;
		usrdb = jzHttpSrv.loadStaticProperties().getProperty("USERDATABASECLASS");
		jspcmp = jzHttpSrv.loadStaticProperties().getProperty("JSPCOMPILERSTR");
		jspcliptag = JspCompiler.classpathOption;
		String jspcmpO, jspcliptagO, usrdbO;
		// Free-text values go through quoteValue so embedded apostrophes do not end the
		// single-quoted attribute.
		jspcmpO = quoteValue(jspcmp);
		jspcliptagO = quoteValue(jspcliptag);
		usrdbO = quoteValue(usrdb);
		boolean dbugMode = ServerLogger.isDebugMode();
		String checked = "";
		String debugMsg = "";
		if (dbugMode) {
			checked = " checked";
			debugMsg = "debug mode is currently enabled";
		} else {
			debugMsg = "debug mode is currently disabled";
		}
		// The Manage Wars link reaches writeWarList through the ACTMANAGEWARS branch in doGet.
		out.println((new StringBuffer()).append("<a href=\"").append(
				configUrl(req)).append("?").append("action").append("=")
				.append("ACTMANAGEWARS").append("\">Manage Wars</a>")
				.toString());
		out
				.println("<b align=right>Common server properties <a href=\"/docs/faq.html#Common_server_properties\">Help</a></b>");

		out.println("<table><tr><td>");
		out.println((new StringBuffer()).append("<form action=\"").append(
				configUrl(req)).append("\" method=GET>").toString());
		out.println("<input type=hidden name=action value=ACTRELOADJNDI>");
		out.println("<input type=submit name=" + "submit" + " value="
				+ "\"Reload JNDI\"></form>");
		out.println("</td><td>");

		out.println((new StringBuffer()).append("<form action=\"").append(
				configUrl(req)).append("\" method=GET>").toString());
		out.println("<input type=hidden name=action value=actflushlogs>");
		out.println("<input type=submit name=" + "submit" + " value="
				+ "\"Flush logs\"></form>");
		out.println("</td><td>");

		out.println("</td><td>");
		out.println((new StringBuffer()).append("<form action=\"").append(
				configUrl(req)).append("\" method=GET>").toString());
		// The button label reflects the current flag, and each press flips it through the
		// ACTTOGGLEHTTPLOG branch.
		out.println("<input type=hidden name=action value=ACTTOGGLEHTTPLOG>");
		out.println((new StringBuffer())
				.append("<input type=submit name=")
				.append("submit")
				.append(" value=")
				.append("\"")
				.append(
						jzHttpSrv.logHttpMessages ? "Stop Log Http Msg to File"
								: "Log Http Msg to File").append("\"></form>")
				.toString());

		out.println("</td><td>");
		out.println((new StringBuffer()).append("<form action=\"").append(
				configUrl(req)).append("\" method=GET>").toString());
		out.println("<input type=hidden name=action value=ACTTOGGLEERRLOG>");
		out.println((new StringBuffer()).append("<input type=submit name=")
				.append("submit").append(" value=")
				.append(
						"\"" + (jzHttpSrv.logErrorMessages ? "Stop Log Error Msg to File"
								: "Log Error Msg to File") + "\"></form>")
				.toString());

		out.println("</td></tr></table><br>");
		// One RequestResponder writes every form on this page; the settings rows that follow stay
		// inside the form opened here until its closing tag.
		RequestResponder postForm = new RequestResponder(this, req, out);
		(postForm).openForm("actsavcommomprop");
		out.println("<table border =1>");

		// Home directory.
		out.print("<tr><td> Default Web Root (where html is served) </td>");
		out.println("<td>");
		String hmdir = jzHttpSrv.loadStaticProperties()
				.getProperty("HOMEDIR");
		if (hmdir == null) {
			hmdir = "htdocs";
		}
		out.println("<input type=text name=PROPSETHOMEDIR value='" + hmdir
				+ "'>");
		out
				.println(" (Warning: You also need to move the WEB-INF directory to the new home dir)</td></tr>");

		// Encoding
		out.print("<tr><td> Default Encoding </td>");
		out.println("<td>");
		String endi = jzHttpSrv.loadStaticProperties()
				.getProperty("UseEncoding");
		if (endi == null) {
			endi = "";
		}
		out.println("<input type=text name=PROPSET_DEF_ENCODING value='" + endi
				+ "'>");
		out.println("</td></tr>");

		out.print("<tr><td>Set Auto Servlet reload </td>");
		out.println("<td><select name=actsetsvtauto>");
		if (getConfigTable().getServerConfig().isCompileEnabled()) {
			out.println("<option selected value=on>ON");
			out.println("<option value=off>OFF");
		} else {
			out.println("<option value=on>ON");
			out.println("<option selected value=off>OFF");
		}
		out.println("</select></td></tr>");
		// The stored mode is clamped to 0..2 before indexing, so a value of 5 would display as
		// Process always instead of throwing.
		String[] selOpt = new String[] { "", "", "" };

		int d12 = getConfigTable().getServerConfig().getDirProcessing();
		if (d12 < 0)
			d12 = 0;
		if (d12 > 2)
			d12 = 2;
		selOpt[d12] = " selected ";
		out.println("<tr><td>Set dir processing mode</td>");
		out.println("<td><select name=actsetdirproc>");
		out.println((new StringBuffer()).append("<OPTION").append(selOpt[0])
				.append(" value=0>Off ").toString());
		out.println((new StringBuffer()).append("<OPTION").append(selOpt[1])
				.append(" value=1>Process If no default file found ")
				.toString());
		out.println((new StringBuffer()).append("<OPTION").append(selOpt[2])
				.append(" value=2>Process always").toString());
		out.println("</select></td></tr>");

		out.println("<tr><td>Set Dir Processing Servlet Class</td><td>");
		out.println("<select name=actdirprcsvt>");
		Enumeration e = getServerStore().getServletNames();
		String dirServletName = getConfigTable().getServerConfig().getDirServletName();

		// The empty first option lets the user clear the directory servlet, which applySettings
		// turns into null.
		out.println("<option>");

		while (e.hasMoreElements()) {
			String nn = (String) e.nextElement();
			if (dirServletName != null
					&& (dirServletName.equals(nn))) {
				out.println((new StringBuffer()).append("<option selected")
						.append(" value=\"").append(nn).append("\">").append(
								nn).toString());
			} else {
				out.println((new StringBuffer()).append("<option value=\"")
						.append(nn).append("\">").append(nn).toString());
			}
		}
		out.println("</select>");
		out.println("</td></tr>");

		out.println("<tr><td>Set Maxium allowable threads</td>");
		out.println((new StringBuffer()).append(
				"<td><input type=text name=propthreads value=").append(
				jzHttpSrv.getMaxThreads()).append(">").toString());
		out.println("</td></tr>");

		out.println("<tr><td>Set Initial threads</td>");
		out.println((new StringBuffer()).append(
				"<td><input type=text name=propinitthreads value=").append(
				jzHttpSrv.getInitThreads()).append(">").toString());
		out.println("</td></tr>");

		out.println("<tr><td>Set Maxium cache size in bytes</td>");
		out.println((new StringBuffer()).append(
				"<td><input type=text name=actcachesize value=").append(
				getConfigTable().getMaxCacheSize()).append(">").toString());
		out.println("</td></tr>");

		out.println("<tr><td>Set Cache Reorg time</td>");
		out.println((new StringBuffer()).append(
				"<td><input type=text name=actCACHEINT value=").append(
				getConfigTable().getCacheReorgInterval()).append(">").toString());
		out.println("</td></tr>");

		out.println((new StringBuffer()).append(
				"<tr><td> Debug Mode </td><td> <input type=checkbox name="
						+ "propdebugmode").append(checked).append("> ").append(
				debugMsg).append(" </td></tr>").toString());

		String allowOtherIp = "";
		// The box is checked whenever ALLOWOTHERIP4CFG exists at all; doGet removes it when the
		// box comes back unchecked.
		if (jzHttpSrv.loadStaticProperties().get("ALLOWOTHERIP4CFG") != null)
			allowOtherIp = "checked";
		out
				.println((new StringBuffer())
						.append(
								"<tr><td> Allow Non-local IP to access srvConfig </td><td> <input type=checkbox name=PROPALLOWOTHERIP ")
						.append(allowOtherIp).append(
								">  Check to enable </td></tr>").toString());

		out.println("<tr><td>");
		// A Save button in the middle of the form submits the same fields as the one at its end.
		postForm.writeSubmit("Save");
		out.print("</td></tr>");

		out.println((new StringBuffer())
				.append(
						"<tr><td> User DataBase class.</td><td> <input type=text name=propuserdbcls")
				.append(usrdbO).append(" size=" + 50 + "> </td></tr>")
				.toString());

		out
				.println("<tr><td> Use existing jsp compiled classes on restart</td><td>");
		String strReuse[] = { "", "" };

		if (jzHttpSrv.isUseExistingJspClasses()) {
			strReuse[0] = " selected ";
		} else {
			strReuse[1] = " selected ";
		}
		out.println("<select name=propreusejspclasses>");
		out.println("<option " + strReuse[0]
				+ " value=true>Reuse classes");
		out.println("<option " + strReuse[1]
				+ " value=false>Always Recompile");
		out.println("</select>");
		out.println("</td></tr>");

		out.println("<tr><td>");
		String ckCls = "";
		if (LoaderSettings.allowClassOnlyJsp) {
			ckCls = "checked";
		}
		out.println((new StringBuffer()).append("<input type=checkbox ").append(
				ckCls).append(" name=").append("ALLOWCLSONLYJSP")
				.append(" >").toString());
		out.println("Class Only JSP</td><td>Check if you need to hide jsp sources</td><tr>");

		//perl
		out.println("<tr><td> Set perl interpreter location</td><td>");
		String perlLoc = RequestProcessor.getPerlPath();
		if (perlLoc == null) {
			perlLoc = "";
		}
		perlLoc = (new StringBuffer()).append("<input type=text name=\"").append(
				"propsetperlloc").append("\" value=\"").append(perlLoc)
				.append("\">").toString();
		out.println(perlLoc);
		out.println("</td></tr>");

		out
				.println("<tr><td colspan=2>Note: change javac to % in jsp compile string if you want to use tools.jar for compile.  tools.jar must be added to server classpath or in either 'lib' or htdocs/WEB-INF/lib directory</td></tr>");

		out
				.println((new StringBuffer())
						.append(
								"<tr><td> JSP compile string.</td><td> <input type=text name=propjspcmp")
						.append(jspcmpO)
						.append(" size=" + 50 + "> </td></tr>").toString());

		out
				.println((new StringBuffer())
						.append(
								"<tr><td> java compiler classpath tag (for javac, it is '-classpath', for MS jvc, it is '/cp:p'</td><td> <input type=text name=PROPJSPCMPCLPTH")
						.append(jspcliptagO)
						.append(" size=" + 50 + "> </td></tr>").toString());

		out
				.println("<tr><td> Check and throw illegal States</td><td>");
		String sele[] = { "", "" };
		if (jzHttpSrv.checkIllegalStates) {
			sele[0] = " selected ";
		} else {
			sele[1] = " selected ";
		}
		out.println("<select name=PROPCHECKTHROWILLEGALSTATS>");
		out.println("<option " + sele[0]
				+ " value=true>check & throw");
		out.println("<option " + sele[1]
				+ " value=false>don't check");
		out.println("</select>");
		out.println("</td></tr>");

		out
				.println("<tr><td> Allow Dynamic include of staticly included jsps.</td><td>");
		String selec[] = { "", "" };
		if (JspServletLoader.enabled) {
			selec[0] = " selected ";
		} else {
			selec[1] = " selected ";
		}
		out.println((new StringBuffer()).append("<select name=").append(
				"PROPALLOWINCSTATICPGS").append(">").toString());
		out.println("<option " + selec[0]
				+ " value=true>allow");
		out.println("<option " + selec[1]
				+ " value=false>disallow");
		out.println("</select>");
		out.println("</td></tr>");

		out
				.println("<tr><td> Alow Low resource compile (no error output will be given if enabled).</td><td>");
		String selec2[] = { "", "" };
		if (JspCompiler.lowResourceCompile) {
			selec2[0] = " selected ";
		} else {
			selec2[1] = " selected ";
		}
		out.println((new StringBuffer()).append("<select name=").append(
				"LOWRESOURCECOMPILE").append(">").toString());
		out.println("<option " + selec2[0] + " value=true>allow");
		out.println("<option " + selec2[1] + " value=false>disallow");
		out.println("</select>");
		out.println("</td></tr>");
	
		out
		.println("<tr><td> Alow Http logging (disable if you use your own filter for logging).</td><td>");
		String slogHtpp[] = { "", "" };
		if (LoaderSettings.allowHttpLog) {
			slogHtpp[0] = " selected ";
		} else {
			slogHtpp[1] = " selected ";
		}
		out.println((new StringBuffer()).append("<select name=").append(
				"AllowHttpLog").append(">").toString());
		out.println("<option " + slogHtpp[0] + " value=true>allow");
		out.println("<option " + slogHtpp[1] + " value=false>disallow");
		out.println("</select>");
		out.println("</td></tr>");

		out.println("</table>");
		postForm.writeSubmit("Save");
		out.println("</form><br>");

		out.println((new StringBuffer()).append("<form action=\"").append(
				configUrl(req)).append("\" method=GET>").toString());
		out.println("<input type=hidden name=action value=ACTSAVCUSTLOGGER>");
		out.println("<table border=1><tr><td> Set customer logger class</td><td>");
		out.println((new StringBuffer()).append(
				"<input type=text name=SETCUSTLOGGER value=\"").append(
				jzHttpSrv.getHttpLoggerClass()).append("\"></td></tr>").toString());
		out
				.println("<tr><td colspan=2><input type=submit name="
						+ "submit" + " value=\"Submit\">"
						+ "</td></tr></table>");
		out.println("</form><br>");

		out
				.println("<br><b>Virtuap Pathes</b><br>(Note: if url is of form /path/, /path will not mapp to virtual path.  But if url is of form /path, then both /path and /path/ will be mapped. And url is always starts with /)<br>");
		// Virtual path keys are URL prefixes, and each MapEntry supplies the directory shown
		// beside it.
		Hashtable vp = getConfigTable().getVirtualMappings();
		Enumeration EN = vp.keys();
		out.println("<table border=1>");
		out.println("<tr><td>URL Mapping</td><td>Path</td><td>Operation</td></tr>");
		while (EN.hasMoreElements()) {
			String url = (String) EN.nextElement();
			String path = ((MapEntry) vp.get(url))
					.getPath();
			out.println((new StringBuffer()).append("<tr><td>").append(url)
					.append("</td><td>").append(path).append("</td><td>")
					.toString());

			// Each delete form posts only vpathurl, which saveVirtualPath reads as a removal.
			postForm.openForm("actdeltvpath");

			out.println((new StringBuffer()).append(
					"<input type=hidden name=" + "vpathurl" + " value=\"").append(
					url).append("\">").toString());
			postForm.writeSubmit("delete");
			out.print("</form>");
			out.println("</td></tr>");
		}

		postForm.openForm("actsavevpath");
		out.println((new StringBuffer()).append("<tr><td>").append(
				"<input type=text name= " + "vpathurl" + " size=" + 50 + ">")
				.append("</td>").toString());
		out.println((new StringBuffer()).append("<td>").append(
				"<input type=text name= " + "vpathdir" + " size=" + 50 + ">")
				.append("</td>").toString());
		out.println("<td>");
		postForm.writeSubmit("Add Virtual Path");
		out.println("</td></tr>");
		out.println("</form>");
		out.println("</table>");

		out.println("<br><b>CGI Mapping</b><br>");
		vp = getConfigTable().getCgiMappings();
		EN = vp.keys();
		out.println("<table border=1>");
		out
				.println("<tr><td>URL Mapping</td><td>Path</td><td>CGI BIN Directory</td></tr>");
		while (EN.hasMoreElements()) {
			String url = (String) EN.nextElement();
			String path = ((MapEntry) vp.get(url))
					.getPath();
			out.println((new StringBuffer()).append("<tr><td>").append(url)
					.append("</td><td>").append(path).append("</td><td>")
					.toString());

			postForm.openForm("ACTDELCGIMAP");

			out.println((new StringBuffer()).append(
					"<input type=hidden name=" + "cgiurl" + " value=\"").append(
					url).append("\">").toString());

			postForm.writeSubmit("Delete");
			out.print("</form>");
			out.println("</td></tr>");
		}

		// The add form sends both cgiurl and cgipath, which saveCgiMapping reads as an add.
		postForm.openForm("ACTSAVECGIMAP");
		out.println((new StringBuffer()).append("<tr><td>").append(
				"<input type=text name= " + "cgiurl" + " size=" + 50 + ">")
				.append("</td>").toString());
		out.println((new StringBuffer()).append("<td>").append(
				"<input type=text name= " + "cgipath" + " size=" + 50 + ">")
				.append("</td>").toString());
		out.println("<td>");
		postForm.writeSubmit("Add CGI Mapping");
		out.println("</td></tr>");
		out.println("</form>");
		out.println("</table>");

		e = jzHttpSrv.getServers();
		out
				.println("<br><b>Initial Context Params (used by ServletContext.getInitParameter())</b>");
		out.println("<table border=1>");
		out
				.println("<tr><td>Param Name</td><td>Param value</td><td>Operation</td></tr>");

		// Context parameters are listed only when a server exists, matching the condition
		// saveContextParam checks before changing them.
		if (e.hasMoreElements()) {
			jzHttpSrv conf;
			conf = (jzHttpSrv) e.nextElement();
			Hashtable ctxprv = getServerStore().getContextParams();
			Enumeration EN1 = ctxprv.keys();
			while (EN1.hasMoreElements()) {
				String param = (String) EN1.nextElement();
				String value = (String) ctxprv.get(param);
				out.println((new StringBuffer()).append("<tr><td>").append(
						param).append("</td><td>").append(value).append(
						"</td><td>").toString());

				postForm.openForm("actdelctxprm");

				out.println((new StringBuffer()).append(
						"<input type=hidden name=ctxprmname value=\"").append(
						param).append("\">").toString());

				postForm.writeSubmit("Delete");
				out.print("</form>");
				out.println("</td></tr>");
			}

		}
		// The add form sends both name and value; the row delete forms above send only the name,
		// which saveContextParam reads as a removal.
		postForm.openForm("actsavctxprm");
		out.println((new StringBuffer()).append("<tr><td>").append(
				"<input type=text name= ctxprmname size=" + 50 + ">").append(
				"</td>").toString());
		out.println((new StringBuffer()).append("<td>").append(
				"<input type=text name= ctxprmval size=" + 50 + ">").append(
				"</td>").toString());
		out.println("<td>");
		postForm.writeSubmit("Add Context Param");
		out.println("</td></tr>");
		out.println("</form>");
		out.println("</table>");
		// jsp exec mapping.
		out
				.println("<br><b>Jsp Exec Mapping</b>, set to allow/disallow a directory to execute jsp files<br>");
		Hashtable ht = new Hashtable();
		getConfigTable().getCgiMappings();
		// Of all mappings, only those with a non-zero jspExec value are listed, since 0 is the
		// Don't Care choice.
		Hashtable allExec = getConfigTable().getMappingsByType(-1);
		EN = allExec.keys();
		// keep only the entries that have an explicit exec setting
		while (EN.hasMoreElements()) {
			String url = (String) EN.nextElement();
			MapEntry def = (MapEntry) allExec.get(url);
			if (def.getJspExec() != 0) {
				ht.put(url, def);
			}
		}
		EN = ht.keys();
		out.println("<table border=1>");
		out
				.println("<tr><td>Jsp Exec path</td><td>Enabled</td><td>Operation</td></tr>");

		String tmstr[] = { "", "", "" };
		while (EN.hasMoreElements()) {
			String url = (String) EN.nextElement();
			MapEntry def = (MapEntry) ht.get(url);

			byte jexa = def.getJspExec();

			// Each existing entry gets its own form with the URL hidden, so pressing Set resubmits
			// the same URL with the newly selected type.
			postForm.openForm("ACTSAVEJSPEXECMAP");

			out.println((new StringBuffer()).append("<tr><td>").append(url)
					.append("</td><td>").toString());

			tmstr[0] = tmstr[1] = tmstr[2] = "";
			// The stored type indexes the three-slot array to preselect its option, so it must be
			// 0, 1 or 2.
			tmstr[jexa] = "selected";
			out.println((new StringBuffer()).append("<select name=jspexectype><option ").append(tmstr[0]).append(" value=0>Don't Care</option>").toString());
			out.println((new StringBuffer()).append("<option  ").append(tmstr[1]).append(" value=1>Allow Jsp exec</option>").toString());
			out.println((new StringBuffer()).append("<option  ").append(tmstr[2]).append(" value=2>Disallow Jsp exec</option>").toString());
			out.println("</select>");
			out.println("</td><td>");

			out.println((new StringBuffer()).append(
					"<input type=hidden name=" + "jspexecurl" + " value=\"").append(
					url).append("\">").toString());
			postForm.writeSubmit("Set");
			out.print("</form>");
			out.println("</td></tr>");
		}

		postForm.openForm("ACTSAVEJSPEXECMAP");
		out.println((new StringBuffer()).append("<tr><td>").append(
				"<input type=text name= " + "jspexecurl" + " size=" + 50 + ">")
				.append("</td><td>").toString());
		out.println("<select name=jspexectype><option value=0>Don't Care</option>");
		out.println("<option value=1>Allow Jsp exec</option>");
		out.println("<option value=2>Disallow Jsp exec</option>");
		out.println("</select>");
		out.println("</td><td>");
		postForm.writeSubmit("Add Jsp Exec Mapping");
		out.println("</td></tr>");
		out.println("</form>");
		out.println("</table>");
	}

	/**
	 * The server's description is written as propsrvid; findServer later passes that value to
	 * jzHttpSrv.getServer to find the instance again.
	 */
	private void writeServerIdField( PrintWriter out, jzHttpSrv ist)
			throws IOException {
		out.println((new StringBuffer()).append("<input type=hidden name=")
				.append("propsrvid").append(" value='").append(ist.getDescription())
				.append("'>").toString());
	}

	/**
	 * applySettings runs first, so settings parameters on the incoming request take effect before
	 * the server list is drawn.
	 */
	private void writeServerList(HttpServletRequest req, PrintWriter out)
			throws IOException {
		applySettings(req, out);
		out.println("<br><CENTER><b>Server List "
				+ "<a href=\"/docs/faq.html#Server_List\">Help</a></b></CENTER><br>");
		Enumeration e = jzHttpSrv.getServers();
		if (e.hasMoreElements()) {
			out.println("<CENTER>");
			out.println("<table border =1>");
			out
					.println("<tr><td>Name</td><td>Port</td><td>Ip</td><td>scheme</td><td>Edit Server</td><td>Delete Server</td> </tr>");
			int coun = 0;

			while (e.hasMoreElements()) {

				jzHttpSrv ist = (jzHttpSrv) e.nextElement();
				coun++;
				out.print("<tr><td>" + ist.getServerName() + "</td>");
				out.print("<td>" + ist.getPort() + "</td><td>");
				if (ist.getBindAddress() == null) {
					out.print("All available IP on this machine");
				} else {
					out.print(ist.getBindAddress());
				}

				out.print((new StringBuffer()).append("</td><td>").append(
						ist.getScheme()).append("</td>").toString());
				out.println((new StringBuffer()).append("<form action=\"")
						.append(configUrl(req)).append("\" method=GET>")
						.toString());
				out.println("<input type=hidden name=" + "action"
						+ " value=" + "actshoweditsrv" + ">");

				writeServerIdField(out, ist);
				out.println("<td>");
				out.println("<input type=submit value=\"edit server\">");
				out.println("</td>");
				out.println("</form>");
				out.println("</CENTER>");

				// When exactly one server exists its delete cell stays empty, so the page offers
				// no way to remove the last server.
				if (coun == 1 && e.hasMoreElements() == false) {
					out.println("<td></td>");
				} else {
					out.println((new StringBuffer()).append("<form action=\"")
							.append(configUrl(req)).append("\" method=POST>")
							.toString());
					writeServerIdField(out, ist);
					out.println("<input type=hidden name=" + "action"
							+ " value=" + "actdelsrv" + ">");
					out.println("<td>");
					out.println("<input type=submit value=delete>");
					out.println("</td>");
					out.println("</form>");
				}

				out.println("</tr>");
			}

			out.println("</table>");
			writeNewServerForm(req, out);
		}
	}

	/**
	 * Only the port is required; an empty PROXYPORT falls back to the port in startServer, and a
	 * checked propssl selects https.
	 */
	private void writeNewServerForm(HttpServletRequest req, PrintWriter out)
			throws IOException {
		out
				.println("<br><CENTER><b>Starting a new server. "
						+ "<a href=\"/docs/faq.html#Start_New_Server\">Help</a></b></CENTER><br>");
		out
				.println("The only field required is the port information..<br>");
		out.println((new StringBuffer()).append("<form action=\"").append(
				configUrl(req)).append("\" method=POST>").toString());
		out.println("<table border=1>");
		out
				.println("<tr><td>The port the server will be on. <b>Required</b></td>");
		out.println("<td><input type=text name=" + "propport"
				+ "></td></tr>");
		out.println("<tr><td>ProxyPort(For redirected port on linux only))</td><td><input type=text name="+"PROXYPORT></td></tr>");

		out.println("<tr><td>give a server name</td>");
		out.println("<td><input type=text name=" + "propsrvname"
				+ " value=\"BJServer\"></td></tr>");

		out.println("<tr><td colspan=2>Check this box if it is ssl server");
		out.println("<input type=checkbox name=" + "propssl" + "></td></tr>");

		out.println("<tr><td>The ip address of the server.</td>");
		out.println("<td>");
		out.println("<select name=propaddr >");
		out.println("<option value=0> All local addresses");
		out.println("<option value=\"localhost\"> localhost");
		// Offers every address resolved for the local host name as a bind address; a lookup
		// failure propagates from here as an IOException.
		InetAddress[] listips = InetAddress.getAllByName(InetAddress
				.getLocalHost().getHostName());
		for (int i = 0; i < listips.length; i++) {
			out.println("<option value=\"" + listips[i].getHostAddress()
					+ "\"> " + listips[i].getHostAddress());
		}
		out.println("</select>");
		out.println("</td></tr>");

		out.println("<tr><td>SSL cert file name.</td>");
		out.println("<td><input type=text name=" + "propsslfile"
				+ " value=testkeys></td></tr>");

		out.println("<tr><td>SSL cert password.</td>");
		out.println("<td><input type=text name=" + "propsslpass"
				+ " value=passphrase></td></tr>");

		out.println("<tr><td colspan=2>");
		out.println("<input type=hidden name=" + "action" + " value="
				+ "actmakenewServer" + ">");
		out.println("<center><input type=submit value=submit></center>");
		out.println("</td></tr>");
		out.println("</table>");
		out.println("</form>");

	}

	/**
	 * Starts a new listener: the port must parse as an integer or the exception reaches doGet,
	 * while an unparsable proxy port silently falls back to the port. Any non-null SSL value, such
	 * as a checked box, selects https; the server is started before its name is set.
	 */
	void startServer(String portStr, String proxyP, String ibAddr,String srvName, String ssl,
			String sslfl, String sslPass) throws Exception {
		log((new StringBuffer()).append("starting server on port ").append(
				portStr).append(" add ").append(ibAddr).append("srvName ")
				.append(srvName).append(" ssl= ").append(ssl).toString());
		int port = Integer.parseInt(portStr);
		int proxyPint = port;
		if (proxyP != null && proxyP.length()>0) {
			try{
				proxyPint = Integer.parseInt(proxyP);
			}catch(Exception eee){}
		}
		String scheme = "http";
		if (ssl != null) {
			scheme = "https";
		}
		jzHttpSrv ist = new jzHttpSrv(ibAddr, port, proxyPint, 5, scheme,
				sslfl, sslPass);
		ist.start();
		if (srvName != null)
			ist.setServerName(srvName);
	}

	private void openServerForm(HttpServletRequest req, PrintWriter out,
			 jzHttpSrv ist, String action) throws IOException {
		this.openServerFormMethod(req, out, ist, action, "POST");
	}

	/**
	 * Writes the form tag and hidden action, plus the server id field when ist is non-null; the
	 * caller closes the form.
	 */
	private void openServerFormMethod(HttpServletRequest req, PrintWriter out,
			jzHttpSrv ist, String action, String method)
			throws IOException {
		out.println("<form action=\"" + configUrl(req) + "\" method=" + method
				+ ">");
		out.println((new StringBuffer()).append("<input type=hidden name=")
				.append("action").append(" value=").append(action).append(">")
				.toString());
		if (ist != null)
			writeServerIdField(out, ist);
	}

	/**
	 * Applies a submitted server name before drawing, so the text field and the name row already
	 * show the new value.
	 */
	private void writeServerProperties(HttpServletRequest req, PrintWriter out,jzHttpSrv ist)
			throws IOException {
		String action = req.getParameter("action");
		String str = null;
		out.println("<table border=1>");
		out
				.println("<tr><td colspan=2> Server Properties "
						+ "<a href=\"/docs/faq.html#Server_Properties\">Help</a></td></tr>");
 
		if (action.equals("actsetsrvistprop")) {
			str = req.getParameter("propsrvname");
			if (str != null) {
				ist.setServerName(str);
			}
		}
		out.println((new StringBuffer()).append("<form action=\"").append(
				configUrl(req)).append("\" method=POST>").toString());
		out.println("<input type=hidden name=" + "action" + " value="
				+ "actsetsrvistprop" + ">");
		writeServerIdField(out, ist);
		out.println("<tr><td>Set Server Name</td><td>");
		out.println("<input type=text name=" + "propsrvname"
				+ quoteValue(ist.getServerName()) + ">");
		out.println("</td></tr>");

		out.println((new StringBuffer()).append("<tr><td>Server port</td><td>")
				.append(ist.getPort()).append("</td></tr>").toString());
		out
				.println((new StringBuffer()).append("<tr><td>Server type</td><td>")
						.append(ist.getScheme()).append("</td></tr>")
						.toString());
		out.println((new StringBuffer()).append("<tr><td>Server Running</td><td>").append(ist.isRunning()).append(
		"</td></tr>").toString());
		
		if (ist.getServerName() != null) {
			out.println((new StringBuffer()).append("<tr><td>Server Name</td><td>").append(ist.getServerName()).append("</td></tr>").toString());
		}
		if (ist.getBindAddress() != null) {
			out.println((new StringBuffer()).append("<tr><td>Server address</td><td>").append(ist.getBindAddress()).append("</td></tr>").toString());
		}

		// Both forms carry this server's id; the session branch in doGet needs it to validate the
		// request and redraw this server's page.
		openServerForm(req, out, ist, "actclearsession");
		out.println("<tr><td ><input type=submit value=\"Clear All Sessions\"></td>");
		out.println("</form>");

		openServerForm(req, out, ist, "actreloadWars");
		out.println("<td><input type=submit value=\"Reload All WAR files\"></td></tr>");
		out.println("</form>");

		out.println("</table>");
	}

	/**
	 * Two tables, one keyed by HTTP error code and one by exception class name, each with delete
	 * forms; the delete forms send errorcode or exception, which saveErrorPage uses to tell the
	 * two apart.
	 */
	protected void writeErrorPageMappings(HttpServletRequest req,PrintWriter out) throws IOException {
		out.println("<br><hr><br>Add/Remove Error code to error page mapping<br>");
		out.println("Note that error page can be jsp, url mapping of a servlet or file<br>");
		out.println("<table border=1>");
		out.println("<tr><td>Error code</td><td>Error Location</td><td>Delete</td></tr>");
		
		// Error code keys are strings mapped to page location strings.
		Hashtable mp = getConfigTable().getErrorCodePages();
		Enumeration e = mp.keys();
		RequestResponder btn = new RequestResponder(this,req,out);

		while (e.hasMoreElements()) {
			String cdn = (String) e.nextElement();
			String pl = (String)mp.get(cdn);
			out.println("<tr><td>" + cdn + "</td><td>" + pl + "</td>");
			btn.openForm("actdelerrorpage");
			out.println("<input type=hidden name=errorcode value=\"" + cdn + "\">");
			out.println("<td>");
			btn.writeSubmit("Delete");
			out.println("</td></form>");
			out.println("</tr>");
		}
		btn.openForm("actsaveerrorpage");
		out.println("<tr><td><input type=text name=errorcode ></td><td colspan=2><input type=text name=pagloc size=50></td></tr>");
		out.println("<tr><td colspan=3>");
		btn.writeSubmit("Save");
		out.println("</td></tr></form>");
		out.println("</table>");

		out.println("<br><hr><br>Add/Remove Exception to error page mapping<br>");
		out.println("<table border=1>");
		out.println("<tr><td>Exception type</td><td>Error Page Location</td><td>Delete</td></tr>");
		mp = getConfigTable().getExceptionPages();
		e = mp.keys();
		while (e.hasMoreElements()) {
			String cdn = (String) e.nextElement();
			String pl = (String)mp.get(cdn);
			out.println("<tr><td>" + cdn + "</td><td>" + pl + "</td>");
			btn.openForm("actdelerrorpage");
			out.println("<input type=hidden name=exception value=\"" + cdn + "\">");
			out.println("<td>");
			btn.writeSubmit("delete");
			out.println("</td></form>");
			out.println("</tr>");
		}
		btn.openForm("actsaveerrorpage");
		out.println("<tr><td><input type=text name=exception ></td><td colspan=2><input type=text name=pagloc size=50></td></tr>");
		out.println("<tr><td colspan=3>");
		btn.writeSubmit("Save");
		out.println("</td></tr></form>");
		out.println("</table>");
	
	
	}


	protected void saveErrorPage(HttpServletRequest req,PrintWriter out) throws IOException {
		String action = req.getParameter("action");
		String errcode = req.getParameter("errorcode");
		String pagloc = req.getParameter("pagloc");
		String exc = req.getParameter("exception");
		if (action.equals("actsaveerrorpage")) {
			// The location is trimmed, backslashes become slashes and one leading slash is
			// dropped, so "\errors\404.jsp" is stored as "errors/404.jsp"; an empty result is
			// refused.
			pagloc = pagloc.trim().replace('\\','/');
			//remove the starting /
			if (pagloc.startsWith("/"))
				pagloc = pagloc.substring(1);
			if (pagloc.equals("")) {
				out.println("Can't set error page, it is null");
				return;
			}
			// An exception class must load through Class.forName; otherwise the error code must
			// parse as an int, though it is stored under the original string key.
			if (exc != null) {
				try {
					Class ex = Class.forName(exc);
					getConfigTable().getExceptionPages().put(exc, pagloc);
				} catch (Exception eee) {
					out.println("<b>Warning: Can't add error page "+ pagloc + ", class "+ exc + " can't be found.  Make sure you are using full class name<br></b>");
				}
			} else {
				try {
					int ii = Integer.parseInt(errcode);
					getConfigTable().getErrorCodePages().put(errcode, pagloc);
				} catch (Exception eee) {
					out.println("<b>Warning: Can't add error page "+ pagloc + ", error code "+ errcode + " is not a number<br></b>");
				}
			}
		} else {
			// Deletion removes the exception entry when an exception name is sent, otherwise the
			// error code entry.
			if (exc != null) {
				getConfigTable().getExceptionPages().remove(exc);
			} else {
				getConfigTable().getErrorCodePages().remove(errcode);
			}
		}

		getServerManager().saveConfig();
	}

	private void editServer(HttpServletRequest req, PrintWriter out, String srvid)
			throws IOException {
		jzHttpSrv ist = findServer(out, srvid);
		if (ist == null)
			return;

		writeServerProperties(req, out,ist);
	}

	/**
	 * Composite web app configuration page: classpath, welcome files, MIME types and error pages
	 * first, then session timeout, the global login config and the protected URL table. Each
	 * section applies its own action before drawing, so what it shows is already updated.
	 */
	private final void writeProtectedUrls(HttpServletRequest req, PrintWriter out)
			throws IOException {

		out.println("<br><br>");

		writeClassPathSetting(req, out);
		writeWelcomeFiles(req, out);
		out.println("<br><hr><br>");
		writeMimeMappings(req, out);
		writeErrorPageMappings(req, out);
		out.println("<br><hr><br>");
		String action = req.getParameter("action");

		// session timeout

		if (req.getParameter("actsessiontmo") != null) {
			String str = req.getParameter("actsessiontmo");
			String msg = null;
			if (str != null) {
				try {
					int imp = Integer.parseInt(str);
					if (imp > 0) {
						getServerStore().setSessionTimeout(imp);					
						getServerManager().saveConfig();
					} else {
						msg = (new StringBuffer()).append("Error happened turn ")
								.append(str).append(" must >0").toString();
					}
				} catch (Exception ee) {
					msg = (new StringBuffer()).append("Error happened turn ")
							.append(str).append(" to a int").toString();
				}
			}
			if (msg != null) {
				out.println((new StringBuffer()).append(
						"<tr><td colspan=2><b>Error set session timeout, ")
						.append(msg).append("</b></td></tr>").toString());
			}
		}

		// end of session time out
		RequestResponder rp2 = new RequestResponder(this, req, out);

		// The timeout form reposts ACTEDITWEBAPPCFG, so saving it redraws this same page with the
		// timeout applied above.
		rp2.openForm("ACTEDITWEBAPPCFG");
		out.println("<table border=1><tr><td>Set Session Timeout time(seconds)</td>");
		out.println((new StringBuffer()).append(
				"<td><input type=text name=actsessiontmo value=").append(
				getServerStore().getSessionTimeout()).append(">").toString());
		out.println("</td></tr>");
	
		out.println("<tr><td colspan=2>");
		rp2.writeSubmit("Save");
		out.println("</td></tr></form>");

		out.println("</table><br><br>");

		// login configuration
		writeLoginConfig(action, req,getServerStore()
						.ensureLoginConfig(),
				rp2, out);

		// processing for url
		String targetURL = req.getParameter("ACT_PROTECTEDURL_URLNAME");

		// Role and URL changes for one protected URL; the target is trimmed and ignored when
		// blank.
		if (targetURL != null) {
			targetURL = targetURL.trim();
			if (targetURL.length() > 0) {
				if (action.equals("ACT_PROTECTEDURL_DELURL")) {
					getServerStore().removeSecurityConstraint(targetURL);
					getServerManager().saveConfig();
					System.out.println("removing url " + targetURL);
				} else if (action.equals("ACT_PROTECTEDURL_DELROLE")) {
					String roleName = req.getParameter("PROP_PROTECTEDURL_ROLE_NAME");
					Vector vec = (Vector) getServerStore()
							.getSecurityConstraints().get(
									targetURL);
					if (vec == null) {
					} else {
						// Finds the first matching role and removes it from the stored vector; if
						// no roles remain the constraint is removed, otherwise it is stored again
						// with the shortened vector.
						int ii = 0;
						while (ii < vec.size()
								&& !((String) vec.elementAt(ii)).equals(roleName))
							ii++;
						if (ii < vec.size())
							vec.removeElementAt(ii);
						if (vec.size() == 0)
							getServerStore().removeSecurityConstraint(targetURL);
						else
							getServerStore().addSecurityConstraint(targetURL, vec,
									null);
						getServerManager().saveConfig();
					}
				} else if (action.equals("ACT_PROTECTEDURL_ADDROLE")) {
					String roleName = req.getParameter("PROP_PROTECTEDURL_ROLE_NAME");
					Vector vec = (Vector) getServerStore()
							.getSecurityConstraints().get(
									targetURL);
					// Adds the role to the existing list, or starts a new list when the URL had
					// none, and stores the constraint again.
					if (vec == null) {
						vec = new Vector();
					}
					vec.addElement(roleName);
					getServerStore().addSecurityConstraint(targetURL, vec,
							null);
					getServerManager().saveConfig();
				}
			}
		}

		// end processing for url
		Hashtable hash = getServerStore()
				.getSecurityConstraints();
		if (action.equals("ACT_PROTECTEDURL_ADDURL")) {
			String targetURL1 = req.getParameter("ACT_PROTECTEDURL_URLNAME");
			String role = req.getParameter("PROP_PROTECTEDURL_ROLE_NAME");
			String u1;
			if (targetURL1 != null) {
				u1 = targetURL1.trim();
				if (u1.length() > 0) {
					// A new protection is refused if the URL is already protected or no role was
					// given; otherwise it starts with that single role.
					if (hash.get(u1) != null) {
						writeRedText(out, "URL is already protected.");
					} else {
						if (role != null)
							role = role.trim();
						if (role == null || role.length() == 0) {
							writeRedText(out, "You must specify a role to proected the URL.");
						} else {
							Vector vec = new Vector();
							vec.addElement(role);
							getServerStore().addSecurityConstraint(u1, vec, null);
							getServerManager().saveConfig();
						}
					}
				}
			}
		}
		// Constraints are read again after the changes above so the table shows the updated state.
		out.println("<table border=1><tr><td colspan=6>Edit protected URLs</td></tr>");
		out
				.println("<tr><td>URL name</td><td>Roles</td><td>Add Role</td><td>Login Info</td><td>Change Login Config</td><td>Delete Protection</td></tr>");
		hash = getServerStore().getSecurityConstraints();

		Enumeration e = hash.keys();

		while (e.hasMoreElements()) {
			String url = (String) e.nextElement();
			Vector vec = (Vector) hash.get(url);
			// edit login config
			if (action.equals("ACT_PROTECTEDURL_CHANGE_LOGIN_CFG")
					|| action.equals("ACTEDITLOGINCFG")) {
				String url1 = req.getParameter("ACT_PROTECTEDURL_URLNAME");
				if (url1 != null && url1.equals(url)) {
					out.println("<tr><td colspan=6>");
					writeLoginConfig(action, req, null, rp2, out);
					out.println("</td></tr>");
				}
			}

			// end edit login config
			String urlH = (new StringBuffer()).append(
					"<input type=hidden name=ACT_PROTECTEDURL_URLNAME value='")
					.append(url).append("'>").toString();
			out.println((new StringBuffer()).append("<tr><td>").append(url)
					.append("</td>").toString());
			out.println("<td>");
			// Deleting a role posts the URL together with the role picked from that URL's role
			// list.
			rp2.openForm("ACT_PROTECTEDURL_DELROLE");
			out.println(urlH);

			out
					.println((new StringBuffer())
							.append("<select name=")
							.append("PROP_PROTECTEDURL_ROLE_NAME")
							.append(">")
							.toString());

			for (int ii = 0; ii < vec.size(); ii++) {
				String nn = (String) vec.elementAt(ii);
				out.println((new StringBuffer()).append(
						"<option value='")
						.append(nn).append("'>").append(nn).toString());
			}
			out.println("</select>");
			rp2.writeSubmit("Delete Role");
			out.println("</td></form>");

			rp2.openForm("ACT_PROTECTEDURL_ADDROLE");
			out.println((new StringBuffer()).append("<td>")
					.append(
							urlH + "<input type=text name="
									+ "PROP_PROTECTEDURL_ROLE_NAME" + " size="
									+ 10 + ">").toString());
			rp2.writeSubmit("Add Role");
			out
					.println("</td></form>");
			String method = "default";
			String msg = "";
			MapEntry entry = getServerStore().getMapping(url);
			if (entry != null) {
				ConfigEntry ac = entry
						.getLoginConfig();
				// Only a per-URL login config different from the global one is summarised;
				// everything else shows as default.
				if (ac != null && ac != getServerStore().getLoginConfig()) {

					method = "WEB";
					if (ac.authMethod != null) {
						method = ac.authMethod;
						msg = msg + ac.authMethod + " ";
					}
					if (ac.realmName != null) {
						msg = msg + " ream=" + ac.realmName;
					}
					if (ac.loginPage != null) {
						msg = msg + " loginPage=" + ac.loginPage;
					}
					if (ac.errorPage != null) {
						msg = msg + " errorPage=" + ac.errorPage;
					}

				}
			}
			out.println("<td><font size=-1>Method:");
			// A reference comparison suffices here: method still holds the same "default" literal
			// unless a per-URL config replaced it.
			if (method == "default") {
				out.print(method);
			} else {
				out.print((new StringBuffer()).append(
						"<input type=button value=\"").append(method).append(
						"\" onclick=\"alert('").append(
						escapeAmp(escapeQuotes(msg))).append("');\">")
						.toString());
			}
			out.println("</font></td>");
			// Change posts ACT_PROTECTEDURL_CHANGE_LOGIN_CFG with the URL, which opens the inline
			// login editor above this row on the next page.
			rp2.openForm("ACT_PROTECTEDURL_CHANGE_LOGIN_CFG");
			out.println((new StringBuffer()).append("<td>").append(urlH)
					.toString());
			rp2.writeSubmit("Change");
			out.println("</td></form>");

			rp2.openForm("ACT_PROTECTEDURL_DELURL");
			out.println((new StringBuffer()).append("<td>").append(urlH)
					.toString());
			rp2.writeSubmit("Delete");
			out.println("</td></form></tr>");
		}
		out.println("</table><br><br>");
		out.println("<table border=1><tr><td colspan=3>Add URL protection</td></tr>");
		out.println("<tr><td>URL Name</td><td>Role Name</td><td>Add</td></tr>");

		rp2.openForm("ACT_PROTECTEDURL_ADDURL");
		out.println((new StringBuffer()).append("<td>")
				.append("<input type=text name=" + "ACT_PROTECTEDURL_URLNAME" + " size=" + 10 + ">")
				.append("</td><td>").append("<input type=text name=" + "PROP_PROTECTEDURL_ROLE_NAME" + " size=" + 10 + ">").append("</td><td>")
				.toString());
		rp2.writeSubmit("Add protection");
		out.println("</td></form></tr>");
		out.println("</table>");
	}

	/**
	 * Applies and draws a login config. isGlob marks the global config; ac is null when editing
	 * one URL's config, which is then resolved from that URL's mapping.
	 */
	private final void writeLoginConfig(String action, HttpServletRequest req,
			ConfigEntry ac, RequestResponder rp2, PrintWriter out)
			throws IOException {
		String url1 = req.getParameter("ACT_PROTECTEDURL_URLNAME");
		boolean isGlob = false;
		if (ac == getServerStore()
				.ensureLoginConfig()) {
			isGlob = true;
		}
		if (action.equals("ACTEDITLOGINCFG")
				|| action.equals("ACT_PROTECTEDURL_CHANGE_LOGIN_CFG")) {
			// change login config
			boolean updated = false;
			String m1 = req.getParameter("PROPLOGIN_AUTH_METHOD");
			if (url1 == null) {
				ac = getServerStore()
						.ensureLoginConfig();
			}
			// Per-URL edits need their own config: if the mapping has none or shares the global
			// one, a fresh ConfigEntry is attached so edits do not reach the global settings. An
			// unknown URL ends the method without output.
			if (ac == null) {
				MapEntry entry = getServerStore()
						.getMapping( url1);
				if (entry == null)
					return;
				ac = entry.getLoginConfig();
				if (ac == null
						|| ac == getServerStore()
								.ensureLoginConfig()) {
					entry.setSecurity(entry.getRoles(), new ConfigEntry());
					ac = entry.getLoginConfig();
				}

			}

			// Changes are applied only when the editor matches the request, the global editor
			// without a URL or a URL editor with one, so a submission for one does not alter the
			// other.
			if ((isGlob && url1 == null)
					|| (isGlob == false && url1 != null)) {
				// process it.
				String methodConf = null;
				// form and digest are recognised in any letter case; any other method becomes web.
				if (m1 != null && m1.length() > 0) {
					// update config
					if (m1.equalsIgnoreCase("form")) {
						ac.authMethod = "form";
					} else if (m1.equalsIgnoreCase("digest")) {
						ac.authMethod = "digest";
					} else {
						ac.authMethod = "web";
					}
					methodConf = m1;
					updated = true;
				}

				String pg = null;
				String p1 = req.getParameter("PROPLOGIN_PAGE");
				if (p1 != null && p1.length() > 0) {
					pg = p1.trim();
					if (pg.length() == 0)
						pg = null;
					if (pg != null) {
						ac.loginPage = pg;
						updated = true;
					}
				}
				// Form login needs a page: without one the method falls back to WEB. For other
				// methods loginPage is overwritten with pg, which clears it when no page was sent.
				if (methodConf != null) {
					if (methodConf.equals("form")) {
						if (pg == null) {
							writeRedText(out,"Warning: login method is form but no login page specified, set to WEB");
							ac.authMethod = "WEB";
						}
					} else {
						ac.loginPage = pg;
						updated = true;
					}
				}

				p1 = req.getParameter("PROPLOGIN_ERRPAGE");
				if (p1 != null && p1.length() > 0) {
					ac.errorPage = p1;
					updated = true;
				}
				p1 = req.getParameter("PROPLOGIN_REALM");
				if (p1 != null && p1.length() > 0) {
					// Double quotes in the realm are replaced with apostrophes and the user is
					// told through an alert.
					if (p1.indexOf('"') >= 0) {
						p1 = p1.replace('"', '\'');
						out.println("<script>alert(\"Char &quot; is not allowed in realm string, changed to '\");</script>");
					}
					ac.realmName = p1;
					updated = true;
				}
				if (updated)
					getServerManager().saveConfig();
			}

		}

		// login page
		rp2.openForm("ACTEDITLOGINCFG");

		// The heading says default for the global editor and names the URL for a per-URL one.
		String urlAP = " (default) ";
		if (isGlob == false && url1 != null) {
			urlAP = " for " + url1;
		}
		out
				.println((new StringBuffer())
						.append(
								"<br>Please note that digest is much safer then form or web based login, but is not supported by IE.  Only used with Netscape7 or Opera.")
						.append(
								"<br><table border=1><tr><td colspan=2>Edit Login Config ")
						.append(urlAP).append(" </td></tr>").toString());
		out.println("<tr><td>Set Auth Method</td><td>");
		String vAuth = "";
		String vPage = "", vErr = "", vRlm = "";

		// Normalising to the literal strings makes the reference comparisons in the option list
		// below select the stored method.
		if (ac != null) {
			vAuth = ac.authMethod;
			if (vAuth == null)
				vAuth = "";
			vAuth = vAuth.trim();
			if (vAuth.length() > 0) {
				if (vAuth.equalsIgnoreCase("form")) {
					vAuth = "form";
				} else if (vAuth.equalsIgnoreCase("digest")) {
					vAuth = "digest";
				} else {
					vAuth = "web";
				}
			}
			vPage = ac.loginPage;
			vErr = ac.errorPage;
			vRlm = ac.realmName;
			if (vPage == null)
				vPage = "";
			if (vErr == null)
				vErr = "";
			if (vRlm == null)
				vRlm = "";
		} // end of not null
		out
				.println((new StringBuffer())
						.append("<select name=").append("PROPLOGIN_AUTH_METHOD")
						.append(">").toString());
		// The blank option submits an empty method, which leaves the stored method as it is.
		out.println("<option value=\"\">");
		out.println((new StringBuffer())
				.append("<option ").append(vAuth == "web" ? "selected " : "")
				.append("value=web>WEB based login").toString());
		out.println((new StringBuffer()).append("<option ").append(
				vAuth == "form" ? "selected " : "").append(
				"value=form>Form based login").toString());
		out.println((new StringBuffer()).append("<option ").append(
				vAuth == "digest" ? "selected " : "").append(
				"value=digest>Digest based login(safer)").toString());

		out.println("</select>");
		out.println("</td></tr>");

		out
				.println((new StringBuffer())
						.append(
								"<tr><td>Set Login page (Form based only)</td><td><input type=text name=")
						.append("PROPLOGIN_PAGE").append(" value='").append(
								vPage).append("'>").append("</td></tr>")
						.toString());
		out
				.println((new StringBuffer())
						.append(
								"<tr><td>Set Login error page </td><td><input type=text name=")
						.append("PROPLOGIN_ERRPAGE").append(" value='").append(
								vErr).append("'>").append("</td></tr>")
						.toString());
		out.println((new StringBuffer()).append(
				"<tr><td>Set Login Realm(Web and Digest based only)</td><td><input type=text name=").append(
				"PROPLOGIN_REALM").append(" value=\"").append(
				escapeQuotes(vRlm)).append("\"></td></tr>").toString());

		// The hidden URL keeps a per-URL editor's context when its form is submitted.
		if (url1 != null && isGlob == false) {
			out
					.println((new StringBuffer())
							.append(
									"<input type=hidden name=ACT_PROTECTEDURL_URLNAME value=\"")
							.append(url1).append("\">").toString());
		}

		out.println("<tr><td colspan=2>");
		rp2.writeSubmit("Set");

		out.println("</td></tr></table>");
		out.println("</form><br><br>");
	}

	private void writeClassPathSetting(HttpServletRequest req, PrintWriter out)
			throws IOException {

		String action = req.getParameter("action");
		// A new server classpath is stored, the web app reloaded and the config saved before the
		// form is drawn.
		if (action.equals("ACTSETMAINCLASSPATH")) {
			String classpath = req.getParameter("propserverclasspath");
			getServerManager().setServletsDir(classpath);

			getServerManager().reload();
			getServerManager().saveConfig();
		}
		// These forms use action names routed to writeProtectedUrls, so submitting them returns to
		// this same page.
		RequestResponder rp2 = new RequestResponder(this, req, out);
		rp2.openForm("ACTSETMAINCLASSPATH");
		out
				.println((new StringBuffer())
						.append(
								"<table border=1><tr><td> Set Server Class Path</td><td> <input type=text name=propserverclasspath value=\"")
						.append(getServerManager().getServletsDir()).append("\"")
						.append(" size=" + 50 + "> </td></tr>").toString());
		try {
			String path1 = "";
			// Collects each classpath entry that does not exist, joined with the platform path
			// separator.
			StringTokenizer stt = new StringTokenizer(getServerManager().getServletsDir(),
					File.pathSeparator);
			while (stt.hasMoreElements()) {
				String path = (String) stt.nextElement();
				File ff = new File(path);
				if (!ff.exists()) {
					path1 = path1 + path + File.pathSeparator;
				}
			}
			// path1 is still the original literal until an entry is appended, so the reference
			// test tells whether any missing path was found.
			if (path1 != "") {
				out.println((new StringBuffer())
						.append(
								"<tr><td colspan=2>Those path did not exist: ")
						.append(path1).append("</td></tr>").toString());
			}
		} catch (Exception ee) {
			out.println((new StringBuffer()).append(
					"<tr><td colspan=2>Error check classpath: ").append(ee)
					.append("</td></tr>").toString());
		}
		out.println("<tr><td colspan=2>");
		rp2.writeSubmit("Set");
		out.println("</td></tr></table>");
		out.println("</form>");
	}

	private void writeWelcomeFiles(HttpServletRequest req, PrintWriter out)
			throws IOException {

		String action = req.getParameter("action");
		// Adding and deleting welcome files both save the config immediately.
		if (action.equals("actaddwelcomefile")) {
			String nn = req.getParameter("propgenprmname");
			if (nn != null) {
				getServerStore().addWelcomeFile(nn);
				getServerManager().saveConfig();
			}
		}

		if (action.equals("actdelwelcomefile")) {
			String nn = req.getParameter("propgenprmname");
			if (nn != null) {
				getServerStore().removeWelcomeFile(nn);
				getServerManager().saveConfig();
			}

		}
		out.println("<table border=1>");
		Enumeration enu = getServerStore().getWelcomeFiles();
		if (enu.hasMoreElements()){
		out
				.println((new StringBuffer())
						.append(
								"<tr><td colspan=2><b>Welcome File List "
										+ "<a href=\"/docs/faq.html#Welcome_File_List\">Help</a></b></td></tr>")
						.toString());
		}
		while (enu.hasMoreElements()) {
			String nn = (String) enu.nextElement();
			openServerForm(req, out, null,
					"actdelwelcomefile");
			out.print("<tr><td>" + nn + "</td><td>");
			out.print((new StringBuffer()).append(
					"<input type=hidden name=propgenprmname value=\"").append(
					nn).append("\">").toString());
			out
					.println("<input type=submit value=\"delete it\"></td></tr>");
			out.println("</form>");
		}
		openServerForm(req, out, null, "actaddwelcomefile");
		out
				.println((new StringBuffer())
						.append(
								"<tr><td colspan=2>Add New Welcome file </td></tr>")
						.toString());
		out.print("<tr><td><input type=text name="
				+ "propgenprmname" + "></td>");
		out.println("<td><input type=submit value=\"Add Welcome File\"></td></tr>");
		out.println("</form>");
		out.println("</table>");

	}

	private void writeMimeMappings(HttpServletRequest req, PrintWriter out)
			throws IOException {
		String action = req.getParameter("action");
		// A MIME mapping is added only when both extension and description are sent; deletion
		// needs only the extension.
		if (action.equals("actaddmime")) {
			String nn = req.getParameter("propgenprmname");
			String vv = req.getParameter("propgenprmval");
			if (nn != null && vv != null) {
				getServerStore().addMimeType(nn, vv);
				getServerManager().saveConfig();
			}
		}
		if (action.equals("actdelmime")) {
			String nn = req.getParameter("propgenprmname");
			if (nn != null) {
				getServerStore().removeMimeType(nn);
				getServerManager().saveConfig();
			}

		}
		RequestResponder rp2

		= new RequestResponder(this, req, out);
		// The MIME table appears only when at least one extension is mapped; the add form is drawn
		// in every case.
		Enumeration enu = getServerStore().getMimeTypeExtensions();
		if (enu.hasMoreElements()) {
			out.println("<br><b>Mime List</b><br>");
			out.println("<table border=1>");
			out
					.println((new StringBuffer())
							.append(
									"<tr><td>Mime ext</td><td> Mime description </td><td>Delete</td></tr>")
							.toString());
			while (enu.hasMoreElements()) {
				String nn = (String) enu.nextElement();
				String vv = getServerStore().getMimeType(nn);
				rp2.openForm("actdelmime");
				out.print("<tr><td>" + nn + "</td><td>" + vv + "</td>");
				out.print((new StringBuffer()).append(
						"<input type=hidden name=propgenprmname value=\"").append(
						nn).append("\">").toString());
				out.println("<td>");
				rp2.writeSubmit("delete it");
				out.println("</td></tr></form>");
			}
			out.println("</table>");
		}
		rp2.openForm("actaddmime");
		out.println("<table border=1>");
		out.print("<tr><td>Mime extension</td><td><input type=text name="
				+ "propgenprmname" + "></td></tr>");
		out.print("<tr><td>Mime description</td><td><input type=text name="
				+ "propgenprmval" + "></td></tr>");
		out.println("<tr><td colspan=2>");
		rp2.writeSubmit("Add Mime");
		out.println("</td></tr></table>");
		out.println("</form>");
	}

	/**
	 * Extension patterns get a *. prefix if missing, so jsp is stored as *.jsp. Deletion prepends
	 * *. to the bare extension that the delete form sends, matching the stored pattern.
	 */
	private void writeServletExtensionMappings(HttpServletRequest req, PrintWriter out) throws IOException {
		writeServletMenu(req, out);
		String action = req.getParameter("action");
		if (action.equals("actaddsvtextmap")) {
			String pn = req.getParameter("propgenprmname");
			String pv = req.getParameter("propgenprmval");
			if (pn != null && pv != null) {
				pn = pn.trim();
				pv = pv.trim();
				if (pn.length()>0&&pv.length()>0) {
					if (!pn.startsWith("*.")) {
						pn = "*."+pn;
					}
					getServerStore().addServletMappingEntry(pn, pv);
					getServerManager().saveConfig();
				}
			}
		}
		if (action.equals("actdelsvtextmap")) {
			String pn = req.getParameter("propgenprmname");
			if (pn != null) {
				getServerStore().removeServletMapping( "*." + pn);
				getServerManager().saveConfig();
			}

		}
		out.println("<table border=1>");
		out
				.println((new StringBuffer())
						.append(
								"<tr><td colspan=2><b>Add Extension mappings ")
						.append(
								"<a href=\"/docs/faq.html#Extension_mappings\">Help</a>")
						.append(
								"</b><br>This allows you to use a servlet to treat certain files.</td></tr>")
						.toString());
		if (getServerStore().getServletNames()
				.hasMoreElements()) {
			openServerForm(req, out, null,
					"actaddsvtextmap");
			out.println("<tr><td>Extension: *."
					+ "<input type=text name=" + "propgenprmname"
					+ "></td>");
			out.println("<td><select name=" + "propgenprmval" + ">");
			Enumeration en1 = getServerStore()
					.getServletNames();
			// The options have no value attribute, so the browser submits each option's text,
			// which is the servlet name.
			while (en1.hasMoreElements()) {
				String va12 = (String) en1.nextElement();
				out.println((new StringBuffer()).append("<option name=")
						.append(va12).append(">").append(va12).toString());
			}
			out.println("</select></td></tr>");
			out
					.println("<tr><td colspan=2><input type=submit value=\"Add Extension mapping\"></td></tr>");
			out.println("</form>");
		}
		out.println("</table>");

		out.println("<table border=1>");
		out.println("<tr><td colspan=3>Current mappings</td></tr>");
		out
				.println((new StringBuffer())
						.append(
								"<tr><td>Extension</td><td>Servlet Alias</td><td>Operation</td></tr>")
						.toString());
		Enumeration en2 = getServerStore().getExtensionKeys();
		while (en2.hasMoreElements()) {
			String va12 = (String) en2.nextElement();
			NamedHolder def = getServerStore()
					.getExtensionServlet(va12);
			out.print((new StringBuffer()).append("<tr><td>*.").append(va12)
					.append("</td><td>").append(def.getName()).append(
							"</td>").toString());
			openServerForm(req, out, null, "actdelsvtextmap");
			out.println("<input type=hidden name=propgenprmname value="
					+ va12 + ">");
			out
					.println("<td><input type=submit value=\"Delete this mapping\"></td></tr>");
			out.println("</form><br>");
		}
		out.println("</table>");

	}

	private void writeServletUrlMappings(HttpServletRequest req, PrintWriter out) throws IOException  {
		writeServletMenu(req, out);
		String action = req.getParameter("action");
		if (action.equals("actaddsvturlmap")) {
			String pn = req.getParameter("propgenprmname");
			String pv = req.getParameter("propgenprmval");
			if (pn != null && pv != null) {
				pn = pn.trim();
				pv = pv.trim();
				if (pn.length()>0&& pv.length()>0) {
					// URL patterns get a leading slash if missing, so servlet/x is stored as
					// /servlet/x.
					if (!pn.startsWith("/")) {
						pn = "/"+pn;
					}
					getServerStore().addServletMappingEntry(pn, pv);
					getServerManager().saveConfig();
				}
			}
		} else if (action.equals("actdelsvturlmap")) {
			String pn = req.getParameter("propgenprmname");
			if (pn != null) {
				getServerStore().removeServletMapping( pn);
				getServerManager().saveConfig();
			}
		}
		// The add form needs at least one servlet alias to choose from, so it is hidden when none
		// are configured.
		if (getServerStore().getServletNames().hasMoreElements()) {
			out.println("<br><table border=1>");
			out
					.println((new StringBuffer())
							.append("<tr><td colspan=2><b>Add Servlet URL mappings ")
							.append(
									"<a href=\"/docs/faq.html#SRVLET_URL_mappings\">Help</a>")
							.append(
									"</b><br>This allows you to map a url path to servlet.</td></tr>")
							.toString());
			openServerForm(req, out, null,"actaddsvturlmap");
			out.println("<tr><td>URL Mapping: <input type=text name="
					+ "propgenprmname" + "></td>");
			out.println("<td><select name=" + "propgenprmval" + ">");
			Enumeration en1 = getServerStore()
					.getServletNames();
			while (en1.hasMoreElements()) {
				String va12 = (String) en1.nextElement();
				out.println((new StringBuffer()).append("<option name=").append(
						va12).append(">").append(va12).toString());
			}
			out.println("</select></td></tr>");
			out
					.println("<tr><td colspan=2><input type=submit value=\"Add URL-servlet mapping\"></td></tr>");
			out.println("</form>");
			out.println("</table>");

		}

		// Each mapping's path is the servlet alias it points to; delete forms send the URL pattern
		// back unchanged.
		Hashtable def = getServerStore().getServletMappings();
		out.println("<table border=1>");
		out.println("<tr><td colspan=3>Current mappings</td></tr>");
		out.println((new StringBuffer()).append("<tr><td>Extension</td><td>Servlet Alias</td><td>Operation</td></tr>").toString());
		Enumeration en2 = def.keys();
		while (en2.hasMoreElements()) {
			String url = (String) en2.nextElement();
			MapEntry def2 = (MapEntry) def.get(url);
			out.print((new StringBuffer()).append("<tr><td>").append(url).append("</td><td>").append(
					def2.getPath()).append("</td>").toString());
			openServerForm(req, out, null, "actdelsvturlmap");
			out.println("<input type=hidden name="+"propgenprmname"+" value=\"" + url+ "\">");
			out.println("<td><input type=submit value=\"Delete this mapping\"></td></tr>");
			out.println("</form>");
		}
		out.println("</table>");

	}

	private void writeServletAliases(HttpServletRequest req, PrintWriter out) throws IOException  {
		writeServletMenu(req, out);
		String action = req.getParameter("action");
		// The alias-to-URL index is built before any deletion so the removed servlet's URL
		// mappings can still be found and removed with it.
		Hashtable url_svtals = buildServletAliasIndex();

		if (action.equals("actdelsvtals")) {
			String pn = req.getParameter("propservletaliasname");
			if (pn != null) {
				getServerStore().removeServlet(pn);
				// clear all related url mappings
				Vector vec = (Vector)url_svtals.get(pn);
				// Each URL that pointed at the deleted alias is removed with removeMappingOfType,
				// so no mapping keeps naming the removed servlet.
				if (vec != null && vec.size() != 0) {
					Enumeration e = vec.elements();
					while (e.hasMoreElements()) {
						String url = (String) e.nextElement();
						getServerStore().removeMappingOfType(1, url);
					}
				}
				getServerManager().saveConfig();
			}
		}
		out.print("<table border =1>");
		writeAliasButtons(req, out);
		out.println("<tr><td>Url Mapping</td><td>Servlet Name</td><td colspan=2>");
		out.println("<a href=\"/docs/faq.html#Edit_Servlets\">Help On Servlet Alias</a>");
		out.println("</td></tr>");
		Enumeration ST = getServerStore().getServletNames();
		if (ST.hasMoreElements()) {
			while (ST.hasMoreElements()) {
				String name = (String) ST.nextElement();
				out.print("<tr>");
				out.print("<td>");
				writeAliasSelect(url_svtals, name, out);
				out.print("</td>");
				out.print("<td>" + name + "</td>");
				openServerForm(req, out, null, "actdelsvtals");
				out.print("<td>");
				// Delete and Edit forms send the alias name in propservletaliasname; Edit opens
				// editServletAlias prefilled with it.
				out.print("<input type=hidden name=" + "propservletaliasname" + " value=" + name + ">");
				out.print("<input type=submit value=Delete>");
				out.print("</td>");
				out.print("</form>");
				openServerForm(req, out, null, "actedtsvtals");
				out.print("<td>");
				out.print("<input type=hidden name=" + "propservletaliasname" + " value=" + name + ">");
				out.print("<input type=submit value=Edit>");
				out.println("</td>");
				out.print("</form>");
				out.println("</tr>");
			}
		}
		out.println("</table>");
	}

	/**
	 * Prints an error and returns null when the id is missing or names no server; callers stop on
	 * null.
	 */
	private jzHttpSrv findServer(PrintWriter out, String srvId)
			throws IOException {
		jzHttpSrv ist = null;
		if (srvId == null) {
			out.println("Error happened, srvId is null!!");
			return null;
		}

		ist = jzHttpSrv.getServer(srvId);
		if (ist == null) {
			out.println((new StringBuffer()).append("Internal error , server id '").append(srvId).append("' not valid").toString());
			return null;
		}
		return ist;
	}

	/**
	 * Validates the id and saves the whole web app config; no per-server settings are read from
	 * the request here.
	 */
	private void saveServerConfig(HttpServletRequest req, PrintWriter out,String srvid) throws IOException {
		if (findServer(out, srvid) == null) {
			return;
		}
		try {
			getServerManager().saveConfig();
		} catch (Exception ex) {
			out.println("<br><b>Error save server config</b><br>");
		}
	}

	private void writeAliasButtons(HttpServletRequest req, PrintWriter out) throws IOException  {
		out.println("<tr>");
		// The show-list form uses GET and carries the CHECKLIBDIR checkbox that lets the scan
		// include archives under lib/.
		this.openServerFormMethod(req, out, null, "actshwautolistsvtals", "GET");
		out.println("<td>");
		out.println("<input type=submit value=\"Show&Add servlet alias\"><br>");
		out.println((new StringBuffer()).append("<input type=checkbox name=").append(
				"CHECKLIBDIR")
				.append(">Check lib/ directory").toString());
		out.print("</td>");
		out.print("</form>");

		// Manual add opens the empty alias editor through the actedtsvtals branch.
		openServerForm(req, out, null, "actedtsvtals");
		out.print("<td>");
		out.println((new StringBuffer()).append("<input type=submit value=\""
						+ "Manu Add Servlet Alias" + "\">").toString());
		out.print("</td>");
		out.print("</form>");

		// This GET form pre-checks every unaliased servlet found, through showOnly 1.
		this.openServerFormMethod(req, out, null, "actautolistsvtals", "GET");
		out.print("<td>");
		out.println((new StringBuffer()).append("<input type=submit value=\""
						+ "Add all servlet alias" + "\">").toString());
		out.print("</td>");
		out.print("</form>");
		out.println("</tr>");
	}

	/**add or edit servlet alias.
	 */
	private void editServletAlias(HttpServletRequest req, PrintWriter out)
			throws IOException {
		String pname = req.getParameter("propservletaliasname");
		String action = req.getParameter("action");

		// An alias maps to either a class or a JSP file, not both; blank fields count as absent.
		// Existing init parameters are carried into the new entry so an edit keeps them.
		if (action.equals("actedtsvtals")) {
			String pv = req.getParameter("propservletname");
			String pv2 = req.getParameter("propjspfilename");
			if (pv2 != null) {
				pv2 = pv2.trim();
				if (pv2.equals(""))
					pv2 = null;
			}
			if (pv != null) {
				// use null for zero length values.
				pv = pv.trim();
				if (pv.equals(""))
					pv = null;
			}
			if (pv != null && pv2 != null) {
				out
						.println((new StringBuffer())
								.append(
										"<br><b> add alias ")
								.append(pname).append(" class ").append(pv)
								.append(" file ").append(pv2).append(
										" failed, can't have both class and jsp file")
								.toString());
			} else if (pv != null || pv2 != null) {
				try {
					NamedTableEntry vcf = null;
					NamedTable vcf2 = getServerStore().getServlet(pname);
					Hashtable params = null;
					if (vcf2 != null) {
						params = vcf2.getTable(); // make sure parameters are
										// not lost on edit.
					}
					if (pv != null) {
						vcf = new NamedTableEntry(pv, null, params);
					} else if (pv2 != null) {
						vcf = new NamedTableEntry(null, pv2, params);
					} else {
						out
								.println((new StringBuffer())
										.append(
												"<br><b> add alias ")
										.append(pname)
										.append(
												" failed, neighter class nor jsp file given")
										.toString());
					}
					if (vcf != null) {
						getServerStore().putServlet(pname, vcf);
						getServerManager().saveConfig();
					}
				} catch (Exception ee) {
					if (pv != null)
						out
								.println((new StringBuffer())
										.append(
												"<br><b> add alias ")
										.append(pname).append(" class ")
										.append(pv).append(" failed, ").append(
												ee).append("</b>").toString());
					if (pv2 != null)
						out
								.println((new StringBuffer())
										.append(
												"<br><b> add alias ")
										.append(pname).append(" jsp-file ")
										.append(pv2).append(" failed, ")
										.append(ee).append("</b>").toString());
					ServerLogger.logError("error add alias ", ee);
				}
			}

		}

		// The current definition, if any, fills the form fields; without one the button reads
		// create.
		NamedTableEntry def = null;
		if (pname != null)
			def = getServerStore().getServlet(pname);
		out
				.println("<br>Add or modify servlet alias. (Alias the aliasname with a class or jsp file)<br>");
		out
				.println("If you want to alias a class name, leave the jsp-file blank. If alias a jsp file, leave the class name blank<br>");
		out
				.println("NOTE: to make the servlet accessable from web, please use 'Edit Servlet Mapping' button on top right of the screen to add URL/Servlet mapping<br>");
		out.println("<table border=1>");

		openServerForm(req, out, null, "actedtsvtals");
		out.print("<tr><td>Servlet alias name</td><td><input type=text name="
				+ "propservletaliasname");
		if (pname != null) {
			out.print(" value=" + pname);
		}
		out.println("></td></tr>");
		out
				.print("<tr><td>Servlet class name</td><td><input type=text name="
						+ "propservletname ");
		if (def != null) {
			if ( def.getName() != null)
				out.print(" value= " + def.getName());
		}
		out.println(" ></td></tr>");
		out.print("<tr><td>jsp file name</td><td><input type=text name="
				+ "propjspfilename ");
		if (def != null) {
			if ( def.getLocation() != null)
				out.print(" value= " + def.getLocation());
		}
		out.println(" ></td></tr>");
		out.println("</table>");
		if (def == null) {
			out.print("<input type=submit value=create>");
		} else {
			out.print("<input type=submit value=Modify>");
		}
		out.print("</form>");

		// next write params
		out.print("<br>");
		// Parameters can only be edited for an alias that already exists.
		if (def == null)
			return;
		if (action.equals("actedtsvtalsprm")) {
			String pn = req.getParameter("propgenprmname");
			String pv = req.getParameter("propgenprmval");
			if (pn != null && pv != null) {
				pn = pn.trim();
				pv = pv.trim();
				// Parameter names and values are trimmed and both must be non-empty; changes go
				// straight into the entry's table and are saved.
				if (pn.length() > 0 && pv.length() > 0 && def != null) {
					def.getTable().put(pn, pv);
					getServerManager().saveConfig();
				}
			}
		}
		if (action.equals("actdelsvtalsprm")) {
			String pn = req.getParameter("propgenprmname");
			if (pn != null) {
				pn = pn.trim();
				if (pn.length() > 0 && def != null) {
					def.getTable().remove(pn);
					getServerManager().saveConfig();
				}
			}
		}

		Hashtable ht = null;
		out.println("<table border=1>");
		out
				.println("<tr><td>Parameter Name</td><td>Parameter Value</td><td>Edit</td><td>Delete</td></tr>");
		if (def != null)
			ht = def.getTable();
		if (ht != null) {
			Enumeration ee = ht.keys();
			while (ee.hasMoreElements()) {
				String key = (String) ee.nextElement();
				String value = (String) ht.get(key);
				out.print("<tr>");
				out.print("<td>" + key + "</td>");
				// Each parameter row has an update form, with name and alias hidden and the value
				// editable, and a separate delete form.
				openServerForm(req, out, null, "actedtsvtalsprm");
				out.print("<td>");
				out.println("<input type=hidden name="
						+ "propgenprmname" + quoteValue(key) + ">");
				out.println("<input type=text name=" + "propgenprmval"
						+ quoteValue(value) + ">");
				out
						.print("<input type=hidden name="
								+ "propservletaliasname"
								+ quoteValue(pname) + ">");
				out.println("</td><td>");
				out.println("<input type=submit value=Update>");
				out.println("</td>");
				out.print("</form>");

				openServerForm(req, out, null, "actdelsvtalsprm");
				out.print("<td>");
				out.println("<input type=hidden name="
						+ "propgenprmname" + quoteValue(key) + ">");
				out
						.print("<input type=hidden name="
								+ "propservletaliasname"
								+ quoteValue(pname) + ">");
				out.println("<input type=submit value=Delete>");
				out.println("</td>");
				out.print("</form>");
				out.print("</tr>");

			}
		}
		out.println("</table>");
		// The add form resends the alias name so editServletAlias finds the same entry on submit.
		openServerForm(req, out, null, "actedtsvtalsprm");
		out.print("<br><hr><br><b>Add Parameter</b><br>");
		out.println("<table border=1>");
		out
				.println("<tr><td>Parameter name</td><td> <input type=test name="
						+ "propgenprmname" + "></td></tr>");
		out.println("<tr><td>Parameter value</td><td> <input type=text name="
				+ "propgenprmval" + "></td></tr>");
		out
				.print((new StringBuffer())
						.append(
								"<tr><td></td><td><input type=hidden name=")
						.append("propservletaliasname").append(" value=").append(
								pname).append(">").toString());
		out.println("<input type=submit value=Add></td></tr>");
		out.println("</table>");
		out.print("</form>");
	}

	/**
	 * User list page: adds a user with comma-separated roles, deletes one by name or saves the
	 * user database, then lists users with their roles. Adding and deleting act through
	 * jzHttpSrv.getUserDatabase(); writing the database out is the separate actsaveuser action
	 * calling save().
	 */
	private final void writeUserList(HttpServletRequest req, PrintWriter out)
			throws IOException {

		// The save button sits above the list and posts actsaveuser.
		out.println((new StringBuffer()).append("<form action=\"").append(
				configUrl(req)).append("\" method=POST>").toString());
		out.println("<input type=hidden name=action value=actsaveuser>");

		out
				.println("Save user list: <input type=submit value=Save><br>");
		out.println("</form>");
		String action = req.getParameter("action");
		if (action.equals("actadduser")) {
			String u0 = req.getParameter("username");
			String p0 = req.getParameter("userpass");
			String rlt0 = req.getParameter("userrole");
			if (u0 != null && p0 != null) {
				u0 = u0.trim();
				p0 = p0.trim();
				if (rlt0 != null)
					rlt0 = rlt0.trim();
				else
					rlt0 = "";
				if (u0.length() > 0) {
					jzHttpSrv.getUserDatabase().addUser(u0, p0);
					// Roles are split on commas, so "admin,staff" adds two roles; tokens are not
					// trimmed, so "admin, staff" adds " staff" with its leading space.
					StringTokenizer TN = new StringTokenizer(rlt0, ",");
					while (TN.hasMoreTokens()) {
						String nx = TN.nextToken();
						jzHttpSrv.getUserDatabase().addUserRole(u0, nx);
					}
				}

			}
		} else if (action.equals("actdeluser")) {
			String u0 = req.getParameter("username");
			if (u0 != null)
				jzHttpSrv.getUserDatabase().removeUser(u0);
		} else if (action.equals("actsaveuser")) {
			try {
				jzHttpSrv.getUserDatabase().save();
			} catch (Exception ee) {
				out
						.println((new StringBuffer())
								.append("<b>Error save user file ").append(ee)
								.append("</b>").toString());
			}
		}
		out.println("<table border=1>");
		out.println("<tr><td colspan=5>User List</td></tr>");
		out.println("<tr><td>User Name</td><td>User Role</td><td>Delete</td></tr>");
		// Each user's roles are joined with spaces for display.
		Enumeration n1 = jzHttpSrv.getUserDatabase().getUserNames();
		while (n1.hasMoreElements()) {
			String un = (String) n1.nextElement();
			Enumeration n2 = jzHttpSrv.getUserDatabase().getUserRoles(un);
			out.println("<tr>");
			out
					.println((new StringBuffer())
							.append("<td>").append(un).append(
									"<input type=hidden name=username value=")
							.append(un).append(">").append("</td>")
							.toString());

			StringBuffer sb = new StringBuffer();
			while (n2.hasMoreElements()) {
				sb.append(n2.nextElement()).append(" ");
			}
			out.println((new StringBuffer()).append("<td>").append(sb)
					.append("</td>").toString());

			out.println((new StringBuffer()).append("<form action=\"").append(
					configUrl(req)).append("\" method=POST>").toString());
			out
					.println("<input type=hidden name="
							+ "action" + " value=" + "actdeluser" + ">");
			out
					.println("<input type=hidden name=username value="
							+ un + ">");
			out.println("<td><input type=submit value=Delete></td>");
			out.println("</form>");
			out.println("</tr>");
		}
		out.println("</table>");
		out
				.println("<br><hr><br>Add New User<table border=1>");
		out
				.println("<tr><td>User Name</td><td>Password</td><td>User Role</td><td>Action</td></tr>");
		out.println((new StringBuffer()).append("<form action=\"").append(
				configUrl(req)).append("\" method=POST>").toString());
		out.println("<input type=hidden name=" + "action" + " value=" + "actadduser" + ">");
		out.println("<tr><td><input type=text name=username ></td>");
		out.println("<td><input type=text name=userpass ></td>");
		out.println("<td><input type=text name=userrole ></td>");
		out.println("<td><input type=submit value=\"Add New User\"></td></tr>");
		out.println("</form>");
		out.println("</table>");
		out.println("<br><hr><br><i>Note: user role will be used in request.isUserInRole(role)</i><br>");
	}

	private void writeServletMenu(HttpServletRequest req, PrintWriter out) throws IOException{
		out.println("<table border=1><tr>");

		openServerForm(req, out, null, "actedtservlets");
		out.println("<td><input type=submit value=\"Edit Servlets\"></td>");
		out.println("</form>");

		openServerForm(req, out, null, "actedtservletext");
		out.println("<td><input type=submit value=\"Edit Servlet Extension\"></td>");
		out.println("</form>");

		openServerForm(req, out, null, "actedtservletmap");
		out.println("<td><input type=submit value=\"Edit Servlet Mapping\"></td>");
		out.println("</form>");

		out.println("</tr></table><br>");
	}

	/**
	 * Inverts the servlet mappings into alias to Vector of URL patterns; with /a and /b both
	 * mapped to svt1, svt1 maps to [/a, /b].
	 */
	private Hashtable buildServletAliasIndex() {
		Hashtable url_svtals = new Hashtable();
		Hashtable url_svts = getServerStore()
				.getServletMappings();
		Enumeration keys = url_svts.keys();
		while (keys.hasMoreElements()) {
			String url = (String) keys.nextElement();
			MapEntry def = (MapEntry) url_svts
					.get(url);
			String val = def.getPath();
			Vector vec = (Vector) url_svtals.get(val);
			if (vec == null) {
				vec = new Vector();
				url_svtals.put(val, vec);
			}
			vec.addElement(url);
		}
		return url_svtals;
	}

	/**
	 * Scans the classpath for servlet classes and lists each as already aliased (green) or addable
	 * (blue, with checkbox, URL and alias fields). Directories are scanned recursively and other
	 * entries opened as archives; missing entries get a warning row. JSP-only aliases have no
	 * class name and are left out of the lookup tables.
	 */
	protected void writeAutoServletList(HttpServletRequest req, PrintWriter out,
			int showOnly) throws IOException{
		Hashtable svt_classes = new Hashtable();
		Hashtable url_svtals = buildServletAliasIndex();

		Hashtable class_svt = new Hashtable();
		Enumeration ST = getServerStore().getServletNames();

		while (ST.hasMoreElements()) {
			String name = (String) ST.nextElement();
			NamedTable cvct = getServerStore()
					.getServlet(name);
			if (cvct.getName() != null) {
				svt_classes.put(name, cvct.getName());
				class_svt.put(cvct.getName(), name);
			}
		}
		if (showOnly == 0) {
			out
					.println((new StringBuffer())
							.append(
									"<p>If color is <font color=#00ff00>green</font>, the servlet class is already aliased")
							.append(
									"and no action will take place.  If color is <font color=#0000ff>blue</font>, select the servlets you want to add")
							.append(
									" by check the check box on the left and they will be given a alias as shown (You can change their alias name by using the edit box)")
							.append("<br></p>").toString());
		}

		RequestResponder rpp = new RequestResponder(this, req, out);
		rpp.openForm("actautaddsvtals");
		out.println("<table border=1>");
		out
				.println("<tr><td>Select</td><td> Class </td><td> URL Mapping </td><td> Servlet Alias </td><td> path </td><tr>");
		// The classpath string is split on the platform path separator, so each token is a
		// directory or archive path.
		String classPath = getClassPath();

		StringTokenizer st = new StringTokenizer(classPath, File.pathSeparator);
		while (st.hasMoreElements()) {
			String path = st.nextToken();
			File ff = new File(path);
			if (!ff.exists()) {
				out
						.println((new StringBuffer())
								.append("<tr><td colspan=5>Warning, path ")
								.append(path).append(" is not valid</td></tr>")
								.toString());
				continue;
			}
			// Entries that exist but are not directories are handed to the archive scanner.
			if (ff.isDirectory()) {
				scanDirForServlets(path, req, out, svt_classes, class_svt,
						url_svtals, showOnly);
			} else {
				scanJarForServlets(path, req, out, svt_classes, class_svt,
						url_svtals, showOnly);
			}
		}

		// Carries the CHECKLIBDIR choice into the add form so the redraw after adding scans the
		// same entries.
		if (req.getParameter("CHECKLIBDIR") != null) {
			out.println((new StringBuffer()).append(
					"<input type=hidden name=" + "CHECKLIBDIR" + " value=checked>")
					.toString());
		}

		// Submit posts actautaddsvtals to add the checked classes; the second form redraws the
		// list with clear boxes.
		out.println("<tr><td colspan=1>");
		rpp.writeSubmit("Submit");
		out.println("</td>");
		out.println("</form>");

		rpp.openForm("actshwautolistsvtals");
		out.print("<td colspan=4>");
		rpp.writeSubmit("Show&Add servlet alias");
		out.print("</td>");
		out.print("</form>");
		out.println("</tr>");
		out.println("</table>");
		// The config is saved after each listing; after an add this persists the aliases stored
		// just before.
		getServerManager().saveConfig();

	}

	private void scanDirForServlets(String path, HttpServletRequest req,
			PrintWriter out, Hashtable svt_classes, Hashtable class_svt,
			Hashtable url_svtals, int showOnly) throws IOException{
		// Backslashes become slashes and a trailing slash is ensured, so base and current paths
		// can be compared by prefix when deriving class names.
		String curdir = path.replace('\\', '/');
		if (curdir.endsWith("/") == false)
			curdir = (new StringBuffer()).append(curdir).append("/").toString();

		scanDirRecursive(curdir/* base dir */, curdir/* cur dir */, req, out,
				svt_classes, class_svt, url_svtals, showOnly);
	}

	private void scanDirRecursive(String basePath, String curPath,
			HttpServletRequest req, PrintWriter out, Hashtable svt_classes,
			Hashtable class_svt, Hashtable url_svtals, int showOnly) throws IOException{
		if (curPath.endsWith("/") == false)
			curPath = (new StringBuffer()).append(curPath).append("/")
					.toString();
		File dd = new File(curPath);
		String arr[] = dd.list();
		for (int i = 0; i < arr.length; i++) {
			arr[i] = arr[i].replace('\\', '/');
			String eplow = arr[i].toLowerCase();

			// Subdirectories are recursed into with the same base path so class names keep their
			// package prefix.
			if ( (new File(dd, arr[i])).isDirectory()) {
				scanDirRecursive(basePath, (new StringBuffer()).append(curPath)
						.append(arr[i]).toString(), req, out, svt_classes,
						class_svt, url_svtals, showOnly);
			} else {
				String fl = (new StringBuffer()).append(curPath).append(arr[i])
						.toString();
				if (eplow.endsWith(".class")) {
					ServerLogger.logDebug((new StringBuffer())
							.append("init dir ").append(basePath)
							.append(" curr file=").append(fl).toString());
					// The class name is the file path after the base, without .class, with slashes
					// as dots: base /app/classes/ and file /app/classes/com/x/MyServlet.class give
					// com.x.MyServlet.
					String cname = fl.substring(basePath.length(),
							fl.length() - ".class".length()).replace('/', '.');
					DelegatingClassLoader loader = getServerManager().getCompiledCache();
					Class cls = null;
					try {
						cls = loader.loadClass(cname);
						if (cls == null) {
							ServerLogger.logServer(
									(new StringBuffer())
											.append("Can't load clss (null) ")
											.append(cname).toString());
						}
					} catch (Throwable ee) {
						ServerLogger.logError((new StringBuffer()).append("Can't load clss ").append(cname).append(": ").append(ee).toString(),null);
					}
					// Classes load through the web app's compiled cache. Only concrete servlets
					// are listed; since & binds tighter than |, the mask is (modifier & ABSTRACT)
					// | (modifier & INTERFACE), which is zero only when neither flag is set.
					if (cls != null && (servletIface == null ? (servletIface = loadClass("javax.servlet.Servlet")) : servletIface)
							.isAssignableFrom(cls)) {
						int modifier = cls.getModifiers();
						if ( (modifier & Modifier.ABSTRACT
								| modifier & Modifier.INTERFACE) == 0) {
							String cla = cls.getName();
							String somalias = (String) class_svt.get(cla);
							// Classes already bound to an alias are shown in green with their URL
							// mappings and take no part in adding.
							if (somalias != null) {
								getServerStore().getServlet(somalias);
								out.println((new StringBuffer())
										.append("<tr><td></td><td><font color=#00ff00>")
										.append(cls.getName()).append("</font></td>").toString());
								out.print("<td>");
								writeAliasSelect(url_svtals, somalias, out);
								out.print("</td>");
								out.print((new StringBuffer())
										.append("<td> ").append(somalias).append("</td><td>")
										.append(basePath).append("</td></tr>")
										.toString());
							} else {
								// write out
								String addname = cls.getName();
								String cls1 = cls.getName();
								// Field names carry the class name as suffix, ADDCLASSNAME,
								// ADDSERVLETMAPPING and ALIASNAME followed by the class, which
								// addSelectedServlets uses to pair them. The URL defaults to
								// /servlet/ plus the class and the alias to the class name; a
								// non-zero showOnly pre-checks the box.
								if (showOnly == 0) {
									// write out the check box
									out.println((new StringBuffer()).append("<tr><td><input type=checkbox name=\"").append("ADDCLASSNAME").append(cls.getName()).append("\">").append("</td>").toString());
									// write out class name
									out.print((new StringBuffer()).append("<td><font color=#0000ff>").append(cls.getName()).append("</font></td>").toString());
									// write out URL mapping.
									out.print((new StringBuffer()).append("<td><input type=text name=\"").append("ADDSERVLETMAPPING").append(addname).append("\" value=\"").append("/servlet/").append(cls1).append("\"></td>").toString());
									// write out servlet alias
									out.println((new StringBuffer()).append("<td><input type=text name=\"").append("ALIASNAME").append(cls.getName()).append("\" value=\"").append(cls1).append("\"></td><td>").append(basePath).append("</td></tr>").toString());

								} else {
									// write out the check box
									out.println((new StringBuffer()).append("<tr><td><input type=checkbox checked name=\"").append("ADDCLASSNAME").append(cls.getName()).append("\">").append("</td>").toString());
									// write out class name
									out.print((new StringBuffer()).append("<td><font color=#0000ff>").append(cls.getName()).append("</font></td>").toString());
									// write out URL mapping.
									out.print((new StringBuffer()).append("<td><input type=text name=\"").append("ADDSERVLETMAPPING").append(addname).append("\" value=\"").append("/servlet/").append(cls1).append("\"></td>").toString());
									// write out servlet alias
									out.println((new StringBuffer()).append("<td><input type=text name=\"").append("ALIASNAME").append(cls.getName()).append("\" value=\"").append(cls1).append("\"></td><td>").append(basePath).append("</td></tr>").toString());

								}
							} // end write out.
						}
					}
				}
			}
		}
	}

	/**
	 * Shows the URL patterns of an alias as a drop-down, or a note when it has none.
	 */
	private void writeAliasSelect(Hashtable url_svtals, String somalias,
			PrintWriter out) throws IOException{
		Vector vec = (Vector) url_svtals.get(somalias);
		if (vec == null || vec.size() == 0) {
			out
					.println("<color=#00ff00>Don't have URL mapping, not accessable</color>");
		} else {
			out.println("<select>");
			Enumeration ee = vec.elements();
			while (ee.hasMoreElements()) {
				String uu = (String) ee.nextElement();
				out.println((new StringBuffer()).append("<option>")
						.append(uu).toString());
			}
			out.println("</select>");
		}
	}

	private void scanJarForServlets(String path2, HttpServletRequest req,PrintWriter out,
			Hashtable svt_classes, Hashtable class_svt, Hashtable url_svtals, int showOnly) throws IOException{
		// Archives whose path starts with lib/ are skipped unless CHECKLIBDIR was sent.
		String dirname = "lib/";
		if (req.getParameter("CHECKLIBDIR") == null
				&& path2.startsWith(dirname)) {
			System.out.println((new StringBuffer()).append("skipping ").append(path2).toString());
			return;
		}
		File file2 = new File(path2);
		try {
			ZipSource js = new ZipSource(file2);
			DelegatingClassLoader loader = getServerManager().getCompiledCache();
			Enumeration js_en = js.entryNames();
			while (js_en.hasMoreElements()) {
				String nm = (String) js_en.nextElement();
				if (nm.endsWith(".class")) {
					// Entry names drop the six-character .class suffix and turn slashes into dots,
					// so com/x/A.class gives com.x.A; a class that fails to load is logged and
					// skipped.
					String cname = nm.substring(0, nm.length() - 6).replace( '/', '.');
					Class cls = null;
					try {
						cls = loader.loadClass(cname);
					} catch (Throwable ee) {
						ServerLogger.logError((new StringBuffer())
									.append(
											"configServlet(findServlet): Can't load clss ")
									.append(cname).append(" in jar ").append(
											file2).append(" :").append(ee)
									.toString(), null);
						continue;
					}
					if (cls != null) {
						if ( (servletIface == null ? (servletIface = loadClass("javax.servlet.Servlet")) : servletIface).isAssignableFrom(cls)) {
							int modifier = cls.getModifiers();
							if ( (modifier & Modifier.ABSTRACT
									| modifier & Modifier.INTERFACE) == 0) {
								String cla = cls.getName();
								String somalias = (String) class_svt.get(cla);

								if (somalias != null) {
									out
											.println((new StringBuffer())
													.append(
															"<tr><td></td><td><font color=#00ff00>")
													.append(cls.getName())
													.append("</font></td>")
													.toString());
									out.print("<td>");

									writeAliasSelect(url_svtals, somalias, out);
									out.print("</td>");

									out
											.println((new StringBuffer())
													.append("<td>").append(
															somalias).append(
															"</td><td>").append(
															file2).append(
															"</td></tr>")
													.toString());
									continue;
								}
								String addname = cls.getName();
								String cls1 = cls.getName();
								if (showOnly == 0) {
									// write out the check box
									out
											.println((new StringBuffer())
													.append("<tr><td><input type=checkbox name=\"")
													.append(
															"ADDCLASSNAME")
													.append(cls.getName())
													.append("\">")
													.append("</td>")
													.toString());

									// write out class name
									out
											.print((new StringBuffer())
													.append("<td><font color=#0000ff>")
													.append(cls.getName())
													.append("</font></td>")
													.toString());
									// write out URL mapping.
									out
											.print((new StringBuffer())
													.append("<td><input type=text name=\"")
													.append(
															"ADDSERVLETMAPPING")
													.append(addname)
													.append("\" value=\"")
													.append("/servlet/").append(
															cls1).append("\"></td>")
													.toString());
									// write out servlet alias
									out
											.println((new StringBuffer())
													.append("<td><input type=text name=\"")
													.append(
															"ALIASNAME")
													.append(cls.getName())
													.append("\" value=\"")
													.append(cls1).append(
															"\"></td><td>")
													.append(file2).append(
															"</td></tr>")
													.toString());

								} else {
									// write out the check box
									out
											.println((new StringBuffer())
													.append("<tr><td><input type=checkbox checked name=\"")
													.append(
															"ADDCLASSNAME")
													.append(cls.getName())
													.append("\">")
													.append("</td>")
													.toString());

									// write out class name
									out
											.print((new StringBuffer())
													.append("<td><font color=#0000ff>")
													.append(cls.getName())
													.append("</font></td>")
													.toString());
									// write out URL mapping.
									out
											.print((new StringBuffer())
													.append("<td><input type=text name=\"")
													.append(
															"ADDSERVLETMAPPING")
													.append(addname)
													.append("\" value=\"")
													.append("/servlet/").append(
															cls1).append("\"></td>")
													.toString());
									// write out servlet alias
									out
											.println((new StringBuffer())
													.append("<td><input type=text name=\"")
													.append(
															"ALIASNAME")
													.append(cls.getName())
													.append("\" value=\"")
													.append(cls1).append(
															"\"></td><td>")
													.append(file2).append(
															"</td></tr>")
													.toString());

								}
							}
						}
					}

				}
			}
		} catch (Exception ee) {
			// Any failure opening or reading the archive becomes one error row and a log entry;
			// rows already written stay on the page.
			out.println((new StringBuffer()).append("<tr><td>") .append(file2).append("</td><td>Error ").append(ee).append("</td></tr>") .toString());
			ServerLogger.logError((new StringBuffer()).append("Exception in jar file ").append(file2).toString(),ee);
		}
	}

	/**
	 * Stores each checked class as a servlet alias: the checkbox name gives the class, and the
	 * matching ALIASNAME and ADDSERVLETMAPPING fields give alias and URL. Nothing is saved here;
	 * the following writeAutoServletList call ends with saveConfig.
	 */
	private void addSelectedServlets(HttpServletRequest req, PrintWriter out)
			throws IOException{
		Enumeration nm = req.getParameterNames();

		out.println("<table border=1>");
		out.println("<tr><td colspan=4>Added servlets</td></tr>");
		out.println("<tr><td>Servlet alias</td><td>Class</td></tr>");
		while (nm.hasMoreElements()) {
			String nn = (String) nm.nextElement();
			// Parameters are matched by prefix; the rest of the name is the class name that keys
			// the sibling fields.
			if (nn.startsWith("ADDCLASSNAME")) {
				String cn = nn.substring("ADDCLASSNAME".length());
				String svname = req.getParameter(new StringBuffer().append("ALIASNAME").append(cn).toString());
				String url = req.getParameter(new StringBuffer().append("ADDSERVLETMAPPING").append(cn).toString()).trim();
				Properties initp = null;

				try {
					// Optional init parameters come from a resource named after the class plus
					// .params.properties in the compiled cache; if it is absent or any error
					// occurs, the servlet gets no parameters.
					InputStream istr = this.getWebContext()
							.getWebAppConfig().getParent().getCompiledCache().getResourceAsStream(
									cn + ".params.properties");
					if (istr != null) {
						try {
							initp = new Properties();
							initp.load(istr);
						} finally {
							istr.close();
						}
					}
				} catch (Throwable ee) {
				}

				NamedTableEntry def = new NamedTableEntry(cn, null, initp);
				getServerStore().putServlet(svname, def);
				// add url mapping
				if (url.equals("") == false) {
					if (!url.startsWith("/"))
						url = "/" + url;
					getServerStore().addServletMappingEntry(url,
							svname);
				}
				out.print("<tr>");
				out.println((new StringBuffer()).append("<td>")
						.append(svname).append("</td><td>").append(cn).append(
								"</td></tr>").toString());
			}

		}
		out.println("</table>");
	}

	/**
	 * Same path normalisation as the servlet scan, feeding the recursive filter scan.
	 */
	private void scanDirForFilters(String path, HttpServletRequest req,
			PrintWriter out, Hashtable filter_classes, Hashtable class_flt_name,
			int showAll) throws IOException{
		String curdir = path.replace('\\', '/');
		if (curdir.endsWith("/") == false)
			curdir = (new StringBuffer()).append(curdir).append("/").toString();

		scanDirRecursiveFilters(curdir/* base dir */, curdir/* cur dir */, req,
				out, filter_classes, class_flt_name, showAll);

	}

	/**
	 * Archive scan for filters with the same lib/ rule as for servlets. Any class assignable to
	 * javax.servlet.Filter is listed, with no modifier test, and filters already configured show
	 * in green.
	 */
	private void scanJarForFilters(String path2, HttpServletRequest req, PrintWriter out,
			Hashtable filter_classes, Hashtable class_flt_name, int showAll) throws IOException{
		String dirname = "lib/";
		if (req.getParameter("CHECKLIBDIR") == null
				&& path2.startsWith(dirname)) {
			System.out.println((new StringBuffer()).append("skipping ").append(path2).toString());
			return;
		}
		File file2 = new File(path2);
		try {
			ZipSource js = new ZipSource(file2);
			DelegatingClassLoader loader = getServerManager().getCompiledCache();
			Enumeration js_en = js.entryNames();
			while (js_en.hasMoreElements()) {
				String nm = (String) js_en.nextElement();
				if (nm.endsWith(".class")) {
					String cname = nm.substring(0, nm.length() - 6).replace( '/', '.');
					Class cls = null;
					try {
						cls = loader.loadClass(cname);
					} catch (Throwable ee) {
						ServerLogger.logError((new StringBuffer()).append("configServlet(autoFindFilter): Can't load clss ").append(
										cname).append(" in jar ").append(file2).append(" :").append(ee).toString(), null);
						continue;
					}
					if (cls != null) {
						if ( (filterIface == null ? (filterIface = loadClass("javax.servlet.Filter")) : filterIface)
								.isAssignableFrom(cls)) {
							String cla = cls.getName();
							String alias = (String) class_flt_name.get(cla);

							if (alias != null) {
								out
										.println((new StringBuffer())
												.append(
														"<tr><td></td><td><font color=#00ff00>")
												.append(cls.getName())
												.append("</font></td>")
												.toString());
								out
										.println((new StringBuffer())
												.append("<td>").append(
														alias).append("</td><td>")
												.append(file2).append(
														"</td></tr>").toString());
								continue;
							}
							String addname = cls.getName();
							if (showAll == 0) {
								// write out the check box
								out
										.println((new StringBuffer())
												.append(
														"<tr><td><input type=checkbox name=\"")
												.append(
														"ADDCLASSNAME")
												.append(cls.getName())
												.append("\">")
												.append("</td>").toString());

							} else {
								// write out the check box
								out
										.println((new StringBuffer())
												.append(
														"<tr><td><input type=checkbox checked name=\"")
												.append(
														"ADDCLASSNAME")
												.append(cls.getName())
												.append("\">")
												.append("</td>").toString());

							}

							// write out filter name
							out
									.println((new StringBuffer())
											.append(
													"<td><input type=text name=\"")
											.append(
													new StringBuffer()
															.append(
																	"ALIASNAME")
															.append(
																	cls
																			.getName())
															.toString())
											.append("\" value=\"")
											.append(addname)
											.append("\"></td>")
											.toString());
							out
									.print((new StringBuffer())
											.append("<td><font color=#0000ff>")
											.append(cls.getName())
											.append("</font></td>")
											.toString());
							// write out jar file.
							out
									.println((new StringBuffer())
											.append("<td>").append(file2)
											.append("</td></tr>").toString());

						}
					}

				}
			}
		} catch (Exception ee) {
			out
					.println((new StringBuffer()).append("<tr><td>")
							.append(file2).append("</td><td>Error ").append(ee)
							.append("</td></tr>").toString());

		}

	}

	/**
	 * Stores each checked filter class under the name from its ALIASNAME field and saves the
	 * config once afterwards.
	 */
	private void addSelectedFilters(HttpServletRequest req, PrintWriter out)
			throws IOException{
		Enumeration nm = req.getParameterNames();

		out.println("<table border=1>");
		out.println("<tr><td colspan=4>Added Filters</td></tr>");
		out.println("<tr><td>Filter Name</td><td>Class</td></tr>");
		while (nm.hasMoreElements()) {
			String nn = (String) nm.nextElement();
			if (nn.startsWith("ADDCLASSNAME")) {
				String cn = nn.substring("ADDCLASSNAME".length());
				String fltname = req.getParameter(new StringBuffer().append(
						"ALIASNAME").append(cn).toString());
				// Filters are stored with the class name and no location.
				NamedTable def = new NamedTable(cn, null);
				getServerStore().putFilter(fltname, def);

				out.println((new StringBuffer()).append("<tr><td>").append(
						fltname).append("</td><td>").append(cn).append(
						"</td></tr>").toString());

			}
		}
		out.println("</table>");
		getServerManager().saveConfig();
	}

	/**
	 * Directory walk for filters mirroring scanDirRecursive; class names are derived from the path
	 * after basePath in the same way.
	 */
	private void scanDirRecursiveFilters(String basePath, String curPath,
			HttpServletRequest req, PrintWriter out, Hashtable filter_classes, Hashtable class_flt_name, int showOnly) throws IOException{
		if (curPath.endsWith("/") == false) {
			curPath = (new StringBuffer()).append(curPath).append("/").toString();
		}
		File dd = new File(curPath);
		String arr[] = dd.list();
		for (int i = 0; i < arr.length; i++) {
			arr[i] = arr[i].replace('\\', '/');
			String eplow = arr[i].toLowerCase();

			if ( (new File(dd, arr[i])).isDirectory()) {
				scanDirRecursiveFilters(basePath, (new StringBuffer()).append(
						curPath).append(arr[i]).toString(), req, out,
						filter_classes, class_flt_name, showOnly);
			} else {
				String fl = (new StringBuffer()).append(curPath).append(arr[i])
						.toString();
				if (eplow.endsWith(".class")) {
					ServerLogger.logDebug((new StringBuffer())
							.append("init dir ").append(basePath)
							.append(" curr file=").append(fl).toString());
					String cname = fl.substring(basePath.length(),
							fl.length() - ".class".length()).replace('/', '.');
					DelegatingClassLoader loader = getServerManager().getCompiledCache();
					Class cls = null;
					try {
						cls = loader.loadClass(cname);
						if (cls == null) {
							ServerLogger.logServer((new StringBuffer())
											.append("Can't load clss (null) ")
											.append(cname).toString());
						}
					} catch (Throwable ee) {
						ServerLogger.logError((new StringBuffer()).append("Can't load clss ").append(cname)
										.append(": ").append(ee).toString(),null);
					}
					if (cls != null) {
						if ( (filterIface == null ? (filterIface = loadClass("javax.servlet.Filter")) : filterIface)
								.isAssignableFrom(cls)) {
							String cla = cls.getName();
							// A filter class already configured shows in green with its name;
							// others get a checkbox and a name field defaulting to the class name.
							String fltname = (String) class_flt_name.get(cla);
							// This filter is already configured.
							if (fltname != null) {
								getServerStore().getFilter(fltname);
								out
										.print((new StringBuffer())
												.append(
														"<tr><td></td><td><font color=#00ff00>")
												.append(fltname).append(
														"</font></td>")
												.toString());
								out.println((new StringBuffer()).append("<td> ")
										.append(cls.getName()).append("</td><td>")
										.append(basePath).append(
												"</td></tr>").toString());
							} else {
								// write out
								String cls1 = cls.getName();
								out.print("<tr>");
								if (showOnly == 0) {
									// write out the check box
									out
											.println((new StringBuffer())
													.append(
															"<td><input type=checkbox name=\"")
													.append(
															"ADDCLASSNAME")
													.append(cls.getName())
													.append("\">").append("</td>")
													.toString());

								} else {
									// write out the check box
									out
											.println((new StringBuffer())
													.append(
															"<td><input type=checkbox checked name=")
													.append("\"").append(
															"ADDCLASSNAME")
													.append(cls.getName())
													.append("\">").append("</td>")
													.toString());

								}
								// write out filter name
								out
										.println((new StringBuffer()).append(
												"<td><input type=text name=\"")
												.append("ALIASNAME").append(
														cls.getName()).append(
														"\" value=\"").append(
														cls1).append("\"></td>")
												.toString());
								out
										.print((new StringBuffer())
												.append(
														"<td><font color=#0000ff>")
												.append(cls.getName()).append(
														"</font></td><td>")
												.append(basePath).append(
														"</td></tr>")
												.toString());

							} // end write out.
						}
					}
				}
			}
		}
	}

	/**
	 * Adds a URL-to-filter mapping when both fields are non-blank after trimming, or removes one
	 * filter name from a URL's mapping. Both changes are saved before the form and the table of
	 * current URL filter mappings are drawn.
	 */
	protected void writeUrlFilterMappings(HttpServletRequest req,
			PrintWriter out) throws IOException {
		writeFilterToolbar(req, out);
		String urlmap = req.getParameter("urlmap");
		String selfilter = req.getParameter("filtername");
		String action = req.getParameter("action");
		// Nothing changes unless both urlmap and filtername are sent; the toolbar's form sends
		// neither.
		if (urlmap != null && selfilter != null) {
			if (action.equals("ACTURLMAPFILTERS")) {
				urlmap = urlmap.trim();
				selfilter = selfilter.trim();
				if (!urlmap.equals("") && !selfilter.equals("")) {
					getServerStore().addUrlFilterMapping(urlmap, selfilter);
				}
				getServerManager().saveConfig();
			} else if (action.equals("ACTDELURLMAPFILTERS")) {
				getServerStore()
						.getMapping(urlmap).removeFilterName(selfilter);
				getServerManager().saveConfig();
			}
		}

		openServerForm(req, out, null, "ACTURLMAPFILTERS");
		out.println("<table border=1>");
		out.println("<tr><td>URL mapping</td><td>filter name</td></tr>");
		out.println("<tr><td><input type=text name="
				+ "urlmap" + " size="+50+"></td>");
		out.println("<td><select name=" + "filtername" + ">");
		Enumeration filters = getServerStore()
				.getFilterNames();
		while (filters.hasMoreElements()) {
			String vvl = (String) filters.nextElement();
			out.println((new StringBuffer()).append("<option value=\"").append(
					vvl).append("\">").append(vvl).toString());
		}
		out.println("</select></td></tr>");
		out
				.println("<tr><td colspan=3><input type=submit value=submit></td></tr>");
		out.println("</table>");
		out.println("</form>");

		out.println("<br>");
		Hashtable url_fileter = getServerStore()
				.getMappingsByType(0x5);

		Enumeration tk = url_fileter.keys();
		out.println("<table border=1>");

		out
				.println("<tr><td>Filter URL map</td><td colspan=2>Filter Name</td></tr>");
		while (tk.hasMoreElements()) {
			String url = (String) tk.nextElement();
			MapEntry fdef = (MapEntry)
					url_fileter.get(url);
			// A mapping can carry several filter names, and each gets its own row and delete form.
			String[] allfilters = fdef.getFilterNames();
			if (allfilters != null) {
				RequestResponder rs = new RequestResponder(this, req, out);
				for (int i = 0; i < allfilters.length; i++) {
					out.println("<tr>");
					out
							.println((new StringBuffer())
									.append("<td>").append(url).append(
											"</td><td>").append(allfilters[i])
									.append("</td>").toString());
					rs.openForm("ACTDELURLMAPFILTERS");
					out.println("<td>");
					out.println("<input type=hidden name=" + "urlmap"+ " value=\"" + url + "\">");
					out.println("<input type=hidden name=filtername value=\""
							+ allfilters[i] + "\">");
					rs.writeSubmit("Delete");
					out.println("</td></form>");
					out.println("</tr>");
				}

			}
		}
		out.println("</table>");

	}

	/**
	 * Builds filter-name and class lookups from the configured filters, then scans each classpath
	 * entry for filter classes, with missing entries shown as warnings.
	 */
	private void writeAutoFilterList(HttpServletRequest req, PrintWriter out,
			int showOnly) throws IOException{
		Hashtable filter_classes = new Hashtable();

		Hashtable class_flt_name = new Hashtable();
		Enumeration ST = getServerStore().getFilterNames();

		// Each configured filter contributes a name to class and a class to name pair; the latter
		// lets the scanners mark classes already configured.
		while (ST.hasMoreElements()) {
			String name = (String) ST.nextElement();
			NamedTable fdef = getServerStore()
					.getFilter(name);
			System.out.println((new StringBuffer()).append("got ").append(name).append(" ldf1").append(fdef).toString());
			filter_classes.put(name, fdef.getName());
			class_flt_name.put(fdef.getName(), name);
		}
		out.println((new StringBuffer()).append("<p>If color is <font color=#00ff00>green</font>, the filter class is already aliased")
				.append("and no action will take place.  If color is <font color=#0000ff>blue</font>, select the filters you want to add")
				.append(" by check the check box on the left and they will be given a name as shown (You can change their alias name by using the edit box)")
				.append("<br></p>").toString());

		RequestResponder rpp = new RequestResponder(this, req, out);
		rpp.openForm("ACTAUTADDFLTALS");
		out.println("<table border=1>");
		out.println("<tr><td>Select</td><td> Filter Name </td><td> Class </td><td> path </td><tr>");
		// get all class path
		String classPath = getClassPath();

		StringTokenizer st = new StringTokenizer(classPath,File.pathSeparator);
		while (st.hasMoreElements()) {
			String path = st.nextToken();
			File ff = new File(path);
			if (!ff.exists()) {
				// Missing classpath entries become warning rows and are skipped.
				out.println((new StringBuffer()).append("<tr><td> colspan=5>Warning, path ").append(path).append(" is not valid</td></tr>").toString());
				continue;
			}
			if (ff.isDirectory()) {
				scanDirForFilters(path, req, out, filter_classes, class_flt_name, showOnly);
			} else {
				scanJarForFilters(path, req, out, filter_classes, class_flt_name, showOnly);
			}
		}
		if (req.getParameter("CHECKLIBDIR") != null) {
			out.println((new StringBuffer()).append("<input type=hidden name=" 
							+ "CHECKLIBDIR" + " value=checked>").toString());
		}
		out.println("<tr><td colspan=3>");
		rpp.writeSubmit("submit");
		out.println("</td>");
		out.println("</form>");
		out.println("</tr>");
		out.println("</table>");
		getServerManager().saveConfig();
	}

	/**
	 * The web app's classpath is used when set, otherwise its servlets directory, as the path list
	 * the scanners split.
	 */
	private final String getClassPath() {
		String classPath;
		classPath = getServerManager()
				.getClassPath();

		if (classPath == null) {
			classPath = getServerManager().getServletsDir();
		}

		return classPath;
	}

	private void writeFilterToolbar(HttpServletRequest req, PrintWriter out)
			throws IOException {
		out.println("<table border=1>");
		out.println("<tr>");
		openServerForm(req, out, null, "ACTAUTOLISTFILTERS");
		out.println("<td>");
		out.println((new StringBuffer()).append("<input type=checkbox name=" + 
				"CHECKLIBDIR").append(">Check lib/ directory").toString());
		out.println("<input type=submit value=\"List Filters\">");
		out.println("</td></form>");

		openServerForm(req, out, null, "ACTURLMAPFILTERS");
		out.println("<td><input type=submit value=\"URL Map Filters\">");
		out.println("</td></form>");

		openServerForm(req, out, null, "ACTSVTMAPFILTERS");
		out.println("<td><input type=submit value=\"Servlet Map Filters\">");
		out.println("</td></form>");
		out.println("</tr></table><br>");
	}

	/**
	 * Edits the init parameters of the filter named by filtername; an unknown name prints an
	 * escaped message and stops. Adding or deleting a parameter saves the config before the table
	 * is drawn.
	 */
	private void writeFilterParams(HttpServletRequest req, PrintWriter out)
			throws IOException {
		writeFilterToolbar(req, out);
		String action = req.getParameter("action");
		String filtername = req.getParameter("filtername");
		NamedTable fil = getServerStore()
				.getFilter(filtername);
		if (fil == null) {
			out
					.println((new StringBuffer())
							.append("<b>The filter ").append(escapeMarkup(filtername))
							.append(" can't be found</b>").toString());
			return;
		}
		// ACTEDTFILTERPRM trims name and value and stores them in the filter's table;
		// ACTDELFILTERPRM removes the trimmed name.
		if (action.equals("ACTEDTFILTERPRM")) {
			String paramname = req.getParameter("paramname");
			String paramvalue = req.getParameter("paramvalue");
			paramname = paramname.trim();
			paramvalue = paramvalue.trim();

			fil.getTable().put(paramname,paramvalue);
			getServerManager().saveConfig();
		} else if (action.equals("ACTDELFILTERPRM")) {
			String paramname = req.getParameter("paramname");
			paramname = paramname.trim();
			fil.getTable().remove(paramname);
			getServerManager().saveConfig();
		}
		out.print("<table border=1>");
		out.println((new StringBuffer()).append("<tr><td>Add Param for Filter ").append(filtername).append("</td><td> Class ").append(
				fil.getName()).append("</td></tr>").toString());
		out.println((new StringBuffer()).append("<tr><td>Param Name</td><td>Param Value</td></tr>").toString());
		out.println("<tr>");
		openServerForm(req, out, null, "ACTEDTFILTERPRM");
		out
				.println((new StringBuffer())
						.append(
								"<input type=hidden name=filtername value=\"")
						.append(filtername).append("\">").toString());

		out.println((new StringBuffer()).append(
				"<td><input type=text name=paramname size=" + 20 + "></td>")
				.toString());
		out.println((new StringBuffer()).append(
				"<td><input type=text name=paramvalue size=" + 50 + "></td>")
				.toString());
		out.print((new StringBuffer()).append(
				"</tr><tr><td colspan=2><input type=submit value=add></td></tr></form>")
				.toString());

		out.println("</table><br>");
		Enumeration e = fil.getTable().keys();
		if (e.hasMoreElements()) {
			out.println("<table border=1>");
			out.println("<tr><td>Param Name</td><td>Param Value</td><td>delete</td></tr>");
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				String value = (String) fil.getTable().get(key);
				out.println((new StringBuffer()).append("<tr><td>").append(key)
						.append("</td><td>").append(value).append("</td>")
						.toString());
				openServerForm(req, out, null, "ACTDELFILTERPRM");
				out
						.println((new StringBuffer())
								.append(
										"<input type=hidden name=filtername value=\"")
								.append(filtername).append("\">").toString());
				out
						.println((new StringBuffer())
								.append(
										"<input type=hidden name=paramname value=\"")
								.append(key).append("\">").toString());
				out
						.println((new StringBuffer())
								.append("<td><input type=submit value=delete></td>")
								.toString());
				out.println("</form>");
				out.println("</tr>");
			}
			out.println("</table>");
		}

	}

	private void writeFilterList(HttpServletRequest req, PrintWriter out)
			throws IOException {
		writeFilterToolbar(req, out);

		// ACTDELFILTER removes the named filter and saves before the list is redrawn.
		if (req.getParameter("action").equals("ACTDELFILTER")) {
			String pn = req.getParameter("filtername");
			if (pn != null) {
				getServerStore()
						.removeFilter(pn);
				getServerManager().saveConfig();
			}
		}

		out.print("<table border =1>");
		out
				.println("<tr><td>Filter name</td><td>Filter Class</td><td colspan=2>action");
		out.println("</td></tr>");
		Enumeration ST = getServerStore().getFilterNames();
		if (ST.hasMoreElements()) {
			while (ST.hasMoreElements()) {
				String name = (String) ST.nextElement();
				out.print("<tr>");
				out.print("<td>" + name + "</td>");
				NamedTable vcf = getServerStore()
						.getFilter(name);
				out.print("<td>");
				out.println(vcf.getName());
				out.print("</td>");
				openServerForm(req, out, null, "ACTEDTONEFILTER");
				out.print("<td>");
				out.print((new StringBuffer()).append("<input type=hidden name=filtername value=").append(name).append(">").toString());
				out.print("<input type=submit value=Edit>");
				out.println("</td>");
				out.print("</form>");
				openServerForm(req, out, null, "ACTDELFILTER");
				out.print("<td>");
				out.print((new StringBuffer()).append("<input type=hidden name=filtername value=").append(name).append(">").toString());
				out.print("<input type=submit value=Delete>");
				out.println("</td>");
				out.print("</form>");
				out.println("</tr>");
			}
		}
		out.println("</table>");
	}

	/**
	 * Links filters to servlets by name: ACTSVTMAPFILTERS adds a filter name to the servlet entry
	 * and ACTDELSVTMAPFILTERS removes it; both save the config even when nothing changed.
	 */
	protected void writeServletFilterMappings(HttpServletRequest req,PrintWriter out) throws IOException {
		writeFilterToolbar(req, out);
		String servlet = req.getParameter("servletName");
		String filtername = req.getParameter("filtername");
		String action = req.getParameter("action");
		if (action.equals("ACTSVTMAPFILTERS")) {
			if (servlet != null && filtername != null) {
				servlet = servlet.trim();
				filtername = filtername.trim();
				if (!servlet.equals("") && !filtername.equals("")) {
					NamedTableEntry def = getServerStore()
							.getServlet(servlet);
					if (def == null) {
						out.println((new StringBuffer())
								.append("<b>Can't find servlet ")
								.append(servlet).append("</b>").toString());
					} else {
						// assigned it to servlets.
						def.addName(filtername);
					}
				}
			}
			getServerManager().saveConfig();
		} else if (action.equals("ACTDELSVTMAPFILTERS")) {
			if (servlet != null && filtername != null) {
				servlet = servlet.trim();
				filtername = filtername.trim();
				if (!servlet.equals("") && !filtername.equals("")) {
					NamedTableEntry def = getServerStore()
							.getServlet(servlet);
					if (def == null) {
						out.println((new StringBuffer())
								.append("<b>Can't find servlet ")
								.append(servlet).append("</b>").toString());
					} else {
						// clear it from servlets.
						def.removeName(filtername);
					}
				}
			}
			getServerManager().saveConfig();
		}

		openServerForm(req, out, null, "ACTSVTMAPFILTERS");
		out.println("<table border=1>");
		out.println("<tr><td>Servlet</td><td>filter name</td></tr>");
		out.println("<tr>");
		Enumeration servlets = getServerStore().getServletNames();
		out.println((new StringBuffer()).append("<td><select name=").append("servletName").append(">").toString());
		while (servlets.hasMoreElements()) {
			String vvl = (String) servlets.nextElement();
			out.println((new StringBuffer()).append("<option value=\"").append(vvl).append("\">").append(vvl).toString());
		}
		out.println((new StringBuffer()).append("</td><td><select name=").append("filtername").append(">").toString());
		Enumeration filters = getServerStore().getFilterNames();
		while (filters.hasMoreElements()) {
			String vvl = (String) filters.nextElement();
			out.println((new StringBuffer()).append("<option value=\"").append(vvl).append("\">").append(vvl).toString());
		}
		out.println("</select></td></tr>");
		out.println("<tr><td colspan=3><input type=submit value=submit></td></tr>");
		out.println("</table>");
		out.println("</form>");

		out.println("<br>");
		servlets = getServerStore().getServletNames();
		out.println("<table border=1>");
		out.println("<tr><td>Mapped Servlet name</td><td colspan=2>Filter Name</td></tr>");
		while (servlets.hasMoreElements()) {
			String svtn = (String) servlets.nextElement();
			NamedTableEntry def = getServerStore()
					.getServlet(svtn);
			// Every servlet is listed with one row per filter name attached to it; servlets
			// without filters add no rows.
			String[] allfilters = def.getNames();
			if (allfilters != null) {
				for (int i = 0; i < allfilters.length; i++) {
					out.println("<tr>");
					out.println((new StringBuffer()).append("<td>").append(svtn).append("</td><td>").append(allfilters[i]).append("</td>").toString());
					openServerForm(req, out, null, "ACTDELSVTMAPFILTERS");
					out.println("<td>");
					out.println((new StringBuffer()).append("<input type=hidden name=servletName value=\"").append(svtn).append("\">").toString());
					out.println((new StringBuffer()).append("<input type=hidden name=filtername value=\"").append(allfilters[i]).append("\">").toString());
					out.println("<input type=submit value=delete>");
					out.println("</td></form>");
					out.println("</tr>");
				}
			}
		}
		out.println("</table>");
	}

	private final void writeRedText(PrintWriter out, String msg) {
		out.println((new StringBuffer()).append("<font color=red>").append(msg).append("</font>").toString());
	}

	/**
	 * Replaces every double quote with &quot; and then every apostrophe with &#39;, rescanning
	 * from the start each time; the loops end because the replacements contain neither character.
	 * He said "hi" becomes He said &quot;hi&quot;.
	 */
	private static final String escapeQuotes(String vv) {
		int ii;
		while ( (ii = vv.indexOf('"')) >= 0) {
			vv = (new StringBuffer()).append(vv.substring(0, ii)).append(
					"&quot;").append(vv.substring(ii + 1)).toString();
		}
		while ( (ii = vv.indexOf('\'')) >= 0) {
			vv = (new StringBuffer()).append(vv.substring(0, ii)).append(
					"&#39;").append(vv.substring(ii + 1)).toString();
		}
		return vv;
	}

	/**
	 * Turns each & into &amp;. After a replacement at pos the search restarts at pos + 3, inside
	 * the inserted text past its own &, so that & is not replaced again: "a&b" gives "a&amp;b" and
	 * the next search from index 4 finds nothing.
	 */
	private static final String escapeAmp(String vv) {
		int ii = 0;
		int pos;
		// continue searching past the inserted "&amp;"
		while ( (pos = vv.indexOf('&', ii)) >= 0) {
			ii = pos + 3;
			vv = (new StringBuffer()).append(vv.substring(0, pos)).append(
					"&amp;").append(vv.substring(pos + 1)).toString();
		}
		return vv;
	}

	/**
	 * Escapes <, >, & and double quote for HTML; null stays null and apostrophes pass through
	 * unchanged.
	 */
	private static final String escapeMarkup(String vv) {
		if (vv == null)
			return null;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < vv.length(); i++) {
			char ch = vv.charAt(i);
			if (ch == '<')
				sb.append("&lt;");
			else if (ch == '>')
				sb.append("&gt;");
			else if (ch == '&')
				sb.append("&amp;");
			else if (ch == '"')
				sb.append("&quot;");
			else
				sb.append(ch);
		}
		return sb.toString();
	}

	/**
	 * Writes WarDeployer.warMappings to config/warmap.properties and deletes the file again when
	 * the map is empty.
	 */
	private final void saveWarMap() throws IOException {
		Properties map = WarDeployer.warMappings;
		// The relative path resolves against the process working directory.
		File ff = new File("config/warmap.properties");
		FileOutputStream ope = new FileOutputStream(ff);
		try {
			map.save(ope, "mapped wars");
		} finally {
			if (ope != null) {
				ope.close();
			}
		}
		// An empty map leaves no file behind once it has been written.
		if (map.isEmpty()) {
			ff.delete();
		}
	}

	/**
	 * Applies a WAR delete, load or mapping, then lists the known WAR paths with delete and
	 * add-mapping forms and a form to add another WAR. Delete and map rewrite the WAR map file;
	 * load does not.
	 */
	private final void writeWarList(HttpServletRequest req, PrintWriter out) throws IOException {
		String action = req.getParameter("action");
		if (action.equals("ACTDELETEWAR")) {

			// Deletion calls removeWar with false, then rewrites the WAR map.
			getServerManager().removeWar(req.getParameter("warName"), false);
			saveWarMap();
		} else if (action.equals("ACTADDWAR")) {
			try {
				getServerManager().loadWar(req.getParameter("warName"));
			} catch (Exception ee) {
				ee.printStackTrace();
				out.println("Error happened loading war " + ee);
			}
		} else if (action.equals("ACTMAPWAR")) {
			try {
				// Mapping deploys the existing WAR under newName and rewrites the map file even
				// when deployment fails.
				getServerManager().deployWar(req.getParameter("newName"),
						req.getParameter("mapto"));
			} catch (Exception ee) {
				out.println("Error happened mapping war " + ee);
			}
			saveWarMap();
		}
		// Only WARs reported by getWarPaths are listed; the table is skipped when there are none.
		Enumeration enu = getServerManager().getWarPaths();
		if (enu.hasMoreElements()) {
			out.println("<table border=1>");
			out.println("<tr><td>Name</td><td>Delete</td><td>Add Mapping</td>");
			while (enu.hasMoreElements()) {
				String name = (String) enu.nextElement();

				out.println("<tr><td>" + name + "</td><td>");
				openServerForm(req, out, null, "ACTDELETEWAR");
				out
						.println("<input type=submit value=Delete><input type=hidden name=warName value='"
								+ name + "'>");
				out.println("</form></td><td>");
				openServerForm(req, out, null, "ACTMAPWAR");
				out.println("<input type=text name=newName size=10>");
				out
						.println("<input type=submit value=Add Mapping><input type=hidden name=mapto value='"
								+ name + "'>");
				out.println("</form>");
				out.println("</td></tr>");

			}
			out.println("</table>");
		}
		out.println("<br><br>");
		out.println("<table>");
		openServerForm(req, out, null, "ACTADDWAR");
		out
				.println("<tr><td colspan=2>Specify the war name and add it (/cfg or /cfg.war)</td></tr>");
		out
				.println("<tr><td><input type=input name=warName></td><td><input type=submit value=Add></td></tr>");
		out.println("</form>");
		out.println("</table>");
	}

	/**
	 * Static accessors that let other code in the package use an instance's private form helpers;
	 * postFormOf advances that instance's form counter like a direct call.
	 */
	static String postFormOf(srvConfig config ,  HttpServletRequest req,PrintWriter out, String action) throws IOException {
		return config.postForm(req, out, action);
	}

	static String submitButtonOf(srvConfig config, String formName, String label) {
		return config.submitButton(formName, label);
	}

	
	/**
	 * Converts ClassNotFoundException into NoClassDefFoundError so the lookup can sit inside
	 * expressions such as the lazy interface caches.
	 */
	static Class loadClass(String aName) {
		try {
			return Class.forName(aName);
		} catch (ClassNotFoundException anError) {
			throw new NoClassDefFoundError(anError.getMessage());
		}
	}

}
