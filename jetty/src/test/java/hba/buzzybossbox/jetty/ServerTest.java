/*
 * Each test runs against one server that the ServerProcess class rule starts for the whole class:
 * it copies the test music into a temporary folder, writes the settings file, starts JettyServer
 * in its own JVM and waits until the home page lists Dusk. Since the tests share that process, its
 * play state, volume and server.log carry from one test to the next, and the restart test leaves
 * it running again for the others. Pages are checked either as raw HTML through get or as
 * flattened text through text.
 */
package hba.buzzybossbox.jetty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The server's jobs, through a server started by the README's command on the test music: Blue
 * Hours by Ann Arbor (01 Zeta.mp3, of four seconds, 02 Alpha.flac, 03 Mid.mp3) and Red Roads by
 * Bo Carter (01 Dawn.flac, 02 Dusk.mp3, 03 Noon.wav, whose tags the tag library does not read),
 * each of two seconds but Zeta.
 */
public class ServerTest {

    /**
     * Because it is a class rule, the server starts once before the first test and is stopped and
     * its folder deleted after the last.
     */
    @ClassRule
    public static ServerProcess server = new ServerProcess();

    @Test
    public void listsEveryTrackWithItsTags() throws Exception {
        // With the tags stripped and white space squeezed, a row reads as one run of words: the
        // Play link, then artist, album, title, track number and year.
        String text = server.text("/");
        assertTrue(text, text.contains("Play Ann Arbor Blue Hours Zeta 01 2001"));
        assertTrue(text, text.contains("Play Ann Arbor Blue Hours Alpha 02 2001"));
        assertTrue(text, text.contains("Play Ann Arbor Blue Hours Mid 03 2001"));
        assertTrue(text, text.contains("Play Bo Carter Red Roads Dawn 01 1999"));
        assertTrue(text, text.contains("Play Bo Carter Red Roads Dusk 02 1999"));
        // Noon.wav gives no text row, so it is found through its link instead, where the absolute
        // path is form-encoded: "/tmp/r/music/Bo Carter/..." becomes
        // "%2Ftmp%2Fr%2Fmusic%2FBo+Carter/...".
        assertTrue(server.get("/").contains("trackFile=" + new File(server.getRoot(),
                "music/Bo Carter/Red Roads/03 Noon.wav").getAbsolutePath().replace("/", "%2F").replace(" ", "+")));
    }

    @Test
    public void listsOneRowPerAlbumAndPerArtist() throws Exception {
        String albums = server.get("/?what=albums");
        // Splitting on a link prefix gives one more piece than there are links, so two album rows
        // give three pieces. The ampersand appears as &amp; because the raw HTML escapes it.
        assertEquals(2, albums.split("/playlist\\?type=album&amp;").length - 1);
        assertTrue(albums.contains("/playlist?type=album&amp;album=Blue+Hours&amp;artist=Ann+Arbor"));
        assertTrue(albums.contains("/playlist?type=album&amp;album=Red+Roads&amp;artist=Bo+Carter"));

        String artists = server.get("/?what=artists");
        assertEquals(2, artists.split("/playlist\\?type=artist&amp;").length - 1);
        assertTrue(artists.contains("/playlist?type=artist&amp;artist=Ann+Arbor"));
        assertTrue(artists.contains("/playlist?type=artist&amp;artist=Bo+Carter"));
    }

    @Test
    public void listsAnAlbumInTrackOrderAndAnArtistInTitleOrder() throws Exception {
        String album = server.text("/playlist?type=album&album=Blue+Hours&artist=Ann+Arbor");
        // The match must cover the whole text, and the spaces around each title keep it from
        // matching inside a longer word. The album comes in track-number order, while the artist
        // page below comes in alphabetical order.
        assertTrue(album, album.matches(".* Zeta .* Alpha .* Mid .*"));
        assertTrue(album, album.contains("Play on the server"));

        String artist = server.text("/playlist?type=artist&artist=Ann+Arbor");
        assertTrue(artist, artist.matches(".* Alpha .* Mid .* Zeta .*"));

        // The artist's title order does not stay on the album.
        album = server.text("/playlist?type=album&album=Blue+Hours&artist=Ann+Arbor");
        assertTrue(album, album.matches(".* Zeta .* Alpha .* Mid .*"));
    }

    @Test
    public void playsAnAlbumOnTheServerThroughPlay() throws Exception {
        // The action becomes a parameter, and any query it has is joined on with "&":
        // "volume?volume=40&format=json" becomes "/play?action=volume&volume=40&format=json".
        playAndControl("/play?action=play&type=album&album=Blue+Hours&artist=Ann+Arbor",
                action -> "/play?action=" + action.replace("?", "&"));
    }

    @Test
    public void playsAnAlbumOnTheServerThroughThePlayServlets() throws Exception {
        // The action becomes a path segment instead: "/play/volume?volume=40&format=json".
        playAndControl("/play/start?type=album&album=Blue+Hours&artist=Ann+Arbor",
                action -> "/play/" + action);
    }

    @Test
    public void theLinksOfASelectionGiveItsTrackToTheServerAndTheApplet() throws Exception {
        String mid = new File(server.getRoot(), "music/Ann Arbor/Blue Hours/03 Mid.mp3").getAbsolutePath();
        String track = server.get("/playlist?type=track&trackFile=" + URLEncoder.encode(mid, StandardCharsets.UTF_8));
        // The links are followed as the page gives them, not built by hand, so this checks what
        // the page itself points to.
        assertTrue(server.text(link(track, "Play on the server")).contains("Title: Mid"));
        assertTrue(server.get(link(track, "Play in the applet")).contains("<param name=\"track\" value=\"" + mid + "\">"));

        // The album's page gives the applet its first track.
        String album = server.get("/playlist?type=album&album=Blue+Hours&artist=Ann+Arbor");
        assertTrue(server.get(link(album, "Play in the applet")).contains("<param name=\"track\" value=\""
                + new File(server.getRoot(), "music/Ann Arbor/Blue Hours/01 Zeta.mp3").getAbsolutePath() + "\">"));
    }

    @Test
    public void keepsTheTrackListInTheWebappFolderAcrossARestart() throws Exception {
        // The settings file sets the work folder to "work", relative to the server's folder.
        File tagDb = new File(server.getRoot(), "work/webapp/tag-db.json");
        assertTrue(tagDb.isFile());
        server.stop();
        assertTrue(tagDb.isFile());
        // start returns only once the home page shows "Status", so the next request reaches a
        // running server; finding Dusk shows that the list came back.
        server.start();
        assertTrue(server.text("/").contains("Play Bo Carter Red Roads Dusk 02 1999"));
    }

    @Test
    public void aStartWithoutItsSettingsFileEndsWithAnErrorCode() throws Exception {
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "-Djetty.server.properties=missing.properties",
                JettyServer.class.getName()).directory(server.getRoot())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // The timed wait returns false if the JVM is still running after 30 seconds, so a hang
        // fails here rather than in exitValue.
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        assertEquals(1, process.exitValue());
    }

    private void playAndControl(String play, Function<String, String> url) throws Exception {
        // server.log is appended to for the whole class, so the count is taken before playing and
        // compared after, not checked as a fixed number.
        int played = count(server.output(), "Stand-in sound card played");
        String started = server.text(play);
        assertTrue(started, started.contains("Title: Zeta Artist: Ann Arbor Album: Blue Hours"));

        server.get(url.apply("pause"));
        Thread.sleep(200);
        // Paused for 200 ms, the position must stay the same across a further 600 ms, then change
        // within 400 ms of resuming.
        long paused = position(server.text(url.apply("refresh")));
        Thread.sleep(600);
        assertEquals(paused, position(server.text(url.apply("refresh"))));
        server.get(url.apply("resume"));
        Thread.sleep(400);
        assertNotEquals(paused, position(server.text(url.apply("refresh"))));

        assertEquals("{\"volume\": 40.0}", server.get(url.apply("volume?volume=40&format=json")));
        assertTrue(server.text(url.apply("refresh")).contains("Volume: 4.0"));
        // A volume that is not a number is answered with 0.0.
        assertEquals("{\"volume\": 0.0}", server.get(url.apply("volume?volume=loud&format=json")));

        server.get(url.apply("next"));
        // A change of track may take some time, so the page is polled for up to 30 seconds. If the
        // wait runs out, waitFor returns the last text it got and this assertion fails.
        assertTrue(server.waitFor(url.apply("refresh"), "Title: Alpha").contains("Title: Alpha"));
        server.get(url.apply("previous"));
        assertTrue(server.waitFor(url.apply("refresh"), "Title: Zeta").contains("Title: Zeta"));
        server.get(url.apply("stop"));
        assertTrue(server.waitFor(url.apply("refresh"), "Nothing is playing").contains("Nothing is playing"));
        // The stand-in device printed Zeta, Alpha and Zeta again as each closed.
        assertTrue(count(server.output(), "Stand-in sound card played") >= played + 3);
    }

    private static String link(String page, String text) {
        // Takes the first href that sits directly before the link text and turns &amp; back into &
        // so that the URL can be requested.
        Matcher matcher = Pattern.compile("href=\"([^\"]+)\">" + text).matcher(page);
        assertTrue(page, matcher.find());
        return matcher.group(1).replace("&amp;", "&");
    }

    private static long position(String text) {
        Matcher matcher = Pattern.compile("Position: (\\d+)").matcher(text);
        assertTrue(text, matcher.find());
        return Long.parseLong(matcher.group(1));
    }

    private static int count(String text, String part) {
        // The limit of -1 keeps trailing empty pieces, so a part at the end still counts: "a x a"
        // split on "a" gives three pieces, so two matches. Without the limit it would give one.
        return text.split(Pattern.quote(part), -1).length - 1;
    }
}
