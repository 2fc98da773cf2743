/*
 * Drives the admin servlet at /config through form posts and checks both what it writes to the
 * configuration files and that the running server follows each change at once. @Before only copies
 * a fresh folder; each test starts the server itself, since some compile servlets or add JVM
 * options first, and @After stops it. admin posts as admin, requires 200 and returns the page; as
 * posts under any user, and status sends one request to another listener by briefly swapping the
 * helper's port.
 */
package com.ElmeRen.HttpSrv.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.Socket;
import java.util.Base64;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ElmeRen.HttpSrv.ServerProcess;

/** The admin servlet srvConfig at /config of the shipped working folder, each page's actions. */
public class SrvConfigTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ServerProcess srv;

    @Before
    public void start() throws Exception {
        // Only copies the folder; each test decides how to start the server.
        srv = new ServerProcess(tmp.newFolder("srv"));
    }

    @After
    public void stop() throws Exception {
        // stop does nothing when no process was started.
        srv.stop();
    }

    private static String basic(String user) {
        // Encodes user:password with the platform charset for the Basic scheme.
        return "Basic " + Base64.getEncoder().encodeToString(user.getBytes());
    }

    private ServerProcess.Answer as(String user, String form) throws IOException {
        // A null form sends a GET, otherwise a form-encoded POST, with the credentials in the
        // Authorization header.
        return srv.request("/config", form, "Authorization", basic(user));
    }

    /** The page of the action as admin; it must answer 200. */
    private String admin(String form) throws IOException {
        ServerProcess.Answer a = as("admin:admin", form);
        // The page text is the failure message, so a wrong status shows what the servlet answered.
        assertEquals(a.text(), 200, a.status);
        return a.text();
    }

    private Properties props(String path) throws IOException {
        Properties p = new Properties();
        // Reads the file again on every call, so it sees what the server last saved.
        p.load(new StringReader(srv.read(path)));
        return p;
    }

    private int status(int port, String path, String... headers) throws IOException {
        // The port field is swapped for one request and restored in finally, even when the request
        // throws.
        int p = srv.port;
        srv.port = port;
        try {
            return srv.get(path, headers).status;
        } finally {
            srv.port = p;
        }
    }

    @Test
    public void loginChallengeToolbarForAdminRefusalForOthers() throws Exception {
        srv.startOnPort();
        ServerProcess.Answer none = srv.get("/config");
        assertEquals(401, none.status);
        assertTrue(none.header("WWW-Authenticate").startsWith("Basic"));
        String page = admin(null);
        assertTrue(page, page.contains("<title>jzHttpSrv Server Configuration</title>"));
        assertTrue(page, page.contains("action=actcommomprop\">Edit Common Properties"));
        // user:user, a valid login that can read /priv below, is refused with 403 here.
        assertEquals(403, as("user:user", null).status);
    }

    @Test
    public void commonSettingsAreSavedAndInForceAndAnEmptyEncodingSaves() throws Exception {
        srv.startOnPort();
        // One post saves every common setting, with PROPSET_DEF_ENCODING left empty. Field names
        // differ from the saved keys: propthreads becomes THREADSPOOLSIZE, and propdebugmode=on
        // becomes DEBUGMODE=ON.
        admin("action=actsavcommomprop&PROPSETHOMEDIR=htdocs&PROPSET_DEF_ENCODING=&propthreads=42&propinitthreads=4"
                + "&propdebugmode=on&propjspcmp=javac+-g+-classpath+jzHttpSrv.jar&PROPJSPCMPCLPTH=-cp"
                + "&propsetperlloc=/usr/bin/perl&propreusejspclasses=false"
                + "&propuserdbcls=com.ElmeRen.HttpSrv.srvDB.simpleUserDB&PROPCHECKTHROWILLEGALSTATS=false&ALLOWCLSONLYJSP=on");
        // a page that shows the server list leaves the settings as they are
        admin("action=actshowsrvs");
        Properties p = props("config/jzHttpSrv.properties");
        assertEquals("true", p.getProperty("ALLOWCLSONLYJSP"));
        assertEquals("42", p.getProperty("THREADSPOOLSIZE"));
        assertEquals("4", p.getProperty("INITTHREADSPOOLSIZE"));
        assertEquals("ON", p.getProperty("DEBUGMODE"));
        assertEquals("javac -g -classpath jzHttpSrv.jar", p.getProperty("JSPCOMPILERSTR"));
        assertEquals("-cp", p.getProperty("CLASSPATHTAG"));
        assertEquals("/usr/bin/perl", p.getProperty("PERLEXECLOC"));
        assertEquals("false", p.getProperty("UseExistingJspCompiledClasses"));
        assertEquals("false", p.getProperty("CHECKILLEGALSTATES"));
        assertEquals("htdocs", p.getProperty("HOMEDIR"));
        assertEquals("com.ElmeRen.HttpSrv.srvDB.simpleUserDB", p.getProperty("USERDATABASECLASS"));
        // The empty encoding writes no UseEncoding key at all.
        assertEquals(null, p.getProperty("UseEncoding"));
        String page = admin("action=actcommomprop");
        assertTrue(page, page.contains("name=propthreads value=42"));
        assertTrue(page, page.contains("debug mode is currently enabled"));
        // The edit form shows the saved values again, these two inside single quotes.
        assertTrue(page, page.contains("name=PROPJSPCMPCLPTH value='-cp'"));
        assertTrue(page, page.contains("name=PROPSET_DEF_ENCODING value=''"));
        // A save with no fields leaves propdebugmode absent, and debug mode then shows as
        // disabled.
        admin("action=actsavcommomprop");
        assertTrue(admin("action=actcommomprop").contains("debug mode is currently disabled"));
    }

    @Test
    public void aListenerIsAddedRenamedAndRemoved() throws Exception {
        srv.startOnPort();
        int port2 = ServerProcess.freePort();
        // PROXYPORT is empty and propaddr is 0; the key checked below ends in all_IPs.
        String page = admin("action=actmakenewServer&propport=" + port2 + "&PROXYPORT=&propsrvname=Second&propaddr=0");
        assertTrue(page, page.contains("Server started"));
        // The new listener serves the same htdocs as the first.
        assertEquals(200, status(port2, "/index.html"));
        // The key is built from the port and all_IPs with underscores; its value lists ServerName
        // among the settings.
        String key = "startServerServer_on_port_" + port2 + "_all_IPs";
        assertTrue(props("config/jzHttpSrv.properties").getProperty(key).contains("ServerName=Second,"));
        // The same name with spaces, form-encoded as +, identifies the listener in later actions.
        String id = "propsrvid=Server+on+port+" + port2 + "+all+IPs";
        page = admin("action=actsetsrvistprop&propsrvname=Renamed&" + id);
        assertTrue(page, page.contains("<tr><td>Server Name</td><td>Renamed</td></tr>"));
        assertTrue(admin("action=actshowsrvs").contains("<tr><td>Renamed</td><td>" + port2 + "</td>"));
        assertTrue(admin("action=actdelsrv&" + id).contains("Server removed"));
        // Removing the listener also deletes its key from the file.
        assertEquals(null, props("config/jzHttpSrv.properties").getProperty(key));
        try {
            // A refused connection shows the listener closed; a successful one fails the test.
            new Socket("127.0.0.1", port2).close();
            throw new AssertionError("port " + port2 + " still answers");
        } catch (IOException expected) {
        }
    }

    @Test
    public void usersAreAddedEditedDeletedSavedAndUsableAtOnce() throws Exception {
        srv.startOnPort();
        // Roles sent comma-separated come back in the page separated by spaces.
        assertTrue(admin("action=actadduser&username=bob&userpass=pw1&userrole=admin,dev").contains("<td>admin dev </td>"));
        admin("action=actsaveuser");
        // Saved as password followed by roles, comma-separated.
        assertEquals("pw1,admin,dev", props("config/users.properties").getProperty("bob"));
        // The new user can log in at once, without a reload.
        assertEquals(200, as("bob:pw1", null).status);
        // Adding a name that exists replaces its password and roles.
        admin("action=actadduser&username=bob&userpass=pw2&userrole=dev");
        admin("action=actsaveuser");
        assertEquals("pw2,dev", props("config/users.properties").getProperty("bob"));
        // The old password now gets 401; the new one logs in, but without the admin role gets 403.
        assertEquals(401, as("bob:pw1", null).status);
        assertEquals(403, as("bob:pw2", null).status);
        admin("action=actdeluser&username=bob");
        admin("action=actsaveuser");
        assertEquals(null, props("config/users.properties").getProperty("bob"));
        assertEquals(401, as("bob:pw2", null).status);
        // a user written to the file by hand logs in after reloadSrvUsrDb
        srv.write("config/users.properties", srv.read("config/users.properties") + "carl=c1,admin\n");
        // A hand edit is not seen until reloadSrvUsrDb rereads the file.
        assertEquals(401, as("carl:c1", null).status);
        admin("action=reloadSrvUsrDb");
        assertEquals(200, as("carl:c1", null).status);
    }

    @Test
    public void webAppSettingsAreSavedAndInForce() throws Exception {
        // Cnt prints its init parameter p and the context parameter c, both set later through
        // admin actions.
        srv.compileServlet("Cnt", "public class Cnt extends javax.servlet.http.HttpServlet {"
                + " public void doGet(javax.servlet.http.HttpServletRequest q, javax.servlet.http.HttpServletResponse r)"
                + " throws java.io.IOException { r.getWriter().print(getInitParameter(\"p\") + \" \""
                + " + getServletContext().getInitParameter(\"c\")); } }");
        // Flt writes its t parameter and does not call the chain, so it alone produces the answer.
        srv.compileServlet("Flt", "public class Flt implements javax.servlet.Filter { String t;"
                + " public void init(javax.servlet.FilterConfig c) { t = c.getInitParameter(\"t\"); }"
                + " public void doFilter(javax.servlet.ServletRequest q, javax.servlet.ServletResponse r,"
                + " javax.servlet.FilterChain c) throws java.io.IOException { r.getWriter().print(t); }"
                + " public void destroy() {} }");
        srv.write("htdocs/nojsp/t.jsp", "<%= 6 * 7 %>");
        srv.write("htdocs/a.foo", "foo");
        srv.write("htdocs/nf.html", "NOT FOUND PAGE");
        srv.write("htdocs/priv/s.txt", "secret");
        srv.write("htdocs/sub/start.txt", "welcome");
        srv.write("vdir/v.txt", "virtual");
        // A context parameter with a non-ASCII character, to check that web.xml keeps it through
        // the admin servlet's rewrites.
        srv.addToWebXml("<context-param><param-name>e</param-name><param-value>5 \u20ac</param-value></context-param>");
        // -Dfile.encoding=UTF-8 gives the server JVM UTF-8 as its default charset.
        srv.start("-Dport=" + srv.port, "-Dfile.encoding=UTF-8");
        // Registers alias cnt for class Cnt; the next lines give it p=P1, the URL /count and the
        // extension cnx.
        admin("action=actedtsvtals&propservletaliasname=cnt&propservletname=Cnt&propjspfilename=");
        admin("action=actedtsvtalsprm&propservletaliasname=cnt&propgenprmname=p&propgenprmval=P1");
        admin("action=actaddsvturlmap&propgenprmname=/count&propgenprmval=cnt");
        admin("action=actaddsvtextmap&propgenprmname=cnx&propgenprmval=cnt");
        admin("action=actsavctxprm&ctxprmname=c&ctxprmval=C1");
        admin("action=actaddmime&propgenprmname=foo&propgenprmval=application/x-foo");
        admin("action=actaddwelcomefile&propgenprmname=start.txt");
        admin("action=actsaveerrorpage&errorcode=404&pagloc=/nf.html");
        admin("action=ACT_PROTECTEDURL_ADDURL&ACT_PROTECTEDURL_URLNAME=/priv/*&PROP_PROTECTEDURL_ROLE_NAME=user");
        String page = admin("action=ACT_PROTECTEDURL_DELROLE&ACT_PROTECTEDURL_URLNAME=/priv/*&PROP_PROTECTEDURL_ROLE_NAME=other");
        assertFalse(page, page.contains("Error Happened"));
        admin("action=actsavevpath&vpathurl=/virt&vpathdir=" + srv.file("vdir").getAbsolutePath());
        admin("action=ACTAUTADDFLTALS&ADDCLASSNAMEFlt=on&ALIASNAMEFlt=flt");
        admin("action=ACTEDTFILTERPRM&filtername=flt&paramname=t&paramvalue=T1");
        admin("action=ACTURLMAPFILTERS&urlmap=/f/*&filtername=flt");
        // Before any exec map covers /nojsp, its JSP runs and prints 42.
        assertEquals("42", srv.get("/nojsp/t.jsp").text().trim());
        // Type 2 on /nojsp makes the server refuse its JSP with 403, as checked below.
        admin("action=ACTSAVEJSPEXECMAP&jspexecurl=/nojsp&jspexectype=2");
        // each mapping row selects its own type, the add form none
        String[] rows = admin("action=ACTSAVEJSPEXECMAP&jspexecurl=/b&jspexectype=1").split("<select name=jspexectype>");
        // With /nojsp and /b mapped there are three selects, one per row plus the add form; split
        // gives the text before the first one plus one piece each, so 4.
        assertEquals(4, rows.length);
        for (int i = 1; i < rows.length; i++)
            assertEquals(rows[i], i < 3 ? 1 : 0, rows[i].substring(0, rows[i].indexOf("</select>")).split("selected", -1).length - 1);
        assertEquals(403, srv.get("/nojsp/t.jsp").status);
        assertEquals("T1", srv.get("/f/x").text());
        assertEquals("P1 C1", srv.get("/count").text());
        assertEquals("P1 C1", srv.get("/x.cnx").text());
        assertEquals("application/x-foo", srv.get("/a.foo").header("Content-Type"));
        assertEquals("welcome", srv.get("/sub/").text());
        // A missing file gets the configured 404 page's content.
        assertEquals("NOT FOUND PAGE", srv.get("/none.html").text());
        // Protected now, so no credentials get 401, while user:user with role user reads the file.
        assertEquals(401, srv.get("/priv/s.txt").status);
        assertEquals("secret", srv.get("/priv/s.txt", "Authorization", basic("user:user")).text());
        assertEquals("virtual", srv.get("/virt/v.txt").text());
        String web = srv.read("htdocs/WEB-INF/web.xml");
        // Each saved setting must appear in web.xml; the error page location is saved without its
        // leading slash and the filter mapping as /f/ without the star.
        for (String s : new String[] {"<servlet-name>cnt</servlet-name><servlet-class>Cnt</servlet-class>",
                "<param-name>p</param-name><param-value>P1</param-value>",
                "<servlet-name>cnt</servlet-name><url-pattern>/count</url-pattern>",
                "<servlet-name>cnt</servlet-name><url-pattern>*.cnx</url-pattern>",
                "<param-name>c</param-name><param-value>C1</param-value>",
                "<extension>foo</extension><mime-type>application/x-foo</mime-type>",
                "<welcome-file>start.txt</welcome-file>", "<error-code>404</error-code><location>nf.html</location>",
                "<url-pattern>/priv/*</url-pattern><role-name>user</role-name>",
                "<filter-name>flt</filter-name><filter-class>Flt</filter-class>",
                "<param-name>t</param-name><param-value>T1</param-value>",
                "<filter-name>flt</filter-name><url-pattern>/f/</url-pattern>",
                "<param-name>e</param-name><param-value>5 \u20ac</param-value>"})
            assertTrue(s + " in " + web, web.contains(s));
        String bj = srv.read("htdocs/WEB-INF/bjServer.xml");
        // The virtual path and JSP exec map go to bjServer.xml, not web.xml.
        assertTrue(bj, bj.contains("<VPathTAG>/virt</VPathTAG>") && bj.contains("<JspMapTag>/nojsp</JspMapTag>"));

        admin("action=actdelsvturlmap&propgenprmname=/count");
        admin("action=actdelsvtextmap&propgenprmname=cnx");
        admin("action=ACT_PROTECTEDURL_DELURL&ACT_PROTECTEDURL_URLNAME=/priv/*");
        admin("action=actdeltvpath&vpathurl=/virt");
        // The filter mapping is removed as /f/, the form it was saved in.
        admin("action=ACTDELURLMAPFILTERS&urlmap=/f/&filtername=flt");
        assertEquals(404, srv.get("/f/x").status);
        assertEquals(404, srv.get("/count").status);
        assertEquals(404, srv.get("/x.cnx").status);
        // With protection removed, the file is served without credentials.
        assertEquals("secret", srv.get("/priv/s.txt").text());
        assertEquals(404, srv.get("/virt/v.txt").status);
        web = srv.read("htdocs/WEB-INF/web.xml");
        assertFalse(web, web.contains("/count") || web.contains("cnx") || web.contains("/priv/") || web.contains("/f/"));
    }

    @Test
    public void warsLogsAndShutdown() throws Exception {
        // Builds a war in memory holding only hello.html, with no WEB-INF.
        ByteArrayOutputStream war = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(war);
        zip.putNextEntry(new ZipEntry("hello.html"));
        zip.write("hello war".getBytes());
        zip.close();
        srv.file("wars").mkdirs();
        java.nio.file.Files.write(srv.file("wars/app.war").toPath(), war.toByteArray());
        srv.startOnPort();
        // ACTADDWAR deploys wars/app.war under /app, which the page lists.
        assertTrue(admin("action=ACTADDWAR&warName=/app.war").contains("<tr><td>/app</td>"));
        assertEquals("hello war", srv.get("/app/hello.html").text());
        admin("action=ACTMAPWAR&newName=/alias&mapto=/app");
        // The alias is saved in warmap.properties, mapping /alias to /app.
        assertEquals("/app", props("config/warmap.properties").getProperty("/alias"));
        assertEquals("hello war", srv.get("/alias/hello.html").text());
        admin("action=ACTDELETEWAR&warName=/alias");
        assertEquals(404, srv.get("/alias/hello.html").status);
        // Deleting the only alias removes warmap.properties altogether.
        assertFalse(srv.file("config/warmap.properties").exists());
        admin("action=ACTDELETEWAR&warName=/app");
        assertEquals(404, srv.get("/app/hello.html").status);
        admin("action=actreloadWars");
        // app.war is still in wars/, so reloading wars brings /app back.
        assertEquals("hello war", srv.get("/app/hello.html").text());

        // the http log file: written while on, not while off
        srv.get("/on.html");
        // Up to 50 rounds of about 100 ms each until the line appears.
        for (int i = 0; i < 50 && !srv.read("logs/http.log").contains("GET /on.html"); i++) {
            admin("action=actflushlogs"); // the log thread writes the line a moment later
            Thread.sleep(100);
        }
        // Turns the http log off; /off.html must then be missing even after a flush.
        admin("action=ACTTOGGLEHTTPLOG");
        srv.get("/off.html");
        admin("action=actflushlogs");
        String log = srv.read("logs/http.log");
        assertTrue(log, log.contains("GET /on.html") && !log.contains("/off.html"));

        try {
            // The connection may break as the server exits, so an IOException here is expected.
            as("admin:admin", "action=shutdown");
        } catch (IOException ended) {
        }
        // The process must end by itself within 20 seconds.
        assertTrue(srv.waitForEnd(20000));
    }
}
