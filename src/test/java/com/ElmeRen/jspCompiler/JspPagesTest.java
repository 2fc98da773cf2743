/*
 * Runs JSP pages through a server started in a temporary folder. server prepares the folder with
 * an empty WEB-INF/classes and optional property lines. Tests then write pages and compile helper
 * classes with compile before startOnPort, and afterwards request the pages and check text,
 * headers and status. The tests cover directives, static and dynamic includes and forwards, beans
 * in different scopes, a custom body tag, error pages with JSP line numbers, and compiled classes
 * that run without their source. stop shuts down whatever server a test started.
 */
package com.ElmeRen.jspCompiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ElmeRen.HttpSrv.ServerProcess;

/** JSP pages translated, compiled by the default compiler command (javac -classpath jzHttpSrv.jar) and run. */
public class JspPagesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Shared by server, compile and stop, so each test uses one server folder.
     */
    private ServerProcess srv;

    /** A copy of the working folder; props (lines of config/jzHttpSrv.properties) may be null. */
    private ServerProcess server(String props) throws Exception {
        // Returns the same server so a test can chain a write onto the call.
        srv = new ServerProcess(tmp.newFolder("srv"));
        // Created here so compile's -d target exists before javac runs, since javac won't create
        // the -d directory.
        srv.file("htdocs/WEB-INF/classes").mkdirs();
        if (props != null) srv.write("config/jzHttpSrv.properties", props);
        return srv;
    }

    @After
    public void stop() throws Exception {
        if (srv != null) srv.stop();
    }

    /** Compiles a class from source into htdocs/WEB-INF/classes (servlet and JSP API on the classpath). */
    private void compile(String name, String source) throws IOException {
        // A name such as b/Counter is written to src/b/Counter.java, and javac places the class
        // under WEB-INF/classes/b by its package.
        srv.write("src/" + name + ".java", source);
        // A nonzero result means javac reported errors. The null streams send its messages to the
        // test's own console.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", srv.file("htdocs/WEB-INF/classes").getPath(),
                "-cp", srv.file("boot/servlet-api.jar") + File.pathSeparator + srv.file("boot/jsp-api.jar"),
                srv.file("src/" + name + ".java").getPath()) != 0)
            throw new IOException("can't compile " + name);
    }

    @Test
    public void pageWithDirectivesDeclarationScriptletAndExpressionsRunsAndIsRecompiledWhenEdited() throws Exception {
        // twice(21) gives v=42, the list holds one element so size=1, and jsp:plugin has to come
        // out as an EMBED element.
        server(null).write("htdocs/p.jsp", "<%@ page contentType=\"text/plain\" import=\"java.util.*\" %>"
                + "<%! int twice(int x) { return 2 * x; } %><% List l = new ArrayList(); l.add(\"a\"); %>"
                + "v=<%= twice(21) %> size=<%= l.size() %>"
                + "<jsp:plugin type=\"applet\" code=\"A.class\" codebase=\"/c\"/>");
        // The comment closes with three dashes before %>, and it still has to end there and leave
        // only ok.
        srv.write("htdocs/cm.jsp", "<%-- note ---%>ok");
        srv.startOnPort();
        ServerProcess.Answer a = srv.get("/p.jsp");
        assertEquals("text/plain", a.header("Content-Type"));
        assertTrue(a.text(), a.text().startsWith("v=42 size=1<EMBED type=\"application/x-java-applet;\""));
        assertTrue(a.text(), a.text().contains(" code=\"A.class\" codebase=\"/c\""));
        // Rewriting the page after start must trigger a recompile: 6 * 7 + 1 gives v=43.
        srv.write("htdocs/p.jsp", "<%@ page contentType=\"text/plain\" %>v=<%= 6 * 7 + 1 %>");
        assertEquals("v=43", srv.get("/p.jsp").text());
        assertEquals("ok", srv.get("/cm.jsp").text());
    }

    @Test
    public void staticAndDynamicIncludeAndForwardPassParametersAndStaticallyIncludedPagesCanBeIncludedDynamically()
            throws Exception {
        // This property allows dynamic includes of pages that are also included statically, which
        // dynpart.jsp depends on.
        server("PROPSupportDynIncOfStaticPages=true\n");
        // The first parameter's value holds a space, and a newline separates the two jsp:param
        // tags.
        srv.write("htdocs/inc.jsp", "<%@ page import=\"java.util.*\" %>A[<%@ include file=\"part.jsp\" %>]"
                + "B[<jsp:include page=\"dyn.jsp\"><jsp:param name=\"p\" value=\"x 1\"/>\n<jsp:param name=\"q\" value=\"y\"/></jsp:include>]");
        srv.write("htdocs/part.jsp", "static <%= new Vector().size() %>");
        srv.write("htdocs/dyn.jsp", "dyn p=<%= request.getParameter(\"p\") %><%= request.getParameter(\"q\") == null ? \"\" : \" q=\" + request.getParameter(\"q\") %>");
        srv.write("htdocs/fwd.jsp", "before<jsp:forward page=\"dyn.jsp\"><jsp:param name=\"p\" value=\"f\"/></jsp:forward>after");
        // part.jsp alone lacks the import of inc.jsp: it compiles with it only as a static include of inc.jsp
        srv.write("htdocs/dynpart.jsp", "D[<jsp:include page=\"part.jsp\"/>]");
        srv.startOnPort();
        // part.jsp is compiled inline with inc.jsp's java.util import, so new Vector() resolves,
        // and dyn.jsp gets both parameters with the space in x 1 kept.
        assertEquals("A[static 0]B[dyn p=x 1 q=y]", srv.get("/inc.jsp").text());
        // The forward throws away the buffered text before and never reaches after, so only
        // dyn.jsp's output remains.
        assertEquals("dyn p=f", srv.get("/fwd.jsp").text());
        assertEquals("D[static 0]", srv.get("/dynpart.jsp").text());
    }

    @Test
    public void beansOfPageRequestAndSessionScopeTakeRequestParameters() throws Exception {
        server(null);
        // getN increments on every read, so the value it returns shows whether a bean is new or
        // reused: 1 for a new bean, 2 on its second read.
        compile("b/Counter", "package b; public class Counter { private int n; private String name;\n"
                + " public int getN() { return ++n; } public String getName() { return name; }\n"
                + " public void setName(String s) { name = s; } private boolean flag;\n"
                + " public boolean isFlag() { return flag; } public void setFlag(boolean f) { flag = f; } }");
        // property * copies request parameters onto matching setters, here name=joe onto the
        // session bean.
        srv.write("htdocs/bean.jsp", "<jsp:useBean id=\"p\" class=\"b.Counter\" scope=\"page\"/>"
                + "<jsp:useBean id=\"r\" class=\"b.Counter\" scope=\"request\"/>"
                + "<jsp:useBean id=\"s\" class=\"b.Counter\" scope=\"session\"/><jsp:setProperty name=\"s\" property=\"*\"/>"
                + "p=<jsp:getProperty name=\"p\" property=\"n\"/> r=<jsp:getProperty name=\"r\" property=\"n\"/>"
                + " s=<jsp:getProperty name=\"s\" property=\"n\"/> <%= request.getAttribute(\"r\") == r %>"
                + " <jsp:getProperty name=\"s\" property=\"name\"/>");
        srv.write("htdocs/flag.jsp", "<jsp:useBean id=\"f\" class=\"b.Counter\"/><jsp:setProperty name=\"f\" property=\"flag\"/>"
                + "flag=<jsp:getProperty name=\"f\" property=\"flag\"/>");
        // Single quotes around the value let it hold double quotes, which must come out unchanged.
        srv.write("htdocs/q.jsp", "<jsp:useBean id=\"q\" class=\"b.Counter\"/><jsp:setProperty name=\"q\" property=\"name\" value='say \"hi\"'/>"
                + "<jsp:getProperty name=\"q\" property=\"name\"/>");
        srv.startOnPort();
        // With no value attribute, the flag property takes the request parameter of the same name,
        // and the text true becomes the boolean true.
        assertEquals("flag=true", srv.get("/flag.jsp?flag=true").text());
        assertEquals("say \"hi\"", srv.get("/q.jsp").text());
        ServerProcess.Answer a = srv.get("/bean.jsp?name=joe");
        // All three beans are new, so each n is 1. true shows that the request-scope bean is the
        // same object as the request attribute r.
        assertEquals("p=1 r=1 s=1 true joe", a.text());
        // Only the name=value part before the first semicolon is sent back, so the next request
        // joins the same session.
        String cookie = a.header("Set-Cookie").split(";")[0];
        // The page and request beans are created again (n=1), while the session bean is reused
        // (n=2) and still holds joe without a name parameter.
        assertEquals("p=1 r=1 s=2 true joe", srv.get("/bean.jsp", "Cookie", cookie).text());
    }

    @Test
    public void customTagWithAttributesRunsItsBody() throws Exception {
        server(null);
        // doStartTag buffers the body only while times is positive. doAfterBody writes the body
        // plus sep to the enclosing writer, clears the buffer, and repeats while the decremented
        // times is still above zero.
        compile("b/RepeatTag", "package b; import javax.servlet.jsp.tagext.*;\n"
                + "public class RepeatTag extends BodyTagSupport { int times; String sep = \"\";\n"
                + " public void setTimes(int t) { times = t; } public void setSep(String s) { sep = s; }\n"
                + " public int doStartTag() { return times > 0 ? EVAL_BODY_BUFFERED : SKIP_BODY; }\n"
                + " public int doAfterBody() throws javax.servlet.jsp.JspException { try {\n"
                + "  getPreviousOut().print(getBodyContent().getString() + sep); getBodyContent().clearBody();\n"
                + " } catch (java.io.IOException e) { throw new javax.servlet.jsp.JspException(e); }\n"
                + "  return --times > 0 ? EVAL_BODY_AGAIN : SKIP_BODY; } }");
        srv.write("htdocs/WEB-INF/rep.tld", "<?xml version=\"1.0\"?><taglib><tlib-version>1.0</tlib-version>"
                + "<jsp-version>2.0</jsp-version><short-name>r</short-name><tag><name>repeat</name>"
                + "<tag-class>b.RepeatTag</tag-class><body-content>JSP</body-content>"
                + "<attribute><name>times</name><required>true</required><rtexprvalue>true</rtexprvalue></attribute>"
                + "<attribute><name>sep</name></attribute></tag></taglib>");
        // rtexprvalue is true in the TLD, so times may be the runtime expression 1 + 2, which is
        // set as the int 3.
        srv.write("htdocs/tag.jsp", "<%@ taglib uri=\"/WEB-INF/rep.tld\" prefix=\"r\" %>"
                + "[<r:repeat times=\"<%= 1 + 2 %>\" sep=\",\">x<%= 7 %></r:repeat>]");
        srv.startOnPort();
        // With times=3 the body runs three passes: after the first two times drops to 2 and then 1
        // and the body runs again, and after the third it reaches 0 and stops. Each pass prints x7
        // plus the separator, so the result ends with a trailing comma.
        assertEquals("[x7,x7,x7,]", srv.get("/tag.jsp").text());
    }

    @Test
    public void pageErrorsGoToTheErrorPageWithJspLineNumbersAndBadPagesGiveTranslationOrCompileErrors() throws Exception {
        // The web.xml entry sends status 500 to e500.jsp for pages that name no errorPage of their
        // own.
        server(null).addToWebXml("<error-page><error-code>500</error-code><location>/e500.jsp</location></error-page>");
        // if (true) keeps javac from rejecting the generated code after the throw as unreachable.
        srv.write("htdocs/thr.jsp", "<%@ page errorPage=\"err.jsp\" %>a\n<% if (true) throw new IllegalStateException(\"boom\"); %>");
        srv.write("htdocs/err.jsp", "<%@ page isErrorPage=\"true\" %>caught=<%= exception.getMessage() %>");
        srv.write("htdocs/thr2.jsp", "line1\nline2\n<% if (true) throw new IllegalStateException(\"boom2\"); %>");
        // Printing the stack trace from the request attribute lets the test see the exception text
        // and the JSP line that e500.jsp receives.
        srv.write("htdocs/e500.jsp", "E500 <% ((Throwable) request.getAttribute(\"javax.servlet.error.exception\"))"
                + ".printStackTrace(new java.io.PrintWriter(out)); %>");
        srv.write("htdocs/syn.jsp", "x\n<% int a = ; %>");
        srv.write("htdocs/open.jsp", "x <%= 1 ");
        srv.startOnPort();
        assertEquals("caught=boom", srv.get("/thr.jsp").text());
        ServerProcess.Answer a = srv.get("/thr2.jsp");
        assertEquals(500, a.status);
        assertTrue(a.text(), a.text().contains("IllegalStateException: boom2"));
        assertTrue(a.text(), a.text().contains("File /thr2.jsp line number 3"));
        a = srv.get("/syn.jsp");
        assertEquals(500, a.status);
        assertTrue(a.text(), a.text().contains("Error compile jsp") && a.text().contains("File /syn.jsp line number 2"));
        a = srv.get("/open.jsp");
        assertEquals(500, a.status);
        assertTrue(a.text(), a.text().contains("Unexpected end of file /open.jsp"));
        // A page that doesn't exist gives 404, not a translation error.
        assertEquals(404, srv.get("/none.jsp").status);
    }

    @Test
    public void compiledClassesRunWithoutTheirSourceAfterALowResourceCompile() throws Exception {
        // These properties allow serving a JSP from its compiled class alone, compile with low
        // resources, and reuse classes compiled earlier.
        server("ALLOWCLSONLYJSP=true\nLOWRESOURCECOMPILE=true\nUseExistingJspCompiledClasses=true\n");
        srv.write("htdocs/co.jsp", "only <%= 6 * 7 %>");
        srv.startOnPort();
        assertEquals("only 42", srv.get("/co.jsp").text());
        // After the restart with the source deleted, the page can only be served from the class
        // compiled during the first run.
        srv.stop();
        assertTrue(srv.file("htdocs/co.jsp").delete());
        srv.startOnPort();
        assertEquals("only 42", srv.get("/co.jsp").text());
    }
}
