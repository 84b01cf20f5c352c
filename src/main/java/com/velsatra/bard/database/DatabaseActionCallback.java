/*
 * Listener for a database action's start, percentage progress, success and failure.
 */
package com.velsatra.bard.database;

public interface DatabaseActionCallback {
    void onActionStarted();

    void onActionProgressPercentageChanged(int progressPercentage);

    void onActionDone();

    void onActionFailed();
}
