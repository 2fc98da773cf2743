/*
 * Each test starts a child JVM whose entry point is main below: it brings up the windowed server
 * and answers one numbered line per command it reads. gui writes a command to that process and
 * polls the process log for the answer with the next expected number, so the replies counter must
 * stay in step with the child's counter n. The tests cover settings that survive a restart, adding
 * and removing listeners, the log area and log file, and the session and classpath buttons of a
 * context.
 */
package com.ElmeRen.HttpSrv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.CheckboxMenuItem;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.List;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Assert;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The AWT control window (startGUI) under Xvfb: main below runs the windowed start
 * (jzHttpSrv.main without -noui) in a copy of server/ and works the window's menu items, buttons and
 * dialogs as a user would, posting their events on the AWT queue, one command a line on standard
 * input; each answer is a line "GUI> n text" on standard output.
 */
public class ControlWindowTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ServerProcess srv;
    private OutputStream in;
    private int replies;

    private void start() throws Exception {
        // With no display the assumption fails, so the test is skipped rather than failed.
        Assume.assumeTrue(System.getenv("DISPLAY") != null);
        // srv is kept when it already exists, so a second start reuses the same folder and its
        // saved config, and a test can create it early to prepare files before the first start.
        if (srv == null) srv = new ServerProcess(tmp.newFolder("srv"));
        // The child's classpath holds this test class and JUnit, since the class refers to JUnit
        // types.
        String cp = new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI()) + File.pathSeparator
                + new File(Assert.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        in = srv.startMain(cp, getClass().getName(), "-Dport=" + srv.port);
        // A new process numbers its answers from 1 again.
        replies = 0;
    }

    /** Sends one command to the window and returns its answer. */
    private String gui(String command) throws Exception {
        in.write((command + "\n").getBytes("UTF-8"));
        in.flush();
        // Matching the number keeps an earlier answer still in the log from being taken for this
        // one.
        String prefix = "GUI> " + (++replies) + " ";
        // Up to 600 polls 100 ms apart, about 60 seconds, rescanning the whole log each time.
        for (int i = 0; i < 600; i++) {
            for (String line : srv.log().split("\n")) if (line.startsWith(prefix)) return line.substring(prefix.length());
            Thread.sleep(100);
        }
        throw new AssertionError("no answer to " + command + ":\n" + srv.log());
    }

    /**
     * Written directly instead of through gui, since the process ends and may print no answer.
     */
    private void exit() throws Exception {
        in.write("click Exit\n".getBytes());
        in.flush();
        assertTrue(srv.waitForEnd(30000));
    }

    @After
    public void stop() throws Exception {
        if (srv != null) srv.stop();
    }

    @Test
    public void settingsAreSavedToTheirFilesAndShownAgainAtTheNextStart() throws Exception {
        start();
        // A click on a checkbox item answers its new state, so "false" means autoreload was on
        // before.
        assertEquals("false", gui("click Set Autoreload"));
        assertEquals("true", gui("click Force use content-encoding to decode URL"));
        assertEquals("true", gui("click Listen to Server Error Messages"));
        assertEquals("ok", gui("click Debug On"));
        // These settings are already in the file before exit, while gui.properties is only checked
        // after exit.
        String props = srv.read("config/jzHttpSrv.properties");
        assertTrue(props.contains("SERVLETAUTORELOAD=false") && props.contains("UseContentEncodingOnUrls=true")
                && props.contains("DEBUGMODE=ON"));
        exit();
        assertTrue(srv.read("config/gui.properties").contains("ListenToServerErrors=true"));
        start();
        assertEquals("false", gui("state Set Autoreload"));
        assertEquals("true", gui("state Force use content-encoding to decode URL"));
        assertEquals("true", gui("state Listen to Server Error Messages"));
        // After the restart the saved debug setting shows as the "Debug Off" control, as a checked
        // item or as a button with that label.
        assertEquals("true", gui("state Debug Off"));
    }

    @Test
    public void serversDialogAddsAnSslListenerAndRemovesOne() throws Exception {
        start();
        // Makes a JKS keystore in the server folder with store and key password "secret" and
        // requires keytool to exit with 0.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-keystore", srv.file("key.jks").getPath(), "-storetype", "JKS", "-storepass", "secret",
                "-keypass", "secret").start().waitFor());
        int port = ServerProcess.freePort();
        gui("click List active servers");
        assertEquals("Server on port " + srv.port + " all IPs", gui("list"));
        gui("click Add Server");
        gui("tick check if server is SSL");
        // The index counts text fields of the top window in component order, so 0, 2 and 3 are the
        // dialog's port, keystore and password fields.
        gui("type 0 " + port);
        gui("type 2 key.jks");
        gui("type 3 secret");
        gui("click Create");
        // The connect throws if nothing listens on the new port.
        new Socket("127.0.0.1", port).close();
        // The doubled backslash is a single backslash in the file, where Properties.store escapes
        // the '='.
        assertTrue(srv.read("config/jzHttpSrv.properties").contains("_" + port + "_all_IPs=SCHEME\\=https"));
        gui("choose Server on port " + srv.port + " all IPs");
        gui("click remove server");
        assertEquals("Server on port " + port + " all IPs", gui("list"));
        // The listener on the original port is gone, so the connection is refused and
        // ConnectException is the expected outcome.
        try {
            srv.get("/index.html");
            Assert.fail("removed listener still answers");
        } catch (java.net.ConnectException expected) {
        }
    }

    @Test
    public void logAreaShowsRequestsAndTheLoggerReplyAndHttpLogFileFollowsItsItem() throws Exception {
        start();
        assertEquals("true", gui("click Show Http Requests"));
        srv.get("/index.html");
        // the log thread writes the file as it shows the line: wait for it before the toggle
        for (int i = 0; i < 50 && !gui("log").contains("GET /index.html|"); i++) Thread.sleep(100);
        // "false" means file logging was on until here, so the later request must be missing from
        // http.log.
        assertEquals("false", gui("click Log Http Msg to file"));
        srv.get("/nothere.html");
        gui("click Set Custom Http logger");
        gui("type 0 no.such.Logger");
        gui("click Set");
        String log = gui("log");
        assertTrue(log, log.contains("GET /index.html|") && log.contains("GET /nothere.html|")
                && log.contains("Can't find custom logger class no.such.Logger"));
        exit();
        String file = srv.read("logs/http.log");
        assertTrue(file.contains("GET /index.html") && !file.contains("nothere"));
    }

    @Test
    public void buttonsClearTheSessionsAndReloadTheClasspathOfTheChosenContext() throws Exception {
        // The servlet prints a letter and whether the session is new, showing both which class
        // version ran and whether the session survived.
        String servlet = "public class Sess extends javax.servlet.http.HttpServlet {\n"
                + " protected void doGet(javax.servlet.http.HttpServletRequest q, javax.servlet.http.HttpServletResponse r)"
                + " throws java.io.IOException { r.getWriter().print(\"A\" + q.getSession().isNew()); } }";
        srv = new ServerProcess(tmp.newFolder("srv"));
        srv.compileServlet("Sess", servlet);
        start();
        // Autoreload is switched off so that recompiling Sess later is not picked up until the
        // classpath is reloaded.
        assertEquals("false", gui("click Set Autoreload"));
        ServerProcess.Answer first = srv.get("/servlet/Sess");
        // Keeps only the name=value part of the cookie.
        String cookie = first.header("Set-Cookie").split(";")[0];
        assertEquals("Atrue", first.text());
        assertEquals("Afalse", srv.get("/servlet/Sess", "Cookie", cookie).text());
        // No list window is open, so choose selects htdocs in the context choice.
        assertEquals("ok", gui("choose htdocs"));
        gui("click Clear Sessions");
        ServerProcess.Answer cleared = srv.get("/servlet/Sess", "Cookie", cookie);
        // After Clear Sessions the same cookie no longer finds a session, so a new one is made.
        assertEquals("Atrue", cleared.text());
        cookie = cleared.header("Set-Cookie").split(";")[0];
        srv.compileServlet("Sess", servlet.replace("\"A\"", "\"B\""));
        // The old class still answers and the session is kept, since nothing was reloaded yet.
        assertEquals("Afalse", srv.get("/servlet/Sess", "Cookie", cookie).text());
        gui("click Reload classpath");
        assertTrue(gui("log").contains("Class Path reloaded"));
        // After the reload the new class answers and the session is new again.
        assertEquals("Btrue", srv.get("/servlet/Sess", "Cookie", cookie).text());
    }

    /** The windowed start, driven by commands on standard input. */
    public static void main(String[] args) throws Exception {
        // Without arguments the server starts windowed; this call returns, leaving the window up
        // while the loop below reads commands.
        jzHttpSrv.main(new String[0]);
        BufferedReader lines = new BufferedReader(new InputStreamReader(System.in));
        int n = 0;
        for (String line; (line = lines.readLine()) != null; ) {
            // The limit of 2 keeps spaces inside the argument, so labels with spaces arrive whole.
            String[] c = line.split(" ", 2);
            String r;
            try {
                r = command(c[0], c.length > 1 ? c[1] : "");
            } catch (Throwable t) {
                r = "error " + t;
            }
            // Newlines become '|' so a multi-line answer such as the log fits on one line; the
            // test looks for "GET /index.html|" for this reason.
            System.out.println("GUI> " + (++n) + " " + r.replace('\n', '|'));
        }
    }

    /**
     * click LABEL (menu item, checkbox item: answers its new state, or button), tick LABEL (dialog
     * checkbox), choose ITEM (in the open list, else the context choice), type N TEXT (N-th text
     * field of the top window), state LABEL (checkbox item's state, or whether a button has that
     * label), list, log.
     */
    static String command(String op, String arg) throws Exception {
        // Looked up for every command; null when no menu item has that label.
        MenuItem item = menuItem(arg);
        if (op.equals("log")) return ((TextArea) find(TextArea.class, null)).getText();
        if (op.equals("list")) return String.join(";", ((List) find(List.class, null)).getItems());
        if (op.equals("state")) return "" + (item != null ? ((CheckboxMenuItem) item).getState() : find(Button.class, arg) != null);
        if (op.equals("type")) {
            String[] a = arg.split(" ", 2);
            int i = Integer.parseInt(a[0]);
            Window top = null;
            // The last showing window in Window.getWindows order is taken as the top one.
            for (Window w : Window.getWindows()) if (w.isShowing()) top = w;
            // i counts down over the text fields, and the field where it reaches 0 gets the text.
            for (Component c : all(top)) if (c instanceof TextField && i-- == 0) ((TextField) c).setText(a[1]);
            return "ok";
        }
        AWTEvent ev;
        // Posting an ItemEvent does not change the item, so the state is flipped first and the
        // event carries the new state.
        if (op.equals("click") && item instanceof CheckboxMenuItem) {
            CheckboxMenuItem cb = (CheckboxMenuItem) item;
            cb.setState(!cb.getState());
            ev = new ItemEvent(cb, ItemEvent.ITEM_STATE_CHANGED, arg, cb.getState() ? ItemEvent.SELECTED : ItemEvent.DESELECTED);
        } else if (op.equals("click")) {
            Object source = item != null ? item : find(Button.class, arg);
            ev = new ActionEvent(source, ActionEvent.ACTION_PERFORMED, arg);
        } else if (op.equals("tick")) {
            Checkbox cb = (Checkbox) find(Checkbox.class, arg);
            cb.setState(!cb.getState());
            // Unlike the menu item event, the item given here is the checkbox object itself.
            ev = new ItemEvent(cb, ItemEvent.ITEM_STATE_CHANGED, cb, cb.getState() ? ItemEvent.SELECTED : ItemEvent.DESELECTED);
        } else if (op.equals("choose")) {
            List list = (List) find(List.class, null);
            // An item not in the list gives index -1.
            if (list != null) list.select(Arrays.asList(list.getItems()).indexOf(arg));
            else ((Choice) find(Choice.class, null)).select(arg);
            ev = new ItemEvent(list != null ? list : (Choice) find(Choice.class, null), ItemEvent.ITEM_STATE_CHANGED, arg,
                    ItemEvent.SELECTED);
        } else {
            return "unknown " + op;
        }
        // The event is handled later on the AWT thread; the empty invokeAndWait returns only after
        // events queued before it have run, and the sleeps leave time for work those handlers
        // start.
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(ev);
        Thread.sleep(300);
        EventQueue.invokeAndWait(new Runnable() { public void run() { } });
        Thread.sleep(300);
        // Read after the handlers ran, so a checkbox item answers the state they left.
        return item instanceof CheckboxMenuItem ? "" + ((CheckboxMenuItem) item).getState() : "ok";
    }

    private static java.util.List<Component> all(Container c) {
        java.util.List<Component> l = new ArrayList<Component>();
        // Depth first, each container before its children.
        for (Component x : c.getComponents()) {
            l.add(x);
            if (x instanceof Container) l.addAll(all((Container) x));
        }
        return l;
    }

    /** The first component of the type (with the label) in the showing windows, the newest first. */
    private static Component find(Class<?> type, String label) {
        Window[] ws = Window.getWindows();
        // Walks from the end of the window array so newer windows are searched first.
        for (int i = ws.length - 1; i >= 0; i--) {
            if (!ws[i].isShowing()) continue;
            for (Component c : all(ws[i])) {
                // Only buttons and checkboxes have a label here, trimmed before comparing.
                String l = c instanceof Button ? ((Button) c).getLabel() : c instanceof Checkbox ? ((Checkbox) c).getLabel() : null;
                if (type.isInstance(c) && (label == null || (l != null && l.trim().equals(label)))) return c;
            }
        }
        return null;
    }

    private static MenuItem menuItem(String label) {
        // Searches the items of each top-level menu in every frame's menu bar; items inside
        // submenus are not visited.
        for (Frame f : Frame.getFrames()) {
            MenuBar mb = f.getMenuBar();
            for (int i = 0; mb != null && i < mb.getMenuCount(); i++) {
                Menu m = mb.getMenu(i);
                for (int j = 0; j < m.getItemCount(); j++)
                    if (m.getItem(j).getLabel().trim().equals(label)) return m.getItem(j);
            }
        }
        return null;
    }
}
