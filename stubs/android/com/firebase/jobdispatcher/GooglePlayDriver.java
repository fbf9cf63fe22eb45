// Small stand-in for Firebase JobDispatcher (com.firebase:firebase-jobdispatcher), which needs Google Play services and is not served here.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs jobs in this process: a job's service is started at once and, when the job is recurring,
 * again at the end of every execution window (Handler on the main looper). Jobs are kept by tag.
 */
public final class GooglePlayDriver implements Driver {

    private static final Map<String, Scheduled> SCHEDULED = new HashMap<>();
    private static Handler handler;

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void schedule(Job job) {
        Scheduled scheduled;
        synchronized (SCHEDULED) {
            Scheduled old = SCHEDULED.get(job.tag);
            if (old != null) {
                if (!job.replaceCurrent) {
                    return;
                }
                handler().removeCallbacks(old);
            }
            scheduled = new Scheduled(context, job);
            SCHEDULED.put(job.tag, scheduled);
        }
        // The service starts at once, whatever the trigger's windowStart says, whereas the real
        // driver hands the job to Google Play services to run within its window.
        scheduled.run();
    }

    /** Called when a {@link JobService} reports the job's end. */
    static void finished(String tag, boolean needsReschedule) {
        synchronized (SCHEDULED) {
            final Scheduled scheduled = SCHEDULED.get(tag);
            if (scheduled == null) {
                return;
            }
            if (!needsReschedule) {
                scheduled.retries = 0;
                return;
            }
            long delay = scheduled.job.retryStrategy.backoffSeconds(scheduled.retries++);
            handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    scheduled.start();
                }
            }, delay * 1000);
        }
    }

    private static synchronized Handler handler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    private static final class Scheduled implements Runnable {
        final Context context;
        final Job job;
        int retries;

        Scheduled(Context context, Job job) {
            this.context = context;
            this.job = job;
        }

        @Override
        public void run() {
            start();
            synchronized (SCHEDULED) {
                if (!job.recurring) {
                    SCHEDULED.remove(job.tag);
                } else if (SCHEDULED.get(job.tag) == this) {
                    handler().postDelayed(this, Math.max(1, job.trigger.windowEnd) * 1000L);
                }
            }
        }

        void start() {
            // Only ON_ANY_NETWORK is checked here, and an unmet check drops this run; the library
            // instead waits until the job's constraints are met.
            if (job.hasConstraint(Constraint.ON_ANY_NETWORK) && !networkConnected()) {
                Log.d("JobDispatcher", job.tag + ": no network, run skipped");
                return;
            }
            Intent intent = new Intent(JobService.ACTION_EXECUTE).setClass(context, job.service)
                    .putExtra(JobService.EXTRA_TAG, job.tag)
                    .putExtra(JobService.EXTRA_EXTRAS, job.extras);
            try {
                context.startService(intent);
            } catch (RuntimeException e) {
                Log.w("JobDispatcher", job.tag + ": service not started", e);
            }
        }

        private boolean networkConnected() {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        }
    }
}
