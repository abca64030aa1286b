/*
 * Checks that Tagger's tag store keeps every tag through a write and a read, including quotes,
 * backslashes and missing tags. It also checks how getArtist and getAlbum sort their results. Each
 * test writes through Tagger into a temporary folder and then reads back through a Tagger on the
 * same folder.
 */
package hba.buzzybossbox.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import hba.audio.AudioFileContainer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TaggerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds a tagged container whose file is "/music/<title>.mp3", so tests can name tracks by
     * title alone.
     */
    static AudioFileContainer track(String artist, String album, String title, String track) {
        AudioFileContainer container = new AudioFileContainer(new File("/music/" + title + ".mp3"));
        container.artist = artist;
        container.album = album;
        container.title = title;
        container.track = track;
        return container;
    }

    private static List<String> titles(List<AudioFileContainer> containers) {
        List<String> titles = new ArrayList<>();
        for (AudioFileContainer container : containers) {
            titles.add(container.title);
        }
        return titles;
    }

    @Test
    public void theTagDbKeepsEveryTagThroughAWriteAndARead() throws Exception {
        // The quotes and backslash in the artist must survive the stored form unchanged, as the
        // assertion at 228 checks.
        AudioFileContainer quoted = track("A \"B\" \\ C", "Album", "Title", "07");
        quoted.year = "2001";
        quoted.coverImg = new File("/music/cover.jpg");
        // Has no tags at all; the test expects them back as null, not as empty strings.
        AudioFileContainer bare = new AudioFileContainer(new File("/music/bare.wav"));

        List<AudioFileContainer> files = new ArrayList<>();
        files.add(quoted);
        files.add(bare);
        new Tagger(folder.getRoot().getPath(), new String[0]).write(files);
        // A second Tagger starts empty, so what it returns can only have come from the store on
        // disk.
        Tagger tagger = new Tagger(folder.getRoot().getPath(), new String[0]);
        tagger.read();

        List<AudioFileContainer> read = tagger.getTaggedFiles();
        assertEquals(2, read.size());
        // Entries come back in the order they were written.
        AudioFileContainer back = read.get(0);
        assertEquals("/music/Title.mp3", back.getAbsolutePath());
        assertEquals("/music/cover.jpg", back.getCoverAbsolutePath());
        assertEquals("A \"B\" \\ C", back.artist);
        assertEquals("Album", back.album);
        assertEquals("Title", back.title);
        assertEquals("07", back.track);
        assertEquals("2001", back.year);
        assertEquals("/music/bare.wav", read.get(1).getAbsolutePath());
        assertNull(read.get(1).artist);
        assertNull(read.get(1).title);
    }

    @Test
    public void anArtistSortsByTitleAndAnAlbumByTrack() throws Exception {
        List<AudioFileContainer> files = new ArrayList<>();
        files.add(track("Ann", "Blue", "Zeta", "01"));
        files.add(track("Ann", "Blue", "Alpha", "02"));
        files.add(track("Ann", "Blue", "Mid", "03"));
        files.add(track("Bo", "Blue", "Other", "01"));
        Tagger tagger = new Tagger(folder.getRoot().getPath(), new String[0]);
        tagger.write(files);
        tagger.read();

        // getArtist orders by title: Alpha, Mid, Zeta, even though they were written as Zeta,
        // Alpha, Mid.
        assertEquals(List.of("Alpha", "Mid", "Zeta"), titles(tagger.getArtist("Ann")));
        // getAlbum orders by track number: Zeta is 01, Alpha 02, Mid 03.
        assertEquals(List.of("Zeta", "Alpha", "Mid"), titles(tagger.getAlbum("Blue", "Ann")));
        // A null artist does not filter, so all four "Blue" tracks match, Bo's included.
        assertEquals(4, tagger.getAlbum("Blue", null).size());
    }
}
