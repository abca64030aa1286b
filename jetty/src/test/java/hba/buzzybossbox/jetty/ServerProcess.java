package hba.buzzybossbox.jetty;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.rules.TemporaryFolder;

/**
 * Starts the server as its users do, JettyServer's main in a JVM of its own, in a temporary
 * folder that holds a jetty-server.properties and a copy of the test music; stops it at the end.
 */
class ServerProcess extends TemporaryFolder {
    /**
     * Set in before; tests build their URLs from it.
     */
    int port;
    private Process process;

    @Override
    protected void before() throws Throwable {
        super.before();
        File dir = getRoot();
        // Opening and closing a socket on port 0 picks a free port for the server to take.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path music = new File("src/test/resources/music").toPath();
        // The walk yields each folder before its contents, starting with the music folder itself,
        // and copying a folder makes it empty, so files land in folders already made.
        try (Stream<Path> files = Files.walk(music)) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Files.copy(from, dir.toPath().resolve("music").resolve(music.relativize(from).toString()));
            }
        }
        Properties props = new Properties();
        props.setProperty("jetty.server.port", String.valueOf(port));
        // Absolute, since the server runs in the temporary folder; work stays relative and is made
        // there.
        props.setProperty("web.app.context.file", new File("webapps/BuzzyBossBox.war").getAbsolutePath());
        props.setProperty("web.app.context.path", "/");
        props.setProperty("web.app.work.dir", "work");
        try (FileWriter out = new FileWriter(new File(dir, "jetty-server.properties"))) {
            props.store(out, null);
        }
        // start waits for Status; then the home page is polled for Dusk as well.
        start();
        waitFor("/", "Dusk");
    }

    @Override
    protected void after() {
        try {
            stop();
        }
        catch (InterruptedException ex) {
            // Restores the interrupt flag; the folder is still deleted.
            Thread.currentThread().interrupt();
        }
        super.after();
    }

    void start() throws Exception {
        // The same java and class path as the tests, so the server runs the classes under test.
        String java = System.getProperty("java.home") + "/bin/java";
        // Running in the temporary folder makes the relative properties path resolve there; output
        // is appended to server.log so it survives a restart.
        process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "-Djetty.server.properties=jetty-server.properties", JettyServer.class.getName())
                .directory(getRoot()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(getRoot(), "server.log"))).start();
        waitFor("/", "Status");
    }

    void stop() throws InterruptedException {
        process.destroy();
        // Waits at most 30 seconds, and returns even if the process still runs.
        process.waitFor(30, TimeUnit.SECONDS);
    }

    String get(String path) throws IOException {
        try (InputStream in = new URL("http://localhost:" + port + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The page's text without its markup, with runs of white space made one space.
     */
    String text(String path) throws IOException {
        return get(path).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ");
    }

    /**
     * Asks for the page until its text holds what is expected, for up to 30 seconds.
     */
    String waitFor(String path, String expected) throws Exception {
        // Connection failures are retried every 100 ms until the deadline; past it, the last text
        // is returned even without what was expected, so the caller must check.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try {
                String text = text(path);
                if (text.contains(expected) || System.currentTimeMillis() > end) {
                    return text;
                }
            }
            catch (IOException ex) {
                if (System.currentTimeMillis() > end) {
                    throw ex;
                }
            }
            Thread.sleep(100);
        }
    }

    /**
     * Runs one of hba's command-line mains as the README does; returns what it printed,
     * then a last line with its exit code.
     */
    static String runMain(String mainClass, String... args) throws Exception {
        // Paths are relative to this JVM's working directory, joined with ':' as on Unix.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                "../hba/target/hba-1.0.jar:../hba/target/lib/*:../stubs/target/sound-stub-1.0.jar",
                mainClass));
        command.addAll(List.of(args));
        Process main = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waitFor, so a full pipe cannot block the child.
        String printed = new String(main.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return printed + "\nexit " + main.waitFor();
    }

    String output() throws IOException {
        return new String(Files.readAllBytes(new File(getRoot(), "server.log").toPath()), StandardCharsets.UTF_8);
    }
}
