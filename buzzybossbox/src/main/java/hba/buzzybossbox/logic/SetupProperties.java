/*
 * Reads and writes setup.properties under contentDir/META-INF. Music directories are stored as
 * music.dir.1, music.dir.2 and so on. Both the reader and the writer walk these keys from 1 and
 * stop at the first missing number. getProperty and setMusicDirectories work on the loaded
 * Properties, so load must run first: getProperty returns null until then.
 */
package hba.buzzybossbox.logic;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

public class SetupProperties {
    public static final String SETUP_FILE_NAME = "setup.properties";

    private String contentDir;

    private Properties properties = null;

    public SetupProperties(String contentDir) {
        this.contentDir = contentDir;
    }

    public String getProperty(String key) {
        if (properties == null) {
            return null;
        }

        return properties.getProperty(key);
    }
    
    public List<String> getMusicDirectories() {
        // Reloads on every call. Properties.load adds to the existing entries without clearing
        // them.
        load();

        ArrayList<String> dirs = new ArrayList<>();

        int i = 1;
        String key;
        while (true) {
            key = "music.dir." + String.valueOf(i++);
            String dir = properties.getProperty(key);
            // Stops at the first gap. With music.dir.1 and music.dir.3 only, just the first
            // directory is returned.
            if (dir == null) {
                break;
            }

            dirs.add(dir);
        }

        return dirs;
    }

    /**
     * Clears the current numbered run, then renumbers from 1. With three old keys and a two-entry
     * list, keys 1 to 3 are removed and keys 1 and 2 are set before saving.
     */
    public void setMusicDirectories(List<String> dirs) {
        int i = 1;
        String key;
        while (true) {
            key = "music.dir." + String.valueOf(i++);
            String dir = properties.getProperty(key);
            if (dir == null) {
                break;
            }

            properties.remove(key);
        }

        // save new setup.
        i = 1;
        for (String newDir : dirs) {
            key = "music.dir." + String.valueOf(i++);
            properties.setProperty(key, newDir);
        }

        save();
    }

    public void load() {
        if (properties == null) {
            properties = new Properties();
        }

        try (FileInputStream in = new FileInputStream(contentDir + "/META-INF/"
                + SETUP_FILE_NAME)) {
            properties.load(in);
        }
        catch (IOException ex) {
            AppLogger.log(Level.SEVERE, null, ex);
        }
    }

    public void save() {
        // Does nothing until load has created the Properties, so an unloaded setup is never
        // written.
        if (properties == null) {
            return;
        }

        try (OutputStream os = new FileOutputStream(contentDir + "/META-INF/"
                + SETUP_FILE_NAME)) {
            properties.store(os, null);
        }
        catch (IOException ex) {
            AppLogger.log(Level.SEVERE, null, ex);
        }
    }
}
