package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.qualadex.android.Debug;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base class for generically loading data for the view according to the ViewModel design pattern.
 * It is the decision of the view implementation to create an asset class that
 * contains all the necessary information for the view or simply return a single basic Data type
 * such as a String, Boolean, etc.
 *
 * @param <T> Generic type defining asset class
 */
public abstract class BaseViewModel<T> extends ViewModel {

    // ------------------------------------------------------------------------------------------------------
    // Members
    // ------------------------------------------------------------------------------------------------------

    final MutableLiveData<T> mLiveData;

    // ------------------------------------------------------------------------------------------------------
    // Constructor
    // ------------------------------------------------------------------------------------------------------

    BaseViewModel() {

        mLiveData = new MutableLiveData<>();
    }

    // ------------------------------------------------------------------------------------------------------
    // Public Methods
    // ------------------------------------------------------------------------------------------------------

    /**
     * This method should be called by the UI layer to initiate a request for the data.
     * @param context {@link Context}
     */
    public void loadData(@NonNull Context context) {
        Debug.v();

        // Each call creates its own single-thread executor. Overlapping loadData calls therefore
        // run in parallel with no ordering, and the last one to post wins.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {
            // doWork runs off the main thread and holds the passed context until it returns.
            T data = doWork(context);

            // Check if new data.
            if (!Objects.equals(data, mLiveData.getValue())) {
                // postValue delivers on the main thread. Several posts before delivery collapse to
                // the latest one. The equality check above uses each type's equals, so a result
                // equal to the current value is never posted.
                mLiveData.postValue(data);
            }
        });
        // The task still runs, and its thread ends with it, even when doWork throws.
        executorService.shutdown();
    }

    /**
     * This method is designed to be used by unit tests ONLY! It will block the calling
     * thread to immediately return its data.
     * @param context {@link Context}
     * @return Generic
     */
    @VisibleForTesting
    public T loadDataForTest(@NonNull Context context) {

        // Runs doWork on the calling thread and does not touch mLiveData.
        return doWork(context);
    }

    // ------------------------------------------------------------------------------------------------------
    // Internal Methods
    // ------------------------------------------------------------------------------------------------------

    /**
     * Method that performs the work to gather all of the data required for the UI layer.  This
     * method is called on a background thread by {@link #loadData(Context)}.
     * BaseViewModel children must implement this method for getting the data it needs to drive the UI
     * in its implementation.
     */
    @WorkerThread
    abstract T doWork(@NonNull Context context);

    // ------------------------------------------------------------------------------------------------------
    // Getters / Setters
    // ------------------------------------------------------------------------------------------------------

    /**
     * Observer uses this method to register itself
     */
    public MutableLiveData<T> getData() {
        // Returns the mutable holder itself, so any caller can also set its value.
        return mLiveData;
    }
}
