/*
 * Tests JNDI resources bound from config/jndiConfig.xml as a servlet inside the running server
 * sees them. Each test calls start, which builds a server in a temporary folder, optionally
 * replaces the config file, compiles the probe servlet and a bean class, and starts the server.
 * Tests then call probe with a resource name, and the probe's text answer is checked: either
 * name=value; pairs for a bean, or table rows followed by a backend pid for a DataSource. The
 * DataSource tests need a PostgreSQL database reachable through the driver URL that dataSource
 * writes.
 */
package com.ElmeRen.j2ee.jndi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ElmeRen.HttpSrv.ServerProcess;

/**
 * JNDI resources of config/jndiConfig.xml as a servlet sees them: the started server, a servlet
 * compiled into its servlets/ folder, called at /servlet/JndiProbe.
 */
public class JndiTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set by start and read by stop, so a server a test started is stopped even when one of that
     * test's assertions fails.
     */
    private ServerProcess srv;

    /** Looks up ?n=, then prints a bean's properties, or uses the DataSource: rows of a table
     * filled with parameters and the database process id (the same id = the same pooled link). */
    private static final String PROBE = "import java.sql.*; import javax.servlet.http.*;\n"
        + "public class JndiProbe extends HttpServlet { public void doGet(HttpServletRequest q, HttpServletResponse r)"
        + " throws java.io.IOException { java.io.PrintWriter out = r.getWriter(); try {\n"
        + " Object o = new javax.naming.InitialContext().lookup(q.getParameter(\"n\"));\n"
        + " if (!(o instanceof javax.sql.DataSource)) { for (java.beans.PropertyDescriptor d :"
        + "  java.beans.Introspector.getBeanInfo(o.getClass(), Object.class).getPropertyDescriptors())"
        + "  out.print(d.getName() + \"=\" + d.getReadMethod().invoke(o) + \";\"); return; }\n"
        + " Connection c = ((javax.sql.DataSource) o).getConnection(); if (c == null) { out.print(\"no connection\"); return; }\n"
        + " Statement s = c.createStatement(); s.execute(\"DROP TABLE IF EXISTS jt\"); s.execute(\"CREATE TEMP TABLE jt (id int, name text)\");\n"
        + " PreparedStatement p = c.prepareStatement(\"INSERT INTO jt VALUES (?, ?)\");\n"
        + " p.setInt(1, 1); p.setString(2, \"one\"); p.executeUpdate(); p.setInt(1, 2); p.setString(2, \"two\"); p.executeUpdate();\n"
        + " ResultSet rs = s.executeQuery(\"SELECT id, name FROM jt ORDER BY id\"); while (rs.next()) out.print(rs.getInt(1) + \"=\" + rs.getString(2) + \";\");\n"
        + " rs = s.executeQuery(\"SELECT pg_backend_pid()\"); rs.next(); out.print(\"pid=\" + rs.getInt(1)); c.close();\n"
        + "} catch (Exception e) { e.printStackTrace(out); } } }\n";

    /**
     * Named as res-type in the bean test, so the server has to create it and set host from a
     * string and port from the text 6543 converted to int.
     */
    private static final String BEAN = "public class HostBean { private String host; private int port;\n"
        + " public void setHost(String h) { host = h; } public String getHost() { return host; }\n"
        + " public void setPort(int p) { port = p; } public int getPort() { return port; } }\n";

    /**
     * Passing null keeps whatever config/jndiConfig.xml the server folder already holds. The
     * config file and both classes are written before startOnPort so the server finds them when it
     * starts.
     */
    private ServerProcess start(String jndiConfig) throws Exception {
        srv = new ServerProcess(tmp.newFolder("srv"));
        if (jndiConfig != null) srv.write("config/jndiConfig.xml", jndiConfig);
        srv.compileServlet("JndiProbe", PROBE);
        srv.compileServlet("HostBean", BEAN);
        return srv.startOnPort();
    }

    @After
    public void stop() throws Exception {
        if (srv != null) srv.stop();
    }

    /**
     * The java:comp/env/ prefix makes the argument exactly the res-ref-name given in the config.
     */
    private String probe(String name) throws Exception {
        return srv.get("/servlet/JndiProbe?n=java:comp/env/" + name).text();
    }

    /**
     * Builds one resource-ref in which only the password varies. The JDBC URL goes in the
     * driverName parameter, and callers wrap the result in a jndiCfg root element.
     */
    private static String dataSource(String password) {
        return "<resource-ref><res-ref-name>jdbc/jzhttpsrv</res-ref-name><res-type>javax.sql.DataSource</res-type>"
            + "<ResourceParams><parameter><name>driverClassName</name><value>org.postgresql.Driver</value></parameter>"
            + "<parameter><name>driverName</name><value>jdbc:postgresql://127.0.0.1:5432/jzhttpsrv</value></parameter>"
            + "<parameter><name>user</name><value>jz</value></parameter>"
            + "<parameter><name>password</name><value>" + password + "</value></parameter></ResourceParams></resource-ref>";
    }

    /** The shipped config/jndiConfig.xml. */
    @Test
    public void servletWritesAndReadsRowsThroughTheShippedDataSource() throws Exception {
        start(null);
        String answer = probe("jdbc/jzhttpsrv");
        // The pid differs from run to run, so only the two inserted rows ahead of it are checked.
        assertTrue(answer, answer.startsWith("1=one;2=two;pid="));
    }

    @Test
    public void beanResourceHasItsParametersAsProperties() throws Exception {
        start("<jndiCfg><resource-ref><res-ref-name>bean/host</res-ref-name><res-type>HostBean</res-type>"
            + "<ResourceParams><parameter><name>host</name><value>db.example</value></parameter>"
            + "<parameter><name>port</name><value>6543</value></parameter></ResourceParams></resource-ref></jndiCfg>");
        // The probe stops introspection at Object, so only host and port are listed, and they come
        // out in name order.
        assertEquals("host=db.example;port=6543;", probe("bean/host"));
    }

    /** A wrong password is logged and gives no connection; Restart JNDI (admin's /config) after
     * mending the file binds a working DataSource whose closed connections are handed out again. */
    @Test
    public void wrongPasswordIsLoggedAndRestartJndiRebindsTheMendedFile() throws Exception {
        start("<jndiCfg>" + dataSource("wrong") + "</jndiCfg>");
        // The probe prints this only when getConnection returns null, so a refused login must come
        // back as null rather than an exception.
        assertEquals("no connection", probe("jdbc/jzhttpsrv"));
        // Flushing the logs through the admin config page puts the error on disk before error.log
        // is read.
        srv.get("/config?action=actflushlogs", "Authorization", "Basic YWRtaW46YWRtaW4=");
        String log = srv.read("logs/error.log");
        // The logged message names the JDBC URL and the user, joined by a colon.
        assertTrue(log, log.contains("can't get connection jdbc:postgresql://127.0.0.1:5432/jzhttpsrv:jz"));
        assertTrue(log, log.contains("password authentication failed"));

        srv.write("config/jndiConfig.xml", "<jndiCfg>" + dataSource("jz") + "</jndiCfg>");
        // The reload action rebinds from the file as just rewritten, without restarting the
        // server.
        assertEquals(200, srv.get("/config?action=ACTRELOADJNDI", "Authorization", "Basic YWRtaW46YWRtaW4=").status);
        String first = probe("jdbc/jzhttpsrv");
        assertTrue(first, first.startsWith("1=one;2=two;pid="));
        // Identical text, pid included, means the second request got the same database connection
        // that the first request closed. The probe drops and recreates its temp table because that
        // table lives on in the same backend.
        assertEquals(first, probe("jdbc/jzhttpsrv"));
    }
}
