/*
 * Runs the player and ping applets against a running server, with proxies supplying the page URL,
 * parameters and applet context that a browser would give. It checks that the play page embeds the
 * player with an archive holding its classes. It also checks that the player's Stop, Pause and
 * Resume buttons control the stream, judged by the bytes the sound device reports on standard
 * output, and that the ping applet's button opens the server's root page.
 */
package hba.buzzybossbox.jetty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hba.audio.RtpAppletPlayer;
import hba.util.PingApplet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JFrame;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The two applets against a running server, each given what a browser gives it. They need a
 * display: where there is none, run the tests under xvfb-run.
 */
@SuppressWarnings("removal")
public class AppletTest {

    /**
     * A class rule, so one server process serves every test in the class.
     */
    @ClassRule
    public static ServerProcess server = new ServerProcess();

    /**
     * Records each URL an applet asks the context to show, in order.
     */
    private final List<URL> shown = new ArrayList<>();

    private static String zeta() {
        // The track under the server's root that the server streams in these tests.
        return new File(server.getRoot(), "music/Ann Arbor/Blue Hours/01 Zeta.mp3").getAbsolutePath();
    }

    /**
     * Does a browser's part: the page's URL and the parameters, a context that keeps the
     * documents the applet shows, init, start and a window.
     */
    private void show(Applet applet, String page, Map<String, String> parameters) throws Exception {
        // The test's own page URL, on the running server's port.
        URL documentBase = new URL("http://localhost:" + server.port + page);
        // Only showDocument is recorded; every other context call returns null.
        AppletContext context = (AppletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AppletContext.class}, (proxy, method, args) -> {
                    if (method.getName().equals("showDocument")) {
                        shown.add((URL) args[0]);
                    }
                    return null;
                });
        applet.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AppletStub.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getDocumentBase":
                        // The code base is the same URL as the page.
                        case "getCodeBase":
                            return documentBase;
                        case "getParameter":
                            return parameters.get(args[0]);
                        case "getAppletContext":
                            return context;
                        case "isActive":
                            // Reports the applet as active, as a browser does for a running page.
                            return true;
                        default:
                            return null;
                    }
                }));
        applet.init();
        applet.start();
        // A visible window makes the applet's buttons showing, which showingButtons checks.
        JFrame frame = new JFrame();
        frame.add(applet);
        frame.setSize(400, 150);
        frame.setVisible(true);
    }

    /**
     * Walks nested containers depth-first in component order and keeps only buttons that are
     * showing, so hidden buttons are not counted.
     */
    private static List<JButton> showingButtons(Container container) {
        List<JButton> buttons = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (component instanceof JButton && component.isShowing()) {
                buttons.add((JButton) component);
            }
            else if (component instanceof Container) {
                buttons.addAll(showingButtons((Container) component));
            }
        }
        return buttons;
    }

    @Test
    public void theAppletPageEmbedsThePlayerWithTheTrackAndAnArchiveThatHoldsIt() throws Exception {
        String page = server.get("/play?action=play&applet=true&type=track&trackFile="
                + URLEncoder.encode(zeta(), StandardCharsets.UTF_8));

        assertTrue(page, page.contains("code=\"hba.audio.RtpAppletPlayer\""));
        // The player gets the track's absolute path as its "track" parameter.
        assertTrue(page, page.contains("<param name=\"track\" value=\"" + zeta() + "\">"));
        // The archive attribute lists comma-separated paths, each relative to the server.
        Matcher archive = Pattern.compile("archive=\"([^\"]+)\"").matcher(page);
        assertTrue(page, archive.find());
        List<URL> urls = new ArrayList<>();
        for (String path : archive.group(1).split(",")) {
            urls.add(new URL("http://localhost:" + server.port + path.trim()));
        }
        // As in a browser, the classes come from the archive alone, not from the test's class path.
        try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]),
                ClassLoader.getPlatformClassLoader())) {
            for (String name : new String[] {"hba.audio.RtpAppletPlayer", "hba.audio.RtpPlayer", "org.json.JSONObject"}) {
                // Each class must be defined by the archive loader itself, not just reachable
                // through it.
                assertEquals(loader, Class.forName(name, true, loader).getClassLoader());
            }
        }
    }

    /**
     * Shows the player with Zeta on the port, and waits until it plays the stream.
     */
    private RtpAppletPlayer showPlayer(int port, ByteArrayOutputStream output) throws Exception {
        RtpAppletPlayer applet = new RtpAppletPlayer();
        // The applet is given the port on which it receives the stream.
        show(applet, "/playApplet.jsp", Map.of("track", zeta(), "port", String.valueOf(port)));
        long end = System.currentTimeMillis() + 10000;
        // Waits up to ten seconds for the player to print that it got a reply from the server.
        while (!output.toString().contains("Got from server") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // A short further wait, so streamed audio has begun to arrive before the test acts.
        Thread.sleep(300);
        return applet;
    }

    private static int freePort() throws Exception {
        // Binds port 0 to get a free port number, then closes the socket so the applet can bind
        // it.
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Waits up to five seconds for the sound stand-in to say what it played, and returns the bytes.
     */
    private static int played(ByteArrayOutputStream output) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // The total is printed once playing ends, so the test polls for that line.
        while (!output.toString().contains("Stand-in sound card played") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Matcher played = Pattern.compile("Stand-in sound card played (\\d+) bytes").matcher(output.toString());
        assertTrue(output.toString(), played.find());
        return Integer.parseInt(played.group(1));
    }

    @Test
    public void thePlayerShowsItsButtonsWhileTheStreamPlaysAndStopStopsTheStream() throws Exception {
        int port = freePort();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Captured, because both the player's progress and the device's total appear on standard
        // output.
        System.setOut(new PrintStream(output, true));
        int bytes;
        try {
            RtpAppletPlayer applet = showPlayer(port, output);

            List<JButton> buttons = showingButtons(applet.getContentPane());
            // Exactly three buttons show while the stream plays, in this order.
            assertEquals(3, buttons.size());
            assertEquals("Stop", buttons.get(0).getText());
            assertEquals("Pause", buttons.get(1).getText());
            assertEquals("Resume", buttons.get(2).getText());

            buttons.get(0).doClick();
            // Zeta would stream for seconds more, but the server sends nothing more to this host.
            try (DatagramSocket socket = new DatagramSocket(port)) {
                socket.setSoTimeout(1000);
                // A packet arriving within one second means the stream kept going and fails the
                // test; a timeout is the pass.
                socket.receive(new DatagramPacket(new byte[65536], 65536));
                fail("the stream went on after Stop");
            }
            catch (SocketTimeoutException expected) {
            }
            bytes = played(output);
        }
        finally {
            // Restored before asserting, so the failure message is printed to the real output.
            System.setOut(out);
        }
        // Some audio played before Stop, but less than the amount the resumed track must exceed in
        // the next test.
        assertTrue(output.toString(), bytes > 0 && bytes < 64000);
    }

    @Test
    public void pauseHoldsTheStreamAndResumePlaysItToItsEnd() throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(output, true));
        int bytes;
        try {
            List<JButton> buttons = showingButtons(showPlayer(freePort(), output).getContentPane());
            // The second button is Pause; the stream is held for a second.
            buttons.get(1).doClick();
            Thread.sleep(1000);
            // The third button is Resume, after which the track must play on to its end.
            buttons.get(2).doClick();
            bytes = played(output);
        }
        finally {
            System.setOut(out);
        }
        // Zeta streams for four seconds, of which about one is sent before the player listens.
        assertTrue(output.toString(), bytes > 64000);
    }

    @Test
    public void thePingAppletShowsAButtonNamedAfterTheServerThatOpensItsPage() throws Exception {
        PingApplet applet = new PingApplet();
        show(applet, "/", Map.of());
        List<JButton> buttons = showingButtons(applet.getContentPane());
        // The button appears only once the applet has heard from the server, so the test polls for
        // up to fifteen seconds.
        long end = System.currentTimeMillis() + 15000;
        while (buttons.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            buttons = showingButtons(applet.getContentPane());
        }
        assertEquals(1, buttons.size());
        // The button is named after the server.
        assertEquals("Buzzy-Boss-Box", buttons.get(0).getText());

        buttons.get(0).doClick();
        // The click shows exactly one page: the root of the same server port.
        assertEquals(1, shown.size());
        assertEquals(server.port, shown.get(0).getPort());
        assertEquals("/", shown.get(0).getPath());
    }
}
