/*
 * Keeps an in-memory catalogue of tagged audio files, refreshed by a background thread. run first
 * loads the previous catalogue from tag-db.json in contentDir. It then loops: it gathers
 * containers from each music directory through FileLooker, fills their tag fields, swaps the
 * finished list into audioFiles, writes it to the JSON file and sleeps a minute. start and stop
 * own the thread and the running flag. The query methods read audioFiles under its lock from any
 * thread.
 */
package hba.buzzybossbox.logic;

import hba.audio.AudioFileContainer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tagger implements Runnable, Thread.UncaughtExceptionHandler {
    /**
     * Set by each constructor, so getInstance returns the most recently built Tagger, or null
     * before any.
     */
    private static Tagger myInstance = null;

    private Thread thread = null;
    /**
     * Volatile, so the worker thread sees stop() clearing it between files.
     */
    private volatile boolean running = false;

    // One minute.
    private long waitTime = 1 * 60 * 1000;

    // My current status.
    private String status = "Not Running";

    public static final String TAG_DB_FILE = "tag-db.json";

    private String contentDir;

    private File[] musicDirs;

    /**
     * Guarded by its own monitor. It is replaced only by a whole finished scan or by read, so
     * readers never see a half-done pass.
     */
    private final ArrayList<AudioFileContainer> audioFiles = new ArrayList<>();

    public Tagger(String contentDir, String[] musicDirs) {
        this.contentDir = contentDir;

        this.musicDirs = new File[musicDirs.length];
        for (int i = 0; i < musicDirs.length; i++) {
            this.musicDirs[i] = new File(musicDirs[i]);
        }

        myInstance = this;
    }

    public static Tagger getInstance() {
        return myInstance;
    }

    public boolean isRunning() {
        return running;
    }

    public String getStatus() {
        return status;
    }

    /**
     * An empty list leaves nothing to scan, so each later pass publishes and writes an empty
     * catalogue.
     */
    public void setMusicDirs(List<String> dirs) {
        File[] newFileDirs = new File[dirs.size()];
        for (int i = 0; i < dirs.size(); i++) {
            newFileDirs[i] = new File(dirs.get(i));
        }

        this.musicDirs = newFileDirs;
    }

    public void start() {
        // Stopping first keeps at most one worker per instance. running is set before the thread
        // starts, so isRunning is true at once.
        stop();
        thread = new Thread(this, "Tagger");
        running = true;
        thread.start();
    }

    public void stop() {
        if (thread == null) {
            return;
        }

        // The flag and the interrupt together end the loop whether it is scanning or sleeping. The
        // thread is waited for, so that it cannot clear the flag of the one start() runs next.
        running = false;
        thread.interrupt();
        try {
            thread.join();
        }
        catch (InterruptedException ex) {
            // Restores the caller's interrupt status, which join cleared when it threw.
            Thread.currentThread().interrupt();
        }
        thread = null;
    }

    /**
     * Copies the list under the lock, so the caller can iterate while the worker swaps in a new
     * scan. The containers themselves are shared, not copied.
     */
    public List<AudioFileContainer> getTaggedFiles() {
        ArrayList<AudioFileContainer> files = new ArrayList<>();
        synchronized (audioFiles) {
            for (AudioFileContainer f : audioFiles) {
                files.add(f);
            }
        }

        return files;
    }

    /**
     * A null artist matches on album name only. The result is sorted by the natural order of the
     * file containers, with no sort type set.
     */
    public List<AudioFileContainer> getAlbum(String name, String artist) {
        ArrayList<AudioFileContainer> album = new ArrayList<>();
        synchronized (audioFiles) {
            for (AudioFileContainer f : audioFiles) {
                if (artist == null) {
                    // name must be non-null, as it is the receiver of equals.
                    if (name.equals(f.album) == true) {
                        album.add(f);
                    }
                    continue;
                }
                if ((name.equals(f.album) == true) && (artist.equals(f.artist) == true)) {
                    album.add(f);
                }
            }
        }

        // getArtist leaves title order on the shared containers; an album is in track order.
        for (AudioFileContainer f : album) {
            f.sortType = null;
        }
        Collections.sort(album);
        return album;
    }

    public List<AudioFileContainer> getArtist(String name) {
        ArrayList<AudioFileContainer> album = new ArrayList<>();
        synchronized (audioFiles) {
            for (AudioFileContainer f : audioFiles) {
                // Sets title order on every container, not just the matches. These shared
                // containers keep it until getAlbum clears it on its own matches.
                f.sortType = AudioFileContainer.SortType.TITLE;
                if (name.equals(f.artist) == true) {
                    album.add(f);
                }
            }
        }

        Collections.sort(album);
        return album;
    }

    public AudioFileContainer getTrack(String name) {
        AudioFileContainer theContainer = null;

        synchronized (audioFiles) {
            for (AudioFileContainer container : audioFiles) {
                // Matches on the full absolute path and returns the first hit, or null if none.
                if (name.equals(container.getAbsolutePath()) == true) {
                    theContainer = container;
                    break;
                }
            }
        }

        return theContainer;
    }

    @Override
    public void run() {
        running = true;

        FileLooker looker = new FileLooker(contentDir);
        ArrayList<AudioFileContainer> files = new ArrayList<>();

        try {
            // A missing or unparsable database is logged, and scanning goes ahead with whatever
            // list read left in place.
            read();
        }
        catch (IOException ex) {
            AppLogger.log(Level.SEVERE, null, ex);
        }

        while (running == true) {
            status = "Scanning media";
            // The list is reused across passes, so each pass starts empty here.
            files.clear();
            for (int i = 0; i < musicDirs.length; i++) {
                List<AudioFileContainer> found = looker.look4Files(musicDirs[i]);
                for (AudioFileContainer f : found) {
                    tagFile(f);

                    files.add(f);
                    // Checked after each file, so a stop takes effect between files. The breaks
                    // below carry it out of both loops.
                    if (running == false) {
                        // Stop...
                        break;
                    }
                }

                if (running == false) {
                    // Stop...
                    break;
                }
            }

            // A pass cut short is dropped before publishing, so audioFiles and the file keep the
            // last complete scan.
            if (running == false) {
                // Stop...
                break;
            }

            synchronized (audioFiles) {
                audioFiles.clear();
                for (AudioFileContainer f : files) {
                    audioFiles.add(f);
                }
            }

            try {
                // Written from the local list outside the lock, so queries are not blocked by file
                // output.
                write(files);
            }
            catch (IOException ex) {
                AppLogger.log(Level.SEVERE, null, ex);
            }

            if (running == false) {
                // Stop...
                break;
            }

            status = "Waiting";
            try {
                Thread.sleep(waitTime);
            }
            catch (InterruptedException ex) {
                // Stop...
                running = false;
            }
        }
        // Force running status.
        running = false;
        status = "Not Running";
    }

    /**
     * Fills the container in place, turning empty tag values into null. A one-character track is
     * padded: "7" becomes "07", while "12" and "3/12" stay as they are. On any read failure, or
     * when the file has no tag, the fields keep what they held, and run still adds the container.
     */
    private void tagFile(AudioFileContainer file) {
        try {
            AudioFile audioFile = AudioFileIO.read(file.file);

            Tag tag = audioFile.getTag();

            if (tag != null) {
                // Get tags.
                file.album = tag.getFirst(FieldKey.ALBUM);
                if ("".equals(file.album) == true) {
                    file.album = null;
                }

                file.artist = tag.getFirst(FieldKey.ARTIST);
                if ("".equals(file.artist) == true) {
                    file.artist = null;
                }

                file.title = tag.getFirst(FieldKey.TITLE);
                if ("".equals(file.title) == true) {
                    file.title = null;
                }

                file.track = tag.getFirst(FieldKey.TRACK);
                if ("".equals(file.track) == true) {
                    file.track = null;
                }
                else {
                    // Always get two valued track.
                    if (file.track != null && file.track.length() == 1) {
                        file.track = "0" + file.track;
                    }
                }

                file.year = tag.getFirst(FieldKey.YEAR);
                if ("".equals(file.year) == true) {
                    file.year = null;
                }
            }
        }
        catch (CannotReadException ex) {
            AppLogger.log(Level.SEVERE, null, ex);
        }
        catch (IOException ex) {
            AppLogger.log(Level.SEVERE, null, ex);
        }
        catch (TagException ex) {
            AppLogger.log(Level.SEVERE, null, ex);
        }
        catch (ReadOnlyFileException ex) {
            AppLogger.log(Level.SEVERE, null, ex);
        }
        catch (InvalidAudioFrameException ex) {
            AppLogger.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Overwrites the database as {"tracks": [...]}, with each container's toJson output joined by
     * commas on one line. An empty list yields an empty array.
     */
    public void write(List<AudioFileContainer> files) throws IOException {
        PrintWriter out = new PrintWriter(new FileWriter(contentDir + "/"
                + TAG_DB_FILE, false));
        try {
            out.println("{");

            out.println("  \"tracks\": [");
            boolean firstLine = true;
            for (AudioFileContainer f : files) {
                if (firstLine == true) {
                    out.print(f.toJson());
                    firstLine = false;
                }
                else {
                    out.print("," + f.toJson());
                }
            }
            out.println("  ]");

            out.println("}");
        }
        finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Joins the lines without separators before parsing. The list is cleared under the lock first,
     * and entries for which create returns null are skipped. A missing file throws before anything
     * is cleared.
     */
    public void read() throws IOException {
        String line;
        StringBuilder content = new StringBuilder();
        BufferedReader in = new BufferedReader(new FileReader(contentDir
                + "/" + TAG_DB_FILE));
        try {
            while ((line = in.readLine()) != null) {
                content.append(line);
            }
        }
        finally {
            in.close();
        }

        synchronized (audioFiles) {
            audioFiles.clear();

            try {
                JSONObject json = new JSONObject(content.toString());
                JSONArray jsonTracks = json.getJSONArray("tracks");
                for (int i = 0; i < jsonTracks.length(); i++) {
                    JSONObject track = jsonTracks.getJSONObject(i);
                    AudioFileContainer container = AudioFileContainer.create(track);
                    if (container != null) {
                        audioFiles.add(container);
                    }
                }
            }
            catch (JSONException ex) {
                // Wrapped so that callers handle a single IOException type for both file and parse
                // errors.
                throw new IOException(ex);
            }
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Logs the dying thread's name and throwable at SEVERE.
        String msg = "Thread (" + t + ") has died unexpected";
        AppLogger.log(Level.SEVERE, msg, e);
    }
}
