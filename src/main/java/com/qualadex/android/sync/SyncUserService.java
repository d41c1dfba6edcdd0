package com.qualadex.android.sync;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.UserHelper;
import com.qualadex.android.model.UserAsset;

/**
 * Job that syncs the signed-in user's data with the backend once a network is available. App
 * schedules it when the last started activity stops; scheduling again replaces a pending run.
 */
public class SyncUserService extends JobService {

    static final int JOB_ID = 7501;

    // ------------------------------------------------------------------------------------------------------
    // Members
    // ------------------------------------------------------------------------------------------------------

    private Thread mSyncThread;

    public static void schedule(@NonNull Context context) {
        Debug.v();
        JobScheduler jobScheduler = (JobScheduler) context.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            JobInfo jobInfo = new JobInfo.Builder(JOB_ID, new ComponentName(context.getApplicationContext(), SyncUserService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build();
            jobScheduler.schedule(jobInfo);
        }
    }

    /* JobService */

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Debug.v("User sync started");
        final Context context = getApplicationContext();
        // The store and the network are only used off the main thread; the job stays running until
        // the thread calls jobFinished.
        mSyncThread = new Thread(() -> {
            boolean successful = true;
            UserAsset user = AssetHelper.loadUser(context, UserHelper.getActiveUser(context));
            if (user != null) {
                successful = SyncUtils.syncUser(context, user);
            }
            Debug.v("user: %s, successful: %b", user, successful);
            // A failed sync is retried with the scheduler's back-off.
            jobFinished(jobParameters, !successful);
        }, "SyncUserService");
        mSyncThread.start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Debug.v("params: %s", jobParameters);
        if (mSyncThread != null) {
            mSyncThread.interrupt();
        }
        // Stopped before it finished (the network went away): run again later.
        return true;
    }
}
