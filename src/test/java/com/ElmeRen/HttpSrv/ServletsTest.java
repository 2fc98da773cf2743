/*
 * Starts a separate headless server for each test in a fresh temporary folder, after compiling a
 * test servlet from a source string into servlets/. start(mapped) can also register Probe in
 * web.xml, so one class is reached both through a named mapping and under /servlet/. @After stops
 * whichever server the test started. The tests check servlet lifecycle and init parameters, the
 * counts the GIF counter stores, session cookies and their invalidation, the paths a servlet sees
 * directly and inside an include, and HTTP dates under a non-English locale.
 */
package com.ElmeRen.HttpSrv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FileInputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Servlets of the root web application: web.xml mappings, /servlet/ClassName, the GIF counter, sessions. */
public class ServletsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Null until a test starts a server, which stop checks.
     */
    private ServerProcess srv;

    /** Counts its inits (init also leaves the folder "inited"); ?v= stores v in the session, ?clear=1 runs Clear Sessions. */
    private static final String PROBE = "import javax.servlet.http.*;\n"
        + "public class Probe extends HttpServlet { static int inits;\n"
        + " public void init() { inits++; new java.io.File(\"inited\").mkdir(); }\n"
        + " public void doGet(HttpServletRequest q, HttpServletResponse r) throws java.io.IOException {\n"
        + "  if (q.getParameter(\"clear\") != null) { com.ElmeRen.HttpSrv.jzHttpSrv.getRootLoader().getWebApp().invalidateAllSessions(); return; }\n"
        + "  if (q.getParameter(\"v\") != null) q.getSession(true).setAttribute(\"v\", q.getParameter(\"v\"));\n"
        + "  HttpSession s = q.getSession(false);\n"
        + "  r.getWriter().print(\"inits=\" + inits + \" p=\" + getInitParameter(\"p\") + \" v=\" + (s == null ? null : s.getAttribute(\"v\"))); } }\n";

    private ServerProcess start(boolean mapped) throws Exception {
        srv = new ServerProcess(tmp.newFolder("srv"));
        srv.compileServlet("Probe", PROBE);
        // load-on-startup makes the server create Probe while starting, and init-param gives it
        // p=42.
        if (mapped) srv.addToWebXml("<servlet><servlet-name>probe</servlet-name><servlet-class>Probe</servlet-class>"
                + "<init-param><param-name>p</param-name><param-value>42</param-value></init-param>"
                + "<load-on-startup>1</load-on-startup></servlet>"
                + "<servlet-mapping><servlet-name>probe</servlet-name><url-pattern>/probe</url-pattern></servlet-mapping>");
        // Passes -Dport so the server listens on the port the helper waits on.
        return srv.startOnPort();
    }

    @After
    public void stop() throws Exception {
        if (srv != null) srv.stop();
    }

    @Test
    public void mappedServletStartsAtLoadAndGetsItsInitParamsAndClassesRunUnderServlet() throws Exception {
        start(true);
        // The folder exists before any request, so init already ran at start.
        assertTrue(srv.file("inited").isDirectory());
        assertEquals("inits=1 p=42 v=null", srv.get("/probe").text());
        // The server sends /probe/more to the same mapped instance, so inits stays 1.
        assertEquals("inits=1 p=42 v=null", srv.get("/probe/more").text());
        // the class itself, not the web.xml servlet: a second instance without the init params
        assertEquals("inits=2 p=null v=null", srv.get("/servlet/Probe").text());
    }

    @Test
    public void gifCounterCountsEachUserApart() throws Exception {
        start(false);
        ServerProcess.Answer gif = srv.get("/gifCounter?username=a");
        assertEquals("image/gif", gif.header("Content-Type"));
        // Only the six-byte GIF header is compared, not the rest of the picture.
        assertArrayEquals("GIF89a".getBytes(), java.util.Arrays.copyOf(gif.bytes, 6));
        // count reads the stored total for user a from data/counter/a.txt.
        assertEquals(1, count("a"));
        srv.get("/gifCounter?username=a");
        // User b, with colours and transparency set, is counted apart from a.
        srv.get("/gifCounter?username=b&fgcolor=ff0000&bgcolor=00ff00&transparent=1");
        assertEquals(2, count("a"));
        assertEquals(1, count("b"));
        // A colour that is not hex makes the servlet fail with 500.
        assertEquals(500, srv.get("/gifCounter?username=a&fgcolor=zz").status);
    }

    private int count(String user) throws Exception {
        // readInt takes the first four bytes of the file as one big-endian int.
        DataInputStream in = new DataInputStream(new FileInputStream(srv.file("data/counter/" + user + ".txt")));
        try {
            return in.readInt();
        } finally {
            in.close();
        }
    }

    @Test
    public void sessionValueComesBackWithTheCookieUntilClearSessions() throws Exception {
        start(false);
        ServerProcess.Answer first = srv.get("/servlet/Probe?v=x");
        // Keeps only name=value before the first semicolon, the form a Cookie header takes.
        String cookie = first.header("Set-Cookie").split(";")[0];
        assertTrue(cookie, cookie.startsWith("JSESSIONID="));
        assertTrue(srv.get("/servlet/Probe", "Cookie", cookie).text().endsWith("v=x"));
        // Without the cookie the request has no session, so v is null.
        assertTrue(srv.get("/servlet/Probe").text().endsWith("v=null"));
        srv.get("/servlet/Probe?clear=1");
        // After Clear Sessions the old cookie no longer finds its session.
        assertTrue(srv.get("/servlet/Probe", "Cookie", cookie).text().endsWith("v=null"));
    }

    /** Prints its path info, ?p, Accept and print(65); /inc includes /servlet/Echo/x, which prints the include servlet_path and path_info. */
    private static final String ECHO = "import javax.servlet.http.*;\n"
        + "public class Echo extends HttpServlet {\n"
        + " public void doGet(HttpServletRequest q, HttpServletResponse r) throws javax.servlet.ServletException, java.io.IOException {\n"
        + "  java.io.PrintWriter w = r.getWriter();\n"
        + "  if (q.getAttribute(\"javax.servlet.include.request_uri\") != null) { w.print(\"[\" + q.getAttribute(\"javax.servlet.include.servlet_path\")"
        + " + q.getAttribute(\"javax.servlet.include.path_info\") + \"]\"); return; }\n"
        + "  w.print(q.getPathInfo() + \"|\" + q.getParameter(\"p\") + \"|\" + q.getHeader(\"Accept\") + \"|\"); w.print(65);\n"
        + "  if (\"/inc\".equals(q.getPathInfo())) q.getRequestDispatcher(\"/servlet/Echo/x\").include(q, r); } }\n";

    @Test
    public void servletSeesItsEscapedPathQueryAndAcceptAndAnIncludedOneItsOwnPaths() throws Exception {
        srv = new ServerProcess(tmp.newFolder("srv"));
        srv.compileServlet("Echo", ECHO);
        srv.startOnPort();
        // %20 reaches getPathInfo decoded as a space, and print(int) writes the digits 65.
        assertEquals("/a b|1|text/plain|65", srv.get("/servlet/Echo/a%20b?p=1", "Accept", "text/plain").text());
        // Inside the include the javax.servlet.include attributes give the target's own paths,
        // /servlet/Echo and /x, printed in brackets after the outer output.
        assertTrue(srv.get("/servlet/Echo/inc").text().endsWith("65[/servlet/Echo/x]"));
    }

    /** Answers with Last-Modified 1000000000000 (Sun, 09 Sep 2001 01:46:40 GMT). */
    private static final String LM = "import javax.servlet.http.*;\n"
        + "public class LM extends HttpServlet { protected long getLastModified(HttpServletRequest q) { return 1000000000000L; }\n"
        + " public void doGet(HttpServletRequest q, HttpServletResponse r) throws java.io.IOException { r.getWriter().print(\"ok\"); } }\n";

    @Test
    public void httpDatesAreEnglishOnAGermanServer() throws Exception {
        srv = new ServerProcess(tmp.newFolder("srv"));
        srv.compileServlet("LM", LM);
        // start adds no -Dport, so it is passed here along with a German default locale for the
        // server JVM.
        srv.start("-Dport=" + srv.port, "-Duser.language=de", "-Duser.country=DE");
        // The header keeps English day and month names although the server's locale is German.
        assertEquals("Sun, 09 Sep 2001 01:46:40 GMT", srv.get("/servlet/LM").header("Last-Modified"));
        // An If-Modified-Since equal to the servlet's last modified time gives 304.
        assertEquals(304, srv.get("/servlet/LM", "If-Modified-Since", "Sun, 09 Sep 2001 01:46:40 GMT").status);
    }
}
