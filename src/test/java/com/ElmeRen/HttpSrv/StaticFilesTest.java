/*
 * Starts one server on a copy of the shipped folder, adding a text file and a ClearCache servlet,
 * and checks static file serving end to end. It covers content types, the welcome file for /, a
 * directory listing, 404 for a missing file, and refusing WEB-INF however the path is spelled. It
 * also checks that a cached file keeps being served until ClearCache calls installMappingTask.
 */
package com.ElmeRen.HttpSrv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Files under htdocs/ as the shipped web.xml and bjServer.xml serve them. */
public class StaticFilesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ServerProcess srv;

    @After
    public void stop() throws Exception {
        if (srv != null) srv.stop();
    }

    @Test
    public void typesWelcomeFileListing404AndTheCacheThatClearCacheEmpties() throws Exception {
        srv = new ServerProcess(tmp.newFolder("srv"));
        srv.write("htdocs/docs/a.txt", "old1");
        srv.compileServlet("ClearCache", "public class ClearCache extends javax.servlet.http.HttpServlet {"
                + " public void doGet(javax.servlet.http.HttpServletRequest q, javax.servlet.http.HttpServletResponse r) {"
                + " com.ElmeRen.HttpSrv.jzHttpSrv.getRootLoader().getClassLoader().installMappingTask(); } }");
        srv.startOnPort();

        ServerProcess.Answer index = srv.get("/index.html");
        assertEquals("text/html", index.header("Content-Type"));
        assertArrayEquals(srv.read("htdocs/index.html").getBytes("UTF-8"), index.bytes);
        // / returns exactly the bytes of index.html, so that file is the welcome file.
        assertArrayEquals(index.bytes, srv.get("/").bytes);
        String list = srv.get("/docs/").text();
        assertTrue(list, list.contains("<a href=\"a.txt\">a.txt</a>"));
        assertEquals(404, srv.get("/docs/none.txt").status);
        // WEB-INF by any spelling is refused as plainly asked
        for (String p : new String[] {"/docs/../WEB-INF/web.xml", "/./WEB-INF/web.xml", "//WEB-INF/web.xml"})
            assertEquals(p, srv.get("/WEB-INF/web.xml").status, srv.get(p).status);

        ServerProcess.Answer a = srv.get("/docs/a.txt");
        assertEquals("text/plain", a.header("Content-Type"));
        assertEquals("old1", a.text());
        // the same length and time: only the cache tells the old bytes from the new
        long time = srv.file("htdocs/docs/a.txt").lastModified();
        srv.write("htdocs/docs/a.txt", "new2");
        // Putting back the old timestamp after the write keeps the file's time the same as when it
        // was cached.
        srv.file("htdocs/docs/a.txt").setLastModified(time);
        assertEquals("old1", srv.get("/docs/a.txt").text());
        // ClearCache calls installMappingTask on the root class loader; after it the new bytes are
        // served.
        srv.get("/servlet/ClearCache");
        assertEquals("new2", srv.get("/docs/a.txt").text());
    }
}
