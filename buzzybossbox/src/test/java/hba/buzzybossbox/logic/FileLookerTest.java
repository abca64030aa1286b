/*
 * Checks that FileLooker walks nested folders, keeps only files whose names end in an audio
 * extension in any letter case, and returns them in sorted path order. It also checks that a
 * folder that does not exist yields an empty list. Both tests build their files in a temporary
 * folder.
 */
package hba.buzzybossbox.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hba.audio.AudioFileContainer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileLookerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void findsTheAudioFilesInNestedFoldersAndSkipsOthers() throws Exception {
        File music = folder.newFolder("music");
        // Two levels deep, so the walk has to recurse more than once to reach the album files.
        File album = new File(music, "Artist/Album");
        assertTrue(album.mkdirs());
        // The upper-case extension is still found, because isAudioFile lower-cases the name before
        // it compares.
        new File(music, "top.MP3").createNewFile();
        new File(music, "notes.txt").createNewFile();
        new File(album, "01 one.flac").createNewFile();
        new File(album, "02 two.wav").createNewFile();
        new File(album, "cover.jpg").createNewFile();

        List<AudioFileContainer> found = new FileLooker(folder.getRoot().getPath()).look4Files(music);

        List<String> names = new ArrayList<>();
        for (AudioFileContainer container : found) {
            names.add(container.file.getName());
        }
        // Arrays.sort orders entries by path, so the folder "Artist" ("A") sorts before
        // "notes.txt" and "top.MP3". Its files therefore come first in the result, ahead of the
        // top-level track.
        assertEquals(List.of("01 one.flac", "02 two.wav", "top.MP3"), names);
    }

    @Test
    public void aMissingFolderGivesAnEmptyList() {
        File missing = new File(folder.getRoot(), "missing");
        // listFiles gives null for a path that does not exist, and look4Files returns its empty
        // list at once.
        assertTrue(new FileLooker(folder.getRoot().getPath()).look4Files(missing).isEmpty());
    }
}
