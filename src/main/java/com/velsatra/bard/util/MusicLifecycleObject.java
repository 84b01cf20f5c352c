/*
 * Holds the playback state of the music queue: the song list, a second list for shuffle order, the
 * current position and song id, shuffle and repeat modes, a running flag and the player's current
 * and maximum positions. The constructor sets position and id to -1, both modes to OFF and creates
 * empty lists. Changing the shuffle state moves currentPosition to the current song's index in the
 * list that state selects, so setCurrentId must be called before setShuffleState for the index to
 * follow the right song.
 */
package com.velsatra.bard.util;

import com.velsatra.bard.database.rawdata.Song;

import java.util.ArrayList;

public class MusicLifecycleObject {

    // Stati per riproduzione casuale e ripetizione
    public enum ShuffleState {
        ON, OFF
    }

    public enum RepeatState {
        CURRENT, ALL, OFF
    }

    /**
     * Index into songs or randomSongs, depending on shuffleState; starts at -1.
     */
    private int currentPosition;
    private int currentId;

    // Lista delle canzoni in riproduzione
    private ArrayList<Song> songs;
    // Lista musicale random
    private ArrayList<Song> randomSongs;

    private ShuffleState shuffleState; // Stato Inizializzazione Modalità Casuale
    private RepeatState repeatState; // Stato Inizializzazione Modalità Ripetizione

    // Stato Inizializzazione Servizio
    private boolean running;

    private int mediaPlayerPosition;
    private int maximumMediaPlayerPosition;

    public MusicLifecycleObject() {
        setCurrentPosition(-1);
        setCurrentId(-1);
        setShuffleState(ShuffleState.OFF);
        setRepeatState(RepeatState.OFF);
        setRunning(false);

        songs = new ArrayList<>();
        randomSongs = new ArrayList<>();
    }

    /**
     * Replaces the list reference without touching currentPosition; a null list makes
     * setShuffleState skip its search.
     */
    public void setSongs(ArrayList<Song> songs) {
        this.songs = songs;
    }

    public ArrayList<Song> getSongs() {
        return songs;
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentId(int currentId) {
        this.currentId = currentId;
    }

    public int getCurrentId() {
        return currentId;
    }

    public void setShuffleState(ShuffleState shuffleState) {
        this.shuffleState = shuffleState;
        // currentPosition indexes the list the state selects, so it follows the current song there.
        ArrayList<Song> list = shuffleState == ShuffleState.ON ? randomSongs : songs;
        // If currentId is not found, e.g. -1 after construction, currentPosition keeps its old
        // value; if the id appears more than once, the last index wins.
        for (int i = 0; list != null && i < list.size(); i++) {
            if (list.get(i).getId() == currentId) currentPosition = i;
        }
    }

    public ShuffleState getShuffleState() {
        return shuffleState;
    }

    public void setRepeatState(RepeatState repeatState) {
        this.repeatState = repeatState;
    }

    public RepeatState getRepeatState() {
        return repeatState;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Returns the live list; no setter exists, so callers fill the shuffle order through this
     * reference.
     */
    public ArrayList<Song> getRandomSongs() {
        return randomSongs;
    }

    public void setMediaPlayerPosition(int mediaPlayerPosition) {
        this.mediaPlayerPosition = mediaPlayerPosition;
    }

    public int getMediaPlayerPosition() {
        return mediaPlayerPosition;
    }

    public void setMaximumMediaPlayerPosition(int maximumMediaPlayerPosition) {
        this.maximumMediaPlayerPosition = maximumMediaPlayerPosition;
    }

    public int getMaximumMediaPlayerPosition() {
        return maximumMediaPlayerPosition;
    }

}
