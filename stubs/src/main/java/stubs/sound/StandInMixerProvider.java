/*
 * Stand-in for a sound card, for machines that have none. Not part of the program: it gives
 * Java Sound one mixer whose output line plays nowhere, so that the players can run.
 */
package stubs.sound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Registered in META-INF/services; offers the one stand-in mixer.
 */
public class StandInMixerProvider extends MixerProvider {

    private static final StandInMixer MIXER = new StandInMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {MIXER.getMixerInfo()};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info != null && !info.equals(MIXER.getMixerInfo())) {
            throw new IllegalArgumentException("Not the stand-in mixer: " + info);
        }
        return MIXER;
    }
}
