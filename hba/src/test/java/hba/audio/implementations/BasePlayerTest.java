/*
 * Checks three BasePlayer parts through a WavPlayer: the audio format's JSON round trip, mute and
 * volume on a real playing line's controls, and the mute fallback for a line without a mute
 * control.
 */
package hba.audio.implementations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;

import org.junit.Test;

public class BasePlayerTest
{

    @Test
    public void theAudioFormatReadsBackFromItsJson() throws Exception
    {
        WavPlayer player = new WavPlayer();
        // 44100 Hz, 16-bit, two channels, signed, big-endian: frames of 2 × 2 = 4 bytes.
        player.audioFormat = new AudioFormat(44100, 16, 2, true, true);

        AudioFormat back = BasePlayer.createAudioFormat(player.getAudioFormatInJson());

        assertTrue(back.toString(), back.matches(player.audioFormat));
        // The frame size is derived again on reading: 16 bits over two channels gives 4 bytes.
        assertEquals(4, back.getFrameSize());
    }

    @Test
    public void muteAndVolumeActOnTheLinesControls() throws Exception
    {
        WavPlayer player = new WavPlayer();
        // decode opens the line on its own thread, so the test polls up to five seconds for it to
        // appear.
        player.play(new File(getClass().getResource("tone.wav").toURI()));
        long end = System.currentTimeMillis() + 5000;
        while (player.line == null && System.currentTimeMillis() < end)
        {
            Thread.sleep(10);
        }
        FloatControl gain = (FloatControl) player.line.getControl(FloatControl.Type.MASTER_GAIN);
        BooleanControl mute = (BooleanControl) player.line.getControl(BooleanControl.Type.MUTE);

        player.mute(true);
        assertTrue(mute.getValue());
        player.mute(false);
        assertEquals(false, mute.getValue());

        player.setVolumePercent(50);
        // 50% is expected midway between the gain's minimum and maximum, so volume maps linearly
        // onto the control's range.
        assertEquals(gain.getMinimum() + (gain.getMaximum() - gain.getMinimum()) / 2, gain.getValue(), 0.01);
        assertEquals(50, player.getVolumePercent(), 0.01);
        // Above 100% is expected to stop at the maximum gain.
        player.setVolumePercent(150);
        assertEquals(gain.getMaximum(), gain.getValue(), 0.01);
        player.stop();

        // The next track plays on a new line, whose own mute control mutes it.
        player.play(new File(getClass().getResource("tone.wav").toURI()));
        end = System.currentTimeMillis() + 5000;
        while (player.line == null && System.currentTimeMillis() < end)
        {
            Thread.sleep(10);
        }
        player.mute(true);
        assertTrue(((BooleanControl) player.line.getControl(BooleanControl.Type.MUTE)).getValue());
        player.stop();
    }

    @Test
    public void unmutingALineWithoutAMuteControlRestoresItsVolume() throws Exception
    {
        // An anonymous subclass, because FloatControl's constructor is protected. The range runs
        // from -80 to 6 dB, starting at 0.
        FloatControl gain = new FloatControl(FloatControl.Type.MASTER_GAIN, -80, 6, 0.1f, 0, 0, "dB") {};
        WavPlayer player = new WavPlayer();
        // The line offers only master gain. Any other getControl, mute included, throws
        // IllegalArgumentException, as Java Sound does for a control a line lacks.
        player.line = (SourceDataLine) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SourceDataLine.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getControl") && args[0] == FloatControl.Type.MASTER_GAIN)
                        return gain;
                    throw new IllegalArgumentException();
                });

        player.setVolumePercent(50);
        player.mute(true);
        // With no mute control, muting is expected to drop the gain to its minimum.
        assertEquals(gain.getMinimum(), gain.getValue(), 0.01);
        player.mute(false);
        // Unmuting is expected to restore the 50% that was set before muting.
        assertEquals(50, player.getVolumePercent(), 0.01);
    }
}
