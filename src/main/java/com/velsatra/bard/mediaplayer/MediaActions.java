/*
 * Holds the string actions that tell the media service what to do, plus the id of its foreground
 * notification.
 */
package com.velsatra.bard.mediaplayer;

public class MediaActions {
    /**
     * Fields declared in an interface are implicitly public, static and final, so these act as
     * constants.
     */
    public interface ACTION {
        public static String MAIN_ACTION = "com.cythara.bard.mediaservice.main";
        public static String PREV_ACTION = "com.cythara.bard.mediaservice.prev";
        public static String START_FOREGROUND_ACTION = "com.cythara.bard.mediaservice.startforeground";
        public static String STOP_FOREGROUND_ACTION = "com.cythara.bard.mediaservice.stopforeground";
        public static String PLAY_ACTION = "com.cythara.bard.mediaservice.play";
        public static String NEXT_ACTION = "com.cythara.bard.mediaservice.next";
        public static String CLOSE_ACTION = "com.cythara.bard.mediaservice.close";
    }

    public interface NOTIFICATION_ID {
        public static int FOREGROUND_SERVICE = 101;
    }
}
