/*
 * Called by BasePlayer.run() each time a track's decoding ends.
 */
package hba.audio;

public interface TrackDonnable
{
    public void trackDone();

}
