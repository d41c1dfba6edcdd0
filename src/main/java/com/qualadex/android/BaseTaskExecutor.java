package com.qualadex.android;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the application context and one background thread that runs the tasks handed to it, one
 * after another in the order they were given.
 */
public abstract class BaseTaskExecutor {

    // ------------------------------------------------------------------------------------------------------
    // Members
    // ------------------------------------------------------------------------------------------------------

    protected final Context mContext;
    protected final ExecutorService mExecutorService;

    protected BaseTaskExecutor(@NonNull Application application) {
        mContext = application;
        mExecutorService = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, getClass().getSimpleName());
            thread.setDaemon(true);
            return thread;
        });
    }
}
