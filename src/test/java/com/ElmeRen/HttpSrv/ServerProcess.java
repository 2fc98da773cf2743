/*
 * Launches the server as a separate JVM in a throwaway copy of the server/ working folder and
 * drives it over HTTP for tests. The constructor copies the folder, leaving out logs and the two
 * properties files, and picks a port. write, addToWebXml and compileServlet then shape the copy
 * before start or startMain launch the process, and waitFor holds the caller until the port
 * accepts a connection. request sends a GET or POST to that port and gathers status, headers and
 * body into an Answer, and stop ends the process. The port field is public and mutable, so a
 * caller may point request at another listener.
 */
package com.ElmeRen.HttpSrv;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Test helper: the server as its users start it, `java -cp jzHttpSrv.jar
 * com.ElmeRen.HttpSrv.jzHttpSrv -noui`, in a copy of the shipped working folder server/ made in a
 * temporary folder, with its output kept in out.log there.
 */
public class ServerProcess {
    /**
     * Root of the copied folder and also the working directory of the launched JVM, so relative
     * paths the server or a servlet opens resolve here.
     */
    public final File dir;
    /**
     * Picked free at construction. Only startOnPort passes it to the server, yet start always
     * waits on it, and request reads it again on each call.
     */
    public int port;
    /**
     * Null until start or startMain runs, which is why stop checks it.
     */
    private Process process;

    public ServerProcess(File tmp) throws IOException {
        dir = tmp;
        // Files.copy without options throws when a target file already exists, so tmp must not
        // already hold the copied files.
        copy(new File("server"), dir);
        port = freePort();
    }

    /**
     * Binding port 0 makes the OS pick an ephemeral port; its number is read and the socket is
     * closed so the server can bind it next.
     */
    public static int freePort() throws IOException {
        ServerSocket s = new ServerSocket(0);
        int p = s.getLocalPort();
        s.close();
        return p;
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            // Any folder named logs is skipped at every depth, so no old log files reach the copy.
            if (from.getName().equals("logs")) return;
            to.mkdirs();
            for (String name : from.list()) {
                // These two names are left out in every folder; tests that need settings write
                // config/jzHttpSrv.properties themselves.
                if (name.equals("jzHttpSrv.properties") || name.equals("gui.properties")) continue;
                copy(new File(from, name), new File(to, name));
            }
        } else {
            Files.copy(from.toPath(), to.toPath());
        }
    }

    public File file(String path) {
        return new File(dir, path);
    }

    /**
     * Creates missing parent folders and writes text as UTF-8, replacing any existing content.
     */
    public void write(String path, String text) throws IOException {
        File f = file(path);
        f.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /** Inserts xml before the closing tag of htdocs/WEB-INF/web.xml. */
    public void addToWebXml(String xml) throws IOException {
        // Replaces every occurrence of the closing tag; if the file holds none, it is written back
        // unchanged.
        write("htdocs/WEB-INF/web.xml", read("htdocs/WEB-INF/web.xml").replace("</web-app>", xml + "\n</web-app>"));
    }

    /** Compiles the class name from source into servlets/ (classpath: servlet API and the server). */
    public void compileServlet(String name, String source) throws IOException {
        write("src/" + name + ".java", source);
        file("servlets").mkdirs();
        // The source is saved under src/ first so the compiler can read it from disk. Null streams
        // send compiler messages to the standard ones, and a nonzero result means it failed.
        if (javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", file("servlets").getPath(), "-cp",
                file("boot/servlet-api.jar") + File.pathSeparator + file("jzHttpSrv.jar"), file("src/" + name + ".java").getPath()) != 0)
            throw new IOException("can't compile " + name);
    }

    public String read(String path) throws IOException {
        return new String(Files.readAllBytes(file(path).toPath()), "UTF-8");
    }

    /** Starts with -Dport=port (headless) and waits until the port answers. */
    public ServerProcess start(String... jvmArgs) throws Exception {
        List<String> cmd = new ArrayList<String>();
        // Uses the java binary of the JVM running the tests.
        cmd.add(System.getProperty("java.home") + "/bin/java");
        // JVM options go before -cp and the class name so java reads them as its own options, not
        // program arguments.
        for (String a : jvmArgs) cmd.add(a);
        cmd.add("-cp");
        // Resolved against dir, the working directory set below.
        cmd.add("jzHttpSrv.jar");
        cmd.add("com.ElmeRen.HttpSrv.jzHttpSrv");
        cmd.add("-noui");
        // stderr is merged into stdout and both go to out.log in dir, which log() reads back for
        // failure messages; each start truncates the file.
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "out.log"));
        process = pb.start();
        // Waits on the port field, so a JVM started without a matching -Dport must still listen
        // there or this times out.
        waitFor(port);
        return this;
    }

    public ServerProcess startOnPort() throws Exception {
        return start("-Dport=" + port);
    }

    public void waitFor(int p) throws Exception {
        // 30 second deadline with a 100 ms sleep after each failed connect, so about 300 attempts
        // at most.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // Checked before each attempt, so a server that dies at start fails at once with its
            // log instead of after the full timeout.
            if (!process.isAlive()) throw new IllegalStateException("server ended:\n" + log());
            try {
                // A successful TCP connect is the only readiness signal; nothing is sent.
                new Socket("127.0.0.1", p).close();
                return;
            } catch (IOException ex) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("server did not answer on " + p + ":\n" + log());
    }

    public String log() throws IOException {
        return read("out.log");
    }

    /** Like start, but runs mainClass (classpath jzHttpSrv.jar and classPath) without -noui; returns its input. */
    public OutputStream startMain(String classPath, String mainClass, String... jvmArgs) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        for (String a : jvmArgs) cmd.add(a);
        cmd.add("-cp");
        // classPath is joined with the platform separator and resolves against dir like the jar.
        cmd.add("jzHttpSrv.jar" + File.pathSeparator + classPath);
        cmd.add(mainClass);
        process = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "out.log")).start();
        waitFor(port);
        // The child's stdin, for sending input to the main class; its output already goes to
        // out.log.
        return process.getOutputStream();
    }

    /** Waits up to millis for the process to end by itself; true when it has ended. */
    public boolean waitForEnd(long millis) throws Exception {
        // Sends no signal, unlike stop; false means millis passed with the process still alive.
        return process.waitFor(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    public void stop() throws Exception {
        if (process != null) {
            // destroy is followed by waitFor, so stop returns only after the process has ended.
            process.destroy();
            process.waitFor();
        }
    }

    /** An HTTP answer: status, headers and body. */
    public static class Answer {
        public int status;
        /**
         * As HttpURLConnection.getHeaderFields returns it, including the entry with a null key for
         * the status line.
         */
        public Map<String, List<String>> headers;
        public byte[] bytes;

        /**
         * Case-insensitive search returning only the first value, or null when absent; the
         * null-key entry never matches because equalsIgnoreCase(null) is false.
         */
        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (name.equalsIgnoreCase(e.getKey())) return e.getValue().get(0);
            }
            return null;
        }

        public String text() throws IOException {
            // Always decodes as UTF-8, whatever charset the response names.
            return new String(bytes, "UTF-8");
        }
    }

    /** GET (body null) or POST; headers as name, value pairs. */
    public Answer request(String path, String body, String... headers) throws IOException {
        // Built from the current port field on every call.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // Redirects come back as their 3xx status instead of being followed.
        c.setInstanceFollowRedirects(false);
        c.setReadTimeout(60000);
        // Pairs are read while both halves exist, so an odd last element is ignored: ("Cookie",
        // "a=1", "X") sets only Cookie.
        for (int i = 0; i + 1 < headers.length; i += 2) c.setRequestProperty(headers[i], headers[i + 1]);
        if (body != null) {
            c.setDoOutput(true);
            // Any non-null body, even an empty one, makes the request a POST.
            c.setRequestMethod("POST");
            // A Content-Type the caller passed is kept; otherwise form encoding is set.
            if (c.getRequestProperty("Content-Type") == null)
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = c.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        Answer a = new Answer();
        a.status = c.getResponseCode();
        a.headers = c.getHeaderFields();
        // getInputStream throws for 4xx and 5xx, so the error stream is read instead; when it is
        // null the body stays an empty array.
        InputStream in = a.status >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (in != null) {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) != -1; ) buf.write(b, 0, n);
            in.close();
        }
        a.bytes = buf.toByteArray();
        return a;
    }

    public Answer get(String path, String... headers) throws IOException {
        return request(path, null, headers);
    }
}
