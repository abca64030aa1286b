package hba.audio;

import hba.audio.implementations.BasePlayer;

import java.io.File;
import java.util.List;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;

/**
 * Plays a playlist on its own thread, keeping one lazily created player per format and choosing
 * between them by file extension.
 */
public class HbaPlayer implements Runnable, TrackDonnable{

  Player actualPlayer = null;
  Player mp3Player = null;
  Player wavPlayer=null;
  Player flacPlayer=null;

  Thread thread = null;
  List<AudioFileContainer> playList = null;
  boolean running = false;
  boolean nextTrack= false;
  boolean previousTrack = false;
  AudioFileContainer nowPlaying = null;
  final Object waitForTrackDone = new Object();
  final Object waitForPlayerToStart = new Object();

  String rtpClientHostname=null;
  int rtpClientPort=5004;

  public HbaPlayer() {

  }
  public HbaPlayer(String hostname, int port) {
    rtpClientHostname=hostname;
    rtpClientPort=port;
  }

  
  public void showMixers() {
    Mixer.Info[] mixers = AudioSystem.getMixerInfo();
    for (Mixer.Info mi : mixers) {
        System.out.println(mi);
        Mixer mix = AudioSystem.getMixer(mi);
        Line.Info[] lines =mix.getSourceLineInfo();
        for (Line.Info li : lines) {
            System.out.println("  - " +li);
        }
    }
  }

  /**
   * Stops any running playlist, then blocks until play() signals that the first track started.
   * The thread starts while the lock is held, so its signal cannot come before the wait begins.
   * An empty playlist starts nothing.
   */
  public void playList(List<AudioFileContainer> playList) {
    if (thread != null) {
      stopThread();
    }
    if (playList.isEmpty()) {
      return;
    }

    this.playList = playList;
    thread = new Thread(this, HbaPlayer.class.getSimpleName());

    synchronized(waitForPlayerToStart) {
      thread.start();
      // Give the player time to start
      try {
        waitForPlayerToStart.wait();
        return;
      } catch (InterruptedException ex) {
        // Stopped below, out of the lock, which the playlist thread may be waiting for.
      }
    }
    stopThread();
  }

  public void nextTrack() {
    nextTrack = true;
  }

  public void previousTrack() {
    previousTrack = true;
  }

  public AudioFileContainer getNowPlaying() {
    return nowPlaying;
  }

  public long getLengthInMs() {
    if (actualPlayer != null) {
      return this.actualPlayer.getLengthInMs();
    }
    return 0;
  }

  public long getCurrentPossInMs() {
    if (actualPlayer != null) {
      return this.actualPlayer.getCurrentPossInMs();
    }
    return 0;
  }
  
  public String getAudioFormatInJson() {
    if (actualPlayer == null) return "";
    
    if (actualPlayer instanceof BasePlayer) {
      return ((BasePlayer)actualPlayer).getAudioFormatInJson();
    }
    
    return "";
  }

  public void stopThread() {
    running = false;
    if (actualPlayer != null) {
      actualPlayer.stop();
    }
    if (thread  != null) {
      thread.interrupt();
      // Waits for the playlist thread to end, so that it cannot clear the state of the next one.
      try {
        thread.join();
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
      }
    }
    thread = null;
  }

  /**
   * Walks the playlist. Each track waits in 1 s slices until it ends, is skipped, or stop is
   * requested. previousTrack steps the index back by 2 so the ++i in the loop condition lands on
   * the prior track, with a floor of -1, which lands on the first track.
   */
  public void run() {
    running=true;

    int i = 0;
    // playList() starts no thread for an empty playlist, so get(0) runs on a non-empty one.
    do {
      nowPlaying = playList.get(i);
      previousTrack = false;
      nextTrack = false;
      play(nowPlaying.file.getAbsolutePath());
      if (actualPlayer != null) {
        while(actualPlayer.isPlaying() && running && nextTrack == false) {
          synchronized (waitForTrackDone) {
            try {
              waitForTrackDone.wait(1000);
            } catch (InterruptedException ex) {
              running=false;
            }
          }
          if (!running || nextTrack ||previousTrack) {
            break;
          }
        } 
        actualPlayer.stop();
      }
      if (!running) break;
      if (previousTrack) {
        i-=2;
        if (i < -1) i = -1;
      }
    } while(running && ++i < playList.size());
    nowPlaying = null;
    running = false;
  }

  /**
   * Wakes run() so it notices the end of a track without waiting out the 1 s timeout.
   */
  public void trackDone() {
    synchronized (waitForTrackDone) {
      waitForTrackDone.notifyAll();
    }
  }

  /**
   * A file with any extension other than .mp3, .flac or .wav plays nothing and leaves actualPlayer
   * unchanged. The start signal is still sent.
   */
  public void play(String filename) {
    File f= new File(filename);
    PlayerFactory factory = new PlayerFactory();
    if (filename.toLowerCase().endsWith(".mp3")) {
      if (mp3Player == null) {
        mp3Player = factory.create(PlayerFactory.Type.MP3,
                rtpClientHostname, rtpClientPort);
        mp3Player.attachTrackDone(this);
      }
      actualPlayer=mp3Player;
      actualPlayer.play(f);
    } else if (filename.toLowerCase().endsWith(".flac")) {
      if (flacPlayer == null) {
        flacPlayer = factory.create(PlayerFactory.Type.FLAC,
                rtpClientHostname, rtpClientPort);
        flacPlayer.attachTrackDone(this);
      }
      actualPlayer=flacPlayer;
      actualPlayer.play(f);
    } else if (filename.toLowerCase().endsWith(".wav")) {
      if (wavPlayer == null) {
        wavPlayer = factory.create(PlayerFactory.Type.WAV,
                rtpClientHostname, rtpClientPort);
        wavPlayer.attachTrackDone(this);
      }
      actualPlayer=wavPlayer;
      actualPlayer.play(f);
    }

    synchronized (waitForPlayerToStart) {
      waitForPlayerToStart.notify();
    }
  }

  public void pause() {
    if(mp3Player!=null)mp3Player.pause();
    if(flacPlayer!=null)flacPlayer.pause();
    if(wavPlayer!=null)wavPlayer.pause();
  }

  public void resume() {
    if(mp3Player!=null)mp3Player.resume();
    if(flacPlayer!=null)flacPlayer.resume();
    if(wavPlayer!=null)wavPlayer.resume();
  }

  public void stop() {
    this.stopThread();
  }
  
  public void mute(boolean val) {
    if(mp3Player!=null)mp3Player.mute(val);
    if(flacPlayer!=null)flacPlayer.mute(val);
    if(wavPlayer!=null)wavPlayer.mute(val);
  }

  /**
   * Reports the volume of the first player that exists, in mp3, flac, wav order, or 0 when none
   * exists.
   */
  public float getVolume() {
    float val=0.0f;
    if(mp3Player!=null)val=mp3Player.getVolumePercent();
    else if (flacPlayer != null) val = flacPlayer.getVolumePercent();
    else if (wavPlayer != null) val=wavPlayer.getVolumePercent();
    return val;
  }

  /**
   * Throws NullPointerException if nothing has been played yet.
   */
  public void setVolume(float val) {
    actualPlayer.setVolumePercent(val);
  }
  
  public void setRtpPort(int port) {
    rtpClientPort = port;
    if (actualPlayer instanceof BasePlayer) {
      ((BasePlayer)actualPlayer).setRtpClientPort(port);
    } 
  }

  public static void main(String[] args) throws Exception{
    String filename = args[0];

    HbaPlayer player = new HbaPlayer();
    player.showMixers();
    player.play(filename);

    float vol = player.getVolume();
    player.setVolume(vol);
    player.mute(true);
    Thread.sleep(5000);
    player.mute(false);

    vol = 80F;
    player.setVolume(vol);
    vol = player.getVolume();

    Thread.sleep(5000);
    player.stop();

  }
}
