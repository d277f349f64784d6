/*
 * Runs the periodic message-alert job through CrowMessageAlerts.check and marks runs the system
 * stops, so they skip jobFinished.
 */
package com.fendeno.thecrow;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.concurrent.atomic.AtomicBoolean;

public final class CrowMessageJobService extends JobService {
    private AtomicBoolean cancelled = new AtomicBoolean(false);

    @Override
    public boolean onStartJob(JobParameters params) {
        if (!CrowMessageAlerts.enabled(this) || !CrowNewsAlerts.permitted(this)) return false;
        AtomicBoolean current = new AtomicBoolean(false);
        cancelled = current;
        CrowMessageAlerts.check(this, () -> !current.get(), () -> {
            if (!current.get()) jobFinished(params, false);
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Only the current run's flag flips; returning enabled requests a reschedule while alerts
        // stay on.
        cancelled.set(true);
        return CrowMessageAlerts.enabled(this);
    }
}
