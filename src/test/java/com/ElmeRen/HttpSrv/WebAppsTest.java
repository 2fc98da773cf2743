/*
 * Shares one headless server across all tests. @BeforeClass prepares it with settings, a war and a
 * war alias, a virtual host, a virtual path, CGI scripts, a JSP exec map, and servlet and bean
 * classes built in two versions each. compile builds every class from one template whose output
 * text names its version, so after class files or jars are swapped the answers show which version
 * the server loaded. The tests change shared state: the war test adds and removes wars, and the
 * reload test overwrites classes, so each assertion depends on the server's state at that point.
 */
package com.ElmeRen.HttpSrv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Web applications as the headless server runs them: wars in wars/ (WAR map, Reload Wars and
 * remove through the admin servlet, PreLoadWars), virtual hosts, the virtual paths, CGI and JSP
 * exec maps of WEB-INF/bjServer.xml, and reloading of changed classes.
 */
public class WebAppsTest {
    static final String ADMIN = "Basic YWRtaW46YWRtaW4="; // admin:admin
    static ServerProcess srv;

    @BeforeClass
    public static void start() throws Exception {
        // A plain temporary folder rather than the TemporaryFolder rule, which works per test
        // while this server lives for the whole class.
        srv = new ServerProcess(Files.createTempDirectory("war").toFile());
        // The simple user database, war preloading, the Perl location for env.pl, and automatic
        // reloading of JSP beans and servlets, which the reload test relies on.
        srv.write("config/jzHttpSrv.properties",
                "USERDATABASECLASS=com.ElmeRen.HttpSrv.srvDB.simpleUserDB\nPreLoadWars=true\nPERLEXECLOC=/usr/bin/perl\nJSPBEANAUTORELOAD=true\nSERVLETAUTORELOAD=true\n");
        // The key store maps to the war /shop, so /store serves the shop war as well.
        srv.write("config/warmap.properties", "store=/shop\n");
        // Requests with Host alt.example are served from the folder vh.
        srv.write("config/virtualHost.properties", "alt.example=vh\n");
        srv.write("vh/index.html", "vhost page");
        // Builds wars/shop.war with page text v1 before start, so PreLoadWars can expand it.
        war("shop", "v1");
        // a virtual path, a CGI folder and a JSP exec map
        String root = srv.dir.getAbsolutePath();
        // Appends to the shipped bjServer.xml: /docs maps to the folder other, cgi-bin to cgi, and
        // /docs gets JSP exec type 1, all with absolute paths into the copy.
        srv.write("htdocs/WEB-INF/bjServer.xml", srv.read("htdocs/WEB-INF/bjServer.xml")
                + "<VirtualPath><VPathTAG>/docs</VPathTAG><VPathPth>" + root + "/other</VPathPth></VirtualPath>\n"
                + "<BajieSrvCGIBINMapping><CGIMapTAG>cgi-bin</CGIMapTAG><CGIMapDIR>" + root + "/cgi</CGIMapDIR></BajieSrvCGIBINMapping>\n"
                + "<BajieSrvJspExecMap><JspMapTag>/docs</JspMapTag><JspMapType>1</JspMapType></BajieSrvJspExecMap>\n");
        srv.write("other/o.txt", "other file");
        // Lies beside other, to check that /docs/../ cannot reach it.
        srv.write("beside.txt", "beside other");
        srv.write("other/x.jsp", "<%= 6*7 %> from jsp");
        // Reads the POST body only when CONTENT_LENGTH is positive, then prints the method, query
        // string and body in the exact form the test expects.
        srv.write("cgi/env.pl", "read(STDIN, $b, $ENV{CONTENT_LENGTH}) if $ENV{CONTENT_LENGTH} > 0;\n"
                + "print \"Content-Type: text/plain\\r\\nX-Cgi: perl\\r\\n\\r\\n\";\n"
                + "print \"$ENV{REQUEST_METHOD} q=$ENV{QUERY_STRING} body=$b\";\n");
        srv.write("cgi/plain.sh", "#!/bin/sh\nprintf 'Content-Type: text/plain\\r\\n\\r\\n'\necho \"sh q=$QUERY_STRING\"\n");
        // Set executable for the CGI runner; env.pl is not, and the settings give a Perl location
        // for it.
        srv.file("cgi/plain.sh").setExecutable(true);
        // a servlet and a bean in the root context, a servlet in a lib/ jar
        compile("htdocs/WEB-INF/classes", "Ver", "ver one");
        compile("htdocs/WEB-INF/classes", "pk.Bean", "bean one");
        compile("v2", "Ver", "ver two");
        compile("v2", "pk.Bean", "bean two");
        compile("j1", "LibS", "lib one");
        compile("j2", "LibS", "lib two");
        // lib/libs.jar holds LibS version one; the reload test rewrites the same jar with j2's
        // class.
        jar("lib/libs.jar", "j1", "LibS.class");
        // The page prints the bean's toString, which carries its version text.
        srv.write("htdocs/bean.jsp", "<jsp:useBean id=\"b\" class=\"pk.Bean\"/><%= b %>");
        srv.addToWebXml("<servlet><servlet-name>ver</servlet-name><servlet-class>Ver</servlet-class></servlet>"
                + "<servlet-mapping><servlet-name>ver</servlet-name><url-pattern>/ver</url-pattern></servlet-mapping>"
                + "<servlet><servlet-name>libs</servlet-name><servlet-class>LibS</servlet-class></servlet>"
                + "<servlet-mapping><servlet-name>libs</servlet-name><url-pattern>/libs</url-pattern></servlet-mapping>");
        srv.startOnPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        srv.stop();
    }

    /** A servlet (or bean) class whose toString/doGet gives text; destroy leaves destroyed-text. */
    static void compile(String dir, String cls, String text) throws Exception {
        // With no dot, dot is -1, so the whole name is the class and no package line is written;
        // pk.Bean gives package pk and class Bean.
        int dot = cls.lastIndexOf('.');
        String name = cls.substring(dot + 1);
        // text is pasted unescaped into Java string literals, so it must hold no quotes or
        // backslashes. doGet includes the ?inc= path when given; otherwise it prints text, the who
        // init parameter, and when there is path info also the context path and path info.
        String src = (dot < 0 ? "" : "package " + cls.substring(0, dot) + ";\n")
                + "public class " + name + " extends javax.servlet.http.HttpServlet {\n"
                + " public String toString() { return \"" + text + "\"; }\n"
                + " public void doGet(javax.servlet.http.HttpServletRequest q, javax.servlet.http.HttpServletResponse r)"
                + " throws java.io.IOException, javax.servlet.ServletException {"
                + " if (q.getParameter(\"inc\") != null) { q.getRequestDispatcher(q.getParameter(\"inc\")).include(q, r); return; }"
                + " r.getWriter().print(\"" + text + " \" + getInitParameter(\"who\")"
                + " + (q.getPathInfo() == null ? \"\" : \" \" + q.getContextPath() + \" \" + q.getPathInfo())); }\n"
                + " public void destroy() { try { new java.io.FileOutputStream(\"destroyed-" + text.replace(' ', '-')
                + "\").close(); } catch (java.io.IOException e) {} }\n}\n";
        // Each source sits under a folder named after its text, with spaces as dashes, so two
        // versions of one class keep separate sources.
        File f = srv.file("src/" + text.replace(' ', '-') + "/" + name + ".java");
        srv.write("src/" + text.replace(' ', '-') + "/" + name + ".java", src);
        srv.file(dir).mkdirs();
        // Compiled against servlet-api.jar alone, since the template uses nothing from the server.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", srv.file(dir).getPath(),
                "-cp", srv.file("boot/servlet-api.jar").getPath(), f.getPath()));
    }

    /** Zips entries {name, text, file} into path: the entry holds text, or the file when text is null. */
    static void zip(String path, String[][] entries) throws Exception {
        srv.file(path).getParentFile().mkdirs();
        ZipOutputStream z = new ZipOutputStream(new FileOutputStream(srv.file(path)));
        for (String[] e : entries) {
            z.putNextEntry(new ZipEntry(e[0]));
            // The entry holds e[1] as UTF-8 when present; otherwise the file e[2], a path relative
            // to the server folder.
            z.write(e[1] != null ? e[1].getBytes("UTF-8") : Files.readAllBytes(srv.file(e[2]).toPath()));
        }
        z.close();
    }

    static void jar(String path, String dir, String cls) throws Exception {
        // A single entry named cls, read from dir/cls.
        zip(path, new String[][] { { cls, null, dir + "/" + cls } });
    }

    /** wars/NAME.war: a static page saying text and servlet Hi (class Ver of the root) at /hi and /hello/*. */
    static void war(String name, String text) throws Exception {
        // The output folder is unique to name and text, e.g. w-shopv1, so rebuilding shop as v2
        // does not pick up the v1 class.
        compile("w-" + name + text, "Ver", name + " " + text);
        zip("wars/" + name + ".war", new String[][] { { "page.txt", text },
                { "WEB-INF/web.xml", "<web-app><servlet><servlet-name>hi</servlet-name><servlet-class>Ver</servlet-class>"
                        + "<init-param><param-name>who</param-name><param-value>in war</param-value></init-param></servlet>"
                        + "<servlet-mapping><servlet-name>hi</servlet-name><url-pattern>/hi</url-pattern></servlet-mapping>"
                        + "<servlet-mapping><servlet-name>hi</servlet-name><url-pattern>/hello/*</url-pattern></servlet-mapping></web-app>" },
                { "WEB-INF/classes/Ver.class", null, "w-" + name + text + "/Ver.class" } });
    }

    static String get(String path) throws Exception {
        ServerProcess.Answer a = srv.get(path);
        // Status and trimmed body in one string, e.g. "200 v1".
        return a.status + " " + a.text().trim();
    }

    @Test
    public void warsDeployMapReloadAndRemove() throws Exception {
        assertTrue("PreLoadWars expands at start", srv.file("wars/shop/WEB-INF/web.xml").isFile());
        // a relative path is within the war, found before its page was ever asked for itself
        assertEquals("200 v1", get("/shop/hi?inc=page.txt"));
        assertEquals("200 v1", get("/shop/page.txt"));
        // The war's Ver prints shop v1, then its who init parameter, in war.
        assertEquals("200 shop v1 in war", get("/shop/hi"));
        assertEquals("200 v1", get("/store/page.txt"));
        // path info follows the context path of each URL, the war's own and its alias
        assertEquals("200 shop v1 in war /store /b", get("/store/hello/b"));
        assertEquals("200 shop v1 in war /shop /x", get("/shop/hello/x"));
        // Waits over a second so the rebuilt wars get a later modification time than the first
        // ones, even where file times keep whole seconds.
        Thread.sleep(1100);
        war("shop", "v2");
        war("more", "v1");
        // Reload Wars through the admin servlet, with Basic credentials, picks up shop v2 and the
        // new war more.
        assertEquals(200, srv.get("/config?action=actreloadWars", "Authorization", ADMIN).status);
        assertEquals("200 v2", get("/shop/page.txt"));
        assertEquals("200 more v1 in war", get("/more/hi"));
        // After more is deleted its pages answer 404.
        assertEquals(200, srv.get("/config?action=ACTDELETEWAR&warName=/more", "Authorization", ADMIN).status);
        assertEquals(404, srv.get("/more/page.txt").status);
    }

    @Test
    public void virtualHostsServeTheirRoot() throws Exception {
        assertTrue(raw("alt.example").endsWith("vhost page"));
        // Any other host falls back to the main htdocs, whose shipped index.html contains the text
        // checked.
        assertTrue(raw("www.example").contains("jzHttpSrv works"));
    }

    static String raw(String host) throws Exception {
        // A raw socket lets the test choose the Host header; with HTTP/1.0 the server closes the
        // connection, which ends the read loop.
        Socket s = new Socket("127.0.0.1", srv.port);
        OutputStream out = s.getOutputStream();
        out.write(("GET /index.html HTTP/1.0\r\nHost: " + host + "\r\n\r\n").getBytes("ISO-8859-1"));
        InputStream in = s.getInputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1; ) buf.write(c);
        s.close();
        // Returns headers and body together, so callers check only the end or a substring.
        return buf.toString("ISO-8859-1").trim();
    }

    @Test
    public void virtualPathsCgiAndJspExecMap() throws Exception {
        assertEquals("200 other file", get("/docs/o.txt"));
        // Only the body is checked: the path must not escape the virtual path's folder, whatever
        // status comes back.
        assertFalse(get("/docs/../beside.txt").endsWith("beside other"));
        // The JSP under the exec map is compiled and run, and 6*7 prints as 42.
        assertEquals("200 42 from jsp", get("/docs/x.jsp"));
        ServerProcess.Answer a = srv.get("/cgi-bin/env.pl?a=1");
        assertEquals("perl", a.header("X-Cgi"));
        // On GET the script gets no positive CONTENT_LENGTH, so body is empty.
        assertEquals("GET q=a=1 body=", a.text());
        // The form-encoded POST body reaches the script on stdin while the query string still
        // arrives.
        assertEquals("POST q=b=2 body=x=hello", srv.request("/cgi-bin/env.pl?b=2", "x=hello").text());
        assertEquals("sh q=c=3", srv.get("/cgi-bin/plain.sh?c=3").text().trim());
    }

    @Test
    public void changedClassesReloadAndUnloadDestroys() throws Exception {
        assertEquals("200 ver one null", get("/ver"));
        assertEquals("200 bean one", get("/bean.jsp"));
        assertEquals("200 lib one null", get("/libs"));
        // Waits over a second so the copied class files get a later time than the loaded ones.
        Thread.sleep(1100);
        Files.copy(srv.file("v2/Ver.class").toPath(), srv.file("htdocs/WEB-INF/classes/Ver.class").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Files.copy(srv.file("v2/pk/Bean.class").toPath(), srv.file("htdocs/WEB-INF/classes/pk/Bean.class").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        jar("lib/libs.jar", "j2", "LibS.class");
        // The new Ver and bean are served with no admin action, through the auto reload settings.
        assertEquals("200 ver two null", get("/ver"));
        assertEquals("200 bean two", get("/bean.jsp"));
        // After the admin servlet reloads beans, /libs serves the rewritten jar's class, and the
        // old instance's destroy has left destroyed-lib-one.
        assertEquals(200, srv.get("/config?action=actreloadbeans", "Authorization", ADMIN).status);
        assertEquals("200 lib two null", get("/libs"));
        assertTrue(srv.file("destroyed-lib-one").exists());
        // Clear Servlets unloads LibS version two, whose destroy writes destroyed-lib-two.
        assertEquals(200, srv.get("/config?action=actclearservlets", "Authorization", ADMIN).status);
        assertTrue(srv.file("destroyed-lib-two").exists());
    }
}
