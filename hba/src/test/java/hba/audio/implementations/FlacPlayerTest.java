/*
 * Checks that FlacPlayer's pause holds both the reported position and the line's frame position,
 * and that resume moves both again. It also checks that stop ends a paused track and the player
 * can play the next one.
 */
package hba.audio.implementations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.sound.sampled.SourceDataLine;

import org.junit.Test;

public class FlacPlayerTest
{
    @Test
    public void aPausedTrackStandsStillUntilItIsResumed() throws Exception
    {
        FlacPlayer player = new FlacPlayer();
        player.play(new File(getClass().getResource("tone.flac").toURI()));
        long end = System.currentTimeMillis() + 5000;
        // Waits for the first position, so pause lands while the track is actually playing.
        while (player.getCurrentPossInMs() == 0 && System.currentTimeMillis() < end)
        {
            Thread.sleep(10);
        }
        // Kept, because the player's field may change, and the frame counts below must come from
        // this same line.
        SourceDataLine line = player.line;

        player.pause();
        long position = player.getCurrentPossInMs();
        // The frame being written when pause is called still plays.
        Thread.sleep(400);
        long frames = line.getLongFramePosition();
        Thread.sleep(600);
        assertEquals(position, player.getCurrentPossInMs());
        // Neither the player's position nor the line's own frame count moves during the 600 ms
        // paused.
        assertEquals(frames, line.getLongFramePosition());
        // Confirms the pause came early in the track and not after it had already ended.
        assertTrue("position " + position, position < 2000);

        player.resume();
        Thread.sleep(400);
        assertTrue(player.getCurrentPossInMs() > position);
        assertTrue(line.getLongFramePosition() > frames);
        player.stop();
    }

    /**
     * The timeout fails the test if stop cannot end a track that is waiting while paused.
     */
    @Test(timeout = 10000)
    public void aPausedTrackStopsAndTheNextOnePlays() throws Exception
    {
        FlacPlayer player = new FlacPlayer();
        player.play(new File(getClass().getResource("tone.flac").toURI()));
        while (player.getCurrentPossInMs() == 0)
        {
            Thread.sleep(10);
        }
        player.pause();
        Thread.sleep(200);
        player.stop();
        // Checked straight after stop, so stop must not return until playing has ended.
        assertFalse(player.isPlaying());

        // The second play must start from the paused state left behind, which init clears.
        player.play(new File(getClass().getResource("tone.flac").toURI()));
        while (player.getCurrentPossInMs() == 0)
        {
            Thread.sleep(10);
        }
        player.stop();
    }
}
