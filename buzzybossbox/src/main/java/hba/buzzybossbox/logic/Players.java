/*
 * Lazily created single instance that maps string keys to PlayerContainer objects. Add, get and
 * delete each lock the table. A key holds at most one container, and adding under an existing key
 * replaces it.
 */
package hba.buzzybossbox.logic;

import java.util.Hashtable;

public class Players {
    private static Players myInstance = null;

    /**
     * All my players.
     */
    private final Hashtable<String, PlayerContainer> players = new Hashtable<>();

    private Players() {
    }

    public static Players getInstance() {
        if (myInstance == null) {
            myInstance = new Players();
        }

        return myInstance;
    }

    /**
     * Hashtable throws NullPointerException for a null key or container.
     */
    public void addPlayer(String key, PlayerContainer player) {
        synchronized (players) {
            players.put(key, player);
        }
    }

    public PlayerContainer getPlayer(String key) {
        synchronized (players) {
            // Returns null for a key that was never added or has been deleted.
            return players.get(key);
        }
    }

    public void deletePlayer(String key) {
        synchronized (players) {
            players.remove(key);
        }
    }
}
