/*
 * Runs the queue drain as a job on the queue's shared worker thread and asks the system to run it
 * again while entries remain.
 */
package com.tellatra.kpvz;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.concurrent.atomic.AtomicBoolean;

public class PushDeliveryRetryJob extends JobService {

    private AtomicBoolean active;

    @Override
    public boolean onStartJob(JobParameters parameters) {
        AtomicBoolean running = new AtomicBoolean(true);
        synchronized (NativePush.class) {
            active = running;
            PushDeliveryQueue.jobStarted();
        }
        PushDeliveryQueue.execute(() -> {
            try {
                PushDeliveryQueue.drain(
                        getApplicationContext(), NativePush::post, System::currentTimeMillis,
                        running::get, PushDeliveryQueue::show);
            } finally {
                synchronized (NativePush.class) {
                    // Whichever of this block or onStopJob clears the flag first is the only one
                    // that decrements the job count; only this path calls jobFinished.
                    if (running.getAndSet(false)) {
                        PushDeliveryQueue.jobStopped();
                        jobFinished(
                                parameters,
                                PushDeliveryQueue.hasPending(getApplicationContext()));
                    }
                }
            }
        });
        // true keeps the job open until jobFinished, since the drain runs on another thread.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        synchronized (NativePush.class) {
            if (active != null && active.getAndSet(false)) {
                PushDeliveryQueue.jobStopped();
            }
            // Asks for a reschedule when entries remain.
            return PushDeliveryQueue.hasPending(getApplicationContext());
        }
    }
}
