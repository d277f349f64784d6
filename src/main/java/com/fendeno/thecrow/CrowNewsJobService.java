/*
 * Runs each scheduled alert check as a job, passes a stop flag to the check and reports completion
 * unless the system stopped the run first.
 */
package com.fendeno.thecrow;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.concurrent.atomic.AtomicBoolean;

public final class CrowNewsJobService extends JobService {
    private AtomicBoolean stopped = new AtomicBoolean(false);
    @Override public boolean onStartJob(final JobParameters params) {
        if (!CrowNewsAlerts.enabled(this) || !CrowNewsAlerts.permitted(this)) { return false; }
        // Each run gets its own flag, so stopping an older run cannot cancel a newer one.
        final AtomicBoolean local = new AtomicBoolean(false); stopped = local;
        CrowNewsAlerts.check(this, () -> !local.get(), () -> { if (!local.get()) jobFinished(params, false); });
        return true;
    }
    @Override public boolean onStopJob(JobParameters params) {
        stopped.set(true);
        // Asks for a retry only while alerts are still enabled.
        return CrowNewsAlerts.enabled(this);
    }
}
