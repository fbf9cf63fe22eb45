// Small stand-in for Firebase JobDispatcher (com.firebase:firebase-jobdispatcher), which needs Google Play services and is not served here.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/** Service that runs dispatched jobs: each start intent from the driver becomes one onStartJob call. */
public abstract class JobService extends Service {

    public static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";
    static final String EXTRA_TAG = "tag";
    static final String EXTRA_EXTRAS = "extras";

    private final Map<String, JobParameters> running = new HashMap<>();

    /** @return true while work goes on in the background; call {@link #jobFinished} when it ends. */
    public abstract boolean onStartJob(JobParameters job);

    /** @return true to have the job retried. */
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_EXECUTE.equals(intent.getAction())) {
            Bundle extras = intent.getBundleExtra(EXTRA_EXTRAS);
            JobParameters job = new JobParameters(intent.getStringExtra(EXTRA_TAG), extras == null ? new Bundle() : extras);
            if (onStartJob(job)) {
                synchronized (running) {
                    running.put(job.getTag(), job);
                }
            } else {
                GooglePlayDriver.finished(job.getTag(), false);
            }
        }
        stopIfIdle(startId);
        return START_NOT_STICKY;
    }

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        synchronized (running) {
            running.remove(job.getTag());
        }
        GooglePlayDriver.finished(job.getTag(), needsReschedule);
        stopIfIdle(-1);
    }

    /** Stops the service when no job is running; -1 stops it whatever start came last. */
    private void stopIfIdle(int startId) {
        synchronized (running) {
            if (running.isEmpty()) {
                stopSelf(startId);
            }
        }
    }

    @Override
    public void onDestroy() {
        Map<String, JobParameters> stopped;
        synchronized (running) {
            stopped = new HashMap<>(running);
            running.clear();
        }
        for (JobParameters job : stopped.values()) {
            GooglePlayDriver.finished(job.getTag(), onStopJob(job));
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
