/*
 * Checks that simpleUserDB reads a users.properties line of the form user = password,role and
 * answers password and role checks from it. The test writes that file into a temporary folder's
 * config directory, then starts a child JVM whose working folder is that temporary folder and
 * which runs main. The test collects the child's output and waits for it to exit. Any assertion
 * that fails in main ends the child with a nonzero status, which fails the test and shows the
 * collected output as the message.
 */
package com.ElmeRen.HttpSrv.srvDB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimpleUserDBTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * simpleUserDB.init reads the fixed path config/users.properties under the working folder,
     * which a running JVM can't change. So main below does the checks in a child JVM started in a
     * temp folder holding that file.
     */
    @Test
    public void tellsRightPasswordAndRoleFromWrongOnes() throws Exception {
        File config = tmp.newFolder("config");
        FileOutputStream out = new FileOutputStream(new File(config, "users.properties"));
        // The value is a password followed by a role, separated by a comma, as main's checks of
        // getUserPrincipal and isUserInRole show.
        out.write("alice = secret,manager\n".getBytes("ISO-8859-1"));
        out.close();

        // Using the running JVM's own java binary and class path gives the child the same classes,
        // including this test class and simpleUserDB.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                SimpleUserDBTest.class.getName())
                .directory(tmp.getRoot()).redirectErrorStream(true).start();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        byte[] buf = new byte[4096];
        // The output is drained before waitFor so a child that writes a lot can't block on a full
        // pipe and hang the test.
        for (int n; (n = in.read(buf)) != -1; ) {
            log.write(buf, 0, n);
        }
        // An AssertionError thrown out of main ends the child JVM with status 1, so 0 here means
        // every check passed.
        assertEquals(log.toString(), 0, p.waitFor());
    }

    /**
     * This runs only in the child JVM, so its checks are plain assertion calls outside JUnit.
     */
    public static void main(String[] args) throws Exception {
        simpleUserDB db = new simpleUserDB();
        db.init();
        ServerUser alice = db.getUser("alice");
        assertNotNull(alice.getUserPrincipal("secret"));
        assertEquals("alice", alice.getUserPrincipal("secret").getName());
        assertNull(alice.getUserPrincipal("wrong"));
        assertTrue(alice.isUserInRole("manager"));
        assertFalse(alice.isUserInRole("admin"));
    }
}
