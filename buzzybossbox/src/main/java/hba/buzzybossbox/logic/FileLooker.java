package hba.buzzybossbox.logic;

import hba.audio.AudioFileContainer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds the audio files that the player can play under a music directory.
 */
public class FileLooker {
    private static final String[] AUDIO_EXTENSIONS = {".mp3", ".flac", ".wav"};

    private String contentDir;

    public FileLooker(String contentDir) {
        this.contentDir = contentDir;
    }

    /**
     * Walks the directory and its subdirectories in name order. A missing directory gives an
     * empty list.
     */
    public List<AudioFileContainer> look4Files(File dir) {
        ArrayList<AudioFileContainer> found = new ArrayList<>();
        File[] files = dir.listFiles();
        // listFiles gives null when the path is missing, is not a directory or cannot be read. All
        // three yield an empty list.
        if (files == null) {
            return found;
        }

        // Sorting by File's natural path order keeps results in the same order on every scan.
        // listFiles makes no promise about order.
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                found.addAll(look4Files(file));
            }
            else if (isAudioFile(file)) {
                found.add(new AudioFileContainer(file));
            }
        }

        return found;
    }

    private boolean isAudioFile(File file) {
        // Lowercased first, so "Song.MP3" matches ".mp3" as well.
        String name = file.getName().toLowerCase();
        for (String extension : AUDIO_EXTENSIONS) {
            if (name.endsWith(extension)) {
                return true;
            }
        }

        return false;
    }
}
