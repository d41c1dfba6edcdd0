package com.qualadex.android;

import android.content.Context;

/**
 * A unit of background work holding the application context; running it processes the task.
 */
public abstract class BaseTask implements Runnable {

    // ------------------------------------------------------------------------------------------------------
    // Members
    // ------------------------------------------------------------------------------------------------------

    protected final Context mContext;

    protected BaseTask(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public void run() {
        processTask();
    }

    protected abstract void processTask();
}
