package hba.audio;

import java.io.File;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;

/**
 * A single format-specific player. Completion is reported through the attached TrackDonnable.
 */
public interface Player {

  public AudioFormat getAudioFormat();

  public void play(File f);

  public void play(InputStream is);

  public void pause();

  public void resume();

  public void stop();

  public float getVolumePercent();

  public void setVolumePercent(float valuePercent);

  public void mute(boolean val);

  public boolean isPlaying();

  /**
   * Returns the length of the track being played in ms
   */
  public long getLengthInMs();

  /**
   * Returns the current possition within the track in ms
   */
  public long getCurrentPossInMs();
  
  /**
   * Registers the object that is notified when a track finishes.
   */
  public void attachTrackDone(TrackDonnable obj);

}
