/*
 * Starts the server in an empty folder with no settings, checks that the first start serves the
 * index page and writes default properties, then appends a listener line for a new free port and
 * restarts, expecting the index file's own text from that port.
 */
package com.ElmeRen.HttpSrv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The headless start: config/jzHttpSrv.properties written at the first start, read at the next. */
public class HeadlessStartTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ServerProcess srv;

    @After
    public void stop() throws Exception {
        if (srv != null) srv.stop();
    }

    @Test
    public void firstStartWritesDefaultsAndAStartServerLineMovesTheListener() throws Exception {
        srv = new ServerProcess(tmp.newFolder("srv")).startOnPort();
        assertEquals(200, srv.get("/index.html").status);
        srv.stop();
        String props = srv.read("config/jzHttpSrv.properties");
        assertTrue(props, props.contains("USERDATABASECLASS=com.ElmeRen.HttpSrv.srvDB.simpleUserDB"));
        assertTrue(props, props.contains("JSPCOMPILERSTR=javac -classpath jzHttpSrv.jar"));
        assertTrue(props, props.contains("AUTOADDSERVLETMAPPING=true"));

        // Moving srv.port before the restart points get() at the new listener only, so a correct
        // answer there shows the appended startServer line was read.
        srv.port = ServerProcess.freePort();
        srv.write("config/jzHttpSrv.properties", props + "startServerServer_on_port_" + srv.port + "_all_IPs=HTTPPORT="
                + srv.port + ",SCHEME=http\n");
        srv.start();
        assertEquals(srv.read("htdocs/index.html"), srv.get("/index.html").text());
    }
}
