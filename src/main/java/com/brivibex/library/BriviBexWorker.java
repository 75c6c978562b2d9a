/*
 * Background job that the messaging service enqueues for each data message; it only logs and
 * returns success, so WorkManager never retries it.
 */
package com.brivibex.library;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class BriviBexWorker extends Worker {
    public BriviBexWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d("MyWorker", "Performing long running task in scheduled job");

        return Result.success();
    }
}
