/*
 * Creates the player for a format: Mp3Player, FlacPlayer or WavPlayer. The RTP client host and
 * port are set only when a hostname is given, otherwise the player keeps its own defaults.
 */
package hba.audio;

import hba.audio.implementations.FlacPlayer;
import hba.audio.implementations.Mp3Player;
import hba.audio.implementations.WavPlayer;

public class PlayerFactory {

  public enum Type {MP3, FLAC, WAV};

  /**
   * The port is applied only together with a non-null hostname; on its own it is ignored.
   */
  public Player create(Type type, String hostname, int port) {
    switch (type) {
      case MP3:
        Mp3Player mp = new Mp3Player();
        if (hostname != null) {
          mp.setRtpClientHostname(hostname);
          mp.setRtpClientPort(port);
        }
        return mp;

      case FLAC:
        FlacPlayer fp = new FlacPlayer();
        if (hostname != null) {
          fp.setRtpClientHostname(hostname);
          fp.setRtpClientPort(port);
        }
        return fp;

      case WAV:
        WavPlayer wp = new WavPlayer();
        if (hostname != null) {
          wp.setRtpClientHostname(hostname);
          wp.setRtpClientPort(port);
        }
        return wp;


    } // end switch
    return null;
  }

  /**
   * The null hostname means no RTP settings are applied.
   */
  public Player create(Type type) {
    return this.create(type, null, 0);
  }

}
