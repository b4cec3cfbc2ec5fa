package com.dorrito.reverb;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.util.Log;

/**
 * Job form of SyncHabitOnline, scheduled by OpeningMenu.jobber when the user allowed syncing: it
 * runs the same SyncHabitOnline.syncAll once on a worker thread and then finishes the job.
 */
@TargetApi(Build.VERSION_CODES.N)
public class JobSyncHabitOnline extends JobService {
    public static boolean started = false;
    private static final String LOG_TAG = JobSyncHabitOnline.class.getSimpleName();

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        Log.i(LOG_TAG, "Starting habit sync!!!");
        started = true;
        new Thread(new Runnable() {
            public void run() {
                SyncHabitOnline.syncAll(JobSyncHabitOnline.this);
                started = false;
                jobFinished(jobParameters, false);
            }
        }).start();
        // True tells the scheduler the job keeps running on the worker thread after this returns.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // True asks the scheduler to reschedule the job when it is stopped.
        return true;
    }

    @Override
    public void onDestroy() {
        started = false;
        Log.i(LOG_TAG, "Ending habit sync!!!");
        super.onDestroy();
    }
}
