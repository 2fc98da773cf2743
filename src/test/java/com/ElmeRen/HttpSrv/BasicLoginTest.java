/*
 * Runs a server in a temporary folder with one file under /secure and a web.xml constraint that
 * admits role admin, then requests that file four ways: with no credentials (401 and a Basic
 * challenge), admin with the right password (the file's text), admin with a wrong password (401),
 * and user/user (403).
 */
package com.ElmeRen.HttpSrv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** BASIC login for a security-constraint of web.xml against the users of config/users.properties. */
public class BasicLoginTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ServerProcess srv;

    @After
    public void stop() throws Exception {
        if (srv != null) srv.stop();
    }

    /**
     * Builds the header value from user and password joined by a colon, Base64-encoded from the
     * platform default charset bytes.
     */
    private static String basic(String user, String password) {
        return "Basic " + java.util.Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
    }

    @Test
    public void constrainedPathAsksForLoginAndChecksPasswordAndRole() throws Exception {
        srv = new ServerProcess(tmp.newFolder("srv"));
        srv.write("htdocs/secure/a.txt", "secret");
        srv.addToWebXml("<security-constraint><web-resource-collection><url-pattern>/secure/*</url-pattern>"
                + "</web-resource-collection><auth-constraint><role-name>admin</role-name></auth-constraint></security-constraint>");
        srv.startOnPort();

        ServerProcess.Answer none = srv.get("/secure/a.txt");
        assertEquals(401, none.status);
        assertTrue(none.header("WWW-Authenticate"), none.header("WWW-Authenticate").startsWith("Basic realm="));
        assertEquals("secret", srv.get("/secure/a.txt", "Authorization", basic("admin", "admin")).text());
        assertEquals(401, srv.get("/secure/a.txt", "Authorization", basic("admin", "wrong")).status);
        // A 403 rather than a 401 means the password check passed and only the role check failed.
        assertEquals(403, srv.get("/secure/a.txt", "Authorization", basic("user", "user")).status);
    }
}
