/*
 * Plays the one-second test tone with WavPlayer on the sound device. It checks position, length,
 * the track-done callback, and that playing takes about real time.
 */
package hba.audio.implementations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class WavPlayerTest
{

    @Test
    public void playsAWavFileToItsEndOnTheSoundDevice() throws Exception
    {
        File wav = new File(getClass().getResource("tone.wav").toURI());
        CountDownLatch done = new CountDownLatch(1);
        WavPlayer player = new WavPlayer();
        // The callback counts the latch down, so the test can wait for the end of the track.
        player.attachTrackDone(done::countDown);

        long start = System.currentTimeMillis();
        player.play(wav);
        long position = 0;
        // Polls up to five seconds for decode to report a first position.
        while (position == 0 && System.currentTimeMillis() - start < 5000)
        {
            Thread.sleep(20);
            position = player.getCurrentPossInMs();
        }
        assertTrue(player.isPlaying());
        // The tone's frame count over its frame rate gives exactly 1000 ms.
        assertEquals(1000, player.getLengthInMs());
        assertTrue("position " + position, position > 0 && position < 1000);

        // Waits up to five seconds for the track-done callback.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The device plays in real time, so the whole second of audio takes a second.
        assertTrue(System.currentTimeMillis() - start >= 950);
        assertFalse(player.isPlaying());
    }
}
