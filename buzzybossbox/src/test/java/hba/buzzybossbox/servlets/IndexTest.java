/*
 * Drives Index.doGet with proxy request and response objects and reads back the "audioList"
 * attribute it sets. This checks how the "albums" and "artists" lists collapse six tagged tracks.
 * Before each test, the tracks are written and read through Tagger in a temporary folder.
 */
package hba.buzzybossbox.servlets;

import static org.junit.Assert.assertEquals;

import hba.audio.AudioFileContainer;
import hba.buzzybossbox.logic.Tagger;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IndexTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static AudioFileContainer track(String artist, String album, String name) {
        AudioFileContainer container = new AudioFileContainer(new File("/music/" + name));
        container.artist = artist;
        container.album = album;
        return container;
    }

    @Before
    public void tagTheMusic() throws Exception {
        List<AudioFileContainer> files = new ArrayList<>();
        files.add(track("Ann", "Blue", "1.mp3"));
        files.add(track("Ann", "Blue", "2.mp3"));
        files.add(track("Bo", "Blue", "3.mp3"));
        files.add(track("Ann", "Green", "4.mp3"));
        // Tracks with a null artist, and one with neither artist nor album, test which lists skip
        // a missing tag.
        files.add(track(null, "Solo", "5.mp3"));
        files.add(track(null, null, "6.wav"));
        Tagger tagger = new Tagger(folder.getRoot().getPath(), new String[0]);
        tagger.write(files);
        tagger.read();
    }

    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }

    /**
     * Asks Index for a list and returns each entry as "album/artist/first file".
     */
    @SuppressWarnings("unchecked")
    private List<String> list(String what) throws Exception {
        Map<String, Object> attributes = new HashMap<>();
        // The request answers the "what" parameter, keeps attributes in a map and gives a
        // dispatcher that does nothing. Other calls get null. getServerPort returns a number
        // because a null return from a proxy for an int method would throw.
        HttpServletRequest request = fake(HttpServletRequest.class, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getParameter":
                    return "what".equals(args[0]) ? what : null;
                case "setAttribute":
                    return attributes.put((String) args[0], args[1]);
                case "getServerPort":
                    return 8080;
                case "getRequestDispatcher":
                    return fake(RequestDispatcher.class, (p, m, a) -> null);
                default:
                    return null;
            }
        });
        // The response ignores every call, so only the attributes carry the result.
        new Index().doGet(request, fake(HttpServletResponse.class, (p, m, a) -> null));

        List<String> entries = new ArrayList<>();
        for (AudioFileContainer container : (List<AudioFileContainer>) attributes.get("audioList")) {
            entries.add(container.album + "/" + container.artist + "/" + container.file.getName());
        }
        return entries;
    }

    @Test
    public void albumsAreOnePerAlbumAndArtistAndSkipTracksWithoutAnAlbum() throws Exception {
        List<String> albums = list("albums");
        // Sorted here, so the test does not depend on the order in which Index lists albums.
        albums.sort(null);
        // Tracks 1 and 2 share Blue and Ann, so they give one entry, with the first file. 6.wav
        // has no album and is left out, while Solo stays even though its artist is null.
        assertEquals(List.of("Blue/Ann/1.mp3", "Blue/Bo/3.mp3", "Green/Ann/4.mp3", "Solo/null/5.mp3"), albums);
    }

    @Test
    public void artistsAreOnePerArtistWithTheFirstAlbumMet() throws Exception {
        // Unsorted, so order matters: Ann's first track met is on Blue (1.mp3), then Bo (3.mp3).
        // Tracks with a null artist give no entry.
        assertEquals(List.of("Blue/Ann/1.mp3", "Blue/Bo/3.mp3"), list("artists"));
    }
}
