/*
 * Checks how SetupProperties reads its setup file from META-INF under the root folder it is given.
 */
package hba.buzzybossbox.logic;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SetupPropertiesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void musicFoldersAreReadInNumberOrderUpToTheFirstGap() throws Exception {
        File metaInf = folder.newFolder("META-INF");
        // The keys are out of order, and music.dir.3 is missing, so this file tests both sorting
        // and the gap.
        Files.writeString(new File(metaInf, SetupProperties.SETUP_FILE_NAME).toPath(),
                "ping.pong.port=5000\nmusic.dir.2=/b\nmusic.dir.1=/a\nmusic.dir.4=/d\n");

        SetupProperties props = new SetupProperties(folder.getRoot().getPath());

        // The test expects the folders in number order, 1 then 2, and expects music.dir.4 to be
        // dropped because no music.dir.3 precedes it.
        assertEquals(List.of("/a", "/b"), props.getMusicDirectories());
        // Keys other than the music folders stay readable through getProperty.
        assertEquals("5000", props.getProperty("ping.pong.port"));
    }
}
