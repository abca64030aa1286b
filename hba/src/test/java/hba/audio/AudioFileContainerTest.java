/*
 * Checks that containers missing the tags their sort type compares fall back to file-name order,
 * both with the default sort type and with TITLE.
 */
package hba.audio;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class AudioFileContainerTest {

  /**
   * The file is "/music/<name>", and title and track may be null.
   */
  private static AudioFileContainer container(String name, String title, String track) {
    AudioFileContainer container = new AudioFileContainer(new File("/music/" + name));
    container.title = title;
    container.track = track;
    return container;
  }

  @Test
  public void containersLackingTheComparedTagsSortByFileName() {
    // One has a track only, one a title only, one neither.
    List<AudioFileContainer> containers = new ArrayList<>(List.of(container("c.mp3", null, null),
        container("b.mp3", "Beta", null), container("a.mp3", null, "01")));

    Collections.sort(containers);
    // The expected string relies on each container printing its absolute path.
    assertEquals("[/music/a.mp3, /music/b.mp3, /music/c.mp3]", containers.toString());

    for (AudioFileContainer container : containers) {
      container.sortType = AudioFileContainer.SortType.TITLE;
    }
    // Reversed first, so the TITLE sort starts from the wrong order again.
    Collections.reverse(containers);
    Collections.sort(containers);
    assertEquals("[/music/a.mp3, /music/b.mp3, /music/c.mp3]", containers.toString());
  }
}
