/*
 * Mutable holder for one HbaPlayer, stored by key in Players.
 */
package hba.buzzybossbox.logic;

import hba.audio.HbaPlayer;

public class PlayerContainer {
    public HbaPlayer player;

    public PlayerContainer() {
    }
}
