// Stand-in for firebase-jobdispatcher's JobService (com.firebase:firebase-jobdispatcher).
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * GooglePlayDriver starts the service with ACTION_EXECUTE; onStartJob then runs on the main thread. The
 * service is left started, so what a job registers lives on until the system stops the service.
 */
public abstract class JobService extends Service {

    static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_EXECUTE.equals(intent.getAction())) {
            onStartJob(new JobParameters());
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
