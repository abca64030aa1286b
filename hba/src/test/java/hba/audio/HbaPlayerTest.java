/*
 * Checks that HbaPlayer.main prints the sound devices and plays the file it is given. It also
 * checks that playing an empty playlist returns promptly.
 */
package hba.audio;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;

import org.junit.Test;

public class HbaPlayerTest {

  @Test
  public void theMainListsTheMixersAndPlaysTheFileItIsGiven() throws Exception {
    File wav = new File(getClass().getResource("implementations/tone.wav").toURI());
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    PrintStream out = System.out;
    // Captured, because the sound device the tests run with reports itself and what it played on
    // standard output.
    System.setOut(new PrintStream(output, true));
    try {
      HbaPlayer.main(new String[] {wav.getPath()});
    } finally {
      // Restored in finally, so a failing main does not leave later tests writing into the buffer.
      System.setOut(out);
    }

    String printed = output.toString();
    assertTrue(printed, printed.contains("Stand-in sound card, version 1.0"));
    // 16000 bytes at 8000 Hz is 8000 frames of two bytes each: the whole one-second tone.
    assertTrue(printed, printed.contains("Stand-in sound card played 16000 bytes of PCM_SIGNED 8000.0 Hz"));
  }

  /**
   * The timeout turns a playList that never returns into a failure rather than a hang.
   */
  @Test(timeout = 10000)
  public void anEmptyPlaylistDoesNotKeepItsCallerWaiting() {
    HbaPlayer player = new HbaPlayer();
    player.playList(new ArrayList<AudioFileContainer>());
    player.stop();
  }
}
