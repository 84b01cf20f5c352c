/*
 * Stores app settings and state as key-value preferences through the Prefs library, each exposed
 * as a static getter and setter over a private key constant. Getters return a fixed default when
 * the key has never been written, e.g. true for the first-time, disk rotation and headphone flags
 * and false for the database and queue flags. Some values span several numbered keys: an equalizer
 * preset uses one key per band, search history uses a run of consecutive index keys, and system
 * playlist ids use one key per slot. Collection selection uses the ContentType's string form
 * itself as the key.
 */
package com.velsatra.bard.util;

import com.velsatra.bard.core.fragments.contents.ObjectBundle;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.ArrayList;

/**
 * Classe per la gestione di tutte le variabili sotto forma di preferences.
 */

public class Variables {

    // Prima installazione
    private static final String FIRST_TIME  = "first_time";
    // Database
    private static final String DATABASE_CREATED = "database_created";
    private static final String DATABASE_PROCESS_STARTED = "database_process_started";
    private static final String DATABASE_UPDATING = "database_updating";
    // Ultimo preset salvato
    private static final String EQUALIZER_PRESET_SAVED = "equalizer_preset_saved";
    // Primo avvio dell'equalizzatore
    private static final String FIRST_TIME_EQUALIZER = "first_time_equalizer";
    // Chiavi dei valori dei preset dell'equalizzatore
    private static final String EQ_PRESET  = "eq_preset";
    private static final String EQ_VALUE   = "eq_value";
    // Stato custom per equalizzatore
    private static final String IS_CUSTOM = "is_custom";

    // Ricerca
    private static final String SEARCH_HISTORY = "search_history"; // Cronologia registrazione preferenza

    // Blocco della coda di riproduzione
    private static final String QUEUE_LOCK = "queue_lock";

    // Wake lock
    private static final String WAKE_LOCK = "wake_lock";

    // Esci completamente dall'applicazione
    private static final String FORCE_CLOSE_SERVICE = "force_close_service";

    // Sezioni alfabetiche
    private static final String ALPHABETICAL_SECTIONS = "alphabetical_sections";
    public static void setAlphabeticalSections(boolean bool) {
        Prefs.putBoolean(ALPHABETICAL_SECTIONS, bool);
    }

    public static boolean isAlphabeticalSections() {
        return Prefs.getBoolean(ALPHABETICAL_SECTIONS, false);
    }

    // Effetto disco
    private static final String DISK_ROTATION = "disk_rotation";
    public static void setDiskToggled(boolean bool) {
        Prefs.putBoolean(DISK_ROTATION, bool);
    }

    public static boolean isDiskToggled() {
        return Prefs.getBoolean(DISK_ROTATION, true);
    }

    // Gestione auricolari
    private static final String CLEVER_HEADPHONES = "clever_headphones";
    public static void setCleverHeadphones(boolean bool) {
        Prefs.putBoolean(CLEVER_HEADPHONES, bool);
    }

    public static boolean isCleverHeadphones() {
        return Prefs.getBoolean(CLEVER_HEADPHONES, true);
    }

    // Grado in numero colonne della griglia di albums
    private static final String ALBUMS_PER_ROW = "albums_per_row";

    public static void setAlbumsperRow(int value) {
        Prefs.putInt(ALBUMS_PER_ROW, value);
    }

    public static int getAlbumsPerRow() {
        // The default depends on Config.TABLET: 4 columns on tablets, 3 otherwise, until a value
        // is saved.
        return Prefs.getInt(ALBUMS_PER_ROW, Config.TABLET ? 4 : 3);
    }

    private static final String CLEVER_GENRE = "clever_genre";
    public static void setCleverGenre(boolean genreCollect) {
        Prefs.putBoolean(CLEVER_GENRE, genreCollect);
    }

    public static boolean isCleverGenre() {
        return Prefs.getBoolean(CLEVER_GENRE, false);
    }

    private static final String CLEVER_INCOMING_CALL = "clever_incoming_call";
    public static void setCleverIncomingCall(boolean bool) {
        Prefs.putBoolean(CLEVER_INCOMING_CALL, bool);
    }

    public static boolean isCleverIncomingCall() {
        return Prefs.getBoolean(CLEVER_INCOMING_CALL, true);
    }

    // Equalizzatore

    private static final String EQUALIZATION = "equalization"; // Gestione connessione col sistema di equalizzazione e effetti
    private static final String BASS_BOOST = "bass_boost";
    private static final String BASS_BOOSTER_VALUE = "bass_booster_value";
    private static final String VIRTUALIZATION = "virtualization";
    private static final String VIRTUALIZATION_VALUE = "virtualization_value";

    public static void setEqualization(boolean bool) {
        Prefs.putBoolean(EQUALIZATION, bool);
    }
    /**
     * Equalization defaults to on, while bass boost and virtualization default to off and their
     * strength values to 0.
     */
    public static boolean isEqualization() { return Prefs.getBoolean(EQUALIZATION, true); }
    public static void setBassBoost(boolean bool) {
        Prefs.putBoolean(BASS_BOOST, bool);
    }
    public static boolean isBassBoost() { return Prefs.getBoolean(BASS_BOOST, false); }
    public static void setVirtualization(boolean bool) {
        Prefs.putBoolean(VIRTUALIZATION, bool);
    }
    public static boolean isVirtualization() {
        return Prefs.getBoolean(VIRTUALIZATION, false);
    }
    public static void setBassBoosterValue(int value) {
        Prefs.putInt(BASS_BOOSTER_VALUE, value);
    }
    public static int getBassBoosterValue() { return Prefs.getInt(BASS_BOOSTER_VALUE, 0); }
    public static void setVirtualizationValue(int value) { Prefs.putInt(VIRTUALIZATION_VALUE, value); }
    public static int getVirtualizationValue() { return Prefs.getInt(VIRTUALIZATION_VALUE, 0); }

    public static void setFirstTime(boolean value) {
        Prefs.putBoolean(FIRST_TIME, value);
    }

    /**
     * Defaults to true, so a fresh install reads true until setFirstTime(false) is stored.
     */
    public static boolean isFirstTime() {
        return Prefs.getBoolean(FIRST_TIME, true);
    }

    public static void setDatabaseCreated(boolean value) {
        Prefs.putBoolean(DATABASE_CREATED, value);
    }

    public static boolean isDatabaseCreated() {
        return Prefs.getBoolean(DATABASE_CREATED, false);
    }

    public static void setDatabaseProcessStarted(boolean value) {
        Prefs.putBoolean(DATABASE_PROCESS_STARTED, value);
    }

    public static boolean isDatabaseProcessStarted() { return Prefs.getBoolean(DATABASE_PROCESS_STARTED, false); }

    public static void setDatabaseUpdating(boolean value) {
        Prefs.putBoolean(DATABASE_UPDATING, value);
    }

    public static boolean isDatabaseUpdating() {
        return Prefs.getBoolean(DATABASE_UPDATING, false);
    }

    /**
     * The short widens to an int for storage and getSavedPreset casts it back, so any short
     * round-trips unchanged; the default is 0.
     */
    public static void setSavedPreset(short savedBand) {
        Prefs.putInt(EQUALIZER_PRESET_SAVED, savedBand);
    }

    public static short getSavedPreset() {
        return (short)Prefs.getInt(EQUALIZER_PRESET_SAVED, 0);
    }

    public static void setFirstTimeEqualizer(boolean value) {
        Prefs.putBoolean(FIRST_TIME_EQUALIZER, value);
    }

    public static boolean isFirstTimeEqualizer() {
        return Prefs.getBoolean(FIRST_TIME_EQUALIZER, true);
    }

    /**
     * Writes exactly five bands, each under EQ_PRESET, the preset number, EQ_VALUE and the band
     * index, e.g. preset 2 band 3 uses key eq_preset2eq_value3. bandsList needs at least five
     * entries or indexing throws, and entries past the fifth are ignored.
     */
    public static void setPresetValues(short preset, short[] bandsList) {

        String subSetVar = EQ_PRESET + preset;

        for (short j = 0; j < 5 /*BandsNumber*/; j ++) {
            Prefs.putInt(subSetVar + EQ_VALUE + j, bandsList[j]);
        }

    }

    /**
     * Reads the same five keys; a band never written reads as 0, so a preset that was never saved
     * returns five zeros.
     */
    public static short[] getPresetValues(short preset) {

        short[] bandsList = new short[5];

        String subSetVar = EQ_PRESET + preset;

        for (short j = 0; j < 5 /*BandsNumber*/; j ++) {
            bandsList[j] = (short) Prefs.getInt(subSetVar + EQ_VALUE + j, 0);
        }

        return bandsList;
    }

    public static void setIsCustom(boolean value) {
        Prefs.putBoolean(IS_CUSTOM, value);
    }

    public static boolean isCustom() {
        return Prefs.getBoolean(IS_CUSTOM, false);
    }

    // Setta la queue

    public static void setQueueLock(boolean value) {
        Prefs.putBoolean(QUEUE_LOCK, value);
    }

    /**
     * Defaults to false, so the queue is unlocked until a value is stored.
     */
    public static boolean isQueueLock() {
        return Prefs.getBoolean(QUEUE_LOCK, false);
    }

    public static void setForceCloseService(boolean value) {
        Prefs.putBoolean(FORCE_CLOSE_SERVICE, value);
    }

    public static boolean isForceCloseService() {
        return Prefs.getBoolean(FORCE_CLOSE_SERVICE, false);
    }

    public static void setWakeLock(boolean value) {
        Prefs.putBoolean(WAKE_LOCK, value);
    }

    public static boolean isWakeLock() {
        return Prefs.getBoolean(WAKE_LOCK, false);
    }

    /**
     * Clears first so entries past the new list's length do not survive: replacing a five-entry
     * history with three entries would otherwise leave keys 3 and 4, and getSearchHistory would
     * still return them.
     */
    public static void setSearchHistory(ArrayList<String> list) {
        // Svuoto la cronologia delle ricerche
        clearSearchHistory();
        // Aggiungo una stringa alla cronologia delle ricerche
        for (int j = 0; j < list.size(); j++) {
            Prefs.putString(SEARCH_HISTORY + j, list.get(j));
        }
    }

    /**
     * Reads search_history0, search_history1 and so on in order, stopping at the first missing
     * index, so a gap hides every later entry.
     */
    public static ArrayList<String> getSearchHistory() {
        ArrayList<String> list = new ArrayList<>();

        for (int j = 0; true; j++) {
            if (Prefs.contains(SEARCH_HISTORY + j)) {
                list.add(Prefs.getString(SEARCH_HISTORY + j, ""));
            }
            else
                break;

        }

        return list;
    }

    /**
     * Removes keys from index 0 upward until the first missing one, which is the same contiguous
     * run getSearchHistory reads.
     */
    public static void clearSearchHistory() {
        // Rimuove tutte le stringhe dalla cronologia

        for (int j = 0; true; j++) {
            if (Prefs.contains(SEARCH_HISTORY + j)) {
                Prefs.remove(SEARCH_HISTORY + j);
            }
            else
                break;
        }
    }

    /**
     * Stores each id under the type's string form, an underscore and its index, e.g. a type whose
     * string form is MOST_PLAYED puts index 0 at MOST_PLAYED_0. A null array writes nothing, and
     * keys stored earlier beyond the new array's length are left in place.
     */
    public static void setIdsToSystemPlaylist(ObjectBundle.PlaylistType playlistType, int[] songIds) {
        if (songIds != null) {
            for (int x = 0; x < songIds.length; x++) {

                Prefs.putInt(playlistType.toString() + "_" + x, songIds[x]);
            }
        }
    }

    /**
     * Reads exactly four slots, indexes 0 to 3, with 0 for any slot never written; ids stored past
     * index 3 are not returned.
     */
    public static int[] getIdsFromSystemPlaylist(ObjectBundle.PlaylistType playlistType) {
        int[] ids = new int[4];

        for (int x = 0; x < 4; x++) {
            ids[x] = Prefs.getInt(playlistType.toString() + "_" + x, 0);
        }

        return ids;
    }

    /**
     * The ContentType's string form is the key itself, with no prefix, and isCollectionSelected
     * reads it back with a default of false.
     */
    public static void setCollectionSelected(ObjectBundle.ContentType contenType, boolean value) {
        Prefs.putBoolean(contenType.toString(), value);
    }

    public static boolean isCollectionSelected(ObjectBundle.ContentType contenType) {
        return Prefs.getBoolean(contenType.toString(), false);
    }
}
