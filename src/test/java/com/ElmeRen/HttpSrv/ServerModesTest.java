/*
 * Runs the server as a separate process in a fresh folder with the Probe servlet and the ReqLogger
 * class compiled in, and checks modes chosen by config/jzHttpSrv.properties: several listeners
 * including TLS, log files and a custom request logger, ISPONLY, and shutdown through the /config
 * admin page. Each test writes the properties, starts the server, sends requests, and then reads
 * the log or marker files the server leaves in its working folder.
 */
package com.ElmeRen.HttpSrv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Listeners of config/jzHttpSrv.properties, log files and the custom HTTP logger, ISPONLY mode,
 * shutdown; each through the started server.
 */
public class ServerModesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ServerProcess srv;
    /**
     * Basic credentials sent to the /config admin page.
     */
    private static final String ADMIN = "Basic YWRtaW46YWRtaW4=";
    /**
     * Start of most properties texts here, naming the user database class a first start writes by
     * default.
     */
    private static final String USERS = "USERDATABASECLASS=com.ElmeRen.HttpSrv.srvDB.simpleUserDB\n";

    /** Reports scheme, port and TLS of its request, logs to the servlet log and the error log;
     * its destroy leaves destroyed.txt in the working folder. */
    private static final String PROBE = "public class Probe extends javax.servlet.http.HttpServlet {"
        + " public void doGet(javax.servlet.http.HttpServletRequest q, javax.servlet.http.HttpServletResponse r) throws java.io.IOException {"
        + "  r.getWriter().print(q.getScheme() + \" \" + q.getServerPort() + \" \" + q.isSecure());"
        + "  log(\"probe says hi\"); getServletContext().log(\"probe failed\", new Exception(\"boom\")); }"
        + " public void destroy() { try { new java.io.FileOutputStream(\"destroyed.txt\").close(); } catch (Exception e) { } } }";

    private static final String LOGGER = "public class ReqLogger implements com.ElmeRen.HttpSrv.Logger {"
        + " public void httpMsg(javax.servlet.http.HttpServletRequest r) { try { java.io.FileWriter w = new java.io.FileWriter(\"custom.log\", true);"
        + "  w.write(r.getMethod() + \" \" + r.getRequestURI() + \"\\n\"); w.close(); } catch (Exception e) { } }"
        + " public void servletMsg(String s, String m) { } public void errMsg(String t, String m, Throwable x) { }"
        + " public void srvMsg(String m) { } public void outLog(String m) { } public void flush() { } public void close() { }"
        + " public void reinit() { } public void portLog(int p, boolean s) { } }";

    /**
     * Properties are written before any start; null writes none. Both classes are compiled for
     * every test.
     */
    private ServerProcess server(String properties) throws Exception {
        srv = new ServerProcess(tmp.newFolder());
        if (properties != null) srv.write("config/jzHttpSrv.properties", properties);
        srv.compileServlet("Probe", PROBE);
        srv.compileServlet("ReqLogger", LOGGER);
        return srv;
    }

    @After
    public void stop() throws Exception {
        if (srv != null) srv.stop();
    }

    /**
     * Asking /config to flush first makes the file hold every request served so far.
     */
    private String flushedLog(String name) throws Exception {
        srv.get("/config?action=actflushlogs", "Authorization", ADMIN);
        return srv.read("logs/" + name);
    }

    @Test
    public void everyStartServerLineStartsItsListener() throws Exception {
        int http = ServerProcess.freePort(), local = ServerProcess.freePort(), https = ServerProcess.freePort();
        server("startServerServer_on_port_" + http + "_all_IPs=SCHEME=http,HTTPPORT=" + http + ",PROXYPORT=8123,HTTPBACKLOG=5,\n"
            + "startServerServer_on_port_" + local + "_127.0.0.1=HTTPPORT=" + local + ",HTTPSRVADDR=127.0.0.1,ServerName=lo,\n"
            + "startServerServer_on_port_" + https + "_all_IPs=SCHEME=https,HTTPPORT=" + https
            + ",SSLKeyFile=config/test.jks,SSLKeyPassword=secret,\n");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
            srv.file("config/test.jks").getPath(), "-storetype", "JKS", "-storepass", "secret", "-keypass", "secret",
            "-alias", "srv", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, keytool.waitFor());
        // srv.port aims get() at the first listener; waitFor holds until the other two ports
        // accept before they are used.
        srv.port = http;
        srv.start();
        srv.waitFor(local);
        srv.waitFor(https);
        // getServerPort returns the PROXYPORT 8123, not the port the socket listens on.
        assertEquals("http 8123 false", srv.get("/servlet/Probe").text());
        srv.port = local;
        assertEquals("http " + local + " false", srv.get("/servlet/Probe").text());

        // Trusting the server's own keystore lets the client accept its self-signed certificate.
        KeyStore trusted = KeyStore.getInstance("JKS");
        trusted.load(new FileInputStream(srv.file("config/test.jks")), "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:" + https + "/servlet/Probe").openConnection();
        c.setSSLSocketFactory(tls.getSocketFactory());
        InputStream in = c.getInputStream();
        assertEquals("https " + https + " true", new String(in.readAllBytes(), "UTF-8"));
        in.close();
    }

    /** PropLogHttpMsg/PropLogErrorMsg on: one line a request in logs/http.log, errors in
     * logs/error.log, ServletContext.log in logs/servlet.log; a custom logger class that isn't there
     * is reported and the default logger stays; debug messages (ServerLogger.logMessage) reach the
     * console log. */
    @Test
    public void logFilesTakeRequestsErrorsAndServletMessages() throws Exception {
        // HTTPLOGGERCLS names a missing class so the fallback to the default logger can be
        // checked; DEBUGMODE=ON lets the class-loading message reach the console log.
        server(USERS + "PropLogHttpMsg=true\nPropLogErrorMsg=true\nAllowHttpLog=true\nDEBUGMODE=ON\nHTTPLOGGERCLS=NoSuchLogger\n").startOnPort();
        srv.get("/servlet/Probe?x=1");
        srv.get("/index.html");
        String http = flushedLog("http.log");
        // (?s) lets .* cross line ends; both requests must appear in order, each after the client
        // address.
        assertTrue(http, http.matches("(?s).* 127\\.0\\.0\\.1: GET /servlet/Probe\\?x=1\n.* 127\\.0\\.0\\.1: GET /index\\.html\n.*"));
        // ServletContext.log with a throwable goes to error.log, with the exception's first line
        // right after the message.
        assertTrue(srv.read("logs/error.log").contains("bjSrv: probe failed\njava.lang.Exception: boom"));
        assertTrue(srv.read("logs/servlet.log").contains("probe says hi"));
        assertTrue(srv.log(), srv.log().contains("Can't find custom logger class NoSuchLogger"));
        assertTrue(srv.log(), srv.log().contains("load servlet class Probe"));
    }

    /** AllowHttpLog off: no HTTP log; then a custom HTTP logger (HTTPLOGGERCLS) gets each request. */
    @Test
    public void allowHttpLogOffStopsTheHttpLogAndCustomLoggerGetsEachRequest() throws Exception {
        server(USERS + "AllowHttpLog=false\n").startOnPort();
        srv.get("/index.html");
        assertFalse(flushedLog("http.log").contains("GET /index.html"));
        // The server is stopped before the properties are rewritten so the restart reads the new
        // ones.
        srv.stop();
        srv.write("config/jzHttpSrv.properties", USERS + "AllowHttpLog=true\nHTTPLOGGERCLS=ReqLogger\n");
        srv.startOnPort();
        srv.get("/index.html");
        srv.get("/servlet/Probe");
        // ReqLogger appends one line a request to custom.log in the working folder, so these two
        // lines show each request reached the custom logger.
        assertEquals("GET /index.html\nGET /servlet/Probe\n", srv.read("custom.log"));
    }

    /** ISPONLY: userSec (the stand-in built from stubs/userSec into server/native) is loaded and
     * every socket is served through the thread pool, as in the other mode. */
    @Test
    public void isponlyModeServesThroughTheUserSecLibrary() throws Exception {
        server(USERS + "ISPONLY=true\n");
        // No listener line here: the library path and the port are given as JVM options.
        srv.start("-Djava.library.path=native", "-Dport=" + srv.port);
        assertEquals("http " + srv.port + " false", srv.get("/servlet/Probe").text());
        assertEquals(200, srv.get("/index.html").status);
    }

    /** /config's shutdown: listeners stop, servlets are destroyed, the logger and user database are
     * closed (the logs flushed) before the process ends. */
    @Test
    public void shutdownStopsListenersAndDestroysServlets() throws Exception {
        server(USERS).startOnPort();
        srv.get("/servlet/Probe");
        try {
            // The process may end before answering, so the IOException is ignored.
            srv.get("/config?action=shutdown", "Authorization", ADMIN);
        } catch (java.io.IOException ended) {
        }
        assertTrue(srv.waitForEnd(10000));
        // destroyed.txt exists only if Probe.destroy ran during the shutdown.
        assertTrue(srv.file("destroyed.txt").exists());
        assertTrue(srv.log(), srv.log().contains("Server on port " + srv.port + " stopped"));
        // All listeners stop before the logger does, as the adjacent lines show.
        assertTrue(srv.log(), srv.log().contains("all server stopped\nStopping logger"));
        // No flush was asked, so the request line in http.log shows the logger flushed when it
        // closed.
        assertTrue(srv.read("logs/http.log").contains("GET /servlet/Probe"));
    }
}
