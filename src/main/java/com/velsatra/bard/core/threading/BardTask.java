/*
 * Runs a Builder's onExecute on an AsyncTask background thread, then its onExecuted in
 * onPostExecute on the main thread once onExecute returns; a null Builder turns both steps into
 * no-ops.
 */
package com.velsatra.bard.core.threading;

import android.os.AsyncTask;

public class BardTask {

    private Builder builder;

    public BardTask(Builder builder) {
        this.builder = builder;
    }

    public void execute() {
        AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... params) {
                if (builder != null) {
                    builder.onExecute();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void o) {
                super.onPostExecute(o);
                if (builder != null) {
                    builder.onExecuted();
                }

            }
        };

        // Each call builds a fresh AsyncTask, since one AsyncTask instance may execute only once.
        task.execute();
    }

    public interface Builder {
        void onExecute();

        void onExecuted();
    }


}
