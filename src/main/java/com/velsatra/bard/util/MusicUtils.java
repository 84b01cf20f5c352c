package com.velsatra.bard.util;

import android.media.audiofx.AudioEffect;

public class MusicUtils {

    private static final String ZEROSTR  = "0";
    private static final String EMPTY    = "";
    private static final String TWODOTS  = ":";

    private static String finalTimerString;
    private static String secondsString;
    private static int hours;
    private static int minutes;
    private static int seconds;

    /**
     * Formats as [h:]m:ss. Hours appear only when nonzero, and minutes are not padded. Example:
     * 3725000 ms is 1 h, 2 min, 5 s, giving "1:2:05"; 65000 ms gives "1:05".
     */
    public static String milliSecondsToTimer(long milliseconds) {
        // Svuoto le stringhe precedenti
        finalTimerString = EMPTY;
        secondsString    = EMPTY;

        // Convertire la durata in ore
        hours = (int)(milliseconds / (1000 * 60 * 60));
        // Convertire la durata in minuti
        minutes = (int) (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
        // Convertire la durata in secondi
        seconds = (int) ((milliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);

        // Aggiungere alla stringa le ore
        if (hours > 0)
            finalTimerString = hours + TWODOTS;

        // Salvare i secondi sempre con due cifre
        secondsString = (seconds < 10 ? ZEROSTR + seconds : EMPTY + seconds);

        // Ritornare il timer formattato
        return finalTimerString + minutes + TWODOTS + secondsString;
    }

    /**
     * Only logs each effect the device reports, by name and type; nothing is returned.
     */
    public static void getAllSoundEffectsAvailable(){
        AudioEffect.Descriptor[] effects = AudioEffect.queryEffects();
        for(AudioEffect.Descriptor effect : effects){
            Debug.log("EFFETTO SUPPORTATO ::: " + effect.name.toString() + ", TIPO ::: " + effect.type.toString());
        }
    }

}
