/*
 * Runs the servlet container end to end: each test builds a fresh server folder, compiles servlet
 * R and filter F from source strings, writes pages and a web.xml with a listener, filters,
 * servlets, error pages and two security constraints, starts the server and checks the HTTP
 * answers. One class R plays the servlets show, err and r by servlet name and path info, and its
 * static log lets listener calls show up in responses. The last test drives ServletMapper
 * directly, without a server.
 */
package com.ElmeRen.HttpSrv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ElmeRen.HttpSrv.util.ServletMapper;

/** Request features of a web application whose web.xml and classes the test makes, as the headless server runs them. */
public class RequestFeaturesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ServerProcess srv;

    /** Servlet "show" prints what it sees, "err" the error attributes; "r" acts by its path info; the class is also the listener. */
    private static final String R = "import javax.servlet.*; import javax.servlet.http.*; import java.io.*; import java.util.*;\n"
        + "public class R extends HttpServlet implements ServletContextListener, HttpSessionListener, HttpSessionAttributeListener,"
        + " com.ElmeRen.util.gMultiMimeParser$fileWriter {\n"
        + " static StringBuffer log = new StringBuffer(); ByteArrayOutputStream file = new ByteArrayOutputStream();\n"
        + " public void contextInitialized(ServletContextEvent e) { log.append(\"init;\"); }\n"
        + " public void contextDestroyed(ServletContextEvent e) { new File(\"destroyed\").mkdir(); }\n"
        + " public void sessionCreated(HttpSessionEvent e) { log.append(\"created;\"); }\n"
        + " public void sessionDestroyed(HttpSessionEvent e) { log.append(\"destroyed;\"); }\n"
        + " public void attributeAdded(HttpSessionBindingEvent e) { log.append(\"added \" + e.getValue() + \";\"); }\n"
        + " public void attributeRemoved(HttpSessionBindingEvent e) { log.append(\"removed;\"); }\n"
        + " public void attributeReplaced(HttpSessionBindingEvent e) { log.append(\"replaced;\"); }\n"
        + " public OutputStream getOutputStream(String name, String field, String type) { return file; }\n"
        + " protected void service(HttpServletRequest q, HttpServletResponse r) throws ServletException, IOException {\n"
        + "  String a = q.getPathInfo();\n"
        + "  if (getServletName().equals(\"show\")) { r.getWriter().print(q.getServletPath() + \"|\" + a + \"|\" + q.getParameter(\"p\") + \"|\""
        + " + q.getAttribute(\"javax.servlet.include.request_uri\") + \"|\" + q.getAttribute(\"javax.servlet.include.query_string\")"
        + " + \"|\" + q.getAttribute(\"filt\") + \"|\" + getInitParameter(\"i\")); return; }\n"
        + "  if (getServletName().equals(\"err\")) { r.getWriter().print(q.getAttribute(\"javax.servlet.error.status_code\") + \" \""
        + " + q.getAttribute(\"javax.servlet.error.message\") + \" \" + q.getAttribute(\"javax.servlet.error.request_uri\")); return; }\n"
        + "  if (a.equals(\"/inc\") || a.equals(\"/fwd\")) { RequestDispatcher d = q.getParameter(\"name\") != null"
        + " ? getServletContext().getNamedDispatcher(\"show\") : q.getRequestDispatcher(\"/show/x?p=target\");\n"
        + "   if (a.equals(\"/fwd\")) { r.getWriter().print(\"BEFORE|\"); d.forward(q, r); } else { r.getWriter().print(\"<\"); d.include(q, r); r.getWriter().print(\">\"); } return; }\n"
        + "  if (a.equals(\"/paths\")) { r.getWriter().print(new TreeSet(getServletContext().getResourcePaths(q.getParameter(\"d\")))); return; }\n"
        + "  if (a.equals(\"/file\")) { r.getWriter().print(\"<\"); q.getRequestDispatcher(\"/u.txt\").include(q, r); r.getWriter().print(\">\"); return; }\n"
        + "  if (a.equals(\"/404\")) { r.sendError(404, \"nothing here\"); return; }\n"
        + "  if (a.equals(\"/ex\")) throw new IllegalStateException(\"boom\");\n"
        + "  if (a.equals(\"/hdr\")) { Cookie c = new Cookie(\"ck\", \"v 1\"); c.setPath(\"/r\"); c.setDomain(\"localhost\"); c.setMaxAge(60); r.addCookie(c);"
        + " r.setHeader(\"X-B\", \"b1\"); r.addHeader(\"X-B\", \"b2\"); r.setIntHeader(\"X-N\", 5); r.setDateHeader(\"X-T\", 0); }\n"
        + "  PrintWriter w = r.getWriter();\n"
        + "  if (a.equals(\"/sess\")) { HttpSession s = q.getSession(); if (q.getParameter(\"v\") != null) s.setAttribute(\"k\", q.getParameter(\"v\"));"
        + " if (q.getParameter(\"rm\") != null) s.removeAttribute(\"k\"); if (q.getParameter(\"t\") != null) s.setMaxInactiveInterval(1);\n"
        + "   w.print(s.getAttribute(\"k\") + \" \" + r.encodeURL(\"/r/sess\") + \" \" + log); }\n"
        + "  if (a.equals(\"/form\")) { for (Object n : new TreeSet(Collections.list(q.getParameterNames())))"
        + " w.print(n + \"=\" + Arrays.asList(q.getParameterValues((String) n)) + \";\"); w.print(q.getCharacterEncoding()); }\n"
        + "  if (a.equals(\"/up\")) { com.ElmeRen.util.gMultiMimeParser p = new com.ElmeRen.util.gMultiMimeParser(q.getInputStream());"
        + " file.reset(); p.doParse(this); w.print(p.getParameter(\"f\") + \" [\" + file + \"]\"); }\n"
        + "  if (a.equals(\"/loc\")) w.print(Collections.list(q.getLocales()));\n"
        + "  if (a.equals(\"/hdr\")) { for (Cookie c : q.getCookies()) w.print(c.getName() + \"=\" + c.getValue() + \";\");"
        + " w.print(q.getHeader(\"x-a\") + \";\" + q.getIntHeader(\"X-I\") + \";\" + q.getDateHeader(\"X-D\")); } } }\n";

    /** Filter: adds its name and init param to the attribute "filt"; b2 answers ?stop itself and throws on ?refuse; ?wrap passes on a response that captures the writer. */
    private static final String F = "import javax.servlet.*; import java.io.*;\n"
        + "public class F implements Filter { String name;\n"
        + " public void init(FilterConfig c) { name = c.getFilterName() + c.getInitParameter(\"v\"); }\n"
        + " public void doFilter(ServletRequest q, ServletResponse r, FilterChain ch) throws IOException, ServletException {\n"
        + "  q.setAttribute(\"filt\", q.getAttribute(\"filt\") + \",\" + name);\n"
        + "  if (name.equals(\"b2\") && q.getParameter(\"refuse\") != null) throw new ServletException(\"refused by \" + name);\n"
        + "  if (name.equals(\"b2\") && q.getParameter(\"stop\") != null) r.getWriter().print(\"stopped by \" + name); else if (q.getParameter(\"wrap\") == null) ch.doFilter(q, r);\n"
        + "  else { final CharArrayWriter buf = new CharArrayWriter(); ch.doFilter(q, new javax.servlet.http.HttpServletResponseWrapper("
        + "(javax.servlet.http.HttpServletResponse) r) { public PrintWriter getWriter() { return new PrintWriter(buf); } }); r.getWriter().print(buf); } }\n"
        + " public void destroy() {} }\n";

    private static final String LOGIN = "<login-config><auth-method>%s</auth-method><realm-name>R1</realm-name>"
        + "<form-login-config><form-login-page>/login.html</form-login-page><form-error-page>/loginerr.html</form-error-page>"
        + "</form-login-config></login-config>";

    /**
     * A null properties text leaves config/jzHttpSrv.properties unwritten, so the server starts as
     * on a first start.
     */
    private ServerProcess start(String properties) throws Exception {
        return start(properties, "");
    }

    /**
     * Everything is put in place before the start: classes compiled, properties, pages and web.xml
     * written; moreWebXml goes after the fixed entries so a test can add filters or constraints.
     */
    private ServerProcess start(String properties, String moreWebXml) throws Exception {
        srv = new ServerProcess(tmp.newFolder("srv"));
        srv.compileServlet("R", R);
        srv.compileServlet("F", F);
        if (properties != null) srv.write("config/jzHttpSrv.properties", properties);
        srv.write("htdocs/sec/a.txt", "secret");
        srv.write("htdocs/login.html", "LOGIN");
        srv.write("htdocs/loginerr.html", "LOGIN FAILED");
        srv.addToWebXml("<listener><listener-class>R</listener-class></listener>"
            + "<filter><filter-name>a</filter-name><filter-class>F</filter-class><init-param><param-name>v</param-name><param-value>1</param-value></init-param></filter>"
            + "<filter><filter-name>b</filter-name><filter-class>F</filter-class><init-param><param-name>v</param-name><param-value>2</param-value></init-param></filter>"
            + "<filter-mapping><filter-name>a</filter-name><url-pattern>/show/*</url-pattern></filter-mapping>"
            + "<filter-mapping><filter-name>b</filter-name><servlet-name>show</servlet-name></filter-mapping>"
            + "<servlet><servlet-name>r</servlet-name><servlet-class>R</servlet-class></servlet>"
            + "<servlet><servlet-name>show</servlet-name><servlet-class>R</servlet-class><init-param><param-name>i</param-name><param-value>I1</param-value></init-param></servlet>"
            + "<servlet><servlet-name>err</servlet-name><servlet-class>R</servlet-class></servlet>"
            + "<servlet-mapping><servlet-name>err</servlet-name><url-pattern>/err</url-pattern></servlet-mapping>"
            + "<servlet-mapping><servlet-name>r</servlet-name><url-pattern>/r/*</url-pattern></servlet-mapping>"
            + "<servlet-mapping><servlet-name>show</servlet-name><url-pattern>/show/*</url-pattern></servlet-mapping>"
            + "<error-page><error-code>404</error-code><location>/err</location></error-page>"
            + "<error-page><exception-type>java.lang.IllegalStateException</exception-type><location>/err</location></error-page>"
            + "<security-constraint><web-resource-collection><url-pattern>/sec/*</url-pattern></web-resource-collection>"
            + "<auth-constraint><role-name>user</role-name></auth-constraint>" + String.format(LOGIN, "DIGEST") + "</security-constraint>"
            + "<security-constraint><web-resource-collection><url-pattern>/fsec/*</url-pattern></web-resource-collection>"
            + "<auth-constraint><role-name>admin</role-name></auth-constraint>" + String.format(LOGIN, "FORM") + "</security-constraint>"
            + moreWebXml);
        srv.write("htdocs/fsec/a.txt", "form secret");
        // Starting last means every class, page and web.xml entry exists when the server loads the
        // application.
        return srv.startOnPort();
    }

    @After
    public void stop() throws Exception {
        if (srv != null) srv.stop();
    }

    @Test
    public void dispatcherIncludesAndForwardsByPathAndByName() throws Exception {
        start(null);
        // Direct request: servlet path /show, path info /x/y, p=1, no include attributes, filters
        // a then b ran, and the init parameter I1 is the show servlet's own.
        assertEquals("/show|/x/y|1|null|null|null,a1,b2|I1", srv.get("/show/x/y?p=1").text());
        // included: the caller's paths and first parameter value; the target's are in the include attributes
        assertEquals("</r|/inc|mine|/show/x|p=target|null,a1,b2|I1>", srv.get("/r/inc?p=mine").text());
        // BEFORE| is missing, so the forward dropped the uncommitted output; the target's paths
        // and p=target replace the caller's, and filters a and b run on the forward too.
        assertEquals("/show|/x|target|null|null|null,a1,b2|I1", srv.get("/r/fwd").text());
        // by name: the servlet alone, on the caller's request
        assertEquals("</r|/inc|mine|null|null|null|I1>", srv.get("/r/inc?name=1&p=mine").text());
        // A named forward also drops BEFORE| but keeps the caller's /r and /fwd paths and p=mine,
        // and no filter runs.
        assertEquals("/r|/fwd|mine|null|null|null|I1", srv.get("/r/fwd?name=1&p=mine").text());
    }

    @Test
    public void filtersRunByUrlThenByServletNameWithInitParamsAndOneCanAnswerItself() throws Exception {
        start(null);
        // The URL-mapped filter a runs before the name-mapped filter b, giving a1 then b2.
        assertTrue(srv.get("/show/z").text().contains("|null,a1,b2|"));
        // b2 writes its own answer and does not call the chain, so the servlet prints nothing.
        assertEquals("stopped by b2", srv.get("/show/z?stop=1").text());
        // The ServletException from filter b becomes a 500, and since the chain stopped there the
        // servlet's output line is absent.
        ServerProcess.Answer refused = srv.get("/show/z?refuse=1");
        assertEquals(500, refused.status);
        assertFalse(refused.text(), refused.text().contains("|null,a1,b2|"));
        // "/show/*" covers "/show" itself, as the servlet mapping does
        assertEquals("/show|null|null|null|null|null,a1,b2|I1", srv.get("/show").text());
    }

    @Test
    public void listenersFollowContextAndSessionsAndUrlRewritingKeepsTheSession() throws Exception {
        start(null);
        // No cookie yet, so getSession creates a session: the listener log shows init from the
        // context start, created, then added 1 from setAttribute.
        ServerProcess.Answer first = srv.get("/r/sess?v=1");
        // Keeps only the name=value part of Set-Cookie, dropping attributes such as Path, so it
        // can go back as a Cookie header.
        String cookie = first.header("Set-Cookie").split(";")[0];
        String id = cookie.substring("JSESSIONID=".length());
        // no cookie came: encodeURL hands the new session's id on in the URL
        assertEquals("1 /r/sess?jsessionid=" + id + " init;created;added 1;", first.text());
        // The cookie finds the same session, so setting k again fires attributeReplaced instead of
        // attributeAdded, and encodeURL adds no id because it came by cookie.
        assertEquals("2 /r/sess init;created;added 1;replaced;", srv.get("/r/sess?v=2", "Cookie", cookie).text());
        // without the cookie, the id in the URL finds the session and encodeURL hands it on
        assertEquals("null /r/sess?jsessionid=" + id + " init;created;added 1;replaced;removed;",
            srv.get("/r/sess?rm=1&t=1&jsessionid=" + id).text());
        // The previous request removed k and set the idle limit to one second; sleeping a little
        // over two seconds lets the session expire before the next request.
        Thread.sleep(2100);
        // The expired session is destroyed and getSession makes a new one, so the log ends
        // removed;destroyed;created;.
        assertTrue(srv.get("/r/sess", "Cookie", cookie).text().endsWith("removed;destroyed;created;"));
        // stop through the admin servlet: the context listener sees it
        try {
            // The process may close the connection before it answers, so an IOException here is
            // expected and ignored.
            srv.get("/config?action=shutdown", "Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString("admin:admin".getBytes()));
        } catch (java.io.IOException exitedBeforeAnswering) {
        }
        // Up to 20 seconds for the process to end; contextDestroyed makes the folder "destroyed"
        // through a relative File, so it lands in the server's working folder.
        assertTrue(srv.waitForEnd(20000));
        assertTrue(srv.file("destroyed").isDirectory());
    }

    @Test
    public void errorPagesByStatusAndByExceptionTypeGetTheMessage() throws Exception {
        start(null);
        // a filter that wrapped the response of an earlier request leaves the error pages alone
        assertTrue(srv.get("/show/w?wrap=1").text().contains("|null,a1,b2|"));
        // sendError(404, message) reaches /err through the status-mapped error page, which prints
        // status, message and request URI; the answer keeps status 404.
        ServerProcess.Answer a = srv.get("/r/404");
        assertEquals(404, a.status);
        assertEquals("404 nothing here /r/404", a.text());
        // The IllegalStateException finds /err by exception type; status becomes 500 and the error
        // message is the exception's own.
        a = srv.get("/r/ex");
        assertEquals(500, a.status);
        assertEquals("500 boom /r/ex", a.text());
        // A missing static file also goes to /err by status, with the server's message; trim drops
        // whitespace around the body.
        assertEquals("404 /none.txt doesn't exist /none.txt", srv.get("/none.txt").text().trim());
    }

    private static String md5(String s) throws Exception {
        // signum 1 makes BigInteger read the digest as positive, and %032x restores the leading
        // zeros the number would lose, giving 32 lower-case hex digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
    }

    /** The client's DIGEST answer (RFC 2617, qop auth) to the challenge; the cnonce holds '=' as base64 ones do. */
    private String digest(String challenge, String user, String password) throws Exception {
        // Reluctant groups take realm, nonce and opaque from the challenge, which must list them
        // in that order for find() to match.
        Matcher m = Pattern.compile("realm=\"(.*?)\".*nonce=\"(.*?)\".*opaque=\"(.*?)\"").matcher(challenge);
        assertTrue(challenge, m.find());
        // response = MD5(HA1:nonce:nc:cnonce:qop:HA2), where HA1 = MD5(user:realm:password) and
        // HA2 = MD5(GET:/sec/a.txt); nc, cnonce and qop here must equal those sent in the header
        // below.
        String response = md5(md5(user + ":" + m.group(1) + ":" + password) + ":" + m.group(2) + ":00000001:YWI=:auth:" + md5("GET:/sec/a.txt"));
        // The uri field must be the same path hashed into HA2, or the server's recomputed response
        // would differ.
        return "Digest username=\"" + user + "\", realm=\"" + m.group(1) + "\", nonce=\"" + m.group(2) + "\", uri=\"/sec/a.txt\", "
            + "cnonce=\"YWI=\", nc=00000001, qop=auth, response=\"" + response + "\", opaque=\"" + m.group(3) + "\"";
    }

    @Test
    public void digestLoginChecksTheAnswerAgainstTheUsers() throws Exception {
        start(null);
        assertEquals(401, srv.get("/sec").status);
        ServerProcess.Answer none = srv.get("/sec/a.txt");
        assertEquals(401, none.status);
        String challenge = none.header("WWW-Authenticate");
        assertTrue(challenge, challenge.startsWith("Digest realm=\"R1\", qop=\"auth\""));
        // The right password for user passes; a wrong one gives 401 again; admin authenticates but
        // lacks role user, so the constraint answers 403.
        assertEquals("secret", srv.get("/sec/a.txt", "Authorization", digest(challenge, "user", "user")).text());
        assertEquals(401, srv.get("/sec/a.txt", "Authorization", digest(challenge, "user", "wrong")).status);
        assertEquals(403, srv.get("/sec/a.txt", "Authorization", digest(challenge, "admin", "admin")).status);
    }

    @Test
    public void formLoginShowsTheLoginPageChecksTheFormAndSendsBack() throws Exception {
        start(null);
        // An unauthenticated request under the FORM constraint gets the login page as its body,
        // and the Set-Cookie session carries the pending login.
        ServerProcess.Answer login = srv.get("/fsec/a.txt");
        assertEquals("LOGIN", login.text());
        String cookie = login.header("Set-Cookie").split(";")[0];
        // A failed login answers with the error page's content rather than only a status.
        assertEquals("LOGIN FAILED", srv.request("/j_security_check", "j_username=admin&j_password=bad", "Cookie", cookie).text());
        ServerProcess.Answer ok = srv.request("/j_security_check", "j_username=admin&j_password=admin", "Cookie", cookie);
        // A good login redirects with 302 to the page first asked for, which the server kept in
        // the session.
        assertEquals(302, ok.status);
        assertTrue(ok.header("Location"), ok.header("Location").endsWith("/fsec/a.txt"));
        // The same cookie now carries the login, so the protected file is served.
        assertEquals("form secret", srv.get("/fsec/a.txt", "Cookie", cookie).text());
    }

    @Test
    public void postFormAndMultipartUploadReachTheServletAndABrokenUploadIsAnError() throws Exception {
        start(null);
        // Body and query parameters merge: a keeps both values in body order, %C3%A4+x decodes to
        // ä and a space, q comes from the URL, and getCharacterEncoding is null because no charset
        // was sent.
        assertEquals("a=[1, 2];b=[\u00e4 x];q=[3];null", srv.request("/r/form?q=3", "a=1&b=%C3%A4+x&a=2").text());
        String body = "--xyz\r\nContent-Disposition: form-data; name=\"f\"\r\n\r\nfield\r\n"
            + "--xyz\r\nContent-Disposition: form-data; name=\"up\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\nline1\r\nline2\r\n--xyz--\r\n";
        String type = "multipart/form-data; boundary=xyz";
        // Field f comes back as a parameter and the file part is streamed into R's
        // ByteArrayOutputStream through getOutputStream; the CRLF before the closing boundary is
        // not part of the file.
        assertEquals("field [line1\r\nline2]", srv.request("/r/up", body, "Content-Type", type).text());
        // the boundary after the file straddles the end of the parser's 2048-byte buffer
        String big = new String(new char[1941]).replace('\0', 'a');
        // replace swaps only the file content, so with the fixed part headers the 1941 bytes put
        // the closing boundary across the buffer edge.
        assertEquals("field [" + big + "]", srv.request("/r/up", body.replace("line1\r\nline2", big), "Content-Type", type).text());
        // The body stops inside the field with no closing boundary, and the parser's failure comes
        // back as a 500.
        assertEquals(500, srv.request("/r/up", "--xyz\r\nContent-Disposition: form-data; name=\"f\"\r\n\r\nfie", "Content-Type", type).status);
    }

    @Test
    public void encodingsFromThePropertiesAndTheRequestAndHeadersAndCookies() throws Exception {
        // Both settings form the whole properties file, so everything else stays at its defaults.
        start("UseEncoding=ISO-8859-1\nUseContentEncodingOnUrls=true\n");
        // UseEncoding decodes the parameters; with FORCEUNICODE unset the writer sends each char as one byte
        assertEquals("p=[\u00e4];null", new String(srv.get("/r/form?p=%E4").bytes, "ISO-8859-1"));
        // the request's own charset wins, for the body and for the URL
        assertEquals("p=[\u00e4];UTF-8", new String(srv.request("/r/form", "p=%C3%A4",
            "Content-Type", "application/x-www-form-urlencoded; charset=UTF-8").bytes, "ISO-8859-1"));
        // A charset on a GET's Content-Type also decodes the query string: %C3%A4 read as UTF-8
        // gives one ä, and getCharacterEncoding reports UTF-8.
        assertEquals("p=[\u00e4];UTF-8", new String(srv.get("/r/form?p=%C3%A4", "Content-Type", "text/plain; charset=UTF-8").bytes, "ISO-8859-1"));

        // The cookie b=x=y checks that only the first '=' splits name from value.
        ServerProcess.Answer a = srv.get("/r/hdr", "Cookie", "a=1; b=x=y", "X-A", "va", "X-I", "42", "X-D", "Thu, 01 Jan 1970 00:00:10 GMT");
        // getIntHeader parses 42, and getDateHeader returns milliseconds: ten seconds after the
        // epoch is 10000.
        assertEquals("a=1;b=x=y;va;42;10000", a.text());
        // setHeader then addHeader keeps both X-B values rather than the second replacing the
        // first.
        assertEquals("[b2, b1]", a.headers.get("X-B").toString());
        assertEquals("5", a.header("X-N"));
        // setDateHeader(0) is sent as an RFC 1123 date at the epoch.
        assertEquals("Thu, 01 Jan 1970 00:00:00 GMT", a.header("X-T"));
        // The value with a space is sent quoted, Domain comes before Path, and max age 60 becomes
        // an expires date.
        assertTrue(a.header("Set-Cookie"), a.header("Set-Cookie").startsWith("ck=\"v 1\";Domain=localhost;Path=/r;expires="));
    }

    @Test
    public void resourcePathsOfAFolderAreItsOwnEntries() throws Exception {
        start(null);
        // Written after the start, so getResourcePaths must read the folder at request time.
        srv.write("htdocs/sec/sub/b.txt", "b");
        // Only direct entries are listed: sub/ with its trailing slash but not sub/b.txt; the
        // TreeSet in R sorts them.
        assertEquals("[/sec/a.txt, /sec/sub/]", srv.get("/r/paths?d=/sec/").text());
    }

    @Test
    public void aFileIncludedAfterTheWriterKeepsItsBytes() throws Exception {
        start("UseEncoding=ISO-8859-1\n");
        srv.write("htdocs/u.txt", "\u00e4");
        // R has already taken the writer before the include, so the static file goes through the
        // same output and must still come out as the ä it holds.
        assertEquals("<\u00e4>", srv.get("/r/file").text());
    }

    @Test
    public void eachConstraintKeepsItsRolesAndOneNamingNoRoleLetsNoOneIn() throws Exception {
        // also a filter init-param with an empty value: web.xml still loads
        start(null, "<filter><filter-name>c</filter-name><filter-class>F</filter-class><init-param><param-name>v</param-name><param-value></param-value></init-param></filter>"
            + "<security-constraint><web-resource-collection><url-pattern>/open/*</url-pattern></web-resource-collection></security-constraint>"
            + "<security-constraint><web-resource-collection><url-pattern>/none/*</url-pattern></web-resource-collection><auth-constraint/></security-constraint>"
            + "<security-constraint><web-resource-collection><url-pattern>/p1/*</url-pattern><url-pattern>/p2/*</url-pattern></web-resource-collection>"
            + "<auth-constraint><role-name>user</role-name></auth-constraint></security-constraint>"
            + "<security-constraint><web-resource-collection><url-pattern>/p2/*</url-pattern></web-resource-collection>"
            + "<auth-constraint><role-name>admin</role-name></auth-constraint></security-constraint>");
        // Each folder's file holds the folder's name, so a body shows which folder was served.
        for (String d : new String[] {"open", "none", "p1", "p2"}) srv.write("htdocs/" + d + "/a.txt", d);
        String user = "Basic dXNlcjp1c2Vy", admin = "Basic YWRtaW46YWRtaW4=";
        // A constraint without auth-constraint protects nothing, so no login is asked.
        assertEquals("open", srv.get("/open/a.txt").text());
        // The empty auth-constraint names no role, so even admin gets 403.
        assertEquals(403, srv.get("/none/a.txt", "Authorization", admin).status);
        assertEquals("p1", srv.get("/p1/a.txt", "Authorization", user).text());
        assertEquals(403, srv.get("/p1/a.txt", "Authorization", admin).status);
        assertEquals("p2", srv.get("/p2/a.txt", "Authorization", admin).text());
    }

    @Test
    public void aFilterThatCannotStartLetsNoRequestPast() throws Exception {
        // Filter x names a class that does not exist and is mapped both by URL and to servlet r.
        start(null, "<filter><filter-name>x</filter-name><filter-class>NoSuchFilter</filter-class></filter>"
            + "<filter-mapping><filter-name>x</filter-name><url-pattern>/xu/*</url-pattern></filter-mapping>"
            + "<filter-mapping><filter-name>x</filter-name><servlet-name>r</servlet-name></filter-mapping>"
            // the mapping a filter deleted on the admin page leaves behind
            + "<filter-mapping><filter-name>deleted</filter-name><url-pattern>/gone/*</url-pattern></filter-mapping>");
        srv.write("htdocs/xu/a.txt", "behind x");
        srv.write("htdocs/gone/a.txt", "unfiltered");
        // A request under x's URL mapping fails with 500 instead of running without the filter.
        assertEquals(500, srv.get("/xu/a.txt").status);
        // The servlet-name mapping fails the same way; the 500 comes before r's own 404.
        assertEquals(500, srv.get("/r/404").status);
        // A mapping to a filter name no filter declares is passed over, so the file is served.
        assertEquals("unfiltered", srv.get("/gone/a.txt").text());
    }

    @Test
    public void everyAcceptLanguageHeaderGivesItsOwnLocales() throws Exception {
        start(null);
        // A raw socket lets the request carry two Accept-Language headers; HTTP/1.0 makes the
        // server close the connection, so readAllBytes ends.
        java.net.Socket so = new java.net.Socket("127.0.0.1", srv.port);
        so.getOutputStream().write(("GET /r/loc HTTP/1.0\r\nAccept-Language: de-DE\r\nAccept-Language: fr\r\n\r\n").getBytes("ISO-8859-1"));
        String answer = new String(so.getInputStream().readAllBytes(), "ISO-8859-1");
        so.close();
        // Locales from both headers are kept in order, and de-DE becomes the Locale de_DE.
        assertTrue(answer, answer.endsWith("[de_DE, fr]"));
    }

    @Test
    public void aPathFindsItsMostSpecificTargetAndTheFiltersOfEveryPatternMostGeneralFirst() {
        // No server runs here; the mapper is built with a null argument and filled by hand.
        ServletMapper m = new ServletMapper(null);
        m.addEntry("/a", 1, "prefix"); // a servlet on /a/*, as WebAppConfig keeps it
        m.addEntry("/a/b.html", 1, "exact");
        m.addFilterMapping("/a/*", "fa"); // filters alone: settings entries that must not hide a servlet
        m.addFilterMapping("/*", "fr");
        assertEquals("prefix", m.findTarget("/a").getPath());
        assertEquals("prefix", m.findTarget("/a/x/y").getPath());
        // An exact entry wins over a prefix that also covers the path.
        assertEquals("exact", m.findTarget("/a/b.html").getPath());
        assertEquals(5, m.findTarget("/c.html").getType());
        java.util.Vector f = m.findFiltered("/a/x/y");
        assertEquals("fr fa", ((com.ElmeRen.HttpSrv.util.MapEntry) f.elementAt(0)).getFilterNames()[0] + " "
            + ((com.ElmeRen.HttpSrv.util.MapEntry) f.elementAt(1)).getFilterNames()[0]);
    }
}
